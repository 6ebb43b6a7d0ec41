package com.elviTia.elviTia.utils;

import android.app.Activity;

import com.elviTia.elviTia.R;
import com.elviTia.elviTia.settings.IDorDataHelper;

/**
 * The app's two themes: 0 blue, 1 black.
 */
public class ThemesUtil {
    public static int getCurrentTheme() {
        return IDorDataHelper.getInstance().getCurrentTheme();
    }

    public static void onActivityCreatedSetTheme(Activity activity) {
        activity.setTheme(getCurrentTheme() == 0 ? R.style.AppThemeBlue : R.style.AppThemeBlack);
    }

    /**
     * Stores the choice and recreates the screen in it.
     */
    public static void changeTheme(Activity activity, int theme) {
        IDorDataHelper.getInstance().setCurrentTheme(theme);
        activity.recreate();
    }
}
