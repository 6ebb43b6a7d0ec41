/*
 * Hosts the settings headers and fragments, and handles the camera, door and command buttons: each
 * handler takes the tapped view, gives optional haptic feedback, then edits a list stored as a
 * JSON string in default SharedPreferences. Each list is an object wrapping one array:
 * "CamSettings" holds "CameraSettings", "DoorSettings" holds "DoorSettings", and "CmdSettings"
 * holds "CmdSettings". New entries are built from the flat form keys (cam_*, door_*, cmd_*) by the
 * createNew*Object helpers. Save and delete act on the index held in IDorDataHelper's
 * editingCamId, editingDoorId or editingCmdId. After each successful commit the activity restarts
 * itself so the screens reload the stored lists.
 */
package com.elviTia.elviTia.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Toast;

import com.elviTia.elviTia.R;
import com.elviTia.elviTia.utils.DialogsHolder;
import com.elviTia.elviTia.utils.GuiUtils;
import com.elviTia.elviTia.utils.ThemesUtil;

import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IDorSettingsActivity extends PreferenceActivity {

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Whitelist of fragments this activity may instantiate: only these six class names return
        // true, and any other name is refused by PreferenceActivity.
        return (IDorSipSettings.class.getName().equals(fragmentName))
                || (IDorDoorSettings.class.getName().equals(fragmentName))
                || (IDorCmdSettings.class.getName().equals(fragmentName))
                || (IDorCmdDialogFragment.class.getName().equals(fragmentName))
                || (IDorCamSettings.class.getName().equals(fragmentName))
                || (IDorAppSettings.class.getName().equals(fragmentName));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so it is in place when PreferenceActivity
        // builds its views.
        ThemesUtil.onActivityCreatedSetTheme(this);
        super.onCreate(savedInstanceState);
        GuiUtils.addKioskRelatedFlagsToWindow(this.getWindow());
    }

    @Override
    public void onBuildHeaders(List<Header> target) {
        // The header list shown on the first screen comes entirely from R.xml.preference_headers.
        loadHeadersFromResource(R.xml.preference_headers, target);
    }

    @Override
    protected void onStop() {
        // Runs on every stop, including the one caused by refreshPreferenceScreens finishing this
        // instance, so dialogs registered with DialogsHolder are closed before the activity is
        // restarted.
        DialogsHolder.dismissAllRegisteredDialogs();
        super.onStop();
    }

    private void provideHapticFeedback(View callingView) {
        // The flag is read from IDorDataHelper's SIP configuration, not from the view.
        // FLAG_IGNORE_VIEW_SETTING plays the vibration even if the view has haptic feedback
        // disabled, but the system-wide haptic setting still applies.
        boolean provideFeedback = IDorDataHelper
                .getInstance()
                .getBooleanSipCfgValueForKey(
                        "provide_haptic_feedback");
        if (provideFeedback) {
            callingView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
                    HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
        }
    }

    public void saveCamChanges(View view) {
        // Replaces the camera at index editingCamId with one rebuilt from the form. For example,
        // stored [A, B, C] with editingCamId 1 becomes [A, New, C]. If the index is outside the
        // array, the list is rewritten unchanged. Unlike addNewCam, no duplicate-name check is
        // made here.
        provideHapticFeedback(view);

        // Stops before touching storage when the name or URL is empty; the helper has already
        // shown the toast.
        if (checkIfNewCameraCanBeSaved() == false) {
            return;
        }
        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(this);
        String jString = sharedPref.getString("CamSettings",
                null);
        // With no stored "CamSettings" string there is nothing to edit, so the form values are
        // silently not saved.
        if (jString != null) {
            try {
                // replace the edited cam with the new settings
                JSONObject jObject = new JSONObject(jString);
                JSONArray jArray = jObject
                        .getJSONArray("CameraSettings");

                // Built once before the loop; it is inserted only if some index matches
                // editingCamId.
                JSONObject jNewCamObj = createNewCamObject();
                JSONArray jNewArray = new JSONArray();
                if (jArray != null) {
                    for (int i = 0; i < jArray.length(); i++) {
                        if (i == IDorDataHelper.getInstance().editingCamId) {
                            jNewArray.put(jNewCamObj);
                            continue;
                        }

                        jNewArray.put(jArray.get(i));
                    }
                }
                jObject.put("CameraSettings", jNewArray);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("CamSettings", jObject.toString());
                // commit writes synchronously, so the new instance started by
                // refreshPreferenceScreens reads the updated list.
                editor.commit();
                refreshPreferenceScreens();

            } catch (JSONException e) {
                // On a JSON error nothing has been written yet, so the stored list stays as it was
                // and the screen is not reloaded.
                e.printStackTrace();
            }
        }
    }

    /**
     * Both cam_name and cam_url must be non-null and non-empty. For example, name "Gate" with URL
     * "" shows cam_name_empty_err_msg and returns false. The same message covers either field.
     */
    private boolean checkIfNewCameraCanBeSaved() {
        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(this);
        String camName = sharedPref.getString(
                "cam_name", null);
        String camUrl = sharedPref.getString(
                "cam_url", null);
        if (camName == null || camName.isEmpty() || camUrl == null || camUrl.isEmpty()) {
            Toast.makeText(this, R.string.cam_name_empty_err_msg, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    public void addNewCam(View view) {
        // Appends a new camera at the end of the array after rejecting a name already in use.
        provideHapticFeedback(view);

        if (checkIfNewCameraCanBeSaved() == false) {
            return;
        }

        // get the existing elements
        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(this);
        String camName = sharedPref.getString(
                "cam_name", null);
        String jString = sharedPref.getString("CamSettings",
                null);
        if (jString != null) {
            try {
                //check if exist any cam with the same name
                JSONObject jObject = new JSONObject(jString);
                JSONArray jArray = jObject
                        .getJSONArray("CameraSettings");
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject jaObj = jArray.getJSONObject(i);
                    String jName = jaObj
                            .getString("CameraName");
                    // The comparison is exact and case-sensitive, so "Gate" and "gate" can both be
                    // stored. An entry lacking "CameraName" makes getString throw, and then
                    // nothing is saved.
                    if (jName.equals(camName)) {
                        Toast.makeText(this, R.string.cam_name_exist_err_msg, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                JSONObject jNewCamObj = createNewCamObject();
                // jArray belongs to jObject, so appending here changes the object that is
                // serialized on the next line.
                jArray.put(jNewCamObj);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("CamSettings", jObject.toString());
                editor.commit();
                refreshPreferenceScreens();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void deleteCam(View view) {
        // Removes the camera at editingCamId without validating the form. For example, [A, B, C]
        // with index 0 becomes [B, C], and every later camera moves down one index.
        provideHapticFeedback(view);

        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(this);
        String jString = sharedPref.getString("CamSettings",
                null);
        if (jString != null) {
            try {
                JSONObject jObject = new JSONObject(jString);
                JSONArray jArray = jObject
                        .getJSONArray("CameraSettings");

                JSONArray jNewArray = new JSONArray();
                if (jArray != null) {
                    for (int i = 0; i < jArray.length(); i++) {
                        if (i == IDorDataHelper.getInstance().editingCamId) {
                            continue;
                        }

                        jNewArray.put(jArray.get(i));
                    }
                }
                jObject.put("CameraSettings", jNewArray);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("CamSettings", jObject.toString());
                editor.commit();
                refreshPreferenceScreens();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void refreshPreferenceScreens() {
        // Restarts this activity with the intent that started it, so the same extras are delivered
        // again. overridePendingTransition(0, 0) around finish, together with
        // FLAG_ACTIVITY_NO_ANIMATION, suppresses the close and open animations so the reload looks
        // in place.
        Intent intent = getIntent();
        overridePendingTransition(0, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();
        overridePendingTransition(0, 0);
        startActivity(intent);
    }

    /**
     * Reads the current form values from default SharedPreferences and maps them to the stored
     * JSON field names. Callers validate name and URL first. Optional fields are added only when
     * their preference exists, so an empty string is still stored.
     */
    private JSONObject createNewCamObject() throws JSONException {
        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(this);

        String camName = sharedPref.getString("cam_name",
                null);
        String camUrl = sharedPref.getString("cam_url",
                null);

        //add all the camera setting in the json object
        JSONObject jNewCamObj = new JSONObject();
        jNewCamObj.put("CameraName", camName);
        jNewCamObj.put("CameraURL", camUrl);

        String camType = sharedPref.getString("cam_type",
                null);
        // When a camera type is set, host and port are stored alongside it. When no type is set,
        // the type becomes "Free Defined" and any host or port values are ignored.
        if (camType != null) {
            jNewCamObj.put("CameraType", camType);
            String camHost = sharedPref.getString("cam_host",
                    null);
            if (camHost != null) {
                jNewCamObj.put("CameraHost", camHost);
            }
            String camPort = sharedPref.getString("cam_port",
                    null);
            if (camPort != null) {
                jNewCamObj.put("CameraPort", camPort);
            }
        } else {
            jNewCamObj.put("CameraType",
                    "Free Defined");
        }

        String camUser = sharedPref.getString("cam_user",
                null);
        if (camUser != null) {
            jNewCamObj.put("CameraUsername", camUser);
        }
        String camPassword = sharedPref.getString("cam_password",
                null);
        if (camPassword != null) {
            jNewCamObj.put("CameraPassword", camPassword);
        }
        String camRealm = sharedPref.getString("cam_realm",
                null);
        if (camRealm != null) {
            jNewCamObj.put("CameraRealm", camRealm);
        }
        return jNewCamObj;
    }

    public void saveDoorChanges(View view) {
        // Replaces the door at editingDoorId with one rebuilt from the form. Door name and MSN
        // must both be non-empty, and one shared message covers either. There is no duplicate
        // check when editing.
        provideHapticFeedback(view);

        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(this);
        String doorName = sharedPref.getString(
                "door_name", null);
        String doorMSN = sharedPref.getString(
                "door_msn", null);
        if (doorName == null || doorName.isEmpty() || doorMSN == null || doorMSN.isEmpty()) {
            Toast.makeText(this, R.string.door_name_empty_err_msg, Toast.LENGTH_LONG).show();
            return;
        }

        // get the preferences
        String jString = sharedPref.getString(
                "DoorSettings", null);

        // The preference key and the array inside it are both named "DoorSettings". The stored
        // string is an object wrapping the array, not the array itself.
        if (jString != null) {
            try {
                JSONObject jObject = new JSONObject(jString);
                JSONArray jArray = jObject
                        .getJSONArray("DoorSettings");

                JSONObject jNewDoorObj = createNewDoorObject();

                JSONArray jNewArray = new JSONArray();
                if (jArray != null) {
                    for (int i = 0; i < jArray.length(); i++) {
                        // For example, doors [D0, D1] with editingDoorId 0 become [New, D1].
                        if (i == IDorDataHelper.getInstance().editingDoorId) {
                            jNewArray.put(jNewDoorObj);
                            continue;
                        }

                        jNewArray.put(jArray.get(i));
                    }
                }
                jObject.put("DoorSettings", jNewArray);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("DoorSettings",
                        jObject.toString());
                editor.commit();
                refreshPreferenceScreens();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void addNewDoor(View view) {
        // Adds a door at the end after checking that the name and MSN are non-empty and unused.
        provideHapticFeedback(view);

        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(this);
        String doorName = sharedPref.getString("door_name", null);
        String doorMSN = sharedPref.getString("door_msn", null);
        if (doorName == null || doorName.isEmpty() || doorMSN == null || doorMSN.isEmpty()) {
            Toast.makeText(this, R.string.door_name_empty_err_msg, Toast.LENGTH_LONG).show();
            return;
        }

        // get the preferences
        String jString = sharedPref.getString("DoorSettings",
                null);

        if (jString != null) {
            try {
                JSONObject jObject = new JSONObject(jString);
                JSONArray jArray = jObject
                        .getJSONArray("DoorSettings");

                // check if there is a door with the same name or MSN
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject jcurDoor = jArray.getJSONObject(i);
                    String curDName = jcurDoor.getString("DoorName");
                    String curDMSN = jcurDoor.getString("DoorMSN");
                    // A clash on either field rejects the door. For example, an existing {"Main",
                    // "10"} blocks a new {"Side", "10"}. Both cases show door_name_exist_err_msg.
                    if (doorName.equals(curDName) || doorMSN.equals(curDMSN)) {
                        Toast.makeText(this, R.string.door_name_exist_err_msg, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                JSONObject jNewDoorObj = createNewDoorObject();
                jArray.put(jNewDoorObj);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("DoorSettings", jObject.toString());
                editor.commit();
                refreshPreferenceScreens();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    public void deleteDoor(View view) {
        // Drops the door at editingDoorId. Later doors shift down one index, and a stale index
        // removes nothing.
        provideHapticFeedback(view);

        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(this);
        String jString = sharedPref.getString("DoorSettings",
                null);
        if (jString != null) {
            try {
                JSONObject jObject = new JSONObject(jString);
                JSONArray jArray = jObject
                        .getJSONArray("DoorSettings");

                JSONArray jNewArray = new JSONArray();
                if (jArray != null) {
                    for (int i = 0; i < jArray.length(); i++) {
                        if (i == IDorDataHelper.getInstance().editingDoorId) {
                            continue;
                        }

                        jNewArray.put(jArray.get(i));
                    }
                }
                jObject.put("DoorSettings", jNewArray);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("DoorSettings",
                        jObject.toString());
                editor.commit();
                refreshPreferenceScreens();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * DoorName and DoorMSN are always set. The three DTMF strings are added only when present, and
     * the associated cameras only when at least one is selected.
     */
    private JSONObject createNewDoorObject() throws JSONException {
        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(this);
        String doorName = sharedPref.getString(
                "door_name", null);
        String doorMSN = sharedPref.getString(
                "door_msn", null);

        // add all the settings in the json
        JSONObject jNewDoorObj = new JSONObject();
        jNewDoorObj.put("DoorName", doorName);
        jNewDoorObj.put("DoorMSN", doorMSN);
        String openDoorCmd = sharedPref.getString("door_open_dtmf",
                null);
        if (openDoorCmd != null) {
            jNewDoorObj.put(
                    "OpenDoorDTMF",
                    openDoorCmd);
        }
        String answerDoorCmd = sharedPref.getString(
                "door_answer_dtmf", null);
        if (answerDoorCmd != null) {
            jNewDoorObj.put(
                    "AnswerDoorDTMF",
                    answerDoorCmd);
        }
        String hangupCmd = sharedPref.getString(
                "door_hangup_dtmf", null);
        if (hangupCmd != null) {
            jNewDoorObj.put(
                    "HangUpDTMF",
                    hangupCmd);
        }

        Set<String> doorCamSet = sharedPref.getStringSet(
                "door_associated_cams", null);
        if (doorCamSet != null && doorCamSet.size() > 0) {
            JSONArray jcamArray = new JSONArray();
            // The cameras are referred to by name. Their order in the JSON follows the Set's
            // iteration order, not the order in which they were chosen.
            for (String camName : doorCamSet) {
                jcamArray.put(camName);
            }
            jNewDoorObj.put("DoorCameras", jcamArray);
        }
        return jNewDoorObj;
    }

    //////////////////////////// COMMANDS

    public void saveCmdChanges(View view) {
        // Replaces the command at editingCmdId with one rebuilt from the form after
        // checkCmdValidValues passes. Because createNewCmdObject always writes IsSwitchOn as
        // false, editing a command also resets that state.
        provideHapticFeedback(view);

        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(this);

        if (checkCmdValidValues(sharedPref) == false) {
            return;
        }

        String jString = sharedPref.getString("CmdSettings",
                null);
        if (jString != null) {
            try {
                // replace the edited command with the new settings
                JSONObject jObject = new JSONObject(jString);
                JSONArray jArray = jObject
                        .getJSONArray("CmdSettings");

                JSONObject jNewCmdObj = createNewCmdObject();
                JSONArray jNewArray = new JSONArray();
                if (jArray != null) {
                    for (int i = 0; i < jArray.length(); i++) {
                        if (i == IDorDataHelper.getInstance().editingCmdId) {
                            jNewArray.put(jNewCmdObj);
                            continue;
                        }

                        jNewArray.put(jArray.get(i));
                    }
                }
                jObject.put("CmdSettings", jNewArray);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("CmdSettings", jObject.toString());
                editor.commit();
                refreshPreferenceScreens();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void addNewCmd(View view) {
        // Adds a command at the end, rejecting a name equal to an existing CmdText.
        provideHapticFeedback(view);

        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(this);

        if (checkCmdValidValues(sharedPref) == false) {
            return;
        }

        // get the existing elements
        String jString = sharedPref.getString("CmdSettings",
                null);
        if (jString != null) {
            try {
                //check if exist any command with the same name
                JSONObject jObject = new JSONObject(jString);
                JSONArray jArray = jObject
                        .getJSONArray("CmdSettings");
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject jaObj = jArray.getJSONObject(i);
                    String jName = jaObj
                            .getString("CmdText");
                    String curName = sharedPref.getString("cmd_name", null);
                    // curName was confirmed non-empty by checkCmdValidValues, so calling equals on
                    // it cannot fail on null. It is re-read from preferences on each pass.
                    if (curName.equals(jName)) {
                        Toast.makeText(this, R.string.cmd_name_exist_err_msg, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                JSONObject jNewCmdObj = createNewCmdObject();
                jArray.put(jNewCmdObj);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("CmdSettings", jObject.toString());
                editor.commit();
                refreshPreferenceScreens();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * cmd_name is always required. cmd_controller_type (default true) selects which other fields
     * must be filled in. True means DTMF control, which needs cmd_dtmf_on. False means wall-relay
     * control, which needs both host and relay. For example, false with host set and relay ""
     * shows cmd_wr_host_empty_err_msg and returns false.
     */
    private Boolean checkCmdValidValues(SharedPreferences sharedPref) {
        String cmdName = sharedPref.getString(
                "cmd_name", null);
        String dtmfCmdOn = sharedPref.getString(
                "cmd_dtmf_on", null);

        Boolean dtmfControlled = sharedPref.getBoolean(
                "cmd_controller_type", true);
        String wrHost = sharedPref.getString(
                "cmd_controller_host", null);
        String wrRelay = sharedPref.getString(
                "cmd_controller_relay", null);

        if (cmdName == null || cmdName.isEmpty()) {
            Toast.makeText(this, R.string.cmd_name_empty_err_msg, Toast.LENGTH_LONG).show();
            return false;
        }

        if (dtmfControlled) {
            if (dtmfCmdOn == null || dtmfCmdOn.isEmpty()) {
                Toast.makeText(this, R.string.cmd_dtmf_on_empty_err_msg, Toast.LENGTH_LONG).show();
                return false;
            }
        } else {
            if (wrHost == null || wrHost.isEmpty() ||
                    wrRelay == null || wrRelay.isEmpty()) {
                Toast.makeText(this, R.string.cmd_wr_host_empty_err_msg, Toast.LENGTH_LONG).show();
                return false;
            }
        }
        return true;
    }

    public void deleteCmd(View view) {
        // Removes the command at editingCmdId without validating the form. Later commands shift
        // down one index.
        provideHapticFeedback(view);
        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(this);
        String jString = sharedPref.getString("CmdSettings",
                null);
        if (jString != null) {
            try {
                JSONObject jObject = new JSONObject(jString);
                JSONArray jArray = jObject
                        .getJSONArray("CmdSettings");

                JSONArray jNewArray = new JSONArray();
                if (jArray != null) {
                    for (int i = 0; i < jArray.length(); i++) {
                        if (i == IDorDataHelper.getInstance().editingCmdId) {
                            continue;
                        }

                        jNewArray.put(jArray.get(i));
                    }
                }
                jObject.put("CmdSettings", jNewArray);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("CmdSettings", jObject.toString());
                editor.commit();
                refreshPreferenceScreens();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Converts the command form into stored JSON. CmdText and DTMFCmdOn are always put, and the
     * titles, off code and relay connection fields only when present. The boolean preferences
     * become typed fields as set out below.
     */
    private JSONObject createNewCmdObject() throws JSONException {
        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(this);

        String cmdName = sharedPref.getString(
                "cmd_name", null);
        String dtmfOnCmd = sharedPref.getString(
                "cmd_dtmf_on", null);

        // add all the settings in the json
        JSONObject jNew = new JSONObject();
        jNew.put("CmdText", cmdName);
        jNew.put("DTMFCmdOn", dtmfOnCmd);

        String imgOnCmd = sharedPref.getString(
                "cmd_dtmf_on_title", null);
        if (imgOnCmd != null) {
            jNew.put("ImgCmdOn", imgOnCmd);
        }

        String imgOffCmd = sharedPref.getString(
                "cmd_dtmf_off_title", null);
        if (imgOffCmd != null) {
            jNew.put("ImgCmdOff", imgOffCmd);
        }

        String dtmfOffCmd = sharedPref.getString(
                "cmd_dtmf_off", null);
        if (dtmfOffCmd != null) {
            jNew.put("DTMFCmdOff", dtmfOffCmd);
        }

        // The preference is inverted: cmd_type true (the default) gives IsSwitch false, and false
        // gives IsSwitch true.
        boolean switchCmd = !sharedPref.getBoolean(
                "cmd_type", true);
        jNew.put("IsSwitch", switchCmd);

        boolean cmdColorRed = sharedPref.getBoolean(
                "cmd_button_image", true);
        // cmd_button_image picks the colour name: true (the default) gives "red", and false gives
        // "green".
        jNew.put("CmdColor", cmdColorRed ? "red" : "green");

        //wall relay type
        boolean isIdmpRelay = sharedPref.getBoolean(
                "cmd_wr_type", false);
        // Stored as an integer code: 1 when cmd_wr_type is true, otherwise 0 (the default).
        jNew.put("CmdWrType",
                (isIdmpRelay == false) ? 0 : 1);

        boolean controlledByTheDoor = sharedPref.getBoolean(
                "cmd_controller_type", true);
        jNew.put("CmdCtrlType",
                controlledByTheDoor);

        String wrHost = sharedPref.getString(
                "cmd_controller_host", null);
        if (wrHost != null) {
            jNew.put("WrHost", wrHost);
        }

        String wrPort = sharedPref.getString(
                "cmd_controller_port", null);
        if (wrPort != null) {
            jNew.put("WrPort", wrPort);
        }

        String wrRelay = sharedPref.getString(
                "cmd_controller_relay", null);
        if (wrRelay != null) {
            jNew.put("WrRelay", wrRelay);
        }

        String wrUser = sharedPref.getString(
                "cmd_controller_user", null);
        if (wrUser != null) {
            jNew.put("WrUser", wrUser);
        }

        String wrPassword = sharedPref.getString(
                "cmd_controller_pass", null);
        if (wrPassword != null) {
            jNew.put("WrPass", wrPassword);
        }

        // Every command built here starts with IsSwitchOn false, whether newly added or edited.
        jNew.put("IsSwitchOn", false);

        return jNew;
    }
}
