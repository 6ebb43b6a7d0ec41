package com.elviTia.elviTia;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.elviTia.elviTia.sip.IDorSipService;

import doorcontroller.DoorController;

import org.json.JSONArray;
import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Plays Android's part for tests and the start command: starts activities the app asks for and
 * hands the real IDorSipService to bindService.
 */
public class AppRunner {
    private static IDorSipService sService;
    private static final List<ActivityController<?>> sScreens = new ArrayList<>();

    /**
     * Creates the real service and answers bindService calls for it with its binder. Each call runs
     * the app afresh: the previous service stops and the helper that knew it goes. The microphone
     * gives silence at its real pace (a read of n samples at 8000 Hz takes n / 8 ms).
     */
    public static IDorSipService bindRealSipService() {
        if (sService != null) {
            sService.onDestroy();
        }
        ReflectionHelpers.setStaticField(SipOnUiThreadHelper.class, "mInstance", null);
        // No run leaves this machine: the token goes to 127.0.0.1, where a test may start the stand-in's /devices.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("notification_server_url", "http://127.0.0.1:9/devices").commit();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                try {
                    Thread.sleep(sizeInShorts / 8);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return sizeInShorts;
            }
        });
        ServiceController<IDorSipService> controller = Robolectric.buildService(IDorSipService.class).create();
        IDorSipService service = controller.get();
        sService = service;
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), IDorSipService.class),
                service.onBind(new Intent()));
        return service;
    }

    /**
     * Gives the app the stand-in's SIP account (1001 at 127.0.0.1 on its SIP port) and the
     * microphone, as a user would; callers may add settings before commit().
     */
    public static SharedPreferences.Editor sipAccount(DoorController door) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("sip_username", "1001").putString("sip_password", "door1001").putString("sip_host", "127.0.0.1")
                .putString("sip_server_port", "" + door.config.getInt("sipPort"));
    }

    /**
     * Starts the door controller stand-in from its data file with each part on a free port; with
     * httpOn80 HTTP stays on port 80, where the app asks for the auto-discovery document.
     */
    public static DoorController startDoorController(boolean httpOn80) throws Exception {
        return startDoorController(DoorController.readConfig("stubs/door-controller.json"), httpOn80);
    }

    public static DoorController startDoorController(JSONObject config, boolean httpOn80) throws Exception {
        // The sockets stay open until every port is chosen, so no two parts get the same one.
        List<ServerSocket> held = new ArrayList<>();
        config.put("sipPort", freePort(held));
        if (!httpOn80) {
            config.put("httpPort", freePort(held));
        }
        JSONArray relays = config.optJSONArray("relayControllers");
        for (int i = 0; relays != null && i < relays.length(); i++) {
            relays.getJSONObject(i).put("port", freePort(held));
        }
        for (ServerSocket socket : held) {
            socket.close();
        }
        DoorController controller = new DoorController(config);
        controller.start();
        return controller;
    }

    private static int freePort(List<ServerSocket> held) throws Exception {
        ServerSocket socket = new ServerSocket(0);
        held.add(socket);
        return socket.getLocalPort();
    }

    /** Background work needs real waiting: up to 10 s, running the main looper's posted work. */
    public static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(20);
            idle(20);
        }
        if (!done.call()) {
            throw new AssertionError("timed out");
        }
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Starts the activity that `from` asked Android for, or returns null when it asked for none. */
    @SuppressWarnings("unchecked")
    public static Activity startNext(Activity from) throws ClassNotFoundException {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            return null;
        }
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        return open(type, next).get();
    }

    /** Opens a screen as Android does, and keeps it for closeScreens. */
    public static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        sScreens.add(screen);
        return screen;
    }

    /**
     * Pauses and destroys the screens this test opened, as Android closes them: their camera views
     * stop reading. Tests call it before they stop the door controller stand-in. Screens that an
     * earlier test left open went with that test's app.
     */
    public static void closeScreens() {
        for (ActivityController<?> screen : sScreens) {
            if (screen.get().getApplication() == RuntimeEnvironment.getApplication()) {
                screen.close();
            }
        }
        sScreens.clear();
    }
}
