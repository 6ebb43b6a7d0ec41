/*
 * Static helpers with no state of their own that the activities call. The kiosk helpers read the
 * kiosk setting from IDorDataHelper and act only when it is on: they add window flags, close
 * system dialogs when focus is lost, or report which keys to swallow. The other helpers start
 * screens, choose the phone or tablet layout from the smallest screen width, give haptic feedback
 * when a setting asks for it, and check or request the microphone permission.
 */
package com.elviTia.elviTia.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.elviTia.elviTia.IDorMainActivity;
import com.elviTia.elviTia.MainActivity;
import com.elviTia.elviTia.PrivacyPolicyActivity;
import com.elviTia.elviTia.autodiscovery.AutoDiscoveryActivity;
import com.elviTia.elviTia.settings.IDorDataHelper;

/**
 * Screen navigation, layout kind and kiosk-mode helpers shared by the activities.
 */
public class GuiUtils {
    /**
     * Smallest width in dp at which a layout counts as a tablet: a smallest width of 599 dp is a
     * phone, and 600 dp is a tablet.
     */
    private static final int kTabletMinWidthDp = 600;

    /**
     * In kiosk mode the screen stays on and shows over the lock screen.
     */
    public static void addKioskRelatedFlagsToWindow(Window window) {
        if (IDorDataHelper.getInstance().isKioskMode(window.getContext())) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }

    /**
     * In kiosk mode a window that loses focus closes the system dialogs that took it.
     */
    public static void hideSystemDialogsIfNeeded(boolean hasFocus, Activity activity) {
        if (!hasFocus && IDorDataHelper.getInstance().isKioskMode(activity)) {
            activity.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        }
    }

    /**
     * In kiosk mode the keys that would leave the app are swallowed.
     */
    public static boolean shouldBlockKeyEvent(KeyEvent event) {
        // Outside kiosk mode no key is blocked, whatever its code.
        if (!IDorDataHelper.getInstance().isKioskMode()) {
            return false;
        }
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_APP_SWITCH:
            case KeyEvent.KEYCODE_SEARCH:
            case KeyEvent.KEYCODE_ASSIST:
            case KeyEvent.KEYCODE_VOICE_ASSIST:
                // True tells the caller to consume the event; every other key code falls to
                // default and passes through.
                return true;
            default:
                return false;
        }
    }

    public static void startAutoDiscoveryActivity(Activity activity) {
        activity.startActivity(new Intent(activity, AutoDiscoveryActivity.class));
    }

    /**
     * Kiosk mode opens IDorMainActivity, the screen with the kiosk black screen; otherwise
     * MainActivity.
     */
    public static void startMainActivity(Activity activity, Bundle extras) {
        Class<?> mainClass = IDorDataHelper.getInstance().isKioskMode(activity) ? IDorMainActivity.class : MainActivity.class;
        Intent intent = new Intent(activity, mainClass);
        // Null extras are allowed and start the screen without any.
        if (extras != null) {
            intent.putExtras(extras);
        }
        activity.startActivity(intent);
    }

    public static void startPrivacyPolicyActivity(Activity activity) {
        activity.startActivity(new Intent(activity, PrivacyPolicyActivity.class));
    }

    public static void showLongToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static boolean isPhoneLayout(Context context) {
        // smallestScreenWidthDp does not change with rotation, so a device gets the same phone or
        // tablet answer in both orientations.
        return context.getResources().getConfiguration().smallestScreenWidthDp < kTabletMinWidthDp;
    }

    private static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isPhoneLandscapeLayout(Context context) {
        return isPhoneLayout(context) && isLandscape(context);
    }

    public static boolean isTabletLandscapeLayout(Context context) {
        // Portrait gives false here on either kind of device, as it does in
        // isPhoneLandscapeLayout.
        return !isPhoneLayout(context) && isLandscape(context);
    }

    public static void provideHapticFeedback(View view) {
        if (IDorDataHelper.getInstance().getBooleanSipCfgValueForKey("provide_haptic_feedback")) {
            // FLAG_IGNORE_VIEW_SETTING makes the feedback happen even when the view itself has
            // haptic feedback turned off.
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
                    HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
        }
    }

    /**
     * Without the microphone permission the user is asked for it and false is returned.
     */
    public static boolean isMicrophoneUsageAllowed(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // The request uses code 0 and the user's answer arrives later through the activity's
        // permission-result callback, so false here only means not yet granted.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, 0);
        return false;
    }
}
