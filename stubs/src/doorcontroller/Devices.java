/*
 * Part of the door controller stand-in: the notification server's /devices, where the app
 * registers its Firebase token (IDorDataHelper.sendFCMToServer). Each registration is kept and
 * logged; the typed command "devices" lists them.
 */
package doorcontroller;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Devices implements HttpHandler {
    public static final String PATH = "/devices";
    /** Every registration received, in order. */
    public final List<JSONObject> registrations = Collections.synchronizedList(new ArrayList<JSONObject>());
    private final DoorController mController;

    Devices(DoorController controller) {
        mController = controller;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            DoorController.reply(exchange, 405, "text/plain", new byte[0]);
            return;
        }
        JSONObject device;
        try {
            device = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            DoorController.reply(exchange, 400, "text/plain", new byte[0]);
            return;
        }
        registrations.add(device);
        mController.log("device registered: " + describe(device));
        DoorController.reply(exchange, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
    }

    private static String describe(JSONObject device) {
        return device.optString("user") + " (" + device.optString("controller") + ", "
                + device.optString("deviceName") + ") token " + device.optString("token");
    }

    void list() {
        synchronized (registrations) {
            for (JSONObject device : registrations) {
                mController.log("device " + describe(device));
            }
        }
        mController.log(registrations.size() + " device(s)");
    }
}
