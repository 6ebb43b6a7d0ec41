/*
 * Stand-in for the door controller, a device that can't be had here. One program, configured by
 * stubs/door-controller.json: its parts (SIP registrar and door stations, MJPEG cameras, the
 * auto-discovery document, wall relays and the notification server's /devices) are started by
 * start() and answer on this machine only. Typed commands drive it by hand (see README).
 */
package doorcontroller;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

public class DoorController {
    public final JSONObject config;
    /** Every line the stand-in logged, in order. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer mHttp;
    public final Relays relays = new Relays(this);
    public final Devices devices = new Devices(this);
    private final Cameras mCameras = new Cameras(this);
    private final SipSide mSip = new SipSide(this);

    public DoorController(JSONObject config) {
        this.config = config;
    }

    public static JSONObject readConfig(String path) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
    }

    public String host() {
        return config.optString("host", "127.0.0.1");
    }

    /** The HTTP base address of this stand-in, as the app is given it. */
    public String httpBase() {
        return "http://" + host() + ":" + config.optInt("httpPort", 80);
    }

    /** The MJPEG stream URL of the camera at this index of the data file's "cameras". */
    public String cameraUrl(int index) {
        return httpBase() + Cameras.PATH + index;
    }

    public void start() throws IOException {
        mHttp = HttpServer.create(new InetSocketAddress(host(), config.optInt("httpPort", 80)), 0);
        mHttp.setExecutor(Executors.newCachedThreadPool());
        mHttp.createContext(AutoDiscovery.PATH, new AutoDiscovery(this));
        mHttp.createContext(Devices.PATH, devices);
        mHttp.createContext(Cameras.PATH, mCameras);
        mHttp.start();
        relays.start();
        mSip.start();
        log("door controller up at " + httpBase());
    }

    public void stop() {
        if (mHttp != null) {
            mHttp.stop(0);
        }
        relays.stop();
        mSip.stop();
    }

    public void log(String line) {
        log.add(line);
        System.out.println(line);
    }

    /** True when the request carries Basic credentials for user and password. */
    static boolean isAuthorized(HttpExchange exchange, String user, String password) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String expected = Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        return header != null && header.trim().equals("Basic " + expected);
    }

    static void reply(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Runs one typed command; false ends the program. */
    public boolean command(String line) {
        String[] words = line.trim().split("\\s+");
        switch (words[0]) {
            case "quit":
                return false;
            case "relays":
            case "relay":
                relays.command(words);
                break;
            case "devices":
                devices.list();
                break;
            case "ring":
            case "hangup":
                mSip.command(words);
                break;
            case "status":
                log("http " + httpBase());
                mSip.command(words);
                break;
            case "cameras":
                mCameras.list();
                break;
            default:
                log("commands: status, ring N, hangup, cameras, relays, relay B N on|off, devices, quit");
        }
        return true;
    }

    public static void main(String[] args) throws Exception {
        DoorController controller = new DoorController(readConfig(args.length > 0 ? args[0] : "stubs/door-controller.json"));
        controller.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && controller.command(line)) {
        }
        controller.stop();
        System.exit(0);
    }
}
