/*
 * Wraps the in-app billing service in calls that answer through listeners. startSetup binds the
 * service, and once it connects it keeps the IInAppBillingService in mService. launchPurchaseFlow,
 * queryInventoryAsync and consumeAsync all call through mService, so they need setup to have
 * connected first; before that they report response 6. A purchase spans two calls:
 * launchPurchaseFlow saves the request code and listener, and handleActivityResult, fed from the
 * activity's onActivityResult, matches and clears them. dispose unbinds and drops that state.
 */
package com.zalvolix.q001001.main.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

/**
 * Google Play in-app billing, API version 3, for items of type "inapp". No signature is checked.
 * Inventory queries and consumes answer their listener on the UI thread after the call returns.
 */
public class IabHelper {
    /**
     * Response codes that this helper produces or checks itself. Any other code from the service,
     * such as 7 or 8, is passed through unchanged in the IabResult.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

    private static final String TAG = "IabHelper";
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Bundle and intent extra keys of the billing API. The list and continuation-token keys used
     * by queryInventoryAsync are written inline instead.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

    private final Context mContext;
    /**
     * Bound to the main looper whatever thread builds the helper, so posted work always runs on
     * the UI thread and the service calls inside it block that thread while they run.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog;
    /**
     * Null until onServiceConnected, and null again after a disconnect or dispose. The three calls
     * that use it have no null check, so a call in those windows lands in their catch block as
     * response 6.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * Set together by launchPurchaseFlow for handleActivityResult. Only one flow is tracked, so a
     * second launch before the first result replaces the first listener.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);

        void onServiceDisconnected();
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * Keeps the application context rather than the caller's, so the helper holds no activity.
     * Binding, unbinding and package lookups all use this context.
     */
    public IabHelper(Context ctx) {
        mContext = ctx.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    private void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(TAG, msg);
        }
    }

    /** Binds to the billing service; fails at once with 3 when nothing on the device offers it. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Android refuses to bind an implicit service intent, so the package is fixed to the Play
        // Store's.
        intent.setPackage("com.android.vending");
        mServiceConn = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {
                logDebug("Billing service connected.");
                mService = IInAppBillingService.Stub.asInterface(binder);
                int response;
                try {
                    // Any exception from the service, including a RemoteException, is folded into
                    // response 6, so the listener is always called once the service connects.
                    response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                } catch (Exception e) {
                    response = BILLING_RESPONSE_RESULT_ERROR;
                }
                listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                        ? "Setup successful." : "Billing v3 is not supported for in-app items."));
            }

            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                mService = null;
                // mService is cleared before the listener runs, so billing calls made from the
                // callback fail with 6 instead of using a dead binder.
                listener.onServiceDisconnected();
            }
        };
        // Short-circuit: bindService is tried only when some service matches the intent. On either
        // failure the connection is dropped so dispose does not unbind it, and the listener is
        // called synchronously, before startSetup returns; success arrives later through
        // onServiceConnected.
        if (mContext.getPackageManager().queryIntentServices(intent, 0).isEmpty()
                || !mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    public void dispose() {
        logDebug("Disposing.");
        // A second dispose finds the connection null and only clears the fields.
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    /** Starts Google Play's purchase screen; its result comes back through handleActivityResult. */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        try {
            // extraData is sent as the developer payload, which the service returns inside the
            // purchase JSON.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            // Bundle.getInt returns 0 for a missing key, so an answer without RESPONSE_CODE counts
            // as OK.
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item " + sku), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Saved before the screen starts, because the result can only be matched through these
            // fields.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            Log.e(TAG, "Purchase flow for " + sku + " failed: " + e);
            // Cleared so that, if startIntentSenderForResult threw after the fields were set, a
            // stray result cannot call the listener a second time.
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Failed to launch purchase flow: " + e), null);
        }
    }

    /** True when the result belongs to the purchase flow that this helper started. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // mRequestCode starts at 0, so the null-listener check is what stops a result with code 0
        // from matching before any launch. A different code, such as the launch code plus 1,
        // returns false so the activity can handle it elsewhere.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before any callback, so each flow is answered at most once and a repeated result
        // returns false.
        mPurchaseListener = null;

        // Checked before the data, so a cancel with null data reports 1, not 6.
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
            return true;
        }
        // Null data means 6. An intent without the extra defaults to 0, so only a missing intent
        // is treated as a failure here.
        int response = data == null ? BILLING_RESPONSE_RESULT_ERROR : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
            // A failure never carries code 0. For example, resultCode RESULT_OK with response 7
            // reports 7, while an unexpected resultCode with response 0 reports 6.
            listener.onIabPurchaseFinished(new IabResult(response == BILLING_RESPONSE_RESULT_OK ? BILLING_RESPONSE_RESULT_ERROR : response,
                    "Purchase failed (result code " + resultCode + ")."), null);
            return true;
        }
        Purchase purchase;
        try {
            // Any parse exception, such as absent purchase data or a JSON without purchaseToken,
            // becomes response 6 with no Purchase.
            purchase = new Purchase(data.getStringExtra(INAPP_PURCHASE_DATA), data.getStringExtra(INAPP_DATA_SIGNATURE));
        } catch (Exception e) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Failed to parse purchase data."), null);
            return true;
        }
        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        return true;
    }

    /** Reads the owned purchases page by page. */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        mHandler.post(new Runnable() {
            public void run() {
                Inventory inv = new Inventory();
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                try {
                    // A null token asks for the first page.
                    String continueToken = null;
                    do {
                        Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
                        int response = owned.getInt(RESPONSE_CODE);
                        if (response != BILLING_RESPONSE_RESULT_OK) {
                            // break keeps the purchases from earlier pages, so the listener can
                            // get a partial inventory together with the error code.
                            result = new IabResult(response, "Error refreshing inventory.");
                            break;
                        }
                        ArrayList<String> purchaseData = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                        ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                        // The two lists are read in parallel by index. A missing list or a shorter
                        // signature list throws, and the catch turns that into 6.
                        for (int i = 0; i < purchaseData.size(); i++) {
                            inv.addPurchase(new Purchase(purchaseData.get(i), signatures.get(i)));
                        }
                        // getString returns null when the service sends no token, and
                        // TextUtils.isEmpty treats null and "" alike. A service that never sends a
                        // token is therefore read in exactly one pass.
                        continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
                    } while (!TextUtils.isEmpty(continueToken));
                } catch (Exception e) {
                    result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Error refreshing inventory: " + e);
                }
                // The inventory is passed even on failure, holding whatever was read before the
                // error.
                listener.onQueryInventoryFinished(result, inv);
            }
        });
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        mHandler.post(new Runnable() {
            public void run() {
                IabResult result;
                try {
                    // Only the token identifies the purchase to the service; the order id is used
                    // just in messages.
                    int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Consumed " + purchase.getOrderId() : "Error consuming " + purchase.getOrderId());
                } catch (Exception e) {
                    result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Error consuming " + purchase.getOrderId() + ": " + e);
                }
                // Unlike the other listeners, this one takes the purchase before the result.
                listener.onConsumeFinished(purchase, result);
            }
        });
    }
}
