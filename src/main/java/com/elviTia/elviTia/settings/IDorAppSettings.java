package com.elviTia.elviTia.settings;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.elviTia.elviTia.R;

import java.util.Arrays;

/**
 * App-level settings: kiosk mode, sounds, haptic feedback and the master password.
 */
public class IDorAppSettings extends PreferenceFragment
        implements Preference.OnPreferenceChangeListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.app_settings);
        PreferenceScreen screen = getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            screen.getPreference(i).setOnPreferenceChangeListener(this);
        }
        Preference password = findPreference("controls_password");
        setPasswordSummary(password, password.getSharedPreferences().getString("controls_password", null));
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object o) {
        // Keys the SIP service reads from IDorSipConfig reach it only through hasSipCfgChanged.
        if (Arrays.asList(IDorSipConfig.sipBoolSettingNames).contains(preference.getKey())) {
            IDorDataHelper.getInstance().hasSipCfgChanged = true;
        }
        // Minutes, read by IDorDataHelper.getBlackScreenDelay with Integer.valueOf: a whole number or nothing is kept.
        if (preference.getKey().equals("app_kiosk_black_screen_delay") && !o.toString().matches("[0-9]{1,9}")) {
            return false;
        }
        if (preference.getKey().equals("controls_password")) {
            setPasswordSummary(preference, o.toString());
        }
        return true;
    }

    /**
     * Same mask as IDorSipSettings: the summary label, then ": ********" once a password is set.
     */
    private void setPasswordSummary(Preference preference, String value) {
        String summary = preference.getSummary().toString();
        if (summary.indexOf(":") > 0) {
            summary = summary.substring(0, summary.indexOf(":"));
        }
        if (value != null && value.length() > 0) {
            summary += ": ********";
        }
        preference.setSummary(summary);
    }
}
