/*
 * Static bridge between Unity script calls and in-app billing through IabHelper. init starts the
 * helper's setup asynchronously, and only the setup callback marks billing as ready. Until then,
 * purchase, queryInventory and consume only trigger a new init. After that, each posts its helper
 * call to the UI thread and stores its callback id in a single per-operation slot, so a second
 * request before the first finishes overwrites it. The listeners send results or errors to the
 * Unity object as JSON. Purchases are cached by order id, which is also the payload Unity must
 * later pass to consume.
 */
package com.zalvolix.q001001.main;

import android.content.Intent;
import android.util.Log;

import com.zalvolix.q001001.main.util.IabHelper;
import com.zalvolix.q001001.main.util.IabResult;
import com.zalvolix.q001001.main.util.Inventory;
import com.zalvolix.q001001.main.util.Purchase;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePay {
    private static final String TAG = "GooglePay";
    /**
     * UnitySendMessage delivers to the GameObject with this name, calling the method named by one
     * of the three constants below.
     */
    private static final String UnityObjectName = "GooglePayPlugin";
    private static final String OnPurchaseMsg = "OnPurchaseMsg";
    private static final String OnQueryInventoryMsg = "OnQueryInventoryMsg";
    private static final String OnCousumeFinishMsg = "OnCousumeFinishMsg";

    /**
     * Null before init and after destroy; the listeners check it and drop any result that arrives
     * then.
     */
    private static IabHelper _helper;
    /**
     * Keyed by order id, filled by successful purchases and rebuilt by each inventory query;
     * consume finds only what is in here.
     */
    private static Hashtable<String, Purchase> _purchaseTable;
    /**
     * Each operation kind has one slot, and the listener reads it when the result arrives.
     */
    private static int _curPurchaseCallbackId;
    private static int _curQueryCallbackId;
    private static int _curConsumeCallbackId;
    /**
     * Becomes true only in the setup callback; destroy and a failed setup set it back to false.
     */
    private static boolean _isInitSuccess;
    /**
     * Passed to launchPurchaseFlow; handleActivityResult compares incoming results against it.
     */
    private static final int RC_REQUEST = 10001;  // request code for purchase flow

    /**
     * 初始化
     */
    public static void init() {
        // 初始化GooglePay对象
        if (_helper == null) {
            // Inside the null guard, so a repeat call while setup is still pending does not start
            // a second setup.
            _isInitSuccess = false;
            _helper = new IabHelper(UnityPlayer.currentActivity);
            _helper.enableDebugLogging(false);
            _helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    Log.d(TAG, "Setup finished.");

                    if (!result.isSuccess()) {
                        // Oh noes, there was a problem.
                        Log.e(TAG, "Problem setting up in-app billing: " + result.toString());
                        // Disposing and clearing _helper lets a later checkInit start setup again
                        // from scratch.
                        destroy();
                        return;
                    }
                    _isInitSuccess = true;
                    Log.d(TAG, "Setup successful");
                }

                public void onServiceDisconnected() {
                    destroy();
                }
            });

        }

        // 初始化购买列表
        if (_purchaseTable == null) {
            // Created once and kept through destroy, so cached purchases survive a re-init.
            _purchaseTable = new Hashtable<String, Purchase>();
        }
        Log.d(TAG, "GooglePay.init()");
    }

    public static boolean getIsInit() {
        return _isInitSuccess;
    }

    /**
     * 检查初始化，如果未初始化，则先初始化Google
     */
    public static void checkInit(boolean isCheckPlayServicesError) {
        // Relies on MainActivity.onCreate having set the instance; billing is only set up when
        // Play services report success.
        if (MainActivity.getInstance().checkPlayServices(isCheckPlayServicesError))
        {
            init();
        }
    }

    /**
     * 请求支付
     *
     * @param itemId  唯一商品ID
     * @param payload 该次购买订单的透传ID
     */
    public static void purchase(final String itemId, final String payload, final int callbackId) {
        // A request made before setup finishes is dropped without a message to Unity; passing true
        // lets a resolvable Play services error show its dialog.
        if (!_isInitSuccess || _helper == null) {
            checkInit(true);
            return;
        }
        Log.d(TAG, "purchase:" + itemId + ";" + payload + ";" + callbackId);
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // Stored before the flow starts so the purchase listener reports to this
                    // caller.
                    _curPurchaseCallbackId = callbackId;
                    _helper.launchPurchaseFlow(UnityPlayer.currentActivity, itemId, RC_REQUEST, _purchaseFinishedListener, payload);
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                    // Uses the captured callbackId, not the shared field, because the failure
                    // belongs to this request.
                    SendError(OnPurchaseMsg, e.toString(), callbackId);
                }
            }
        });
    }

    static IabHelper.OnIabPurchaseFinishedListener _purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            if (_helper == null)
                return;

            if (result.isFailure()) {
                Log.e(TAG, "Error purchasing:" + result.getMessage());
                // Unity receives the numeric billing response code, not the message text.
                SendErrorResponse(OnPurchaseMsg, result.getResponse(), _curPurchaseCallbackId);
                return;
            }

            Log.d(TAG, "Purchase successful.");
            UnityMessage um = new UnityMessage(OnPurchaseMsg);
            um.put("callbackId", _curPurchaseCallbackId);
            // Cached before Unity is told, so a consume that follows at once can find the
            // purchase.
            _purchaseTable.put(purchase.getOrderId(), purchase);
            // The payload field carries the order id, not the payload string that was given to
            // purchase.
            um.put("payload", purchase.getOrderId());
            um.put("purchaseData", purchase.getOriginalJson());
            um.put("signature", purchase.getSignature());

            um.send();
        }
    };

    /**
     * 查询购买列表
     */
    public static void queryInventory(final int callbackId) {
        if (!_isInitSuccess || _helper == null) {
            // Passing false means no Play services dialog is shown for queries.
            checkInit(false);
            return;
        }

        Log.d(TAG, "queryInventoty:" + callbackId);
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    _helper.queryInventoryAsync(_queryInventoryListener);
                    // Stored only after the async call returns without throwing; on an exception
                    // the error goes out with the local id instead.
                    _curQueryCallbackId = callbackId;
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                    SendError(OnQueryInventoryMsg, e.toString(), callbackId);
                }
            }
        });
    }

    static IabHelper.QueryInventoryFinishedListener _queryInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            if (_helper == null)
                return;

            if (result.isFailure()) {
                Log.e(TAG, "Error Query:" + result.getMessage());
                SendErrorResponse(OnQueryInventoryMsg, result.getResponse(), _curQueryCallbackId);
                return;
            }

            List<Purchase> purchases = inventory.getAllPurchases();

            JSONArray list = new JSONArray();
            // Cleared and rebuilt so the cache matches the latest inventory and drops purchases
            // that are no longer owned.
            _purchaseTable.clear();
            for (Purchase purchase : purchases) {
                String payload = purchase.getOrderId();
                _purchaseTable.put(payload, purchase);
                try {
                    JSONObject msg = new JSONObject();
                    msg.put("payload", purchase.getOrderId());
                    msg.put("purchaseData", purchase.getOriginalJson());
                    msg.put("signature", purchase.getSignature());

                    list.put(msg);
                } catch (JSONException e) {
                    Log.e(TAG, e.toString());
                }
            }


            UnityMessage um = new UnityMessage(OnQueryInventoryMsg);
            um.put("callbackId", _curQueryCallbackId);
            // Unity receives for example
            // {"callbackId":3,"list":[{"payload":...,"purchaseData":...,"signature":...}]}.
            um.put("list", list);
            um.send();
        }
    };

    public static void consume(final String payload, final int callbackId) {
        if (!_isInitSuccess || _helper == null) {
            checkInit(false);
            return;
        }

        Log.d(TAG, "consume:" + payload + ";" + callbackId);
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                // The lookup happens on the UI thread, after any purchase or query results posted
                // earlier have been cached.
                Purchase purchase = _purchaseTable.get(payload);
                if (purchase == null) {
                    Log.w(TAG, payload + " purchase is not found!");
                    // An unknown order id is reported as an error string, with no billing response
                    // code.
                    SendError(OnCousumeFinishMsg, "payload is not found!", callbackId);
                    return;
                }

                try {
                    _helper.consumeAsync(purchase, _consumeFinishedListener);
                    _curConsumeCallbackId = callbackId;
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                    SendError(OnCousumeFinishMsg, e.toString(), callbackId);
                }
            }
        });
    }

    static IabHelper.OnConsumeFinishedListener _consumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consume finished.");
            if (_helper == null)
                return;

            if (result.isFailure()) {
                Log.e(TAG, "Error Consume:" + result.getMessage());
                SendErrorResponse(OnCousumeFinishMsg, result.getResponse(), _curConsumeCallbackId);
                return;
            }

            // The success message carries only the purchase JSON; the cache entry stays until the
            // next inventory query clears it.
            UnityMessage um = new UnityMessage(OnCousumeFinishMsg);
            um.put("callbackId", _curConsumeCallbackId);
            um.put("purchaseData", purchase.getOriginalJson());
            um.send();
        }
    };

    /**
     * 释放对象
     */
    public static void destroy() {
        // dispose may throw IllegalArgumentException; both paths clear _helper, and the readiness
        // flag is reset so public calls re-init.
        try {
            if (_helper != null) {
                _helper.dispose();
            }
            _helper = null;
        } catch (IllegalArgumentException e) {
            Log.d("GooglePay destroy", "IabHelper dispose Error: " + e.getMessage());
            _helper = null;
        }
        _isInitSuccess = false;
    }

    public static boolean onActivityResult(int requestCode, int responseCode, Intent intent) {
        Log.i(TAG, "RequestCode:" + requestCode);

        // Returning false makes MainActivity pass the result on to its superclass.
        if (_helper == null)
            return false;

        // The helper checks the request code itself and reports whether the result was its own.
        return _helper.handleActivityResult(requestCode, responseCode, intent);
    }

    /**
     * Sends {"error":text,"callbackId":id} for failures that have no billing response code.
     */
    private static void SendError(String methodName, String error, int callbackId) {
        UnityMessage um = new UnityMessage(methodName);
        um.putError(error);
        um.put("callbackId", callbackId);
        um.send();
    }

    /**
     * Sends {"response":code,"callbackId":id} for failed billing results.
     */
    private static void SendErrorResponse(String methodName, int response, int callbackId) {
        UnityMessage um = new UnityMessage(methodName);
        um.putResponse(response);
        um.put("callbackId", callbackId);
        um.send();
    }

    public static void AdwardsReport(String _conversionId, String _label, String _value, boolean _isRepeatable) {
        Log.d(TAG, "AdwardsReport:" + _conversionId + "," + _label + "," + _value);
        // Needs MainActivity's instance to be set, since its application context is passed to the
        // reporter.
        AdWordsConversionReporter.reportWithConversionId(MainActivity.getInstance().getApplicationContext(), _conversionId, _label, _value, _isRepeatable);
    }

    /**
     * Builds a JSON message for the fixed GooglePay object; unlike UnityMessageSender, errors
     * thrown while sending are not caught here.
     */
    public static class UnityMessage {
        private Map<String, Object> params;
        private String methodName;

        public UnityMessage(String _methodName) {
            this.params = new HashMap<String, Object>();
            this.methodName = _methodName;
        }

        public void put(String key, Object value) {
            this.params.put(key, value);
        }

        public void putError(String errors) {
            this.params.put("error", errors);
        }

        public void putResponse(int response) {
            this.params.put("response", response);
        }

        public void send() {
            // Map keys become JSON fields; the order of a HashMap is not kept.
            JSONObject msg = new JSONObject(this.params);
            UnityPlayer.UnitySendMessage(UnityObjectName, this.methodName, msg.toString());
            Log.i(TAG, "methodName:" + methodName + " data:" + msg.toString());
        }
    }
}
