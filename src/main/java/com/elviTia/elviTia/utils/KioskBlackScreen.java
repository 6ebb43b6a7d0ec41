package com.elviTia.elviTia.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextClock;

import com.elviTia.elviTia.IMainActivity;
import com.elviTia.elviTia.SipOnUiThreadHelper;
import com.elviTia.elviTia.settings.IDorDataHelper;

/**
 * The kiosk black screen of IDorMainActivity: shown after getBlackScreenDelay() minutes without
 * interaction, while kiosk mode and app_kiosk_black_screen are on; not while a call rings or is in progress.
 */
public class KioskBlackScreen {
    public boolean mIsBlackScreen = false;
    private IMainActivity mActivity;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mShowBlackScreen = new Runnable() {
        @Override
        public void run() {
            if (SipOnUiThreadHelper.getInstance().isSipCallActive()) {
                updateLastInteractionTime();
                return;
            }
            mIsBlackScreen = true;
            mActivity.setBlackScreenView();
        }
    };

    public void init(Activity activity) {
        clear();
        mIsBlackScreen = false;
        IDorDataHelper helper = IDorDataHelper.getInstance();
        if (helper.isKioskMode() && helper.isBlackScreenAllowed()) {
            mActivity = (IMainActivity) activity;
            updateLastInteractionTime();
        }
    }

    /** Starts the wait again; nothing while not watching or while the black screen shows. */
    public void updateLastInteractionTime() {
        if (null == mActivity || mIsBlackScreen) {
            return;
        }
        mHandler.removeCallbacks(mShowBlackScreen);
        mHandler.postDelayed(mShowBlackScreen, IDorDataHelper.getInstance().getBlackScreenDelay() * 60000L);
    }

    public void showTimeIfNeeded(ViewGroup root, TextClock clock) {
        if (!IDorDataHelper.getInstance().isClockAllowedInBlackScreen()) {
            root.removeView(clock);
        }
    }

    public void onHidingBlackScreen() {
        mIsBlackScreen = false;
        updateLastInteractionTime();
    }

    public void clear() {
        mHandler.removeCallbacks(mShowBlackScreen);
        mActivity = null;
    }
}
