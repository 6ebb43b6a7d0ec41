/*
 * Tests the auto-discovery wizard and the sync check against a running DoorController that accepts
 * a SIP user and password and returns its settings document. The wizard test walks the pager from
 * the start page through login and master password to the last page. It checks that SIP, camera,
 * door, button and switch settings land in preferences and IDorDataHelper. Other tests cover an
 * empty field and a refused login, which store nothing. They also cover a stored host that differs
 * from the document, which raises an update dialog, and a document that reports no sync needed.
 */
package com.elviTia.elviTia.autodiscovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import com.elviTia.elviTia.AppRunner;
import com.elviTia.elviTia.IDorMainActivity;
import com.elviTia.elviTia.MainActivity;
import com.elviTia.elviTia.R;
import com.elviTia.elviTia.StartupActivity;
import com.elviTia.elviTia.settings.IDorCmdDetails;
import com.elviTia.elviTia.settings.IDorDataHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import doorcontroller.DoorController;

/** The door controller stand-in serves the document on port 80, as the app asks for it there. */
@RunWith(RobolectricTestRunner.class)
public class AutoDiscoveryTest {
    private DoorController mController;
    /**
     * The shared IDorDataHelper instance, read after each step to see what discovery stored.
     */
    private final IDorDataHelper mData = IDorDataHelper.getInstance();
    private final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Before
    public void startController() throws Exception {
        mController = AppRunner.startDoorController(true);
    }

    @After
    public void stopController() {
        AppRunner.closeScreens();
        mController.stop();
    }

    @Test
    public void wizardOnAFreshInstallStoresTheControllersSettingsAndOpensTheMainScreen() throws Exception {
        // The real SIP service is bound because this wizard run ends on MainActivity.
        AppRunner.bindRealSipService();
        Activity splash = AppRunner.open(StartupActivity.class, null).get();
        // The splash starts the next screen after 3000 of idle time; on a fresh install that
        // screen is the wizard.
        AppRunner.idle(3000);
        Activity wizard = AppRunner.startNext(splash);
        ViewPager pager = wizard.findViewById(R.id.autoDiscoveryViewPager);
        wizard.findViewById(R.id.autoDiscoveryStartButton).performClick();
        assertEquals(1, pager.getCurrentItem());

        login(wizard, "127.0.0.1", "1001", "door1001");
        View progress = wizard.findViewById(R.id.autoDiscoveryProgress);
        // The progress view shows while the login request runs and is hidden once page 2 is
        // reached.
        assertEquals(View.VISIBLE, progress.getVisibility());
        AppRunner.await(() -> pager.getCurrentItem() == 2);
        assertEquals(View.GONE, progress.getVisibility());

        assertEquals("127.0.0.1", mPrefs.getString("sip_host", null));
        assertEquals("door1001", mPrefs.getString("sip_password", null));
        // Ports are read from the controller's own config, so the checks hold whatever ports it
        // was started with.
        assertEquals(String.valueOf(mController.config.getInt("sipPort")), mPrefs.getString("sip_server_port", null));
        assertEquals("DC-0001", mPrefs.getString("SIPServerDeviceId", null));
        // Index 1 is the second entry of each list; the camera URL is built on the controller's
        // HTTP base.
        assertEquals(mController.httpBase() + "/cam/1", mData.getDefinedCams().get(1).camUrl);
        assertEquals("cam123", mData.getDefinedCams().get(1).camPass);
        assertEquals("Yard", mData.getCallingDoor("102").getCams().get(1).camName);
        assertEquals("*2", mData.getButtonCmds().get(1).dtmfOn);
        List<IDorCmdDetails> switches = mData.getSwitchCmds();
        assertEquals(2, switches.size());
        // The second switch is an IDMP relay, and its port must match the second entry of the
        // controller's relayControllers.
        assertEquals(IDorCmdDetails.CmdWrType.kCmdWrIDMP, switches.get(1).relayType);
        assertEquals(String.valueOf(mController.config.getJSONArray("relayControllers").getJSONObject(1).getInt("port")),
                switches.get(1).controllerPort);

        ((EditText) wizard.findViewById(R.id.autoDiscoveryMasterPassword)).setText("4321");
        // The master password moves the pager to page 3 and is stored so that 4321 matches; after
        // 2000 of idle time the wizard starts MainActivity.
        wizard.findViewById(R.id.autoDiscoveryMasterPasswordButton).performClick();
        assertEquals(3, pager.getCurrentItem());
        assertTrue(mData.masterPasswordMatches("4321"));
        AppRunner.idle(2000);
        assertTrue(AppRunner.startNext(wizard) instanceof MainActivity);
    }

    @Test
    public void anEmptyFieldOrARefusedLoginStoresNothing() throws Exception {
        Activity wizard = AppRunner.open(AutoDiscoveryActivity.class, null).get();
        ViewPager pager = wizard.findViewById(R.id.autoDiscoveryViewPager);
        wizard.findViewById(R.id.autoDiscoveryStartButton).performClick();

        // An empty user name is caught before any request: a toast and no progress view.
        login(wizard, "127.0.0.1", "", "door1001");
        assertEquals(wizard.getString(R.string.autodiscovery_empty_field), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, wizard.findViewById(R.id.autoDiscoveryProgress).getVisibility());

        // A server given with an explicit ":80" and a wrong password reaches the controller, which
        // logs the refusal; the pager stays on page 1 and nothing is stored.
        login(wizard, "127.0.0.1:80", "1001", "wrong");
        String failed = wizard.getString(R.string.autodiscovery_failed);
        AppRunner.await(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(mController.log.contains("auto-discovery: login refused"));
        assertEquals(1, pager.getCurrentItem());
        assertNull(mPrefs.getString("sip_host", null));
        assertEquals(0, mData.getNumOfCameras());
        assertFalse(mData.settingsAreSet());
    }

    /** The controller's address changed: the app stored "localhost", the controller says 127.0.0.1. */
    @Test
    public void syncCheckOffersTheControllersChangedSettingsAndUpdateStoresThem() throws Exception {
        mPrefs.edit().putString("sip_host", "localhost").putString("sip_username", "1001")
                .putString("sip_password", "door1001").commit();
        AppRunner.bindRealSipService();
        AppRunner.open(IDorMainActivity.class, null);
        AppRunner.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("localhost"));

        // Accepting stores the document's settings, among them its three cameras; the main looper
        // is idled so the click's work finishes before the checks.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("127.0.0.1", mPrefs.getString("sip_host", null));
        assertEquals(3, mData.getNumOfCameras());
    }

    @Test
    public void aDocumentTheSameAsTheStoredSettingsNeedsNoSync() throws Exception {
        // Starts as null so the wait below can tell the listener has not been called yet.
        AtomicReference<Boolean> required = new AtomicReference<>();
        AutoDiscoveryManager.getInstance().startAutoDiscoveryForSyncing("127.0.0.1", "1001", "door1001",
                new IAutoDiscoveryListener() {
                    public void onFailedAutoDiscovery() {
                    }

                    public void isSyncingRequired(boolean value) {
                        required.set(value);
                    }

                    public void onSuccesfullAutoDiscovery() {
                    }
                });
        AppRunner.await(() -> required.get() != null);
        // Only isSyncingRequired is checked; false means the document matched what is stored.
        assertFalse(required.get());
    }

    /**
     * Fills the three login fields and presses Connect; the outcome arrives later, so callers wait
     * on the pager, a toast or the log.
     */
    private static void login(Activity wizard, String server, String user, String password) {
        ((EditText) wizard.findViewById(R.id.autoDiscoveryServer)).setText(server);
        ((EditText) wizard.findViewById(R.id.autoDiscoveryUser)).setText(user);
        ((EditText) wizard.findViewById(R.id.autoDiscoveryPassword)).setText(password);
        wizard.findViewById(R.id.autoDiscoveryConnectButton).performClick();
    }
}
