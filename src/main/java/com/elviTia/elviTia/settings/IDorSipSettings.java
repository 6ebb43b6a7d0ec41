/*
 * Shows the SIP door settings screen from preference XML and adds an advanced category when the
 * stored "sip_advanced_settings" flag is true. Each text field's summary reads "label: value",
 * with the two password keys masked as asterisks. The fragment listens for changes on the
 * preferences it manages. A change either adds or removes the advanced group, or marks the shared
 * SIP configuration as changed and rebuilds that field's summary from the new value.
 */
package com.elviTia.elviTia.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.elviTia.elviTia.R;

import java.util.Arrays;
import java.util.List;

public class IDorSipSettings extends PreferenceFragment
        implements Preference.OnPreferenceChangeListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.sip_settings);
        findPreference("sip_door_system_type").setOnPreferenceChangeListener(this);
        findPreference("sip_advanced_settings").setOnPreferenceChangeListener(this);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        setEditPrefs(Arrays.asList(IDorSipConfig.sipStrBasicSettingNames));
        // The advanced group is built at startup only when the stored flag is true; a missing flag
        // defaults to false.
        if (prefs.getBoolean("sip_advanced_settings", false)) {
            addAdvanceSettings();
        }
    }

    private void addAdvanceSettings() {
        // This inflation must happen before the findPreference call for "sip_mode", which exists
        // only in the advanced XML.
        addPreferencesFromResource(R.xml.sip_advanced_settings);
        setEditPrefs(Arrays.asList(IDorSipConfig.sipStrAdvSettingNames));
        findPreference("sip_mode").setOnPreferenceChangeListener(this);
    }

    private void setEditPrefs(List<String> namesList) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        for(String name : namesList) {
            EditTextPreference preference = (EditTextPreference) findPreference(name);
            // A name with no preference on the current screen is skipped rather than cast and
            // used.
            if(preference == null) {
                continue;
            }
            preference.setOnPreferenceChangeListener(this);
            String summary = preference.getSummary().toString();
            if(summary.indexOf(":") > 0) {
                summary = summary.substring(0, summary.indexOf(":"));
            }

            String value = prefs.getString(name, null);

            // A missing or empty value leaves only the bare label.
            if(value != null && value.length() > 0 ) {
                if (name.equals("sip_password") || name.equals("controls_password")) {
                    summary += ": ********";
                } else {
                    summary += ": " + value;
                }
            }
            preference.setSummary(summary);
        }

    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object o) {
        if (preference.getKey().equals("sip_advanced_settings")) {
            PreferenceCategory advSettingsCategory =
                    (PreferenceCategory) findPreference("sip_advanced_settings_group");
            if (Boolean.valueOf(o.toString())) {
                addAdvanceSettings();
            } else {
                // Removes the whole category; turning the flag back on inflates the XML again.
                getPreferenceScreen().removePreference(advSettingsCategory);
            }
            return  true;
        }

        // The advanced toggle returns above this line, so it never sets this flag.
        IDorDataHelper.getInstance().hasSipCfgChanged = true;
        if(preference.getKey().equals("sip_mode") ||
                preference.getKey().equals("sip_door_system_type")) {
            return true;
        }

        // Uses the incoming value because the framework saves it only after this method returns
        // true.
        EditTextPreference edPref = (EditTextPreference) preference;
        String value = edPref.getSummary().toString();
        if(value.indexOf(":") > 0) {
            value = value.substring(0, value.indexOf(":"));
        }

        if(o.toString() != null && o.toString().length() > 0) {
            if (preference.getKey().equals("sip_password") || preference.getKey().equals("controls_password")) {
                value += ": ********";
            } else {
                value += ": " + o.toString();
            }
        }
        edPref.setSummary(value);
        return true;
    }
}
