/*
 * Checks MainActivity's start-up: the crash handler becomes the default handler, a conversion is
 * logged, and billing setup succeeds only when Play services is installed besides the billing
 * service.
 */
package com.zalvolix.q001001.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startInstallsCrashHandlerReportsConversionAndSetsUpBillingWithPlayServices() {
        // The billing service alone is not enough, so GooglePay stays uninitialised.
        Start.installBillingService();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        assertEquals("conversion YOUR_CONVERSION_ID label YOUR_CONVERSION_LABEL value 0.00 repeatable false",
                ShadowLog.getLogsForTag("AdWordsConversion").get(0).msg);
        assertFalse(GooglePay.getIsInit());
        controller.destroy();

        // The billing service registered earlier in this test stays, so adding Play services makes
        // the second start initialise billing.
        Start.installPlayServices();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(GooglePay.getIsInit());
        controller.destroy();
    }

    @Test
    public void playServicesErrorDialogOnlyWhenAsked() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Play services is not installed here, so the check fails either way, and only the true
        // argument shows an error dialog.
        assertFalse(activity.checkPlayServices(false));
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(activity.checkPlayServices(true));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
