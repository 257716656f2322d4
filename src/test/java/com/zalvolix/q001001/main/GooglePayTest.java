/*
 * Drives GooglePay's Unity-facing calls against the service bound by Start.installBillingService,
 * which owns nothing until the test calls buy and keeps each item until it is consumed. Answers
 * are read back as JSON from the "Unity" log for a given object/method target. Inventory and
 * consume run only when the main looper runs its queued work, so those steps idle it before
 * reading their answer.
 */
package com.zalvolix.q001001.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.vending.billing.BillingServiceStandIn;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GooglePayTest {
    private ActivityController<MainActivity> controller;

    private MainActivity startMainActivity() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    @After
    public void destroyMainActivity() {
        // controller holds only the last started activity; a test that starts twice destroys the
        // first one itself.
        controller.destroy();
    }

    /** The last message that Unity's object/method received, as JSON, or null. */
    private static JSONObject unityMessage(String target) throws JSONException {
        String last = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            // Keeps the last match, and the +2 skips the ": " after the target.
            if (item.msg.startsWith(target + ": ")) {
                last = item.msg.substring(target.length() + 2);
            }
        }
        return last == null ? null : new JSONObject(last);
    }

    @Test
    public void setupSucceedsOnlyWithTheBillingService() {
        Start.installPlayServices();
        startMainActivity();
        assertFalse(GooglePay.getIsInit());
        // With only Play services installed, the bind finds no billing service, and the second
        // GooglePay log entry ends with response 3.
        assertTrue(ShadowLog.getLogsForTag("GooglePay").get(1).msg.endsWith("(response: 3)"));
        controller.destroy();

        // Play services stays installed within the test, so this start has both and setup
        // succeeds.
        Start.installBillingService();
        startMainActivity();
        assertTrue(GooglePay.getIsInit());
    }

    @Test
    public void paidPurchaseIsAnsweredToUnityAndCanBeConsumed() throws Exception {
        Start.installPlayServices();
        BillingServiceStandIn billing = Start.installBillingService();
        MainActivity activity = startMainActivity();

        GooglePay.purchase("gem.pack", "order-7", 7);
        int requestCode = shadowOf(activity).getLastIntentSenderRequest().requestCode;
        // A different request code is not taken by the purchase flow.
        assertFalse(GooglePay.onActivityResult(requestCode + 1, Activity.RESULT_OK, null));
        // buy marks the item owned and returns the result data the purchase screen would send.
        activity.onActivityResult(requestCode, Activity.RESULT_OK, billing.buy("gem.pack", "order-7"));

        JSONObject msg = unityMessage("GooglePayPlugin/OnPurchaseMsg");
        JSONObject purchaseData = new JSONObject(msg.getString("purchaseData"));
        assertEquals(7, msg.getInt("callbackId"));
        // The payload sent to Unity is the purchase's order id, and the developer payload carries
        // the order string given to purchase.
        assertEquals(purchaseData.getString("orderId"), msg.getString("payload"));
        assertEquals("order-7", purchaseData.getString("developerPayload"));
        assertTrue(msg.getString("signature").length() > 0);

        GooglePay.consume(msg.getString("payload"), 8);
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject consumed = unityMessage("GooglePayPlugin/OnCousumeFinishMsg");
        assertEquals(8, consumed.getInt("callbackId"));
        assertEquals(msg.getString("purchaseData"), consumed.getString("purchaseData"));
        // After the consume, the service reports nothing owned.
        assertTrue(billing.getPurchases(3, activity.getPackageName(), "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
    }

    @Test
    public void cancelledPurchaseSendsTheResponseCode() throws Exception {
        Start.installPlayServices();
        Start.installBillingService();
        MainActivity activity = startMainActivity();

        GooglePay.purchase("gem.pack", "order-8", 9);
        // A cancel passes response 1 from IabHelper on to Unity together with the callback id.
        activity.onActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, Activity.RESULT_CANCELED, null);

        JSONObject msg = unityMessage("GooglePayPlugin/OnPurchaseMsg");
        assertEquals(9, msg.getInt("callbackId"));
        assertEquals(1, msg.getInt("response"));
    }

    @Test
    public void purchaseBeforeSetupOnlyRetriesSetup() throws Exception {
        startMainActivity();
        GooglePay.purchase("gem.pack", "order-9", 10);
        // With no billing service, purchase only shows a dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        Start.installPlayServices();
        Start.installBillingService();
        // Once the services exist, this purchase retries setup instead of buying, so no purchase
        // message follows.
        GooglePay.purchase("gem.pack", "order-9", 11);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(GooglePay.getIsInit());
        assertNull(unityMessage("GooglePayPlugin/OnPurchaseMsg"));
    }

    @Test
    public void inventoryListsOwnedPurchasesForConsume() throws Exception {
        Start.installPlayServices();
        BillingServiceStandIn billing = Start.installBillingService();
        startMainActivity();
        // Bought outside any purchase flow, so only the inventory query reports it.
        billing.buy("gem.pack", "order-10");

        GooglePay.queryInventory(12);
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject msg = unityMessage("GooglePayPlugin/OnQueryInventoryMsg");
        assertEquals(12, msg.getInt("callbackId"));
        assertEquals(1, msg.getJSONArray("list").length());

        GooglePay.consume("unknown", 13);
        // An unknown payload is answered at once, without idling, with an error instead of a
        // consume.
        assertEquals("payload is not found!", unityMessage("GooglePayPlugin/OnCousumeFinishMsg").getString("error"));
        GooglePay.consume(msg.getJSONArray("list").getJSONObject(0).getString("payload"), 14);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(14, unityMessage("GooglePayPlugin/OnCousumeFinishMsg").getInt("callbackId"));
    }
}
