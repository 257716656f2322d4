package com.google.android.gms.common.api;

import com.google.android.gms.common.ConnectionResult;

/** Stand-in for Google Play services' API client: only the members MainActivity calls. */
public abstract class GoogleApiClient {
    public abstract boolean isConnected();

    public abstract void disconnect();

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
