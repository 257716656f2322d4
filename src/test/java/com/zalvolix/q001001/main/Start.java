package com.zalvolix.q001001.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import com.android.vending.billing.BillingServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts MainActivity as Android does, under Robolectric (the Android host here): create, start,
 * resume, then stop and destroy, with the log on standard output. Not a test: run it with
 * mvn test -Dtest=Start. The host's part is that Play services is installed and the billing
 * service stand-in answers the billing intent.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        // Sends the Android log to standard output.
        ShadowLog.stream = System.out;
        installPlayServices();
        installBillingService();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        System.out.println("Default uncaught-exception handler: " + Thread.getDefaultUncaughtExceptionHandler());
        // Stops before destroying, in the order Android uses.
        controller.stop().destroy();
    }

    /**
     * A bare package entry under this name is all that Play services needs here.
     */
    static void installPlayServices() {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);
    }

    static BillingServiceStandIn installBillingService() {
        Application app = RuntimeEnvironment.getApplication();
        String bind = "com.android.vending.billing.InAppBillingService.BIND";
        ComponentName component = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        // The service entry and its intent filter make queryIntentServices find the billing
        // service.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForService(component, new IntentFilter(bind));
        BillingServiceStandIn service = new BillingServiceStandIn(app);
        // Binding succeeds only for an intent with this action and package, matching what
        // IabHelper builds.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(bind).setPackage("com.android.vending"), component, service);
        return service;
    }
}
