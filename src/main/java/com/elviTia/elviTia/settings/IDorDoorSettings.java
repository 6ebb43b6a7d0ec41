/*
 * Builds a preference screen for editing stored doors, filling its controls from JSON strings kept
 * in the default shared preferences. onCreate loads the layout, then fills the camera multi-select
 * from "CamSettings", the door dropdown from "DoorSettings", and the name, number and camera
 * fields from the first stored door. Picking a door in the dropdown re-runs prepareDoorValues with
 * that name, which copies the matching door into the fields and records its index in
 * IDorDataHelper's editingDoorId.
 */
package com.elviTia.elviTia.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.elviTia.elviTia.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IDorDoorSettings extends PreferenceFragment implements
		Preference.OnPreferenceChangeListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be loaded before the prepare calls below, since each looks up its
		// controls with findPreference.
		addPreferencesFromResource(R.xml.door_settings);

		// fill in the associated cameras list.
		prepareCamSelectList();

		// fill in the door names in dropdown list.
		prepareDoorListView();

		// fill in the details per relevant door.
		prepareDoorValues(null);

		// With no doors stored, the name and number fields are cleared and the dropdown disabled,
		// so the screen starts a new entry.
		boolean firstDoor = false;
		if (0 == IDorDataHelper.getInstance().getNumOfDoors()) {
			firstDoor = true;
		}

		EditTextPreference doorNameEdit = (EditTextPreference) findPreference("door_name");
		doorNameEdit.setOnPreferenceChangeListener(this);

		if (firstDoor) {
			doorNameEdit.setText("");

			findPreference("door_list").setEnabled(false);
		}

		EditTextPreference doorMsnEdit = (EditTextPreference) findPreference("door_msn");
		doorMsnEdit.setOnPreferenceChangeListener(this);

		if (firstDoor) {
			doorMsnEdit.setText("");
		}
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Preferences are matched by identity against this fragment's own controls; any other
		// preference falls through and is still accepted.
		if (preference == findPreference("door_name")) {
			setEditTextValue("door_name", newValue.toString(),
					getString(R.string.door_name_sum), false);
		} else if (preference == findPreference("door_msn")) {
			setEditTextValue("door_msn", newValue.toString(),
					getString(R.string.door_msn_sum), false);
		}

		// Returning true lets the framework store the new value as well as the summary set above.
		return true;
	}

	/**
	 * Each DoorName serves as both the label and the value of a dropdown entry; with no stored
	 * string or an empty array, the list keeps whatever the layout declares.
	 */
	private void prepareDoorListView() {
		SharedPreferences shPre = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		String doorSettings = shPre.getString("DoorSettings", null);
		if (null != doorSettings) {
			try {
				JSONArray curDoors = new JSONObject(doorSettings)
						.getJSONArray("DoorSettings");

				List<String> doorNames = new ArrayList<String>();

				if (curDoors != null && curDoors.length() > 0) {

					for (int id = 0; id < curDoors.length(); ++id) {
						doorNames.add(curDoors.getJSONObject(id).getString(
								"DoorName"));
					}

					ListPreference doorList = (ListPreference) findPreference("door_list");
					doorList.setEntries(doorNames.toArray(new CharSequence[doorNames
							.size()]));
					doorList.setEntryValues(doorNames
							.toArray(new CharSequence[doorNames.size()]));

					// Choosing a door shows its name as the summary and reloads the name, number
					// and camera fields for that name.
					doorList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
						public boolean onPreferenceChange(Preference pref,
								Object newVal) {
							pref.setSummary(newVal.toString());
							prepareDoorValues(newVal.toString());

							return true;
						}
					});
				}

			} catch (JSONException e) {
				// A parse failure only logs, leaving the dropdown unfilled.
				e.printStackTrace();
			}
		}
	}

	/**
	 * A null name selects the first stored door, and any other name selects the first door whose
	 * name matches exactly.
	 */
	private void prepareDoorValues(String doorName) {
		SharedPreferences shPre = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		String doorSettings = shPre.getString("DoorSettings", null);

		if (null != doorSettings) {
			try {
				JSONArray curDoors = new JSONObject(doorSettings)
						.getJSONArray("DoorSettings");

				if (curDoors != null && curDoors.length() > 0) {

					String dName = "";
					int id = 0;

					// id is declared outside the loop so that after the break it still holds the
					// matched door's index for the dropdown below.
					for (; id < curDoors.length(); ++id) {
						IDorDoorDetails curDoor = new IDorDoorDetails(
								curDoors.getJSONObject(id));
						dName = curDoor.getName();

						if (doorName == null || dName.equals(doorName)) {
							setEditTextValue("door_name", dName,
									getString(R.string.door_name_sum), false);
							setEditTextValue("door_msn", curDoor.getMsn(),
									getString(R.string.door_msn_sum), false);

							MultiSelectListPreference doorCams = (MultiSelectListPreference) findPreference("door_associated_cams");

							doorCams.setValues(curDoor.getCamsSet());
							doorCams.setSummary(curDoor.getCamsSummary());

							// Stores the index in the shared helper so other code can tell which
							// stored door is being edited.
							IDorDataHelper.getInstance().editingDoorId = id;

							break;
						}
					}

					// For example, picking the second stored door breaks with id 1, so the
					// dropdown selects index 1 and shows that door's name.
					ListPreference doorList = (ListPreference) findPreference("door_list");
					doorList.setSummary(dName);
					doorList.setValueIndex(id);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The summary is the label, ": " and the value; for example, label "Name" and value "Front"
	 * give "Name: Front". With hide set, asterisks replace the value, and a null value clears the
	 * text and leaves only the label.
	 */
	private void setEditTextValue(String pref, String value,
			String summarySubstr, boolean hide) {
		EditTextPreference nameEdit = (EditTextPreference) findPreference(pref);
		if (null != value) {
			nameEdit.setText(value);
			if (hide) {
				nameEdit.setSummary(summarySubstr + ": ********");
			} else {
				nameEdit.setSummary(summarySubstr + ": " + value);
			}
		} else {
			nameEdit.setText("");
			nameEdit.setSummary(summarySubstr);
		}
	}

	/**
	 * The control is disabled when the helper counts no cameras, the stored string is missing, the
	 * array is empty, or parsing fails.
	 */
	private void prepareCamSelectList() {
		MultiSelectListPreference camsChoose = (MultiSelectListPreference) findPreference("door_associated_cams");

		// With no doors yet, the layout's summary is cleared so no camera choice appears selected.
		if (0 == IDorDataHelper.getInstance().getNumOfDoors()) {
			camsChoose.setSummary("");
		}

		if (0 == IDorDataHelper.getInstance().getNumOfCameras()) {
			// prevent the usage of this control if there are no cams.
			camsChoose.setEnabled(false);
			return;
		}

		SharedPreferences shPre = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		String camsSettings = shPre.getString("CamSettings", null);

		if (null != camsSettings) {
			try {
				JSONArray curCams = new JSONObject(camsSettings)
						.getJSONArray("CameraSettings");

				List<String> camsNames = new ArrayList<String>();

				if (curCams.length() > 0) {

					for (int id = 0; id < curCams.length(); ++id) {
						camsNames.add(curCams.getJSONObject(id).getString(
								"CameraName"));
					}

					camsChoose.setEntries(camsNames
							.toArray(new CharSequence[camsNames.size()]));
					camsChoose.setEntryValues(camsNames
							.toArray(new CharSequence[camsNames.size()]));

					camsChoose
							.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
								public boolean onPreferenceChange(
										Preference pref, Object newVal) {
									// The new value of a multi-select is a set, so the summary
									// shows the set's string form of the chosen names.
									pref.setSummary(newVal.toString());

									return true;
								}
							});
				} else {
					camsChoose.setEnabled(false);
				}

			} catch (JSONException e) {
				camsChoose.setEnabled(false);
			}
		} else {
			camsChoose.setEnabled(false);
		}
	}

}
