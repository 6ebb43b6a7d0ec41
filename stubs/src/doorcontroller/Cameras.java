/*
 * Stand-in for the door controller's IP cameras (part of DoorController). Each camera of
 * door-controller.json's "cameras" (name, width, height, optional user and password) is served at
 * /cam/<index> as a multipart/x-mixed-replace MJPEG stream of frames made at run time: the
 * camera's name and a frame counter on a plain background. Basic auth where the camera has a user
 * or password; a missing or wrong one gets 401.
 */
package doorcontroller;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

class Cameras implements HttpHandler {
    static final String PATH = "/cam/";
    private static final String BOUNDARY = "frame";
    private static final int FRAME_MS = 100;
    private final DoorController mController;

    Cameras(DoorController controller) {
        mController = controller;
    }

    private JSONArray cameras() {
        JSONArray cams = mController.config.optJSONArray("cameras");
        return cams != null ? cams : new JSONArray();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        JSONObject cam = null;
        try {
            cam = cameras().optJSONObject(Integer.parseInt(exchange.getRequestURI().getPath().substring(PATH.length())));
        } catch (NumberFormatException e) {
            // not an index: no such camera
        }
        if (cam == null) {
            DoorController.reply(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        String name = cam.optString("name");
        if ((cam.has("user") || cam.has("password"))
                && !DoorController.isAuthorized(exchange, cam.optString("user"), cam.optString("password"))) {
            mController.log("camera " + name + ": refused, 401");
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"" + name + "\"");
            DoorController.reply(exchange, 401, "text/plain", new byte[0]);
            return;
        }

        mController.log("camera " + name + ": streaming");
        exchange.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=" + BOUNDARY);
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int n = 1; ; n++) {
                byte[] jpeg = frame(name, cam.optInt("width", 320), cam.optInt("height", 240), n);
                out.write(("--" + BOUNDARY + "\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII));
                out.write(jpeg);
                out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread.sleep(FRAME_MS);
            }
        } catch (IOException | InterruptedException e) {
            mController.log("camera " + name + ": stream closed");
        }
    }

    static byte[] frame(String name, int width, int height, int counter) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x20, 0x40, 0x60));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(8, height / 8)));
        g.drawString(name, width / 10, height / 3);
        g.drawString("#" + counter, width / 10, 2 * height / 3);
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        return jpeg.toByteArray();
    }

    /** The typed command "cameras": lists each camera with its URL. */
    void list() {
        for (int i = 0; i < cameras().length(); i++) {
            mController.log("camera " + cameras().optJSONObject(i).optString("name") + ": " + mController.cameraUrl(i));
        }
    }
}
