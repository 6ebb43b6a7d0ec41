/*
 * Checks where the splash screen leads and what it writes on the way. nextScreenAfterSplash builds
 * StartupActivity and confirms that nothing starts within 2900 of idle time. It then checks that
 * by 3000 the splash is finishing and has started a screen, and returns that screen's class name.
 * One test covers a fresh install that opens the wizard; the other covers stored SIP settings,
 * which open MainActivity, or IDorMainActivity once kiosk mode is on.
 */
package com.elviTia.elviTia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.elviTia.elviTia.autodiscovery.AutoDiscoveryActivity;
import com.elviTia.elviTia.settings.IDorDataHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {
    private String nextScreenAfterSplash() {
        StartupActivity splash = Robolectric.buildActivity(StartupActivity.class).setup().get();
        AppRunner.idle(2900);
        assertNull(shadowOf(splash).peekNextStartedActivity());
        AppRunner.idle(100);
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void freshInstallWritesDefaultsAndOpensTheWizard() {
        ActivityController<StartupActivity> left = Robolectric.buildActivity(StartupActivity.class).setup();
        // Leaving the splash with Back and destroying it must cancel its timer: after a full 3000
        // no screen has started.
        left.get().onBackPressed();
        left.pause().stop().destroy();
        AppRunner.idle(3000);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        assertEquals(AutoDiscoveryActivity.class.getName(), nextScreenAfterSplash());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Defaults written on a fresh install: port 5060, the door system type flag set, four
        // commands and no cameras.
        assertEquals("5060", prefs.getString("sip_server_port", null));
        assertTrue(prefs.getBoolean("sip_door_system_type", false));
        assertEquals(4, IDorDataHelper.getInstance().getNumOfCmds());
        assertEquals(0, IDorDataHelper.getInstance().getNumOfCameras());
    }

    @Test
    public void storedSipSettingsOpenTheMainScreenOrTheKioskScreen() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString("sip_username", "1001").putString("sip_password", "pw")
                .putString("sip_host", "127.0.0.1").putString("sip_answer_door_dtmf", "898").commit();
        assertEquals(MainActivity.class.getName(), nextScreenAfterSplash());
        // The stored answer code 898 comes back as 8 after startup, and the SIP config is marked
        // changed.
        assertEquals("8", prefs.getString("sip_answer_door_dtmf", null));
        assertTrue(IDorDataHelper.getInstance().hasSipCfgChanged);

        // The same stored settings with kiosk mode on lead to IDorMainActivity instead.
        prefs.edit().putBoolean("app_kiosk_mode_key", true).commit();
        assertEquals(IDorMainActivity.class.getName(), nextScreenAfterSplash());
    }
}
