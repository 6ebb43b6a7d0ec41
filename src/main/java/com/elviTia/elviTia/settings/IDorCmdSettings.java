/*
 * Lets the user pick one stored command and view or edit its fields on a preference screen built
 * from R.xml.cmd_settings. The command list is read as JSON from the default SharedPreferences key
 * "CmdSettings", whose object holds an array under the same key. That JSON fills the "cmd_list"
 * choices, and selecting a command, or the first one on start, copies its values into the fields
 * through setCmdInfo. Each change to a field or switch comes back through onPreferenceChange,
 * which rewrites the field summaries and calls enableCtrl so that only the fields that apply to
 * the chosen switch combination stay enabled. When IDorDataHelper reports no commands, onCreate
 * clears the fields and applies fixed defaults.
 */
package com.elviTia.elviTia.settings;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;

import com.elviTia.elviTia.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IDorCmdSettings extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.cmd_settings);
        // The list must be filled before prepareCmdValues, because setCmdInfo selects an entry of
        // it by index.
        prepareCmdListView();
        prepareCmdValues(null);
        // The emptiness check runs after the first command is loaded, so the blank defaults below
        // overwrite whatever prepareCmdValues put into the fields.
        boolean isCmdListEmpty = (IDorDataHelper.getInstance().getNumOfCmds() == 0);

        SwitchPreference guiElementType = (SwitchPreference) findPreference("cmd_type");
        guiElementType.setOnPreferenceChangeListener(this);
        if (isCmdListEmpty) {
            guiElementType.setChecked(true);
            // With no commands there is nothing to choose from, so the selector is disabled.
            findPreference("cmd_list").setEnabled(false);
        }

        SwitchPreference controllerType = (SwitchPreference) findPreference("cmd_controller_type");
        controllerType.setOnPreferenceChangeListener(this);
        if (isCmdListEmpty) {
            controllerType.setChecked(true);
        }

        SwitchPreference buttonImage = (SwitchPreference) findPreference("cmd_button_image");
        buttonImage.setOnPreferenceChangeListener(this);
        if (isCmdListEmpty) {
            buttonImage.setChecked(true);
        }

        SwitchPreference relayMode = (SwitchPreference) findPreference("cmd_wr_type");
        relayMode.setOnPreferenceChangeListener(this);
        if (isCmdListEmpty) {
            relayMode.setChecked(false);
        }

        // Only the name and the on-DTMF field stay enabled for a first command; the remaining text
        // fields start disabled.
        setCmdGuiInitialStatus("cmd_name", true, isCmdListEmpty);
        setCmdGuiInitialStatus("cmd_dtmf_on", true, isCmdListEmpty);
        setCmdGuiInitialStatus("cmd_dtmf_off", false, isCmdListEmpty);
        setCmdGuiInitialStatus("cmd_dtmf_on_title", false, isCmdListEmpty);
        setCmdGuiInitialStatus("cmd_dtmf_off_title", false, isCmdListEmpty);
        setCmdGuiInitialStatus("cmd_controller_host", false, isCmdListEmpty);
        setCmdGuiInitialStatus("cmd_controller_port", false, isCmdListEmpty);
        setCmdGuiInitialStatus("cmd_controller_relay", false, isCmdListEmpty);
        setCmdGuiInitialStatus("cmd_controller_user", false, isCmdListEmpty);
        setCmdGuiInitialStatus("cmd_controller_pass", false, isCmdListEmpty);
    }

    /**
     * Registers the shared listener on every call, but clears the text and sets the enabled state
     * only when no commands are stored.
     */
    private void setCmdGuiInitialStatus(String key, boolean enabled, boolean isCmdListEmpty) {
        EditTextPreference e = (EditTextPreference) findPreference(key);
        e.setOnPreferenceChangeListener(this);
        if (isCmdListEmpty) {
            e.setText("");
            e.setEnabled(enabled);
        }
    }

    @Override
    public boolean onPreferenceChange(Preference pref, Object newValue) {
        // Identity comparison works because findPreference returns the same instance that raised
        // the change.
        if (pref == findPreference("cmd_name")) {
            setEditTextValue("cmd_name", newValue.toString(), getString(R.string.cmd_name_sum), false);
        } else if (pref == findPreference("cmd_dtmf_on")) {
            setEditTextValue("cmd_dtmf_on", newValue.toString(), getString(R.string.cmd_dtmf_on_sum), false);
        }  else if (pref == findPreference("cmd_dtmf_on_title")) {
            setEditTextValue("cmd_dtmf_on_title", newValue.toString(), getString(R.string.cmd_dtmf_on_title_sum), false);
        } else if (pref == findPreference("cmd_dtmf_off")) {
            setEditTextValue("cmd_dtmf_off", newValue.toString(), getString(R.string.cmd_dtmf_off_sum), false);
        } else if (pref == findPreference("cmd_dtmf_off_title")) {
            setEditTextValue("cmd_dtmf_off_title", newValue.toString(), getString(R.string.cmd_dtmf_off_title_sum), false);
        } else if (pref == findPreference("cmd_controller_host")) {
            setEditTextValue("cmd_controller_host", newValue.toString(), getString(R.string.cmd_controller_host_sum), false);
        } else if (pref == findPreference("cmd_controller_port")) {
            setEditTextValue("cmd_controller_port", newValue.toString(), getString(R.string.cmd_controller_port_sum), false);
        } else if (pref == findPreference("cmd_controller_relay")) {
            setEditTextValue("cmd_controller_relay", newValue.toString(), getString(R.string.cmd_controller_relay_sum), false);
        } else if (pref == findPreference("cmd_controller_pass")) {
            // Both the user and the password summaries are masked with asterisks instead of
            // showing the value.
            setEditTextValue("cmd_controller_pass", newValue.toString(), getString(R.string.cmd_controller_pass_sum), true);
        } else if (pref == findPreference("cmd_controller_user")) {
            setEditTextValue("cmd_controller_user", newValue.toString(), getString(R.string.cmd_controller_user_sum), true);
        } else if (pref == findPreference("cmd_type")) {
            // For a SwitchPreference newValue is a Boolean, so toString gives "true" or "false".
            Boolean isSwitch = Boolean.valueOf(newValue.toString());
            boolean isDCA = ((SwitchPreference) findPreference("cmd_controller_type")).isChecked();
            enableCtrl(isDCA, isSwitch);
        } else if (pref == findPreference("cmd_controller_type")) {
            Boolean isDCA = Boolean.valueOf(newValue.toString());
            boolean isSwitch = ((SwitchPreference) findPreference("cmd_type")).isChecked();
            enableCtrl(isDCA, isSwitch);
        }
        return true;
    }

    /**
     * Example: isDCA true and isSwitch false enables both DTMF codes and both titles, and disables
     * all five controller fields, the button image and the relay type; isDCA false and isSwitch
     * true does the reverse for the controller fields and enables only the button image.
     */
    private void enableCtrl(Boolean isDCA, Boolean isSwitch) {
        findPreference("cmd_dtmf_off").setEnabled(isDCA && !isSwitch);
        findPreference("cmd_dtmf_off_title").setEnabled(!isSwitch);
        findPreference("cmd_dtmf_on_title").setEnabled(!isSwitch);
        findPreference("cmd_dtmf_on").setEnabled(isDCA);
        findPreference("cmd_controller_host").setEnabled(!isDCA);
        findPreference("cmd_controller_port").setEnabled(!isDCA);
        findPreference("cmd_controller_relay").setEnabled(!isDCA);
        findPreference("cmd_controller_user").setEnabled(!isDCA);
        findPreference("cmd_controller_pass").setEnabled(!isDCA);
        findPreference("cmd_button_image").setEnabled(isSwitch);
        findPreference("cmd_wr_type").setEnabled(!isDCA);
    }

    /**
     * Both the entries and their values are the "CmdText" strings, so the value handed to the
     * listener is the command text, which prepareCmdValues then compares with each command's name.
     */
    private void prepareCmdListView() {
        // Get the stored settings
        String jsonCmdSettings = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("CmdSettings", null);
        if (jsonCmdSettings != null) {
            try {
                JSONObject JSObj = new JSONObject(jsonCmdSettings );
                JSONArray cmdListJSObj = JSObj.getJSONArray("CmdSettings");
                List<CharSequence> cmdList = new ArrayList<>();
                // An empty array leaves the list without entries and without this listener.
                if (cmdListJSObj != null && cmdListJSObj.length() > 0) {
                    for (int i = 0; i < cmdListJSObj.length(); i++) {
                        JSONObject cmdJSObj = cmdListJSObj.getJSONObject(i);
                        String cmdText = cmdJSObj.getString("CmdText");
                        cmdList.add(cmdText);
                    }
                    ListPreference cmdListView = (ListPreference) findPreference("cmd_list");
                    cmdListView.setEntries(cmdList.toArray(new CharSequence[cmdList.size()]));
                    cmdListView.setEntryValues(cmdList.toArray(new CharSequence[cmdList.size()]));
                    // This listener is separate from the fragment's own onPreferenceChange, so a
                    // selection does not pass through the field handling there.
                    cmdListView.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference pref, Object newValue) {
                            pref.setSummary(newValue.toString());
                            prepareCmdValues(newValue.toString());
                            return true;
                        }
                    });
                }
            } catch (JSONException e) {
                // Malformed JSON is only logged, and the list stays as declared in the XML.
                e.printStackTrace();
            }
        }
    }

    /**
     * A null name matches the first stored command. Otherwise the first command whose name equals
     * cmdName wins, so with duplicate names the later ones can never be selected. The matching
     * index is stored in IDorDataHelper.editingCmdId.
     */
    private void prepareCmdValues(String cmdName) {
        // Get the stored settings
        String jsonCmdSettings = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("CmdSettings", null);
        if (jsonCmdSettings != null) {
            try {
                JSONObject JSObj = new JSONObject(jsonCmdSettings);
                JSONArray cmdListJSObj = JSObj.getJSONArray("CmdSettings");
                if (cmdListJSObj != null && cmdListJSObj.length() > 0) {
                    for (int i = 0; i < cmdListJSObj.length(); i++) {
                        IDorCmdDetails cmd = new IDorCmdDetails(cmdListJSObj.getJSONObject(i));
                        if (cmdName == null || cmdName.equals(cmd.name)) {
                            IDorDataHelper.getInstance().editingCmdId = i;
                            setCmdInfo(cmd, i);
                            return;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Reached when the array is empty, when no name matches or when parsing fails; the
            // fields are then filled from details built with a null source, at list position 0.
            // Nothing is done when the "CmdSettings" key is missing.
            setCmdInfo(new IDorCmdDetails(null), 0);
        }
    }

    /**
     * pos is the index in the stored array; the list entries were built in the same order, so
     * setValueIndex selects the matching entry.
     */
    private void setCmdInfo(IDorCmdDetails cmdDetails, Integer pos) {
        setEditTextValue("cmd_name", cmdDetails.name, getString(R.string.cmd_name_sum), false);
        setEditTextValue("cmd_dtmf_on", cmdDetails.dtmfOn, getString(R.string.cmd_dtmf_on_sum), false);
        setEditTextValue("cmd_dtmf_on_title", cmdDetails.titleOn, getString(R.string.cmd_dtmf_on_title_sum), false);
        setEditTextValue("cmd_dtmf_off", cmdDetails.dtmfOff, getString(R.string.cmd_dtmf_off_sum), false);
        setEditTextValue("cmd_dtmf_off_title", cmdDetails.titleOff, getString(R.string.cmd_dtmf_off_title_sum), false);
        setEditTextValue("cmd_controller_host", cmdDetails.controllerHost, getString(R.string.cmd_controller_host_sum), false);
        setEditTextValue("cmd_controller_port", cmdDetails.controllerPort, getString(R.string.cmd_controller_port_sum), false);
        setEditTextValue("cmd_controller_relay", cmdDetails.controllerRelay, getString(R.string.cmd_controller_relay_sum), false);
        setEditTextValue("cmd_controller_user", cmdDetails.controllerUser, getString(R.string.cmd_controller_user_sum), true);
        setEditTextValue("cmd_controller_pass", cmdDetails.controllerPass, getString(R.string.cmd_controller_pass_sum), true);
        ((SwitchPreference) findPreference("cmd_type")).setChecked(!cmdDetails.isSwitchGuiElement);
        ((SwitchPreference) findPreference("cmd_controller_type")).setChecked(cmdDetails.isDca);
        enableCtrl(cmdDetails.isDca, !cmdDetails.isSwitchGuiElement);
        SwitchPreference buttonImage = ((SwitchPreference) findPreference("cmd_button_image"));
        buttonImage.setEnabled(!cmdDetails.isSwitchGuiElement);
        buttonImage.setChecked(cmdDetails.isRedButton());
        SwitchPreference cmdWrType = ((SwitchPreference) findPreference("cmd_wr_type"));
        cmdWrType.setEnabled(!cmdDetails.isDca);
        // The relay switch is on only for the kCmdWrIDMP relay type; any other type shows it off.
        cmdWrType.setChecked(cmdDetails.relayType == IDorCmdDetails.CmdWrType.kCmdWrIDMP);
        ListPreference cmdListPref = (ListPreference) findPreference("cmd_list");
        cmdListPref.setSummary(cmdDetails.name);
        cmdListPref.setValueIndex(pos);
    }

    /**
     * A null text clears the field and shows only the bare summary. Otherwise the summary becomes
     * summary plus the value, for example "Name" and "Gate" give "Name: Gate", or summary plus
     * asterisks when isPasswordType is true.
     */
    private void setEditTextValue(String prefId, String text, String summary, boolean isPasswordType) {
        EditTextPreference etp = (EditTextPreference)findPreference(prefId);
        if (text != null) {
            etp.setText(text);
            if (isPasswordType)
                etp.setSummary(summary + ": ********");
            else
                etp.setSummary(summary + ": " + text);
        } else {
            etp.setText("");
            etp.setSummary(summary);
        }
    }
}
