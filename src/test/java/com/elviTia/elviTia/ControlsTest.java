/*
 * Drives the Controls page and the command dialog against a DoorController started before each
 * test and stopped after it, so each test gets fresh relay boards, log and config. Each test saves
 * its command list as JSON under the CmdSettings preference through saveCmds and opens a screen
 * bound to the real SIP service. It then waits for CommandsSender's progress dialog to close
 * before it reads the switches, the controller's relays or its log. relaySwitch builds every relay
 * entry from the controller's own config, so host, port and user match the controller and only the
 * password changes between tests.
 */
package com.elviTia.elviTia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import com.elviTia.elviTia.controlsFragment.CommandsSender;
import com.elviTia.elviTia.settings.IDorCmdDetails;
import com.elviTia.elviTia.sip.IDorSipService;
import com.elviTia.elviTia.utils.DialogsHolder;

import doorcontroller.DoorController;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    /**
     * Created fresh in startDoorController; its config supplies relay ports and users, and its
     * relays and log are what the assertions read.
     */
    private DoorController door;

    @Before
    public void startDoorController() throws Exception {
        door = AppRunner.startDoorController(false);
    }

    @After
    public void stopDoorController() {
        // Screens are closed first, while the controller they talk to is still running.
        AppRunner.closeScreens();
        door.stop();
    }

    /** A wall-relay switch as the settings screen saves it, on board 0 (IDM) or 1 (IDMP) of the stand-in. */
    private JSONObject relaySwitch(String name, int board, int relay, String password) throws Exception {
        // board indexes the relayControllers array of the controller's config, so entries 0 and 1
        // must both exist; port and user are copied from that entry.
        JSONObject controller = door.config.getJSONArray("relayControllers").getJSONObject(board);
        // CmdWrType carries the board index as the relay type, WrPort and WrRelay are stored as
        // strings, and IsSwitchOn starts false so any on state must come from reading the board.
        return new JSONObject().put("CmdText", name).put("IsSwitch", true).put("CmdColor", "red")
                .put("CmdWrType", board).put("CmdCtrlType", false).put("WrHost", "127.0.0.1")
                .put("WrPort", "" + controller.getInt("port")).put("WrRelay", "" + relay)
                .put("WrUser", controller.getString("user")).put("WrPass", password).put("IsSwitchOn", false);
    }

    private static void saveCmds(JSONObject... cmds) throws Exception {
        // All commands go into one JSON array, wrapped in an object whose key is again
        // CmdSettings, and the whole object is stored as one string.
        JSONObject settings = new JSONObject().put("CmdSettings", new JSONArray(java.util.Arrays.asList(cmds)));
        // commit writes synchronously, so the screen opened next already finds the list.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("CmdSettings", settings.toString()).commit();
    }

    /** Waits for CommandsSender's relay task: its progress dialog goes when onPostExecute runs. */
    private static void waitForRelays() throws InterruptedException {
        // Gives up after 10 s, so a task that never ends fails the assert below instead of hanging
        // the test.
        long end = System.currentTimeMillis() + 10000;
        // Runs at least one round, so the app is idled even when no dialog is showing yet.
        do {
            // Sleeping lets the background task progress; idling then lets the app run what it
            // posted, including the step that closes the dialog.
            Thread.sleep(50);
            AppRunner.idle(10);
        } while (DialogsHolder.isShowing("CommandSenderDialog") && System.currentTimeMillis() < end);
        assertFalse(DialogsHolder.isShowing("CommandSenderDialog"));
    }

    private static <T extends TextView> T named(View root, String text) {
        // Only the direct children of cmdList are searched, each cast to TextView. It returns null
        // when no text matches, and a wrong T shows up as a ClassCastException where the caller
        // assigns the result.
        ViewGroup list = (ViewGroup) root.findViewById(R.id.cmdList);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i)).getText().toString().equals(text)) {
                return (T) list.getChildAt(i);
            }
        }
        return null;
    }

    private static Activity controlsPage() {
        // The real service must be bound before MainActivity opens, so the page's commands go
        // through it.
        AppRunner.bindRealSipService();
        MainActivity main = AppRunner.open(MainActivity.class, null).get();
        ((ViewPager) main.findViewById(R.id.mainViewPager)).setCurrentItem(EChildPage.Controls.ordinal());
        // Lets the pager settle on Controls before the caller looks up its views.
        AppRunner.idle(10);
        return main;
    }

    @Test
    public void controlsPageSwitchesRelaysOfBothTypesAndReadsThemBack() throws Exception {
        // Hall light is relay 1 on board 0, and Garden light is relay 2 on board 1; both use the
        // password the controller accepts.
        saveCmds(relaySwitch("Hall light", 0, 1, "relay"), relaySwitch("Garden light", 1, 2, "relay"));
        Activity main = controlsPage();
        // Opening the page starts a relay task of its own, which must finish before any switch is
        // checked.
        waitForRelays();
        String[] names = {"Hall light", "Garden light"};
        // Each board reports its relays as a comma list: switching relay 1 on board 0 sets the
        // first position, and relay 2 on board 1 sets the second.
        String[] states = {"1,0,0,0", "0,1,0,0"};
        for (int board = 0; board < 2; board++) {
            Switch before = named(main.getWindow().getDecorView(), names[board]);
            assertFalse(before.isChecked());
            before.performClick();
            waitForRelays();
            assertEquals(states[board], door.relays.states(board));
            Switch after = named(main.getWindow().getDecorView(), names[board]);
            // The list is rebuilt after each command, so the switch is looked up again and the new
            // view must show it on.
            assertNotSame(before, after);
            assertTrue(after.isChecked());
        }

        // No command server is saved, so this button only shows the error toast.
        main.findViewById(R.id.callCmdServerButton).performClick();
        assertEquals(main.getString(R.string.cmd_srv_not_defined_err_msg), ShadowToast.getTextOfLatestToast());

        // leaving the page while a command is sent takes its progress dialog away
        named(main.getWindow().getDecorView(), names[0]).performClick();
        // Clicking Hall light again starts a new command, whose dialog is up at this point.
        assertTrue(DialogsHolder.isShowing("CommandSenderDialog"));
        ((ViewPager) main.findViewById(R.id.mainViewPager)).setCurrentItem(EChildPage.Intercom.ordinal());
        // Fails if the dialog is still showing after the switch to Intercom.
        waitForRelays();
    }

    @Test
    public void dialogShowsTheCommandsWithBothBoardsStates() throws Exception {
        // Board 0 relay 2 and board 1 relay 3 are on before the dialog opens.
        door.relays.set(0, 2, true);
        door.relays.set(1, 3, true);
        // Saved as on with a custom on-title, while relay 1 on board 0 is off.
        JSONObject wasOn = relaySwitch("IDM 1", 0, 1, "relay").put("IsSwitchOn", true).put("ImgCmdOn", "Lit");
        // a door's switch that kept the IDMP board's host and port from an earlier edit, with no relay
        JSONObject doorSwitch = relaySwitch("Porch", 1, 1, "relay").put("CmdCtrlType", true).put("DTMFCmdOn", "*2");
        // Without WrRelay this switch has no relay to read back.
        doorSwitch.remove("WrRelay");
        // Gate has no IsSwitch and no relay: a plain DTMF button.
        saveCmds(new JSONObject().put("CmdText", "Gate").put("DTMFCmdOn", "*1").put("CmdColor", "red"),
                wasOn, relaySwitch("IDM 2", 0, 2, "relay"),
                relaySwitch("IDMP 1", 1, 1, "relay"), relaySwitch("IDMP 3", 1, 3, "relay"), doorSwitch);
        AppRunner.bindRealSipService();
        IDorMainActivity activity = AppRunner.open(IDorMainActivity.class, null).get();
        // Opens the CmdDlg dialog; any View serves as the click source.
        activity.onShowAccessControl(new View(activity));
        // Opening the dialog starts the task that reads both boards.
        waitForRelays();

        View dialog = activity.getFragmentManager().findFragmentByTag("CmdDlg").getView();
        Button gate = named(dialog, "Gate");
        // CmdColor red resolves to call_red on the button's GradientDrawable.
        assertEquals(activity.getColor(R.color.call_red), ((GradientDrawable) gate.getBackground()).getColor().getDefaultColor());
        assertEquals("Lit", ((Switch) named(dialog, "IDM 1")).getTextOn().toString());
        String[] names = {"IDM 1", "IDM 2", "IDMP 1", "IDMP 3", "Porch"};
        // Checked states follow the boards, not IsSwitchOn: IDM 1 was saved as on yet reads off,
        // IDM 2 and IDMP 3 match the relays set above, and Porch has no relay.
        boolean[] on = {false, true, false, true, false};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], on[i], ((Switch) named(dialog, names[i])).isChecked());
        }
    }

    @Test
    public void refusedPasswordShowsTheFailureAndLeavesTheSwitchOff() throws Exception {
        // Both switches carry a password the controller refuses.
        saveCmds(relaySwitch("Hall light", 0, 1, "wrong"), relaySwitch("Garden light", 1, 2, "wrong"));
        Activity main = controlsPage();
        waitForRelays();
        for (String name : new String[] {"Hall light", "Garden light"}) {
            // Reset in each round, so the toast checked comes from this click.
            ShadowToast.reset();
            named(main.getWindow().getDecorView(), name).performClick();
            waitForRelays();
            assertEquals(main.getString(R.string.cmd_could_not_connect_to_wr), ShadowToast.getTextOfLatestToast());
        }
        // Neither board changed.
        assertEquals("0,0,0,0", door.relays.states(0));
        assertEquals("0,0,0,0", door.relays.states(1));
        // The sender's own flags stay off too, not only the views.
        for (IDorCmdDetails cmd : CommandsSender.getInstance().mSwitchCmds) {
            assertFalse(cmd.isSwitchOn);
        }
    }

    @Test
    public void cmdDetailsReadTheSavedKeysAndCheckValidity() throws Exception {
        // Board 1 selects kCmdWrIDMP; IsSwitchOn is set to true so it is read back.
        JSONObject saved = relaySwitch("Gate", 1, 3, "pw").put("ImgCmdOn", "Open").put("ImgCmdOff", "Shut")
                .put("DTMFCmdOff", "*0").put("IsSwitchOn", true);
        IDorCmdDetails cmd = new IDorCmdDetails(saved);
        // Joining with | checks eight fields in order in one assert; the user comes from board 1's
        // config entry.
        assertEquals("Gate|Open|Shut|*0|127.0.0.1|3|admin|pw", String.join("|", cmd.name, cmd.titleOn,
                cmd.titleOff, cmd.dtmfOff, cmd.controllerHost, cmd.controllerRelay, cmd.controllerUser, cmd.controllerPass));
        assertTrue(cmd.isValid && cmd.isSwitchGuiElement && cmd.isSwitchOn && cmd.isRedButton() && !cmd.isDca);
        assertEquals(IDorCmdDetails.CmdWrType.kCmdWrIDMP, cmd.relayType);

        // A name with only CmdCtrlType is invalid, while a name with DTMFCmdOn (next line) is
        // valid.
        assertFalse(new IDorCmdDetails(new JSONObject().put("CmdText", "A").put("CmdCtrlType", true)).isValid);
        assertTrue(new IDorCmdDetails(new JSONObject().put("CmdText", "A").put("DTMFCmdOn", "1")).isValid);
        saved.remove("WrRelay");
        // The full relay switch without WrRelay is invalid.
        assertFalse(new IDorCmdDetails(saved).isValid);
        // null JSON gives a command with no name that is invalid, rather than an exception.
        IDorCmdDetails empty = new IDorCmdDetails(null);
        assertNull(empty.name);
        assertFalse(empty.isValid);

        // a relay switch saved without a port shares its host with one that has a port
        JSONObject noPort = relaySwitch("Porch", 0, 2, "relay");
        noPort.remove("WrPort");
        saveCmds(noPort, relaySwitch("Hall", 1, 1, "relay"));
        // init reads the saved list again.
        CommandsSender.getInstance().init(RuntimeEnvironment.getApplication());
        // Both valid relay switches count, including the one without WrPort.
        assertEquals(2, CommandsSender.getInstance().mWrCmdUrls.size());
    }

    @Test
    public void dialogButtonSendsItsDtmfIntoTheDoorCall() throws Exception {
        // The SIP account for the controller is stored before the service binds.
        AppRunner.sipAccount(door).commit();
        saveCmds(new JSONObject().put("CmdText", "Light").put("DTMFCmdOn", "*1").put("CmdCtrlType", true));
        IDorSipService service = AppRunner.bindRealSipService();
        IDorMainActivity activity = AppRunner.open(IDorMainActivity.class, null).get();
        AppRunner.await(service::isConnected);
        // The controller rings as door 1; answering with the green button puts the app in the call
        // that the DTMF must go into.
        door.command("ring 1");
        AppRunner.await(service::isRinging);
        activity.findViewById(R.id.green_button).performClick();
        AppRunner.await(service::isInCall);
        activity.onShowAccessControl(new View(activity));
        AppRunner.idle(20);
        named(activity.getFragmentManager().findFragmentByTag("CmdDlg").getView(), "Light").performClick();
        // Waits for the last digit, then checks that * reached door 1 before 1, so *1 went out as
        // two tones in order.
        AppRunner.await(() -> door.log.contains("dtmf 1 in door 1"));
        int star = door.log.indexOf("dtmf * in door 1");
        assertTrue(star >= 0 && star < door.log.indexOf("dtmf 1 in door 1"));
    }
}
