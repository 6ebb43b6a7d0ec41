/*
 * Shows a kiosk-style splash screen and, 3 seconds after creation, seeds default preferences on
 * first run, migrates old configuration, then opens either the auto-discovery wizard or the main
 * activity and finishes itself. The pending choice is cancelled in onDestroy, and back presses and
 * some keys can be blocked.
 */
package com.elviTia.elviTia;

import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;

import com.elviTia.elviTia.settings.IDorDataHelper;
import com.elviTia.elviTia.settings.IDorSipConfig;
import com.elviTia.elviTia.utils.GuiUtils;

public class StartupActivity extends AppCompatActivity
{
    private final Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        GuiUtils.addKioskRelatedFlagsToWindow(getWindow());
        super.onCreate(savedInstanceState);

        // open the next activity after a short delay
        // The choice runs 3000 ms later on this thread's looper, unless the splash is destroyed
        // first; the captured savedInstanceState is passed on to the main activity.
        mHandler.postDelayed(() -> decideWhatActivityShouldBeOpened(savedInstanceState), 3000);
    }

    private void decideWhatActivityShouldBeOpened(Bundle savedInstanceState)
    {
        // Defaults are only written when the config says they were not set yet; passing false to
        // setDefaultValues also leaves any preference already stored untouched.
        if (!IDorSipConfig.hasSetTheDefaultValues(this)) {
            PreferenceManager.setDefaultValues(this, R.xml.sip_settings, false);
            IDorDataHelper.getInstance().setInitialJsonPref();
        }
        // Migration runs on every start, after the first-run seeding above.
        IDorDataHelper.getInstance().migrateOldConfig();

        // While the data helper reports its default setting, the auto-discovery wizard is shown;
        // otherwise the main activity receives the splash's saved state.
        if (IDorDataHelper.getInstance().hasDefaultSetting())
            GuiUtils.startAutoDiscoveryActivity(this);
        else
            GuiUtils.startMainActivity(this, savedInstanceState);
        // Finishing removes the splash, so going back from the next screen does not return here.
        finish();
    }

    @Override
    protected void onDestroy()
    {
        // Passing null clears every pending runnable on this handler, so the delayed choice cannot
        // start an activity after the splash is destroyed.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        // In kiosk mode the back press is swallowed.
        if (IDorDataHelper.getInstance().isKioskMode())
            return;

        super.onBackPressed();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        GuiUtils.hideSystemDialogsIfNeeded(hasFocus, this);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        if (GuiUtils.shouldBlockKeyEvent(event))
            return true;

        return super.dispatchKeyEvent(event);
    }
}
