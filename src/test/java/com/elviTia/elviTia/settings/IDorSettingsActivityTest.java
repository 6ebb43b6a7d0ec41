/*
 * Drives each page of IDorSettingsActivity through its preference fragment, opening a page with
 * EXTRA_SHOW_FRAGMENT and entering values as a preference dialog would. The add, save and delete
 * buttons are pressed through the row preference's view. A successful change finishes the page and
 * the next started screen becomes the reloaded page; a refused change shows a toast, keeps the
 * page open and leaves the stored JSON as it was. Tests cover cameras, doors and commands stored
 * as JSON in preferences, and the SIP and app pages marking the SIP config changed. The last test
 * covers the master password dialog that guards the settings reached from MainActivity.
 */
package com.elviTia.elviTia.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.elviTia.elviTia.AppRunner;
import com.elviTia.elviTia.MainActivity;
import com.elviTia.elviTia.R;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IDorSettingsActivityTest {
    private final IDorDataHelper helper = IDorDataHelper.getInstance();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    private Activity page(Class<?> fragment) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), IDorSettingsActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragment.getName());
        return Robolectric.buildActivity(IDorSettingsActivity.class, i).setup().get();
    }

    private PreferenceFragment frag(Activity a) {
        // The page holds only the fragment named by EXTRA_SHOW_FRAGMENT, so index 0 is that
        // fragment.
        return (PreferenceFragment) a.getFragmentManager().getFragments().get(0);
    }

    /** Enters a value as the preference's dialog does: listener first, then the stored value. */
    private void type(Activity a, String key, Object value) {
        Preference p = frag(a).findPreference(key);
        Preference.OnPreferenceChangeListener l = p.getOnPreferenceChangeListener();
        // A listener returning false vetoes the change and nothing is stored; only text
        // preferences get their value set here, so other types take effect through the listener
        // alone.
        if ((l == null || l.onPreferenceChange(p, value)) && p instanceof EditTextPreference) {
            ((EditTextPreference) p).setText((String) value);
        }
    }

    /** Clicks a button of the page's add/save/delete row. */
    private void press(Activity a, String row, int button) {
        // getView inflates the row into a throwaway FrameLayout parent so the button inside can be
        // found and clicked.
        frag(a).findPreference(row).getView(null, new FrameLayout(a)).findViewById(button).performClick();
    }

    /** A change that succeeds finishes the screen and starts it again. */
    private Activity pressAndReload(Activity a, String row, int button) throws Exception {
        press(a, row, button);
        assertTrue(a.isFinishing());
        return AppRunner.startNext(a);
    }

    private void refused(Activity a, String row, int button, int message, String stored) {
        // The stored JSON is captured before the press, so the check after it proves the refused
        // change wrote nothing.
        String before = prefs.getString(stored, null);
        press(a, row, button);
        assertEquals(a.getString(message), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        assertEquals(before, prefs.getString(stored, null));
    }

    private ListPreference list(Activity a, String key) {
        return (ListPreference) frag(a).findPreference(key);
    }

    private JSONArray stored(String key, String array) throws Exception {
        // Each stored value is a JSON object holding one named array, for example CamSettings
        // holding CameraSettings.
        return new org.json.JSONObject(prefs.getString(key, null)).getJSONArray(array);
    }

    @Test
    public void camerasAreAddedPickedEditedAndDeleted() throws Exception {
        // Writes the starting JSON; it has no cameras, so the camera list starts disabled.
        helper.setInitialJsonPref();
        Activity a = page(IDorCamSettings.class);
        assertFalse(list(a, "cam_list").isEnabled());
        type(a, "cam_url", "http://127.0.0.1:8081/gate");
        // A URL without a name is refused with the empty-name message.
        refused(a, "cam_buttons", R.id.addButton, R.string.cam_name_empty_err_msg, "CamSettings");
        type(a, "cam_name", "Gate");
        type(a, "cam_password", "secret");
        a = pressAndReload(a, "cam_buttons", R.id.addButton);
        type(a, "cam_name", "Yard");
        type(a, "cam_url", "http://127.0.0.1:8081/yard");
        a = pressAndReload(a, "cam_buttons", R.id.addButton);

        // The password is stored in full but shown masked in its summary.
        assertEquals("secret", stored("CamSettings", "CameraSettings").getJSONObject(0).getString("CameraPassword"));
        assertArrayEquals(new CharSequence[] {"Gate", "Yard"}, list(a, "cam_list").getEntries());
        assertEquals("Camera URL: http://127.0.0.1:8081/gate", frag(a).findPreference("cam_url").getSummary());
        assertEquals("Camera password: ********", frag(a).findPreference("cam_password").getSummary());

        // Picking Yard sets editingCamId to 1, its index, and loads its fields into the page.
        type(a, "cam_list", "Yard");
        assertEquals(1, helper.editingCamId);
        assertEquals("http://127.0.0.1:8081/yard", ((EditTextPreference) frag(a).findPreference("cam_url")).getText());
        type(a, "cam_url", "http://127.0.0.1:8081/yard2");
        // Save writes the edited URL to index 1 only; Gate at index 0 is unchanged.
        a = pressAndReload(a, "cam_buttons", R.id.saveButton);
        assertEquals("http://127.0.0.1:8081/yard2", stored("CamSettings", "CameraSettings").getJSONObject(1).getString("CameraURL"));
        assertEquals("Gate", stored("CamSettings", "CameraSettings").getJSONObject(0).getString("CameraName"));

        // The first delete leaves Yard as the only camera, so Gate was removed; the second leaves
        // none.
        a = pressAndReload(a, "cam_buttons", R.id.deleteButton);
        assertEquals("Yard", helper.getDefinedCams().get(0).camName);
        a = pressAndReload(a, "cam_buttons", R.id.deleteButton);
        assertEquals(0, helper.getNumOfCameras());
        int current = helper.getCurrentCamId();
        helper.setCurrentCamId("Yard"); // a pick by name with none left keeps the current one
        assertEquals(current, helper.getCurrentCamId());
        assertFalse(list(a, "cam_list").isEnabled());
        // With no cameras left, the list is disabled and the name field is empty.
        assertEquals("", ((EditTextPreference) frag(a).findPreference("cam_name")).getText());
    }

    @Test
    public void doorsAreAddedEditedAndDeletedAndNamesAreUnique() throws Exception {
        helper.setInitialJsonPref();
        Activity a = page(IDorDoorSettings.class);
        type(a, "door_name", "Front");
        type(a, "door_msn", "101");
        type(a, "door_open_dtmf", "#1");
        a = pressAndReload(a, "door_buttons", R.id.addButton);
        assertEquals("#1", stored("DoorSettings", "DoorSettings").getJSONObject(0).getString("OpenDoorDTMF"));
        assertArrayEquals(new CharSequence[] {"Front"}, list(a, "door_list").getEntries());

        // Changing only the number and pressing Add is refused because Front already exists; Save
        // then updates Front to 102.
        type(a, "door_msn", "102");
        refused(a, "door_buttons", R.id.addButton, R.string.door_name_exist_err_msg, "DoorSettings");
        a = pressAndReload(a, "door_buttons", R.id.saveButton);
        assertEquals("102", stored("DoorSettings", "DoorSettings").getJSONObject(0).getString("DoorMSN"));

        a = pressAndReload(a, "door_buttons", R.id.deleteButton);
        assertEquals(0, helper.getNumOfDoors());
        assertFalse(list(a, "door_list").isEnabled());
    }

    @Test
    public void commandsAreAddedEditedAndDeletedAndDtmfNeedsACode() throws Exception {
        helper.setInitialJsonPref();
        Activity a = page(IDorCmdSettings.class);
        type(a, "cmd_name", "Pump");
        type(a, "cmd_dtmf_on", "");
        refused(a, "cmd_buttons", R.id.addButton, R.string.cmd_dtmf_on_empty_err_msg, "CmdSettings");
        type(a, "cmd_dtmf_on", "*5");
        a = pressAndReload(a, "cmd_buttons", R.id.addButton);
        // Index 4: the new command follows the four commands from setInitialJsonPref.
        assertEquals("*5", stored("CmdSettings", "CmdSettings").getJSONObject(4).getString("DTMFCmdOn"));
        assertEquals("Pump", list(a, "cmd_list").getEntries()[4]);

        // Pump must be picked before Save and Delete so they act on it rather than on another
        // command.
        type(a, "cmd_list", "Pump");
        type(a, "cmd_dtmf_on", "*6");
        a = pressAndReload(a, "cmd_buttons", R.id.saveButton);
        assertEquals("*6", stored("CmdSettings", "CmdSettings").getJSONObject(4).getString("DTMFCmdOn"));

        type(a, "cmd_list", "Pump");
        pressAndReload(a, "cmd_buttons", R.id.deleteButton);
        // Deleting Pump returns to four commands, with Side door again the fourth.
        assertEquals(4, helper.getNumOfCmds());
        assertEquals("Side door", stored("CmdSettings", "CmdSettings").getJSONObject(3).getString("CmdText"));
    }

    @Test
    public void sipAndAppChangesMarkTheSipConfigChanged() {
        // The flag is cleared before each page so each check shows what that page's change did.
        helper.hasSipCfgChanged = false;
        Activity a = page(IDorSipSettings.class);
        type(a, "sip_username", "1001");
        assertTrue(helper.hasSipCfgChanged);
        assertEquals("SIP user name: 1001", frag(a).findPreference("sip_username").getSummary());

        helper.hasSipCfgChanged = false;
        a = page(IDorAppSettings.class);
        // Kiosk mode leaves the SIP config unmarked, while silent mode marks it.
        type(a, "app_kiosk_mode_key", true);
        assertFalse(helper.hasSipCfgChanged);
        type(a, "IsSilentModeOn", true);
        assertTrue(helper.hasSipCfgChanged);
        type(a, "app_kiosk_black_screen_delay", "3");
        // The empty delay is vetoed by the listener, so the stored value stays 3.
        type(a, "app_kiosk_black_screen_delay", "");
        assertEquals("3", prefs.getString("app_kiosk_black_screen_delay", null));
        type(a, "controls_password", "1234");
        assertEquals("Guards the controls and the settings: ********",
                frag(a).findPreference("controls_password").getSummary());
    }

    @Test
    public void masterPasswordGuardsTheSettingsScreen() throws Exception {
        // A stored controls password makes the settings menu item ask for it first.
        prefs.edit().putString("controls_password", "1234").commit();
        AppRunner.bindRealSipService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        AppRunner.idle(0);
        IDorCmdPassDialogFragment dlg = (IDorCmdPassDialogFragment) main.getFragmentManager().findFragmentByTag("CmdPassDlg");
        EditText pass = dlg.getView().findViewById(R.id.cmdPassInput);
        pass.setText("0000");
        // A wrong password shows a toast and starts nothing.
        dlg.getView().findViewById(R.id.okButton).performClick();
        assertEquals(main.getString(R.string.wrong_password), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).peekNextStartedActivity());

        pass.setText("1234");
        dlg.getView().findViewById(R.id.okButton).performClick();
        PreferenceActivity settings = (PreferenceActivity) AppRunner.startNext(main);
        // The settings screen lists five headers, with the app page last.
        assertEquals(5, settings.getListAdapter().getCount());
        assertEquals(IDorAppSettings.class.getName(),
                ((PreferenceActivity.Header) settings.getListAdapter().getItem(4)).fragment);
    }
}
