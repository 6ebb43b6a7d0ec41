/*
 * Checks push registration against a local Parse server and against the devices endpoint that a
 * DoorController serves. Each test gets its own controller id, so installations read back by
 * controllerUdid belong to that test. restartApp stores the SIP settings, clears Parse statics
 * through NewProcess and runs Application.onCreate again. poll then reads the server or the
 * controller until the expected result appears or the tries run out.
 */
package com.elviTia.elviTia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;

import doorcontroller.DoorController;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.Callable;

/** Needs the Parse server of the README's test command on 127.0.0.1:1337. */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {
    /**
     * A random id per test instance keeps installations from earlier runs out of the query.
     */
    private final String mController = "DC-" + UUID.randomUUID();
    private final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /** The app starts again (a new process) with the SIP settings stored. */
    private void restartApp(boolean notificationBased) {
        mPrefs.edit().putBoolean("SIPNotificationBasedSystem", notificationBased)
                .putString("SIPServerDeviceId", mController).putString("sip_username", "1001").commit();
        // Clears Parse statics before onCreate runs again, as a new process would start without
        // them.
        new NewProcess().onSetupApplicationState();
        RuntimeEnvironment.getApplication().onCreate();
    }

    /** The installations of this test's controller, read from the server with the master key. */
    private JSONArray installations() throws Exception {
        // The where clause is URL-encoded JSON that matches controllerUdid exactly.
        String where = URLEncoder.encode("{\"controllerUdid\":\"" + mController + "\"}", "UTF-8");
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:1337/parse/classes/_Installation?where=" + where).openConnection();
        // The master key lets the query read _Installation rows.
        http.setRequestProperty("X-Parse-Application-Id", "elvitia");
        http.setRequestProperty("X-Parse-Master-Key", "elvitia-master");
        try (InputStream in = http.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("results");
        }
    }

    /** Polls every 0.1 s, at most this many times, until found gives a value. */
    private static <T> T poll(int times, Callable<T> found) throws Exception {
        // Each round calls found, then idles the app and sleeps 100 ms, so 100 tries take at least
        // 10 s and 30 tries at least 3 s.
        for (int i = 0; i < times; i++) {
            T value = found.call();
            if (value != null) {
                return value;
            }
            AppRunner.idle(100);
            Thread.sleep(100);
        }
        return null;
    }

    @Test
    public void notificationBasedSystemStoresTheInstallationOnTheParseServer() throws Exception {
        restartApp(true);
        JSONObject installation = poll(100, () -> {
            JSONArray found = installations();
            // Only a single installation that already has channels counts; anything else keeps
            // polling.
            return found.length() == 1 && found.getJSONObject(0).has("channels") ? found.getJSONObject(0) : null;
        });
        assertNotNull(installation);
        assertEquals("1001", installation.getString("userId"));
        assertTrue(installation.getBoolean("isActive"));
        assertEquals("[\"\"]", installation.getJSONArray("channels").toString());
    }

    @Test
    public void otherSystemsStoreNoInstallation() throws Exception {
        restartApp(false);
        // A row found within about 3 s returns TRUE and fails the assert.
        assertNull(poll(30, () -> installations().length() > 0 ? Boolean.TRUE : null));
    }

    @Test
    public void mainScreenSendsTheTokenToTheNotificationServer() throws Exception {
        DoorController controller = AppRunner.startDoorController(false);
        try {
            AppRunner.bindRealSipService();
            // Points the app at the controller's /devices endpoint; sip_auth_name and the device
            // id make up the user.
            mPrefs.edit().putString("notification_server_url", controller.httpBase() + "/devices")
                    .putString("sip_auth_name", "1001").putString("SIPServerDeviceId", mController).commit();
            AppRunner.open(IDorMainActivity.class, null);
            // Takes the first registration the controller received.
            JSONObject device = poll(100, () -> controller.devices.registrations.isEmpty() ? null : controller.devices.registrations.get(0));
            assertNotNull(device);
            assertEquals(FirebaseInstanceId.getInstance().getToken(), device.getString("token"));
            // user is the auth name and the controller id joined by @.
            assertEquals("1001@" + mController, device.getString("user"));
            assertEquals(mController, device.getString("controller"));
        } finally {
            AppRunner.closeScreens();
            controller.stop();
        }
    }
}
