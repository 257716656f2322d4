/*
 * Parses one purchase JSON string into its order id and token, keeping the raw string and the
 * signature beside them unchanged.
 */
package com.zalvolix.q001001.main.util;

import org.json.JSONException;
import org.json.JSONObject;

/** One in-app purchase, read from the purchase JSON that the billing service gives. */
public class Purchase {
    private final String mOrderId;
    private final String mToken;
    private final String mOriginalJson;
    private final String mSignature;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        // optString gives "" when orderId is absent, but getString throws a JSONException without
        // purchaseToken, so every built Purchase has a token.
        mOrderId = o.optString("orderId");
        mToken = o.getString("purchaseToken");
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getToken() {
        return mToken;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    @Override
    public String toString() {
        return "PurchaseInfo:" + mOriginalJson;
    }
}
