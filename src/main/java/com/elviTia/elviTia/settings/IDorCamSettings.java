package com.elviTia.elviTia.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.elviTia.elviTia.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits one camera at a time from the "CamSettings" JSON in the default shared preferences.
 */
public class IDorCamSettings extends PreferenceFragment implements
		Preference.OnPreferenceChangeListener {

	// The form keys and the CameraSettings keys IDorSettingsActivity.createNewCamObject writes
	// them to, position by position.
	private static final String[] camPrefs = { "cam_name", "cam_url",
			"cam_type", "cam_host", "cam_port", "cam_user", "cam_password",
			"cam_realm" };
	private static final String[] camJsonKeys = { "CameraName", "CameraURL",
			"CameraType", "CameraHost", "CameraPort", "CameraUsername",
			"CameraPassword", "CameraRealm" };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.cam_settings);

		// The list must be filled before prepareCamValues selects an entry by index.
		prepareCamListView();
		prepareCamValues(null);

		for (String pref : camPrefs) {
			findPreference(pref).setOnPreferenceChangeListener(this);
		}

		// With no cameras there is nothing to pick, so leftover text is cleared and the list is
		// disabled.
		if (0 == IDorDataHelper.getInstance().getNumOfCameras()) {
			for (String pref : camPrefs) {
				setEditTextValue(pref, null);
			}
			findPreference("cam_list").setEnabled(false);
		}
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		setEditTextValue(preference.getKey(), newValue.toString());
		return true;
	}

	/**
	 * The stored cameras, or an empty array when none are stored.
	 */
	private JSONArray getStoredCams() throws JSONException {
		SharedPreferences shPre = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		String camSettings = shPre.getString("CamSettings", null);
		if (null == camSettings) {
			return new JSONArray();
		}
		return new JSONObject(camSettings).getJSONArray("CameraSettings");
	}

	private void prepareCamListView() {
		try {
			JSONArray curCams = getStoredCams();

			List<String> camNames = new ArrayList<String>();
			if (curCams.length() > 0) {
				for (int id = 0; id < curCams.length(); ++id) {
					camNames.add(curCams.getJSONObject(id).getString(
							"CameraName"));
				}

				ListPreference camList = (ListPreference) findPreference("cam_list");
				// Entries and values are both the names, as on the door page.
				camList.setEntries(camNames.toArray(new CharSequence[camNames
						.size()]));
				camList.setEntryValues(camNames
						.toArray(new CharSequence[camNames.size()]));

				camList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference pref,
							Object newVal) {
						pref.setSummary(newVal.toString());
						prepareCamValues(newVal.toString());

						return true;
					}
				});
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null name picks the first camera; otherwise the first camera with that name is shown and
	 * editingCamId becomes its index.
	 */
	private void prepareCamValues(String camName) {
		try {
			JSONArray curCams = getStoredCams();

			for (int id = 0; id < curCams.length(); ++id) {
				JSONObject curCam = curCams.getJSONObject(id);
				String cName = curCam.getString("CameraName");

				if (camName == null || cName.equals(camName)) {
					for (int i = 0; i < camPrefs.length; i++) {
						setEditTextValue(camPrefs[i],
								curCam.isNull(camJsonKeys[i]) ? null
										: curCam.getString(camJsonKeys[i]));
					}
					IDorDataHelper.getInstance().editingCamId = id;

					ListPreference camList = (ListPreference) findPreference("cam_list");
					camList.setSummary(cName);
					camList.setValueIndex(id);
					break;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The summary is the title followed by ": value", with the password masked. A null value
	 * clears the text and shows no summary.
	 */
	private void setEditTextValue(String pref, String value) {
		EditTextPreference edit = (EditTextPreference) findPreference(pref);
		if (null != value && value.length() > 0) {
			edit.setText(value);
			edit.setSummary(edit.getTitle() + ": "
					+ (pref.equals("cam_password") ? "********" : value));
		} else {
			edit.setText("");
			edit.setSummary(null);
		}
	}
}
