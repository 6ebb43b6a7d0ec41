/*
 * Runs SIP call scenarios end to end under Robolectric against a running DoorController. setUp
 * starts the controller and writes a SIP account with door numbers, DTMF codes and one door in
 * DoorSettings. It then binds the real SIP service, opens MainActivity and waits until the status
 * label reads Online, so every test starts registered. Tests drive the controller with text
 * commands such as "ring 1" or "hangup", press buttons on the activity, and check the screen, the
 * service and the controller's log. The order of lines in that log also shows the order in which
 * SIP events happened.
 */
package com.elviTia.elviTia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.elviTia.elviTia.settings.IDorDataHelper;
import com.elviTia.elviTia.sip.IDorSipService;

import doorcontroller.DoorController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/** The SIP jobs through MainActivity's Intercom page, the real IDorSipService and the door controller stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SipCallTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private DoorController controller;
    private IDorSipService service;
    private ActivityController<MainActivity> screen;

    @Before
    public void setUp() throws Exception {
        controller = AppRunner.startDoorController(false);
        // The account is written before the service is bound and the screen opened, so
        // registration sees these values: main door 100, "#" to open, "*9" to hang up, a 30 DTMF
        // delay and one door, Front door, at 101.
        AppRunner.sipAccount(controller).putString("sip_main_door_msn", "100")
                .putString("sip_open_door_dtmf", "#").putString("sip_hangup_dtmf", "*9").putString("sip_dtmf_delay", "30")
                .putString("DoorSettings", "{\"DoorSettings\":[{\"DoorName\":\"Front door\",\"DoorMSN\":\"101\"}]}").commit();
        service = AppRunner.bindRealSipService();
        screen = AppRunner.open(MainActivity.class, null);
        // Every test begins from this point, with the label already reading Online.
        AppRunner.await(() -> "Online".equals(text(R.id.sip_connection_status)));
    }

    @After
    public void tearDown() {
        // Screens are closed before the controller is stopped.
        AppRunner.closeScreens();
        controller.stop();
    }

    /**
     * Waits for an exact log line; lineWith is used instead where only the start of a line is
     * known or its position matters.
     */
    private void awaitLog(String line) throws Exception {
        AppRunner.await(() -> controller.log.contains(line));
    }

    private View view(int id) {
        return screen.get().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void click(int id) {
        view(id).performClick();
        // Idles the app for 20 after each click so posted UI work runs before the next check.
        AppRunner.idle(20);
    }

    /**
     * Returns the index of the first log line starting with start, or -1; comparing these indexes
     * shows which event came first.
     */
    private int lineWith(String start) {
        for (int i = 0; i < controller.log.size(); i++) {
            if (controller.log.get(i).startsWith(start)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void registersOnlineAndChangedWrongPasswordGoesOffline() throws Exception {
        assertTrue(lineWith("app registered at sip:1001@127.0.0.1") >= 0);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("sip_password", "wrong").commit();
        // The wrong password takes effect through this flag plus the pause and resume below, after
        // which the controller refuses and the label turns Offline.
        IDorDataHelper.getInstance().hasSipCfgChanged = true;
        screen.pause().resume();
        awaitLog("registration of 1001 refused");
        AppRunner.await(() -> "Offline".equals(text(R.id.sip_connection_status)));
        assertFalse(service.isConnected());
    }

    @Test
    public void doorRingsIsAnsweredOpenedAndEndedWithTheHangUpCodeBeforeBye() throws Exception {
        // Door 1 rings from number 101, which DoorSettings maps to Front door, so that name shows
        // as the caller.
        controller.command("ring 1");
        AppRunner.await(() -> view(R.id.callingDoorName).getVisibility() == View.VISIBLE);
        assertEquals("Front door", text(R.id.callingDoorName));
        assertEquals("Answer", text(R.id.green_button));
        assertEquals("Decline", text(R.id.red_button));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 798 is present while the door rings; the missed-call test checks that it is
        // gone afterwards.
        assertTrue(shadowOf(notifications).getNotification(798) != null);

        // A one-element array lets the lambda update the highest sample seen; it starts at 0, so
        // only positive peaks count.
        int[] loudest = {0};
        ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> {
            // Each written buffer is read as 16-bit little-endian samples.
            for (ShortBuffer samples = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer(); samples.hasRemaining(); ) {
                loudest[0] = Math.max(loudest[0], samples.get());
            }
        };
        // The listener is added before answering so no played buffer is missed, and removed once
        // the peak is seen.
        ShadowAudioTrack.addAudioDataListener(speaker);
        click(R.id.green_button);
        awaitLog("the app answered door 1");
        // The stand-in's u-law tone reaches the speaker decoded (its peak byte 0x8B is 20860).
        AppRunner.await(() -> loudest[0] == 20860);
        ShadowAudioTrack.removeAudioDataListener(speaker);
        assertTrue(service.isInCall());
        // Once the call is answered, the same two buttons become Open door and End.
        assertEquals("Open door", text(R.id.green_button));
        assertEquals("End", text(R.id.red_button));
        // Open door sends the "#" code from setUp, which the controller logs as door 1 opened.
        click(R.id.green_button);
        awaitLog("door 1 opened");

        // The pause gives the controller time to receive media, which the check on the BYE line
        // relies on.
        Thread.sleep(300); // RTP goes both ways while the call is in progress
        // End sends the hang-up code "*9" digit by digit and then the BYE.
        click(R.id.red_button);
        AppRunner.await(() -> lineWith("door 1 ended: BYE from the app") >= 0);
        int star = lineWith("dtmf * in door 1");
        int nine = lineWith("dtmf 9 in door 1");
        // Both digits must be logged, star before nine, and both before the BYE line.
        assertTrue(star >= 0 && star < nine && nine < lineWith("door 1 ended: BYE from the app"));
        // A BYE line reporting "rtp in 0" would mean no media from the app reached the controller
        // during the call.
        assertFalse(lineWith("door 1 ended: BYE from the app, rtp in 0") >= 0);
        AppRunner.await(() -> view(R.id.green_button).getVisibility() == View.GONE);
        assertFalse(service.isCallActive());
    }

    @Test
    public void conciergeCallsTheMainDoorAndEnds() throws Exception {
        // The concierge button calls the main door number 100; while the call lasts, its label
        // reads End and the same button hangs up.
        click(R.id.concierge_button);
        awaitLog("answered the app's call to main door (100)");
        AppRunner.await(() -> service.isInCall() && "End".equals(text(R.id.concierge_button)));
        click(R.id.concierge_button);
        AppRunner.await(() -> lineWith("main door ended: BYE from the app") >= 0);
        // Both the service going idle and the button showing again are awaited, since they can
        // settle at different times.
        AppRunner.await(() -> !service.isCallActive() && view(R.id.concierge_button).getVisibility() == View.VISIBLE);
    }

    @Test
    public void ringLeftUnansweredInTheBackgroundIsAMissedCall() throws Exception {
        // The screen is put in the background before the ring, which is the case this test covers.
        screen.pause();
        controller.command("ring 1");
        AppRunner.await(() -> service.isRinging());
        // The controller hangs up while the call still rings, so it is never answered.
        controller.command("hangup");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        AppRunner.await(() -> shadowOf(notifications).getNotification(799) != null);
        // Notification 799 carries the count of missed calls, 1 here, and the ringing notification
        // 798 must be removed.
        assertEquals("Missed calls: 1", shadowOf(notifications).getNotification(799).extras.getString("android.text"));
        assertNull(shadowOf(notifications).getNotification(798));
        assertFalse(service.isCallActive());
    }

    private boolean ringtonePlays() {
        // Reads the service's private mRingtone by reflection; the method returns false when no
        // ringtone was created.
        Ringtone ringtone = ReflectionHelpers.getField(service, "mRingtone");
        return ringtone != null && ringtone.isPlaying();
    }

    @Test
    public void secondCallIsBusyAndDeclineRefusesTheFirst() throws Exception {
        // As on a device: a ringtone file and a ring volume above 0.
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Maximum ring volume and a media entry for the default ringtone URI (duration 30000, no
        // preparation delay) let Robolectric's player actually play the ringtone.
        audio.setStreamVolume(AudioManager.STREAM_RING, audio.getStreamMaxVolume(AudioManager.STREAM_RING), 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(30000, 0));
        controller.command("ring 1");
        AppRunner.await(() -> service.isRinging() && ringtonePlays());
        // A second ring while door 1 still rings is refused with 486, and the first call stays:
        // the caller is still 101.
        controller.command("ring 2");
        AppRunner.await(() -> lineWith("door 2 ended: the app refused: 486") >= 0);
        assertEquals("101", service.getCaller());
        // Decline answers the first call with 603 Decline, and no RTP was received because the
        // call was never answered.
        click(R.id.red_button);
        awaitLog("door 1 ended: the app refused: 603 Decline, rtp in 0");
        AppRunner.await(() -> !service.isCallActive() && !ringtonePlays());
        // A later ring must start the ringtone again, so declining must not leave it stopped for
        // good.
        controller.command("ring 1");
        AppRunner.await(() -> service.isRinging() && ringtonePlays());
    }

    @Test
    public void tapOnTheStatusWithTheControllerStoppedReadsOffline() throws Exception {
        // With the controller gone, the tap makes the app check again, and that check must end
        // Offline.
        controller.stop();
        click(R.id.sip_connection_status);
        AppRunner.await(() -> "Offline".equals(text(R.id.sip_connection_status)));
        assertFalse(service.isConnected());
    }

    @Test
    public void commandServerCallSendsNoCallBroadcasts() throws Exception {
        // Number 200 is set as the command server, so the controller logs the call below as a call
        // to the command server.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("sip_cmd_server_msn", "200").commit();
        // Broadcasts from setUp are cleared so only those sent during this call are checked.
        shadowOf(app).clearBroadcastIntents();
        // The mark is set before makeCall so it applies to this call.
        SipOnUiThreadHelper.getInstance().setIsCmdInitiatedCall(true);
        assertTrue(SipOnUiThreadHelper.getInstance().makeCall("200"));
        awaitLog("answered the app's call to command server (200)");
        AppRunner.await(() -> service.isInCall());
        SipOnUiThreadHelper.getInstance().endCall();
        AppRunner.await(() -> lineWith("command server ended: BYE from the app") >= 0);
        AppRunner.await(() -> !service.isCallActive());
        // Idling 100 first lets late broadcasts arrive before none of them may carry type call.
        AppRunner.idle(100);
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            assertFalse("call".equals(sent.getStringExtra("type")));
        }
        // The mark went with the call: the next call is told to the screens again.
        controller.command("ring 1");
        AppRunner.await(() -> view(R.id.callingDoorName).getVisibility() == View.VISIBLE);
    }
}
