package com.elviTia.elviTia.utils;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextClock;

/**
 * The kiosk black screen of IDorMainActivity.
 */
public class KioskBlackScreen {
    public boolean mIsBlackScreen = false;

    public void init(Activity activity) {
    }

    public void updateLastInteractionTime() {
    }

    public void showTimeIfNeeded(ViewGroup root, TextClock clock) {
    }

    public void onHidingBlackScreen() {
        mIsBlackScreen = false;
    }

    public void clear() {
    }
}
