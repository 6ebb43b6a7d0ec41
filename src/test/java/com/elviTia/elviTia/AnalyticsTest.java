/*
 * Checks under Robolectric that MainActivity reports its lifecycle to the tracker, by searching
 * the log lines written under the EasyTracker tag after setup and again after pause and stop.
 */
package com.elviTia.elviTia;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    /**
     * True when any message logged under that tag contains the text as a substring.
     */
    private boolean reported(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EasyTracker")) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void mainScreenReportsItsLifeToTheTracker() {
        // The real SIP service is bound first so that MainActivity's bind request gets an answer.
        AppRunner.bindRealSipService();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(reported("activityStart MainActivity"));
        assertTrue(reported("&ea=View Created, &el=Main View Created"));
        assertTrue(reported("&ea=View Resumed"));
        main.pause().stop();
        assertTrue(reported("&ea=View Paused"));
        assertTrue(reported("activityStop MainActivity"));
    }
}
