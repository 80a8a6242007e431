package com.vallelix.dodots;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/**
 * The start (README): does the device's part, which is Google Play's billing service, launches
 * DDActivity and prints the app's log. The test suite does not run it.
 */
public class DDStart extends DDActivityTestBase {

    @Test
    public void start() {
        ShadowLog.stream = System.out;
        installBillingService();
        launch();
        System.out.println("DDActivity is running: " + !activity.isFinishing());
    }
}
