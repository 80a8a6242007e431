package com.vallelix.dodots;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.PlayStoreBillingService;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Launches DDActivity as the device would and reads what the native library stand-in logs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DDActivityTestBase {

    protected ActivityController<DDActivity> controller;
    protected DDActivity activity;

    /**
     * Hands in the store's billing service, as a device with Google Play has it, with the products
     * that the store's console lists.
     */
    public static PlayStoreBillingService installBillingService() {
        PlayStoreBillingService store = new PlayStoreBillingService(RuntimeEnvironment.getApplication());
        store.addProduct("coins", "inapp", "Coins", "A bag of coins", "$0.99", "USD");
        store.addProduct("noads", "inapp", "No ads", "Removes the ads", "$1.99", "USD");
        store.addProduct("vip", "subs", "VIP", "Monthly extras", "$2.99", "USD");
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("com.android.vending", "InAppBillingService"), store);
        return store;
    }

    /** Creates, starts and resumes DDActivity with the given launch intent. */
    protected DDActivity launch(Intent intent) {
        controller = Robolectric.buildActivity(DDActivity.class, intent).setup();
        activity = controller.get();
        return activity;
    }

    protected DDActivity launch() {
        return launch(new Intent(RuntimeEnvironment.getApplication(), DDActivity.class));
    }

    /** The lines that the game's native side has logged so far. */
    public static List<String> nativeLog() {
        List<String> lines = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("dodots::native")) {
            lines.add(item.msg);
        }
        return lines;
    }

    /** Runs the UI thread until the native log holds line, for work done off the UI thread. */
    public static void waitForNative(String line) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!nativeLog().contains(line) && System.currentTimeMillis() < deadline) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!nativeLog().contains(line)) {
            throw new AssertionError("native log lacks " + line + ": " + nativeLog());
        }
    }
}
