/*
 * Drives the app's camera views against a running DoorController that serves camera streams.
 * SurfaceView is shadowed so that painting goes to an off-screen canvas, which records the last
 * frame drawn and every text drawn. Each UI test gives the controller its cameras, stores matching
 * camera entries in the app's preferences, binds the real SIP service and opens MainActivity. It
 * then waits on the recorded frames and texts or on the controller's log. tearDown closes the
 * screens before the controller stops, and the last test reads a hand-built multipart body with
 * MjpegInputStream alone.
 */
package com.elviTia.elviTia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.elviTia.elviTia.settings.IDorDataHelper;
import com.elviTia.elviTia.uiControls.MjpegInputStream;
import com.elviTia.elviTia.uiControls.MjpegView;

import doorcontroller.DoorController;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Native graphics mode makes Bitmap compress and decode real JPEG data, which the frame-size
 * checks rely on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CamerasTest.ShadowCamSurface.class)
public class CamerasTest {
    /** Plays Android's part for the camera views' surface: a canvas that keeps what they paint. */
    @Implements(SurfaceView.class)
    public static class ShadowCamSurface extends ShadowSurfaceView {
        /**
         * There is one holder per shadowed view, so a test casting getHolder gets the same object
         * the view registered its callbacks with.
         */
        final CamSurface holder = new CamSurface();

        @Implementation
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    static class CamSurface extends ShadowSurfaceView.FakeSurfaceHolder {
        /**
         * A concurrent set, because the painting thread adds texts while the test thread reads
         * them inside await.
         */
        final Set<String> texts = ConcurrentHashMap.newKeySet();
        /**
         * Volatile so that the test thread sees the bitmap the painting thread last passed to
         * drawBitmap.
         */
        volatile Bitmap frame;
        private Canvas canvas;

        @Override
        public Canvas lockCanvas() {
            // Created once and then reused, so every lockCanvas returns the same 320 by 240
            // canvas.
            if (canvas == null) {
                canvas = new Canvas(Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888)) {
                    @Override
                    public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
                        // Only the bitmap reference is kept; the tests tell which camera's frame
                        // arrived from its width and height.
                        frame = bitmap;
                    }

                    @Override
                    public void drawText(String text, float x, float y, Paint paint) {
                        texts.add(text);
                    }
                };
            }
            return canvas;
        }

        /** The next painted frame has the surface destroyed while it is posted. */
        volatile boolean destroyWhilePainting;

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            if (destroyWhilePainting) {
                // Cleared before the callbacks run, so only one frame triggers surfaceDestroyed;
                // the second test waits for this reset.
                destroyWhilePainting = false;
                for (SurfaceHolder.Callback callback : getCallbacks()) {
                    callback.surfaceDestroyed(this);
                }
            }
        }

        void create() {
            for (SurfaceHolder.Callback callback : getCallbacks()) {
                // Each callback hears created and then changed to 320 by 240, the order in which
                // Android reports a new surface.
                callback.surfaceCreated(this);
                callback.surfaceChanged(this, 0, 320, 240);
            }
        }
    }

    private DoorController controller;
    private ActivityController<MainActivity> activity;

    @After
    public void tearDown() throws Exception {
        // A non-null activity means start got past starting the controller, so there is one to
        // stop.
        if (activity != null) {
            AppRunner.closeScreens(); // stops the streams before their server goes
            // Gives the view threads time to end after their screens close.
            Thread.sleep(300);
            controller.stop();
        }
    }

    /** Starts the stand-in with these cameras and gives the app each of them, with the password given. */
    private MainActivity start(JSONArray cams, String... passwords) throws Exception {
        controller = AppRunner.startDoorController(new JSONObject().put("cameras", cams), false);
        IDorDataHelper.getInstance().checkCurrentCamId(); // with no camera stored yet: back to the first
        setAppCams(passwords);
        AppRunner.bindRealSipService();
        activity = AppRunner.open(MainActivity.class, null);
        return activity.get();
    }

    private void setAppCams(String... passwords) throws Exception {
        JSONArray appCams = new JSONArray();
        for (int i = 0; i < passwords.length; i++) {
            // The i-th app entry copies the i-th controller camera's name, URL and user, but its
            // password comes from the argument, so a test can give a wrong one.
            JSONObject cam = controller.config.getJSONArray("cameras").getJSONObject(i);
            appCams.put(new JSONObject().put("CameraName", cam.getString("name")).put("CameraId", i)
                    .put("CameraURL", controller.cameraUrl(i)).put("CameraUsername", cam.optString("user"))
                    .put("CameraPassword", passwords[i]));
        }
        // commit writes synchronously, so the entries are stored before the app is started or
        // clicked next.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("CamSettings", new JSONObject().put("CameraSettings", appCams).toString()).commit();
    }

    private static JSONObject cam(String name, int width, int height) throws Exception {
        return new JSONObject().put("name", name).put("width", width).put("height", height);
    }

    @Test
    public void intercomPageStreamsTheCurrentCameraSwitchesToTheNextAndTellsAWrongPassword() throws Exception {
        // Garage requires user cam with password cam123; the app gets an empty password for
        // Entrance and cam123 for Garage.
        MainActivity main = start(new JSONArray().put(cam("Entrance", 320, 240))
                .put(cam("Garage", 160, 120).put("user", "cam").put("password", "cam123")), "", "cam123");
        CamSurface surface = (CamSurface) ((MjpegView) main.findViewById(R.id.oneCamView)).getHolder();
        surface.create();
        // A frame 320 wide with the caption Entrance shows that the first camera is streaming.
        AppRunner.await(() -> surface.frame != null && surface.frame.getWidth() == 320 && surface.texts.contains("Entrance"));

        // a finger's swipe from left to right over the camera, through the window and its ViewPager
        int[] at = new int[2];
        main.findViewById(R.id.oneCamView).getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        // Five events 20 ms apart, going down at x+10, through three moves, and up at x+210: a 200
        // px drag to the right at a fixed height.
        for (int i = 0; i <= 4; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            main.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, at[0] + 10 + i * 50, at[1] + 50, 0));
        }
        // After the swipe the frame must be 160 by 120, Garage's size, and carry its name.
        AppRunner.await(() -> surface.frame.getWidth() == 160 && surface.frame.getHeight() == 120 && surface.texts.contains("Garage"));

        View next = main.findViewById(R.id.right_button);
        assertEquals(View.VISIBLE, next.getVisibility());
        next.performClick();
        // With only two cameras, next from Garage must come back to the 320-wide Entrance.
        AppRunner.await(() -> surface.frame.getWidth() == 320);

        // Only Garage's stored password changes; the click reaches Garage with it, the controller
        // answers 401, and the view paints cam_can_not_connect.
        setAppCams("", "wrong");
        next.performClick();
        AppRunner.await(() -> surface.texts.contains(main.getString(R.string.cam_can_not_connect)));
        assertTrue(controller.log.contains("camera Garage: refused, 401"));
    }

    @Test
    public void paintingEndsWhenTheSurfaceGoesAndADroppedStreamShowsTheError() throws Exception {
        MainActivity main = start(new JSONArray().put(cam("Entrance", 320, 240)), "");
        MjpegView view = main.findViewById(R.id.oneCamView);
        CamSurface surface = (CamSurface) view.getHolder();
        surface.create();
        AppRunner.await(() -> surface.frame != null);

        surface.destroyWhilePainting = true;
        // Waits until the flagged frame has fired surfaceDestroyed and the view has cleared its
        // painting thread.
        AppRunner.await(() -> !surface.destroyWhilePainting && view.mActiveThread == null);

        // With no surface, showing an error still starts a thread, which stopPlayback then ends.
        view.showErrorMessage("no surface yet");
        AppRunner.await(() -> view.mActiveThread != null);
        view.stopPlayback();
        AppRunner.await(() -> view.mActiveThread == null);

        // The surface is recreated and the old frame cleared, so the wait below sees only frames
        // from the restarted stream.
        surface.create();
        surface.frame = null;
        view.startWithDefaultCams();
        AppRunner.await(() -> surface.frame != null);
        // Stopping the controller mid-stream must make the view paint the connection error.
        controller.stop();
        AppRunner.await(() -> surface.texts.contains(main.getString(R.string.cam_can_not_connect)));
    }

    @Test
    public void gridOfMoreThanFourShowsFourFromItsFirstCameraAndADoubleTapPicksOne() throws Exception {
        JSONArray cams = new JSONArray();
        // Six small cameras, more than the four cells of the grid.
        for (int i = 0; i < 6; i++) {
            cams.put(cam("C" + i, 32, 24));
        }
        IDorDataHelper data = IDorDataHelper.getInstance();
        MainActivity main = start(cams, "", "", "", "", "", "");
        data.isMultiCam = true;
        data.decreaseCamId(); // the grid starts at C5
        data.isMultiCam = false;
        // The single view streams C0 before the grid is opened.
        AppRunner.await(() -> controller.log.contains("camera C0: streaming"));

        // Only log lines after this mark count as the grid's streams.
        int mark = controller.log.size();
        main.findViewById(R.id.more_button).performClick();
        Set<String> streamed = new HashSet<>();
        AppRunner.await(() -> {
            // A snapshot is taken before slicing, since the log may grow during the loop.
            List<String> log = new ArrayList<>(controller.log);
            for (String line : log.subList(mark, log.size())) {
                if (line.endsWith(": streaming")) streamed.add(line);
            }
            return streamed.size() == 4;
        });
        // Four consecutive cameras from C5 wrap round to C0, C1 and C2.
        assertEquals(Set.of("camera C5: streaming", "camera C0: streaming", "camera C1: streaming", "camera C2: streaming"), streamed);
        assertEquals(View.VISIBLE, main.findViewById(R.id.left_button).getVisibility());

        MjpegView view = main.findViewById(R.id.oneCamView);
        // A point three quarters of the way across and down lies in the bottom-right cell of a two
        // by two grid.
        float x = view.getWidth() * 3 / 4f, y = view.getHeight() * 3 / 4f;
        long t = SystemClock.uptimeMillis();
        // Two taps 100 ms apart, each a down followed by an up 50 ms later, make a double tap.
        for (long at : new long[] {t, t + 100}) {
            view.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, x, y, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, x, y, 0));
        }
        assertEquals("C2", data.getCurrentCamName()); // bottom right
        // Picking a cell leaves grid mode.
        assertFalse(data.isMultiCam);
    }

    private static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank bitmap compressed at quality 90; only its dimensions matter to the tests.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    @Test
    public void partsAreReadByTheirContentLengthOrToTheEndMarkerAndSkipped() throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] first = jpeg(16, 8);
        // the part's length also holds bytes after the JPEG end marker, a start marker among them
        body.write(("--b\r\nContent-Type: image/jpeg\r\nContent-Length: " + (first.length + 4) + "\r\n\r\n").getBytes());
        body.write(first);
        body.write(new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2});
        for (int width : new int[] {8, 4, 12}) {
            // These parts give no length, so each one is read up to its end marker.
            body.write("\r\n--b\r\nContent-Type: image/jpeg\r\n\r\n".getBytes());
            body.write(jpeg(width, 2));
        }
        MjpegInputStream in = new MjpegInputStream(new ByteArrayInputStream(body.toByteArray()));
        // Width 16 comes from the part read by length, and 8 from the first part read up to its
        // marker.
        assertEquals(16, in.readMjpegFrame().getWidth());
        assertEquals(8, in.readMjpegFrame().getWidth());
        // With skip 2 the 4-wide frame is read and dropped and the 12-wide one is decoded.
        in.setSkip(2);
        assertEquals(12, in.readMjpegFrame().getWidth());
        // Nothing is left, so the header scan reaches the end of the stream and throws
        // EOFException, an IOException.
        assertThrows(IOException.class, in::readMjpegFrame);
    }
}
