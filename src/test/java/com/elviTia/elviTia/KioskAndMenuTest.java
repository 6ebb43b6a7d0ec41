/*
 * Checks kiosk behaviour on IDorMainActivity (the black screen after idle time, waking by touch,
 * ignored back and home keys) and the options menu on both main screens. kioskScreen stores the
 * kiosk preferences with a delay of 2 and opens the screen bound to the real SIP service. The
 * tests then move time forward with AppRunner.idle and check which layouts exist. choose fills a
 * menu by hand, selects one item and returns the activity it started, if any.
 */
package com.elviTia.elviTia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.PopupMenu;

import com.elviTia.elviTia.autodiscovery.AutoDiscoveryActivity;
import com.elviTia.elviTia.settings.IDorSettingsActivity;

import doorcontroller.DoorController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class KioskAndMenuTest {
    /**
     * One minute in ms; the timings below show the delay of "2" acting as two of these.
     */
    private static final long MINUTE = 60000;

    private IDorMainActivity kioskScreen(boolean kiosk, boolean black, boolean clock) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("app_kiosk_mode_key", kiosk).putBoolean("app_kiosk_black_screen", black)
                .putBoolean("app_kiosk_show_clock", clock).putString("app_kiosk_black_screen_delay", "2").commit();
        AppRunner.bindRealSipService();
        return AppRunner.open(IDorMainActivity.class, null).get();
    }

    private static void touch(Activity activity) {
        long now = SystemClock.uptimeMillis();
        // Only an ACTION_DOWN is sent; that alone restarts the idle count or lifts the black
        // screen.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
    }

    @Test
    public void kioskBlackScreenAfterIdleDelayLiftedByTouchAndBackIgnored() {
        IDorMainActivity screen = kioskScreen(true, true, true);
        // A touch at minute 1 restarts the count: 1.5 minutes later the screen is still up, and 30
        // s more reach the 2-minute delay.
        AppRunner.idle(MINUTE);
        touch(screen);
        AppRunner.idle(MINUTE + 30000);
        assertNull(screen.findViewById(R.id.blackScreenLayout));
        AppRunner.idle(30000);
        assertNotNull(screen.findViewById(R.id.blackScreenLayout));
        assertNotNull(screen.findViewById(R.id.clockTextView));
        // The black layout replaces the camera view; it does not cover it.
        assertNull(screen.findViewById(R.id.oneCamView));

        touch(screen);
        assertNotNull(screen.findViewById(R.id.oneCamView));
        assertNull(screen.findViewById(R.id.blackScreenLayout));
        // After waking, another 2 minutes idle brings the black screen back.
        AppRunner.idle(2 * MINUTE);
        assertNotNull(screen.findViewById(R.id.blackScreenLayout));

        // Back is pressed twice: no toast appears and the screen does not finish.
        screen.onBackPressed();
        screen.onBackPressed();
        assertNull(ShadowToast.getLatestToast());
        assertFalse(screen.isFinishing());
        // HOME is consumed.
        assertTrue(screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME)));
        assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        shadowOf(screen.getApplication()).clearBroadcastIntents();
        // Earlier broadcasts are cleared first, so only the one sent on losing focus is checked.
        screen.onWindowFocusChanged(false);
        assertTrue(shadowOf(screen.getApplication()).getBroadcastIntents().stream()
                .anyMatch(sent -> Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(sent.getAction())));
    }

    @Test
    public void callPastTheIdleDelayKeepsTheCallButtonsOnScreen() throws Exception {
        DoorController door = AppRunner.startDoorController(false);
        try {
            AppRunner.sipAccount(door).commit();
            IDorMainActivity screen = kioskScreen(true, true, true);
            SipOnUiThreadHelper sip = SipOnUiThreadHelper.getInstance();
            AppRunner.await(sip::isSipConnected);
            door.command("ring 1");
            AppRunner.await(sip::isSipCallRinging);
            screen.findViewById(R.id.green_button).performClick();
            AppRunner.await(() -> door.log.contains("the app answered door 1"));
            // Three minutes pass during the call, past the 2-minute delay, and the call screen
            // stays.
            AppRunner.idle(3 * MINUTE);
            assertNull(screen.findViewById(R.id.blackScreenLayout));
            assertEquals(View.VISIBLE, screen.findViewById(R.id.red_button).getVisibility());
            door.command("hangup");
            AppRunner.await(() -> !sip.isSipCallActive());
            // Two minutes after the hangup the black screen appears.
            AppRunner.idle(2 * MINUTE);
            assertNotNull(screen.findViewById(R.id.blackScreenLayout));
        } finally {
            AppRunner.closeScreens();
            door.stop();
        }
    }

    @Test
    public void noBlackScreenWithoutKioskModeOrBlackScreenSetting() {
        // Kiosk off, then kiosk on with the black screen off; ten minutes pass for each and the
        // camera stays.
        for (IDorMainActivity screen : new IDorMainActivity[]{kioskScreen(false, true, true), kioskScreen(true, false, true)}) {
            AppRunner.idle(10 * MINUTE);
            assertNull(screen.findViewById(R.id.blackScreenLayout));
            assertNotNull(screen.findViewById(R.id.oneCamView));
        }
    }

    @Test
    public void clockHiddenWhenSwitchedOff() {
        IDorMainActivity screen = kioskScreen(true, true, false);
        AppRunner.idle(2 * MINUTE);
        assertNotNull(screen.findViewById(R.id.blackScreenLayout));
        // With show_clock false the black layout has no clock.
        assertNull(screen.findViewById(R.id.clockTextView));
    }

    private static Intent choose(Activity screen, int id) {
        // PopupMenu only supplies an empty Menu for onCreateOptionsMenu to fill; the assert below
        // checks that the item was added.
        Menu menu = new PopupMenu(screen, null).getMenu();
        screen.onCreateOptionsMenu(menu);
        MenuItem item = menu.findItem(id);
        assertNotNull(item);
        screen.onOptionsItemSelected(item);
        AppRunner.idle(100);
        // null when the item started no activity, as with About and theme selection, which show
        // dialogs.
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void menuItemsReachTheirScreensOnBothMainScreens() throws Exception {
        AppRunner.bindRealSipService();
        for (Class<? extends Activity> type : new Class[]{IDorMainActivity.class, MainActivity.class}) {
            // Each screen is built and set up fresh before its menu is used.
            Activity screen = Robolectric.buildActivity(type).setup().get();
            assertNull(choose(screen, R.id.action_about));
            String about = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
            // The About message must end with the app's version and release.
            assertTrue(about, about.endsWith(" 2.6.3 R204"));

            Intent chooser = choose(screen, R.id.action_sendfeedback);
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, mail.getAction());
            // Feedback goes to one address.
            assertEquals(1, mail.getStringArrayExtra(Intent.EXTRA_EMAIL).length);

            assertEquals(AutoDiscoveryActivity.class.getName(), choose(screen, R.id.action_autodiscovery).getComponent().getClassName());
            assertEquals(IDorSettingsActivity.class.getName(), choose(screen, R.id.action_settings).getComponent().getClassName());
            assertEquals(PrivacyPolicyActivity.class.getName(), choose(screen, R.id.action_privacypolicy).getComponent().getClassName());
        }
    }

    @Test
    public void privacyPolicyFollowsTheThemeChosenInTheMenu() throws Exception {
        IDorMainActivity screen = kioskScreen(false, true, true);
        // The default theme gives the black page; choosing item 0 in the theme dialog gives the
        // blue one.
        assertEquals("file:///android_res/raw/idorprivacypolicy_black.html.html", privacyPage(screen));

        assertNull(choose(screen, R.id.action_select_theme));
        AlertDialog themes = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(themes).clickOnItem(0);
        AppRunner.idle(100);
        assertEquals("file:///android_res/raw/idorprivacypolicy_blue.html.html", privacyPage(screen));
    }

    private static String privacyPage(Activity screen) {
        // Started with the menu's own intent, so it picks up the theme now in effect.
        Activity policy = Robolectric.buildActivity(PrivacyPolicyActivity.class, choose(screen, R.id.action_privacypolicy)).setup().get();
        return shadowOf((WebView) policy.findViewById(R.id.privacyPolicyWebView)).getLastLoadedUrl();
    }
}
