/*
 * Keeps the app's settings in the default shared preferences and tracks which camera and door the
 * UI is showing. Cameras, doors and commands are each stored as one JSON string under its own key,
 * holding an object with an array. Every read parses that string again, so nothing is cached
 * between calls. SIP settings live as separate string and boolean keys whose names come from
 * IDorSipConfig. One shared instance is used, and mContext must be set before any preference
 * method runs. setInitialJsonPref seeds the stores from raw resources once and then sets the
 * settingsAreSet flag.
 */
package com.elviTia.elviTia.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.elviTia.elviTia.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IDorDataHelper {
    /**
     * Lazily created single instance, so every caller shares the camera and door navigation state
     * below.
     */
    private static IDorDataHelper sInstance = null;

    public final String mKey = "PLACEHOLDER_KEY:";

    /**
     * Must be assigned by the caller before any preference method runs, since each one reads the
     * default shared preferences through it.
     */
    public Context mContext;
    /**
     * Guards setDoorCamsNavValues so the saved camera state is taken only once per door view and
     * is not overwritten by a repeated call.
     */
    private boolean isDoorUiSet = false;
    public boolean isTabletCamFullScreen = false;
    public int editingDoorId;
    /**
     * Array position of the door found by getCallingDoor, or -1 when none matched.
     */
    private int currentDoorId = -1;

    /**
     * Position in the CameraSettings array, not a CameraId value; used in single-camera view.
     */
    private int currentCamId = 0;
    /**
     * Copy of currentCamId kept while a door view overrides it, restored by
     * setDoorCamsNavValues(false, ...).
     */
    private int prevCurrentCamId = 0;
    /**
     * First camera position shown in multi-camera view; stepped instead of currentCamId when
     * isMultiCam is true.
     */
    private int currentMultiCamFirstCam = 0;
    public int editingCamId = 0;

    public boolean prevMultiCamVal;
    public int editingCmdId;

    public RequestQueue queue;

    public int volume = 75;
    public boolean hasSipCfgChanged = false;
    /**
     * Chooses which position increaseCamId and decreaseCamId move.
     */
    public boolean isMultiCam = false;

    public static IDorDataHelper getInstance() {
        if (sInstance == null) {
            sInstance = new IDorDataHelper();
        }
        return sInstance;
    }

    private IDorDataHelper() {
    }
    /**
     * Written with apply, so the write finishes in the background, unlike the commit used
     * elsewhere in this class.
     */
    public void setMasterPassword(String pass){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("controls_password", pass);
        editor.apply();
    }

    public boolean masterPasswordExists(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        String prefsPass = prefs.getString("controls_password", null);
        // An empty stored string counts as no password, the same as a missing one.
        return !TextUtils.isEmpty(prefsPass);
    }

    public boolean masterPasswordMatches(String pass){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        String prefsPass = prefs.getString("controls_password", null);
        // With no password stored nothing matches, not even an empty pass.
        if (TextUtils.isEmpty(prefsPass))
            return false;
        // pass must not be null; contentEquals compares the exact characters, case included.
        return prefsPass.contentEquals(pass);
    }

    public String getSipCfgValueForKey(String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Returns null when the key was never stored; no default applies here.
        return prefs.getString(key, null);
    }

    /**
     * The default comes from sipBoolDefaultValues at the same index that key has in
     * sipBoolSettingNames, and is false for unlisted keys. Both arrays must stay index-aligned.
     */
    public boolean getBooleanSipCfgValueForKey(String key) {
        boolean val = false;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        int i = 0;
        for (String s : Arrays.asList(IDorSipConfig.sipBoolSettingNames)) {
            if (s.equals(key)) {
                val = IDorSipConfig.sipBoolDefaultValues[i];
                break;
            }
            else {
                i++;
            }
        }
        // A stored value always wins; the looked-up default is used only when the key is absent.
        return prefs.getBoolean(key, val);
    }

    public void setSipCfgValueForKey(String key, String val) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor e = prefs.edit();
        e.putString(key, val);
        // commit writes synchronously before returning.
        e.commit();
    }

    /**
     * Counts entries of the CameraSettings array; 0 when nothing is stored or the JSON does not
     * parse.
     */
    public int getNumOfCameras() {
        int num = 0;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        String json = prefs.getString("CamSettings", null);
        if (json != null) {
            try {
                JSONObject jObj = new JSONObject(json);
                JSONArray jArr = jObj.getJSONArray("CameraSettings");
                num = jArr.length();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return num;
    }

    /**
     * Returns null, not an empty list, when nothing is stored, the array is empty or parsing
     * fails, so callers must check for null. Missing or null string fields become null and a
     * missing CameraId becomes 0.
     */
    public List<IDorCamDetails> getDefinedCams() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        String json = prefs.getString("CamSettings", null);
        if (json != null) {
            try {
                JSONObject jObj = new JSONObject(json);
                JSONArray jArr = jObj.getJSONArray("CameraSettings");
                if (jArr.length() > 0) {
                    List<IDorCamDetails> listCams = new ArrayList<IDorCamDetails>();
                    for (int i = 0; i < jArr.length(); i++) {
                        JSONObject cam = jArr.getJSONObject(i);
                        IDorCamDetails c = new IDorCamDetails();
                        c.camName = cam.isNull("CameraName") ? null : cam.getString("CameraName");
                        c.camUrl = cam.isNull("CameraURL") ? null : cam.getString("CameraURL");
                        c.camUser = cam.isNull("CameraUsername") ? null : cam
                                .getString("CameraUsername");
                        c.camPass = cam.isNull("CameraPassword") ? null : cam
                                .getString("CameraPassword");
                        c.camRealm = cam.isNull("CameraRealm") ? null : cam.getString("CameraRealm");
                        c.camId = cam.isNull("CameraId") ? 0 : cam.getInt("CameraId");
                        listCams.add(c);
                    }
                    return listCams;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Same counting as getNumOfCameras, over the DoorSettings array.
     */
    public int getNumOfDoors() {
        int num = 0;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        String json = prefs.getString("DoorSettings", null);
        if (json != null) {
            try {
                JSONObject jObj = new JSONObject(json);
                JSONArray jArr = jObj.getJSONArray("DoorSettings");
                num = jArr.length();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return num;
    }

    /**
     * Same counting as getNumOfCameras, over the CmdSettings array.
     */
    public int getNumOfCmds() {
        int num = 0;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        String json = prefs.getString("CmdSettings", null);
        if (json != null) {
            try {
                JSONObject jObj = new JSONObject(json);
                JSONArray jArr = jObj.getJSONArray("CmdSettings");
                num = jArr.length();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return num;
    }

    /**
     * camId is an array position, not a CameraId. A position past the end or a missing key makes
     * the JSON lookup throw, which is caught and gives null.
     */
    public String getCamCfgValueForKey(int camId, String key) {
        String val = null;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        String json = prefs.getString("CamSettings", null);
        if (json != null) {
            try {
                JSONObject jObj = new JSONObject(json);
                JSONArray jArr = jObj.getJSONArray("CameraSettings");
                if (jArr != null && jArr.length() > 0) {
                    JSONObject cObj = (JSONObject) jArr.get(camId);
                    val = cObj.getString(key);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return val;
    }

    /**
     * Instance form using mContext; the static form below serves callers that hold only a Context.
     */
    public String getDoorCfgValueForKey(int doorId, String key) {
        return getDoorCfgValueForKey(doorId, key, mContext);
    }


    /**
     * doorId is a position in the DoorSettings array; getString turns a non-string value such as a
     * number into text, and a bad position or missing key gives null.
     */
    public static String getDoorCfgValueForKey(int doorId, String key, Context ctx) {
        String val = null;
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(ctx);
        String json = prefs.getString("DoorSettings", null);
        if (json != null) {
            try {
                JSONObject jObj = new JSONObject(json);
                JSONArray jArr = jObj.getJSONArray("DoorSettings");
                if (jArr != null && jArr.length() > 0) {
                    JSONObject cObj = (JSONObject) jArr.get(doorId);
                    val = cObj.getString(key);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return val;
    }

    public void setCurrentCamId(int camId) {
        // Out-of-range positions are ignored and currentCamId keeps its old value; with no cameras
        // every call is ignored.
        if (camId >= 0 && camId < getNumOfCameras()) {
            currentCamId = camId;
        }
    }

    /**
     * Matches by name and stores the list position. With duplicate names the first one wins. With
     * no match, or no camera stored, the current camera is kept.
     */
    public void setCurrentCamId(String camName) {
        int i = 0;
        List<IDorCamDetails> listCams = getDefinedCams();
        if (listCams == null) {
            return;
        }
        // camName must not be null. When no name matches, i ends at listCams.size(), which the
        // check below rejects.
        for (IDorCamDetails cam : listCams) {
            if (camName.equals(cam.camName)) {
                break;
            }
            i++;
        }
        if (i < listCams.size()) {
            currentCamId = i;
        }
    }

    /**
     * Read through currentCamId, so a position past the end of a shrunk list gives null until
     * checkCurrentCamId resets it.
     */
    public String getCurrentCamUrl() {
        return getCamCfgValueForKey(currentCamId, "CameraURL");
    }

    public String getCurrentCamName() {
        return getCamCfgValueForKey(currentCamId, "CameraName");
    }

    public int getCurrentCamId() {
        return currentCamId;
    }

    public int getCurrentMultiCamFirstCamId() {
        return currentMultiCamFirstCam;
    }

    /**
     * Call after the camera list shrinks: each position that points past the end falls back to 0,
     * and with no cameras both become 0.
     */
    public void checkCurrentCamId() {
        if (currentCamId >= getNumOfCameras()) {
            currentCamId = 0;
        }
        if (currentMultiCamFirstCam >= getNumOfCameras()) {
            currentMultiCamFirstCam = 0;
        }
    }

    /**
     * Wraps around: with 3 cameras, position 2 moves to 0. Only the position for the current view
     * mode changes.
     */
    public void increaseCamId() {
        if(isMultiCam){
            currentMultiCamFirstCam++;
            if (currentMultiCamFirstCam >= getNumOfCameras()) {
                currentMultiCamFirstCam = 0;
            }
        }
        else{
            currentCamId++;
            if (currentCamId >= getNumOfCameras()) {
                currentCamId = 0;
            }
        }
    }

    /**
     * Wraps the other way: with 3 cameras, position 0 moves to 2. With no cameras the position
     * becomes -1.
     */
    public void decreaseCamId() {
        if(isMultiCam){
            currentMultiCamFirstCam--;
            if (currentMultiCamFirstCam  < 0) {
                currentMultiCamFirstCam = getNumOfCameras() - 1;
            }
        }
        else{
            currentCamId--;
            if (currentCamId  < 0) {
                currentCamId = getNumOfCameras() - 1;
            }
        }
    }

    /**
     * Finds the first door whose DoorMSN equals callerId and stores its array position in
     * currentDoorId. The id is reset to -1 first, so it stays -1 for empty input, no match, or a
     * parse error. Each door built here reads the camera settings again.
     */
    public IDorDoorDetails getCallingDoor(String callerId) {
        currentDoorId = -1;
        if (callerId != null && callerId.length() > 0) {
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(mContext);
            String json = prefs.getString("DoorSettings", null);
            if (json != null) {
                try {
                    JSONObject jObj = new JSONObject(json);
                    JSONArray jArr = jObj.getJSONArray("DoorSettings");
                    if (jArr != null && jArr.length() > 0) {
                        for (int i = 0; i < jArr.length(); i++) {
                            JSONObject jo = (JSONObject) jArr.get(i);
                            IDorDoorDetails idd = new IDorDoorDetails(jo);
                            // The comparison is exact and case-sensitive against DoorMSN, which is
                            // "" when unset; an empty callerId never reaches this point.
                            if (callerId.equals(idd.getMsn())) {
                                currentDoorId = i;
                                return idd;
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Keeps only valid commands that are not switch elements. Never null: a missing store, parse
     * error or no match gives a new empty list.
     */
    public List<IDorCmdDetails> getButtonCmds() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        String json = prefs.getString("CmdSettings", null);
        if (json == null) {
            return new ArrayList<IDorCmdDetails>();
        }
        try {
            JSONObject jObj = new JSONObject(json);
            JSONArray jArr = jObj.getJSONArray("CmdSettings");
            if (jArr.length() > 0) {
                List<IDorCmdDetails> listCmds = new ArrayList<IDorCmdDetails>();
                for (int i = 0; i < jArr.length(); i++) {
                    IDorCmdDetails c = new IDorCmdDetails(jArr.getJSONObject(i));
                    if (!c.isSwitchGuiElement && c.isValid) {
                        listCmds.add(c);
                    }
                }
                if (listCmds.size() > 0) {
                    return listCmds;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new ArrayList<IDorCmdDetails>();
    }

    /**
     * Counterpart of getButtonCmds keeping the valid switch elements; together the two split the
     * valid commands, and invalid ones appear in neither.
     */
    public List<IDorCmdDetails> getSwitchCmds() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        String json = prefs.getString("CmdSettings", null);
        if (json == null) {
            return new ArrayList<IDorCmdDetails>();
        }
        try {
            JSONObject jObj = new JSONObject(json);
            JSONArray jArr = jObj.getJSONArray("CmdSettings");
            if (jArr.length() > 0) {
                List<IDorCmdDetails> listCmds = new ArrayList<IDorCmdDetails>();
                for (int i = 0; i < jArr.length(); i++) {
                    IDorCmdDetails c = new IDorCmdDetails(jArr.getJSONObject(i));
                    if (c.isSwitchGuiElement && c.isValid) {
                        listCmds.add(c);
                    }
                }
                if (listCmds.size() > 0) {
                    return listCmds;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new ArrayList<IDorCmdDetails>();
    }

    /**
     * Loads a raw JSON resource into key, but only while settingsAreSet is false, so running setup
     * again leaves later edits alone. A read failure becomes a RuntimeException.
     */
    private void setPref(String key, int resId) {
        if (!settingsAreSet()) {
            String json = null;
            try {
                InputStream is = mContext.getResources().openRawResource(resId);
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                is.close();
                // Bytes are decoded with the platform default charset.
                json = new String(buffer);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            setPref(key, json);
        }
    }

    /**
     * Stores json as given; readers such as getNumOfCameras treat text that does not parse as if
     * nothing were stored.
     */
    public void setPref(String key, String json) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, json);
        editor.commit();
    }

    /**
     * A missing key yields the empty default, which does not parse, so null is returned; getDoors
     * and getCmds behave the same way.
     */
    public JSONObject getCameras() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        String json = prefs.getString("CamSettings", "");
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public JSONObject getDoors() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        String json = prefs.getString("DoorSettings", "");
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public JSONObject getCmds() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        String json = prefs.getString("CmdSettings", "");
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Seeds SIP settings from the sip_init raw resource only before first setup;
     * setSipPref(String) then keeps any string already stored.
     */
    public void setSipPref() {
        if (!settingsAreSet()) {
            String json = null;
            try {
                InputStream is = mContext.getResources().openRawResource(
                        R.raw.sip_init);
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                is.close();
                json = new String(buffer);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            setSipPref(json);
        }
    }

    /**
     * Maps discovery field names to preference keys by index, so
     * sipAutodiscoveryStrSettingNames[i] is stored under sipStrSettingNames[i], and the boolean
     * pair works alike; each pair must stay aligned. Unlike setSipPref(String) it overwrites
     * existing values. Null or missing fields are skipped, and a field of the wrong type throws
     * before anything is committed.
     */
    public void setSipPrefFromAutodiscovery(String json) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        try {
            JSONObject jObj = new JSONObject(json);
            System.out.print(jObj);
            for (int i = 0; i < IDorSipConfig.sipAutodiscoveryStrSettingNames.length; i++) {
                String s = IDorSipConfig.sipAutodiscoveryStrSettingNames[i];
                if (!jObj.isNull(s)) {
                    editor.putString(IDorSipConfig.sipStrSettingNames[i], jObj.getString(s));
                }
            }
            for (int i = 0; i < IDorSipConfig.sipAutodiscoveryBoolSettingNames.length; i++) {
                String s = IDorSipConfig.sipAutodiscoveryBoolSettingNames[i];
                if (!jObj.isNull(s)) {
                    boolean v;
                    // the boolean value is derived either from the setting
                    // name or from its numeric value
                    if (s.equals("SIPDoorSystemType")) {
                        // Example: SIPDoorSystemType "iDM" stores false, any other text stores
                        // true.
                        v = !jObj.getString(s).equals("iDM");
                    }
                    else {
                        // Example: 1 stores true, 0 or a negative number stores false; getInt also
                        // accepts numeric strings.
                        v = jObj.getInt(s) > 0;
                    }
                    editor.putBoolean(IDorSipConfig.sipBoolSettingNames[i], v);
                }
            }
            // Applying discovered settings also switches the advanced settings flag off.
            editor.putBoolean("sip_advanced_settings", false);
            editor.commit();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Strings are written only where no value is stored yet, while booleans always overwrite; null
     * or missing fields are skipped. A parse error throws before anything is committed.
     */
    public void setSipPref(String json) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        try {
            JSONObject jObj = new JSONObject(json);
            for (String s : Arrays.asList(IDorSipConfig.sipStrSettingNames)) {
                // keep string values that already exist in the shared prefs
                if (!jObj.isNull(s) && prefs.getString(s, null) == null) {
                    editor.putString(s, jObj.getString(s));
                }
            }
            for (String s : Arrays.asList(IDorSipConfig.sipBoolSettingNames)) {
                if (!jObj.isNull(s)) {
                    editor.putBoolean(s, jObj.getBoolean(s));
                }
            }
            editor.putBoolean("sip_advanced_settings", false);
            editor.commit();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Order matters: each seeding step checks settingsAreSet, so the flag is set only after all
     * four stores are filled. Once it is set, later calls change nothing.
     */
    public void setInitialJsonPref() {
        setSipPref();
        setPref("CamSettings", R.raw.cam_init);
        setPref("DoorSettings", R.raw.door_init);
        setPref("CmdSettings", R.raw.cmd_init);

        markSettingsAreSet();
    }

    /**
     * False until markSettingsAreSet has run, which gates every seeding step.
     */
    public boolean settingsAreSet() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        return prefs.getBoolean("settingsAreSet", false);
    }

    public void markSettingsAreSet() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean("settingsAreSet", true);
        editor.commit();
    }

    /**
     * With isForChange true, saves the camera position and view mode, then shows position 0, in
     * multi view when numCams is above 1; repeat calls do nothing until restored. With false, the
     * saved values come back. currentMultiCamFirstCam is neither saved nor restored. Example: on
     * position 3 in single view, a door with 2 cameras gives position 0 in multi view, and closing
     * returns to 3 in single view.
     */
    public void setDoorCamsNavValues(boolean isForChange, int numCams) {
        if (isForChange) {
            if (!isDoorUiSet) {
                prevCurrentCamId = currentCamId;
                prevMultiCamVal = isMultiCam;
                currentCamId = 0;
                isMultiCam = numCams > 1;
                isDoorUiSet = true;
            }
        }
        else {
            currentCamId = prevCurrentCamId;
            isMultiCam = prevMultiCamVal;
            isDoorUiSet = false;
        }
    }

    /**
     * On a versionCode above 86, a stored DTMF answer code of "898" becomes "8", hasSipCfgChanged
     * is raised and the done flag is stored. The flag is written only when that conversion
     * happens, so the check runs again on later calls until then.
     */
    public void migrateOldConfig(){
        try {
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            int version = packageInfo.versionCode;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            boolean isSaved =  prefs.getBoolean("IsMigrationTo23Done", false);
            if (version > 86 && !isSaved && getSipCfgValueForKey("sip_answer_door_dtmf") != null && "898".equals( getSipCfgValueForKey("sip_answer_door_dtmf"))){
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("sip_answer_door_dtmf", "8");
                editor.putBoolean("IsMigrationTo23Done", true);
                hasSipCfgChanged = true;
                editor.commit();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

    /**
     * True only when SIP settings are not valid, there are exactly 4 commands, and the camera list
     * is missing or has exactly 4 entries. Example: 4 cameras, 4 commands and invalid SIP settings
     * give true; 3 cameras give false.
     */
    public boolean hasDefaultSetting() {
        if (new IDorSipConfig(mContext).areSipSettingsValid())
            return false;
        if (getDefinedCams() != null && getDefinedCams().size() != 4)
            return false;
        if (getNumOfCmds() != 4)
            return false;
        return true;
    }

    /**
     * Takes a Context so it also works where mContext has not been set.
     */
    public boolean isKioskMode(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getBoolean("app_kiosk_mode_key", false);
    }

    public boolean isKioskMode() {
        return isKioskMode(mContext);
    }

    public boolean isBlackScreenAllowed() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Defaults to allowed when unset.
        return prefs.getBoolean("app_kiosk_black_screen", true);
    }
    /**
     * Stored as a string with default "5"; text that is not an integer throws
     * NumberFormatException.
     */
    public int getBlackScreenDelay(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        String delaySt = prefs.getString("app_kiosk_black_screen_delay", "5");
        return Integer.valueOf(delaySt);
    }

    public boolean isClockAllowedInBlackScreen() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Defaults to showing the clock when unset.
        return prefs.getBoolean("app_kiosk_show_clock", true);
    }

    public boolean isRingtoneMuted() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        return prefs.getBoolean("app_ringtone_is_mute", false);
    }

    public void setIsRingtoneMuted(boolean isMute) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        prefs.edit().putBoolean("app_ringtone_is_mute", isMute).commit();
    }

    /**
     * Builds the request queue on the first call and reuses it. The user field is
     * "<sip_auth_name>@<SIPServerDeviceId>". A failed put is only logged, and whatever was already
     * filled in is still sent. Responses and errors are ignored.
     */
    public void sendFCMToServer(String refreshedToken){

        if (queue == null) {
            queue = Volley.newRequestQueue(mContext);
        }

        JSONObject postData = new JSONObject();
        try {
            // An unset value is concatenated as the text "null", so a missing auth name gives
            // "null@" followed by the device id.
            postData.put("user", getSipCfgValueForKey("sip_auth_name") + "@" + getSipCfgValueForKey("SIPServerDeviceId"));
            postData.put("controller", getSipCfgValueForKey("SIPServerDeviceId"));
            postData.put("deviceName", Build.MODEL);
            postData.put("token", refreshedToken);
            postData.put("type", "android");
            postData.put("nType", "voip");
            postData.put("version", "v2.6.3 b204");
            postData.put("active", 1);

        } catch (JSONException e) {
            e.printStackTrace();
        }


        // The target comes from the notification_server_url preference, with a built-in default;
        // because a body is given, Volley sends it as a POST.
        JsonObjectRequest objRequest = new JsonObjectRequest(PreferenceManager.getDefaultSharedPreferences(mContext).getString("notification_server_url", "https://notify.example/devices"), postData,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
        queue.add(objRequest);
    }

    /**
     * Appends an ended call to the "CallHistory" array (oldest first), with the time it ended.
     */
    public synchronized void addCallToHistory(boolean incoming, String number, boolean answered) {
        // synchronized so two calls on this instance cannot both read the same history and lose
        // one entry. The whole array is rewritten on each call.
        JSONArray calls = getCallHistory();
        try {
            calls.put(new JSONObject().put("Time", System.currentTimeMillis()).put("Direction", incoming ? "in" : "out")
                    .put("Number", number).put("Answered", answered));
            // Wrapped in an object under CallHistory, the same form getCallHistory reads back.
            setPref("CallHistory", new JSONObject().put("CallHistory", calls).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Never null: empty when nothing is stored or the JSON does not parse.
     */
    public JSONArray getCallHistory() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        try {
            return new JSONObject(prefs.getString("CallHistory", "{\"CallHistory\":[]}")).getJSONArray("CallHistory");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new JSONArray();
    }

    public void setCurrentTheme(int theme) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        prefs.edit().putInt("CurrentTheme", theme).commit();
    }

    /**
     * Defaults to 1 when no theme has been saved.
     */
    public int getCurrentTheme() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        return prefs.getInt("CurrentTheme", 1);
    }
}
