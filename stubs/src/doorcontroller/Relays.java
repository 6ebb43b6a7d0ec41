/*
 * Stand-in for the wall-relay boards (IDM and IDMP) that the app's relay commands drive; a part of
 * the door controller program. One board per entry of "relayControllers" (type, port, user,
 * password, relays). IDM: a raw socket that reads one request, GET /state.xml?relayNState=0|1|2
 * (2 pulses the relay) and noReply=0, answers with an XML document of relayNstate elements and
 * closes. IDMP: HTTP /api/relay/N/on|off and /p/mob.xml (a state element of comma-separated
 * states). Basic auth where the board has a password (user "none" for IDM without a user).
 */
package doorcontroller;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Relays {
    private static final Pattern IDM_SET = Pattern.compile("relay(\\d+)State=(\\d)");
    private static final Pattern IDMP_SET = Pattern.compile("/api/relay/(\\d+)/(on|off)");
    private final DoorController mController;
    private final List<boolean[]> mStates = new ArrayList<>();
    private final List<ServerSocket> mSockets = new ArrayList<>();
    private final List<HttpServer> mServers = new ArrayList<>();
    private final ExecutorService mWorkers = Executors.newCachedThreadPool();
    private final ScheduledExecutorService mPulses = Executors.newSingleThreadScheduledExecutor();

    public Relays(DoorController controller) {
        mController = controller;
    }

    public void start() throws IOException {
        JSONArray boards = mController.config.optJSONArray("relayControllers");
        for (int i = 0; boards != null && i < boards.length(); i++) {
            JSONObject board = boards.optJSONObject(i);
            mStates.add(new boolean[board.optInt("relays", 4)]);
            InetSocketAddress address = new InetSocketAddress(mController.host(), board.optInt("port"));
            if ("IDMP".equals(board.optString("type"))) {
                HttpServer server = HttpServer.create(address, 0);
                server.createContext("/", idmpHandler(i, board));
                server.setExecutor(mWorkers);
                server.start();
                mServers.add(server);
            } else {
                ServerSocket socket = new ServerSocket();
                socket.bind(address);
                mSockets.add(socket);
                acceptIdm(i, board, socket);
            }
            mController.log("relay board " + i + " (" + board.optString("type") + ") on port " + board.optInt("port"));
        }
    }

    public void stop() {
        for (HttpServer server : mServers) {
            server.stop(0);
        }
        for (ServerSocket socket : mSockets) {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
        mWorkers.shutdownNow();
        mPulses.shutdownNow();
    }

    /** Switches a relay and logs it; false when the board has no such relay. */
    public synchronized boolean set(int board, int relay, boolean on) {
        boolean[] states = mStates.get(board);
        if (relay < 1 || relay > states.length) {
            return false;
        }
        states[relay - 1] = on;
        mController.log("relay board " + board + " relay " + relay + (on ? " on" : " off"));
        return true;
    }

    /** The board's relay states, comma-separated from relay 1. */
    public synchronized String states(int board) {
        StringBuilder out = new StringBuilder();
        for (boolean on : mStates.get(board)) {
            out.append(out.length() > 0 ? "," : "").append(on ? "1" : "0");
        }
        return out.toString();
    }

    private static String basic(String user, String password) {
        return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    private void acceptIdm(final int board, final JSONObject cfg, final ServerSocket server) {
        mWorkers.execute(new Runnable() {
            public void run() {
                while (!server.isClosed()) {
                    try {
                        final Socket socket = server.accept();
                        mWorkers.execute(new Runnable() {
                            public void run() {
                                serveIdm(board, cfg, socket);
                            }
                        });
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        });
    }

    private void serveIdm(final int board, JSONObject cfg, Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(5000);
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String request = in.readLine();
            String auth = null;
            String line;
            while ((line = in.readLine()) != null && !line.isEmpty()) {
                if (line.regionMatches(true, 0, "Authorization:", 0, 14)) {
                    auth = line.substring(14).trim();
                }
            }
            OutputStream out = s.getOutputStream();
            String user = cfg.optString("user").isEmpty() ? "none" : cfg.optString("user");
            String password = cfg.optString("password");
            String reply;
            if (!password.isEmpty() && !basic(user, password).equals(auth)) {
                reply = "HTTP/1.1 401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"IDM\"\r\n\r\n";
            } else if (request == null || !request.startsWith("GET /state.xml")) {
                reply = "HTTP/1.1 404 Not Found\r\n\r\n";
            } else {
                Matcher m = IDM_SET.matcher(request.split(" ")[1]);
                while (m.find()) {
                    final int relay = Integer.parseInt(m.group(1));
                    if (set(board, relay, !m.group(2).equals("0")) && m.group(2).equals("2")) {
                        mPulses.schedule(new Runnable() {
                            public void run() {
                                set(board, relay, false);
                            }
                        }, 1, TimeUnit.SECONDS);
                    }
                }
                String[] states = states(board).split(",");
                reply = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<datavalues>\r\n";
                for (int i = 1; i <= states.length; i++) {
                    reply += "<relay" + i + "state>" + states[i - 1] + "</relay" + i + "state>\r\n";
                }
                reply += "</datavalues>\r\n";
            }
            out.write(reply.getBytes(StandardCharsets.UTF_8));
            // the app reads until the connection closes; what it sent is drained so close sends no reset
            s.shutdownOutput();
            while (in.read() != -1) {
            }
        } catch (IOException e) {
            mController.log("relay board " + board + ": " + e);
        }
    }

    private HttpHandler idmpHandler(final int board, final JSONObject cfg) {
        return new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                Matcher m = IDMP_SET.matcher(path);
                String password = cfg.optString("password");
                if (!password.isEmpty() && !DoorController.isAuthorized(exchange, cfg.optString("user"), password)) {
                    exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"IDMP\"");
                    DoorController.reply(exchange, 401, "text/plain", new byte[0]);
                } else if (path.equals("/p/mob.xml")) {
                    String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<mob>\n<state>" + states(board) + "</state>\n</mob>\n";
                    DoorController.reply(exchange, 200, "text/xml", xml.getBytes(StandardCharsets.UTF_8));
                } else if (m.matches() && set(board, Integer.parseInt(m.group(1)), m.group(2).equals("on"))) {
                    DoorController.reply(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
                } else {
                    DoorController.reply(exchange, 404, "text/plain", new byte[0]);
                }
            }
        };
    }

    /** Typed commands: "relays" lists the states, "relay B N on|off" switches relay N of board B. */
    public void command(String[] words) {
        if (words[0].equals("relay") && words.length == 4) {
            set(Integer.parseInt(words[1]), Integer.parseInt(words[2]), words[3].equals("on"));
        } else {
            for (int i = 0; i < mStates.size(); i++) {
                mController.log("relay board " + i + ": " + states(i));
            }
        }
    }
}
