/*
 * Unity host activity that sets up crash reporting, Play billing and an ad conversion report when
 * it is created. It tears billing down when it is destroyed and offers activity results to billing
 * first. The static instance set in onCreate is what GooglePay uses for Play services checks and
 * for its context. checkPlayServices runs at start-up without a dialog, and again from GooglePay
 * when billing is not ready.
 */
package com.zalvolix.q001001.main;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.MessagingUnityPlayerActivity;

public class MainActivity extends MessagingUnityPlayerActivity implements GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = "MainActivity";
    private static final String UnityObjectName = "FirebasePlugin";
    private static final String OnDeeplinkRefresh = "OnDeeplinkRefresh";
    private static final String OnInvite = "OnInvite";
    private static final String OnNotification = "OnNotification";

    /**
     * Null until onCreate assigns it; GooglePay.checkInit and AdwardsReport call through it.
     */
    private static MainActivity instance;
    private GoogleApiClient _googleApiClient;

    public static MainActivity getInstance() {
        return instance;
    }

    /*Google*/
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 捕获异常并上传到服务器
        CrashHandler crashHandler = CrashHandler.getInstance();
        // Installed first so that failures in the rest of start-up are reported too.
        crashHandler.init(this);

        // No dialog at start-up; billing is simply not set up when Play services are unavailable.
        if (checkPlayServices(false)) {
            GooglePay.init();
        }

        // Must come before AdwardsReport, which reaches the application context through
        // getInstance.
        instance = this;

        /* Google Adwards转化跟踪参数*/
        String conversionId = "YOUR_CONVERSION_ID";
        String label = "YOUR_CONVERSION_LABEL";
        String value = "0.00";
        boolean isRepeatable = false;
        GooglePay.AdwardsReport(conversionId, label, value, isRepeatable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");

        // 释放IPC连接
        GooglePay.destroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");

        if (_googleApiClient != null && _googleApiClient.isConnected()) {
            _googleApiClient.disconnect();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Billing results are handled by GooglePay; any other request code falls through to the
        // superclass.
        if (!GooglePay.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // An unresolvable error has occurred and a connection to Google APIs
        // could not be established. Display an error message, or handle
        // the failure silently
        Log.d(TAG, "onConnectionFailed:" + connectionResult);
    }

    /**
     * Returns true only on SUCCESS. A resolvable error shows the Play services dialog with request
     * code 9000 when asked, and an unresolvable one is only logged; both return false.
     */
    public boolean checkPlayServices(boolean isShowErrorDialog) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();

        int errorCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (errorCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(errorCode)) {
                if (isShowErrorDialog)
                    apiAvailability.getErrorDialog(this, errorCode,
                            PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.e(TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }

}
