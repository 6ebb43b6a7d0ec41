/*
 * Stand-in for the door controller's auto-discovery service, part of DoorController: serves the
 * app's configuration document at /autodiscovery on the controller's HTTP port, for the data file's
 * account only (HTTP Basic auth, 401 otherwise). The document is built from the data file on each
 * request: the SIP settings under the names IDorSipConfig.sipAutodiscovery*SettingNames give, and
 * the CameraSettings, DoorSettings and CmdSettings lists as the app's settings screens store them.
 */
package doorcontroller;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

class AutoDiscovery implements HttpHandler {
    static final String PATH = "/autodiscovery";
    private final DoorController mController;

    AutoDiscovery(DoorController controller) {
        mController = controller;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        JSONObject account = mController.config.optJSONObject("account");
        if (!DoorController.isAuthorized(exchange, account.optString("user"), account.optString("password"))) {
            mController.log("auto-discovery: login refused");
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"door controller\"");
            DoorController.reply(exchange, 401, "text/plain", new byte[0]);
            return;
        }
        try {
            DoorController.reply(exchange, 200, "application/json", document().toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        mController.log("auto-discovery: settings sent to " + account.optString("user"));
    }

    /** Values the data file lacks are left out (put of null drops the key), so the app keeps its own. */
    JSONObject document() throws JSONException {
        JSONObject c = mController.config;
        JSONObject account = c.getJSONObject("account");
        JSONObject doc = new JSONObject()
                .put("sip_username", account.getString("user"))
                .put("sip_password", account.getString("password"))
                .put("SIPAuthName", account.opt("authName"))
                .put("SIPServerURL", mController.host())
                .put("SIPServerPort", String.valueOf(c.optInt("sipPort", 5060)))
                .put("MainDoorMSN", c.opt("mainDoorMsn"))
                .put("CommandsServerMSN", c.opt("cmdServerMsn"))
                .put("OpenDoorDTMF", c.opt("openDoorDtmf"))
                .put("AnswerDoorDTMF", c.opt("answerDoorDtmf"))
                .put("HangUpDTMF", c.opt("hangUpDtmf"))
                .put("SIPServerDeviceId", c.opt("deviceId"))
                .put("SIPDoorSystemType", c.opt("doorSystemType"));

        JSONArray cams = new JSONArray();
        JSONArray cfgCams = c.getJSONArray("cameras");
        for (int i = 0; i < cfgCams.length(); i++) {
            JSONObject cam = cfgCams.getJSONObject(i);
            cams.put(new JSONObject().put("CameraName", cam.getString("name"))
                    .put("CameraURL", mController.cameraUrl(i))
                    .put("CameraUsername", cam.opt("user"))
                    .put("CameraPassword", cam.opt("password")));
        }

        JSONArray doors = new JSONArray();
        JSONArray cfgDoors = c.getJSONArray("doors");
        for (int i = 0; i < cfgDoors.length(); i++) {
            JSONObject door = cfgDoors.getJSONObject(i);
            doors.put(new JSONObject().put("DoorName", door.getString("name"))
                    .put("DoorMSN", door.getString("msn"))
                    .put("OpenDoorDTMF", door.opt("openDtmf"))
                    .put("DoorCameras", door.opt("cameras")));
        }

        // DTMF commands go through the door; the others switch a relay of a wall-relay controller.
        JSONArray cmds = new JSONArray();
        JSONArray cfgCmds = c.getJSONArray("commands");
        for (int i = 0; i < cfgCmds.length(); i++) {
            JSONObject cmd = cfgCmds.getJSONObject(i);
            JSONObject out = new JSONObject().put("CmdText", cmd.getString("name"))
                    .put("IsSwitch", cmd.optBoolean("switch")).put("IsSwitchOn", false);
            if (cmd.has("controller")) {
                JSONObject board = c.getJSONArray("relayControllers").getJSONObject(cmd.getInt("controller"));
                out.put("CmdCtrlType", false)
                        .put("CmdWrType", "IDMP".equals(board.optString("type")) ? 1 : 0)
                        .put("WrHost", mController.host())
                        .put("WrPort", String.valueOf(board.getInt("port")))
                        .put("WrRelay", String.valueOf(cmd.getInt("relay")))
                        .put("WrUser", board.opt("user"))
                        .put("WrPass", board.opt("password"));
            } else {
                out.put("CmdCtrlType", true).put("CmdWrType", 0).put("DTMFCmdOn", cmd.getString("dtmf"));
            }
            cmds.put(out);
        }
        return doc.put("CameraSettings", cams).put("DoorSettings", doors).put("CmdSettings", cmds);
    }
}
