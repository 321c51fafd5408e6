/*
 * Robolectric tests of CameraWifiActivity against a camera and server that CameraWifiHost starts
 * in-process. Each test starts a camera, joins its Wi-Fi, opens the screen through open() and then
 * polls the camera view's private fields (yData, frameWidth, scale) by reflection until the
 * expected frame or state shows up, idling the main looper between polls. The fields server,
 * camera, rtsp and screens hold what a test started, so tearDown can destroy open screens first
 * and then stop the rest. App statics are reset before and after each test, because they outlive a
 * single test.
 */
package com.drasano.idepstech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.drasano.idepstech.broadcast.NetworkStateReceiver;
import com.drasano.idepstech.host.CameraWifiHost;
import com.drasano.idepstech.host.Host;
import com.drasano.idepstech.view.OkDialog;
import com.drasano.idepstech.wifi.socket.SocketClient;
import com.drasano.opengl.JfGLSurfaceView;
import com.torrelin.baselib.SPHelper;
import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.config.WifiDeviceConfig;
import com.torrelin.baselib.listeners.GlobalListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import standins.CameraStandin;
import standins.ServerStandin;

/**
 * The Wi-Fi camera screen against the camera stand-in: live preview (MJPEG and rtsp), zoom, rotate, bench line,
 * exposure, switch camera, the problem dialogs, the camera's socket events, and leaving the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraWifiActivityTest {

    /** Y of the test frame's red left half and blue right half (BT.601 video range) */
    private static final int RED_Y = 82, BLUE_Y = 41;

    /**
     * Each test gets a fresh folder for its frame JPEGs and the rtsp log, removed after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ServerStandin server;
    private CameraStandin camera;
    /**
     * Stays null unless a test starts an rtsp stream; tearDown closes it only when set.
     */
    private CameraWifiHost.RtspStream rtsp;
    /**
     * Every screen open() builds is listed here, so tearDown can finish what a test left open;
     * leave() takes out the ones a test already finished.
     */
    private final List<ActivityController<CameraWifiActivity>> screens = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        // Statics are cleared before the server starts, so flags left by an earlier test cannot
        // affect this one.
        resetApp();
        server = CameraWifiHost.startServer();
    }

    /** The app's own statics outlive a test. */
    private static void resetApp() {
        GlobalState.isWifiDeviceConnected = false;
        GlobalState.isMoLinkDevice = false;
        GlobalListener.isPreviewing = false;
        WifiDeviceConfig.get().releaseCamera();
        // Nulling the static field named instance makes the next PreviewManager use start from a
        // new object.
        ReflectionHelpers.setStaticField(PreviewManager.class, "instance", null);
        // screens other tests left behind must not hear this test's camera
        ((Set<?>) ReflectionHelpers.getField(NetworkStateReceiver.getInstance(), "callbacks")).clear();
        ((Set<?>) ReflectionHelpers.getField(SocketClient.getInstance(), "callbacks")).clear();
    }

    @After
    public void tearDown() {
        // Screens are driven through the rest of their lifecycle while the camera and server still
        // run.
        for (ActivityController<CameraWifiActivity> screen : screens) {
            screen.pause().stop().destroy();
        }
        Host.idle();
        if (rtsp != null) {
            rtsp.close();
        }
        if (camera != null) {
            camera.stop();
        }
        server.stop();
        // Clears the flags this test set, so the next test starts from the same state.
        resetApp();
    }

    @Test
    public void noConnectDialogWithoutTheCameraWifiAndMjpegFramesReachThePreviewWhileJoined() throws IOException {
        // The camera is up but its Wi-Fi is not joined yet, so the screen opens to the
        // not-connected dialog.
        camera = CameraWifiHost.startCamera(frames());
        SPHelper.getInstance().setConnectType(GlobalState.TYPE_WIFI);
        CameraWifiActivity activity = open();
        OkDialog dialog = (OkDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(Host.texts(dialog.getWindow().getDecorView()).contains(activity.getString(R.string.txt_device_not_connect)));

        CameraWifiHost.joinCameraWifi();
        // Joining is enough for 64-wide frames to arrive, and that dismisses the dialog; the
        // tolerance of 10 covers JPEG rounding.
        awaitFrame(activity, 64);
        assertFalse(dialog.isShowing());
        assertTrue(hasColours(frame(activity), 10));
        // This camera keeps its default name, and the exposure bar stays hidden; compare the
        // WMS010 test, where it shows.
        assertEquals(View.GONE, activity.findViewById(R.id.layout_bottom).getVisibility());

        CameraWifiHost.leaveCameraWifi();
        // Leaving the Wi-Fi stops the frames, and the same dialog object shows again.
        awaitStopped(activity);
        assertTrue(dialog.isShowing());
    }

    @Test
    public void rtspStreamFramesReachThePreview() throws IOException {
        File frames = frames();
        // The stream logs to a file in the test folder; the camera then hands out the stream's url
        // in place of MJPEG.
        rtsp = CameraWifiHost.startRtsp(frames, new File(tmp.getRoot(), "rtsp.log"));
        camera = CameraWifiHost.startCamera(frames);
        camera.setStreamUrl(rtsp.url);
        CameraWifiHost.joinCameraWifi();
        CameraWifiActivity activity = open();
        awaitFrame(activity, 64);
        // frames before the stream's first key frame decode grey
        await("the test frame's colours", () -> hasColours(frame(activity), 20), 10000);

        // the native player stops when the camera reports its head detached, and plays again after
        await("camera link", () -> camera.getHeartbeatCount() > 0, 10000);
        camera.setHeadDetached(true);
        awaitStopped(activity);
        camera.setHeadDetached(false);
        awaitFrame(activity, 64);
    }

    @Test
    public void pinchCameraZoomRotateTapAndBenchLineChangeTheView() throws IOException {
        CameraWifiActivity activity = openPreviewing("WIFI-CAM");
        JfGLSurfaceView view = activity.findViewById(R.id.wifi_camera_view);

        // Fingers 100 then 150 pixels apart give a span ratio of 150 / 100 = 1.5.
        pinch(view, 100, 150);
        assertEquals(1.5f, (float) ReflectionHelpers.getField(view, "scale"), 0.01f);
        await("camera link", () -> camera.getHeartbeatCount() > 0, 10000);
        camera.sendEvent(SocketClient.MSG_SCALE_SMALL);
        // The zoom-out event arrives over the socket, so the scale is polled rather than asserted
        // at once.
        await("zoom out", () -> Math.abs((float) ReflectionHelpers.getField(view, "scale") - 1.1f) < 0.01f, 5000);

        activity.findViewById(R.id.btn_rotate).performClick();
        // One press of the rotate button turns the view by 90 degrees.
        assertEquals(90, (int) ReflectionHelpers.getField(view, "rotateDegree"));

        // a tap hides the controls, the next shows them
        View controls = activity.findViewById(R.id.layout_ctrl);
        tap(view);
        assertEquals(View.GONE, controls.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_return).getVisibility());
        tap(view);
        assertEquals(View.VISIBLE, controls.getVisibility());

        View benchLine = activity.findViewById(R.id.img_bench_line);
        activity.findViewById(R.id.btn_focus).performClick();
        assertEquals(View.VISIBLE, benchLine.getVisibility());
        activity.findViewById(R.id.btn_focus).performClick();
        assertEquals(View.GONE, benchLine.getVisibility());
    }

    @Test
    public void exposureButtonsOfWms010ReachTheCamera() throws IOException {
        // The WMS010 name makes the exposure bar visible.
        CameraWifiActivity activity = openPreviewing("WMS010");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_bottom).getVisibility());
        activity.findViewById(R.id.btn_exposure_add).performClick();
        // Each press is checked on the camera's own info before the next one, so the count goes 1,
        // 2, 1 and the restore button returns it to 0.
        await("exposure +1", () -> camera.getInfo().getIntValue("exposure") == 1, 5000);
        activity.findViewById(R.id.btn_exposure_add).performClick();
        await("exposure +2", () -> camera.getInfo().getIntValue("exposure") == 2, 5000);
        activity.findViewById(R.id.btn_exposure_reduce).performClick();
        await("exposure -1", () -> camera.getInfo().getIntValue("exposure") == 1, 5000);
        activity.findViewById(R.id.btn_exposure_restore).performClick();
        await("exposure restored", () -> camera.getInfo().getIntValue("exposure") == 0, 5000);
    }

    @Test
    public void switchCameraSetsTheNextResolutionAndThePreviewRestartsWithIt() throws IOException {
        // No frame folder here; the awaited 1280-wide frame matches the first listed resolution.
        camera = CameraWifiHost.startCamera(null);
        camera.setDeviceName("WF-Dual");
        camera.setSupportResolutions("1280x720", "320x240");
        CameraWifiHost.joinCameraWifi();
        CameraWifiActivity activity = open();
        awaitFrame(activity, 1280);
        View button = activity.findViewById(R.id.btn_switch_camera);
        assertEquals(View.VISIBLE, button.getVisibility());

        button.performClick();
        // The switch button moves to the next listed resolution, and the preview restarts at 320 x
        // 240.
        await("camera switched", () -> "320x240".equals(camera.getInfo().getString("resolution")), 5000);
        awaitFrame(activity, 320);
        assertEquals(240, (int) ReflectionHelpers.getField(activity.findViewById(R.id.wifi_camera_view), "frameHeight"));
    }

    @Test
    public void cameraWithoutResolutionsGivesTheNoImageDialogAndPostsStatistics() throws IOException {
        camera = CameraWifiHost.startCamera(frames());
        // An empty resolution list brings up the no-image dialog and a statistics post to the
        // server.
        camera.setSupportResolutions();
        CameraWifiHost.joinCameraWifi();
        CameraWifiActivity activity = open();
        String title = activity.getString(R.string.txt_wifi_no_image_title);
        await("no-image dialog", () -> noImageDialog(title) != null, 10000);
        await("statistics", () -> !server.statistics.isEmpty(), 10000);
        // The first report posted must be type 2 from a Wi-Fi device.
        JSONObject report = server.statistics.get(0);
        assertEquals(2, report.getIntValue("comment_type"));
        assertEquals("WiFi", report.getString("dev_class"));
        // its e-mail address writes to support
        noImageDialog(title).findViewById(R.id.tv_content2).performClick();
        // Tapping the address starts a mailto intent to the support address string.
        Intent mail = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals("mailto:" + activity.getString(R.string.txt_depstech_email), mail.getDataString());
        // frames after all: the dialog goes
        awaitFrame(activity, 64);
        await("no-image dialog dismissed", () -> !noImageDialog(title).isShowing(), 5000);
    }

    private static Dialog noImageDialog(String title) {
        // getShownDialogs also lists dialogs already dismissed, so the dialog can still be found
        // and its isShowing checked.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The title text tells the no-image dialog apart from other OkDialogs.
            if (dialog instanceof OkDialog && title.equals(((TextView) dialog.findViewById(R.id.tv_title)).getText().toString())) {
                return dialog;
            }
        }
        return null;
    }

    @Test
    public void lowPowerHeartbeatShowsTheIconAndADetachedHeadStopsThePreviewUntilItIsBack() throws IOException {
        CameraWifiActivity activity = openPreviewing("WIFI-CAM");
        View lowPower = activity.findViewById(R.id.img_low_power);
        // Low power is carried by the heartbeat, so the icon is polled both on and off.
        camera.setLowPower(true);
        await("low-power icon", () -> lowPower.getVisibility() == View.VISIBLE, 10000);
        camera.setLowPower(false);
        await("icon gone", () -> lowPower.getVisibility() == View.GONE, 10000);

        camera.setHeadDetached(true);
        awaitStopped(activity);
        // A detached head also shows the camera-out toast.
        assertEquals(activity.getString(R.string.txt_camera_out), ShadowToast.getTextOfLatestToast());
        camera.setHeadDetached(false);
        awaitFrame(activity, 64);
    }

    @Test
    public void previewStopsWhileTheScreenIsHiddenAndComesBackWithIt() throws IOException {
        CameraWifiActivity activity = openPreviewing("WIFI-CAM");
        activity.findViewById(R.id.btn_media_gallery).performClick();
        // The gallery button only starts MediaGalleryActivity; the pause and stop below do what
        // the system would do with a covered screen.
        assertEquals(MediaGalleryActivity.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
        screens.get(0).pause().stop();
        awaitStopped(activity);
        // restart, start and resume bring the screen back, and new frames show the preview
        // restarted.
        screens.get(0).restart().start().resume();
        awaitFrame(activity, 64);
    }

    @Test
    public void backAndReturnStopThePreviewAndLeave() throws IOException {
        CameraWifiActivity activity = openPreviewing("WIFI-CAM");
        // A back press needs both the down and the up event.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        // Robolectric does not destroy a finishing activity by itself, so leave() does it before
        // the preview is expected to stop.
        leave();
        awaitStopped(activity);

        // A second screen on the same camera must preview again after the first has left.
        CameraWifiActivity second = open();
        awaitFrame(second, 64);
        second.findViewById(R.id.btn_return).performClick();
        assertTrue(second.isFinishing());
        leave();
        awaitStopped(second);
    }

    // ---- helpers ----

    /** The camera (serving the test frame, named deviceName) on the joined Wi-Fi, and the screen showing its preview. */
    private CameraWifiActivity openPreviewing(String deviceName) throws IOException {
        camera = CameraWifiHost.startCamera(frames());
        camera.setDeviceName(deviceName);
        CameraWifiHost.joinCameraWifi();
        CameraWifiActivity activity = open();
        // Returns only after the first 64-wide frame, the test JPEG's width.
        awaitFrame(activity, 64);
        return activity;
    }

    /** Starts the screen as Home does. */
    private CameraWifiActivity open() {
        // The explicit intent matches the one the app's home screen starts the activity with.
        ActivityController<CameraWifiActivity> screen = Robolectric.buildActivity(CameraWifiActivity.class,
                new Intent(Host.app(), CameraWifiActivity.class));
        screens.add(screen);
        // setup runs create, start and resume, and Host.idle then runs the work those posted.
        screen.setup();
        Host.idle();
        return screen.get();
    }

    /** What the system does with a finishing screen. */
    private void leave() {
        // Removes the newest screen from the list, so tearDown does not destroy it twice.
        screens.remove(screens.size() - 1).pause().stop().destroy();
    }

    /** A folder with one 64x48 JPEG: left half red, right half blue. */
    private File frames() throws IOException {
        File dir = tmp.newFolder();
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 64; x++) {
                // Red for x below 32 and blue from 32 on, so column 8 is red and column 56 is
                // blue.
                image.setRGB(x, y, x < 32 ? 0xFF0000 : 0x0000FF);
            }
        }
        ImageIO.write(image, "jpg", new File(dir, "frame.jpg"));
        return dir;
    }

    private static byte[] frame(CameraWifiActivity activity) {
        // The view's latest Y plane; a new frame is seen as a new array object.
        return ReflectionHelpers.getField(activity.findViewById(R.id.wifi_camera_view), "yData");
    }

    /** Waits until no new frame has reached the view for a second. */
    private static void awaitStopped(CameraWifiActivity activity) {
        // One-element arrays let the lambda update the values between polls.
        long[] since = {System.currentTimeMillis()};
        byte[][] last = {frame(activity)};
        await("preview stopped", () -> {
            byte[] frame = frame(activity);
            // Compares references: each new array counts as a new frame and restarts the
            // one-second quiet window.
            if (frame != last[0]) {
                last[0] = frame;
                since[0] = System.currentTimeMillis();
            }
            // Keeps failing while frames still arrive; if they never stop for a full second, the
            // await times out after 10 s.
            return System.currentTimeMillis() - since[0] > 1000;
        }, 10000);
    }

    /** Waits for a new frame of that width. */
    private static void awaitFrame(CameraWifiActivity activity, int width) {
        View view = activity.findViewById(R.id.wifi_camera_view);
        // The array showing now is remembered, so a frame that was already there does not count.
        byte[] before = frame(activity);
        await("a new " + width + " wide frame", () -> frame(activity) != null && frame(activity) != before
                && (int) ReflectionHelpers.getField(view, "frameWidth") == width, 30000);
    }

    private static boolean hasColours(byte[] y, int tolerance) {
        // Samples row 24, the middle of 48 rows, at x 8 (red) and x 56 (blue): index 24 * 64 + 8 =
        // 1544. Video-range Y is 16 + 219 * (0.299 R + 0.587 G + 0.114 B), so red gives 81.5,
        // rounded to 82, and blue 40.97, rounded to 41.
        return y != null && Math.abs((y[24 * 64 + 8] & 0xff) - RED_Y) <= tolerance
                && Math.abs((y[24 * 64 + 56] & 0xff) - BLUE_Y) <= tolerance;
    }

    /** Idles the main looper until the condition holds, failing after ms. */
    private static void await(String what, BooleanSupplier condition, long ms) {
        long deadline = System.currentTimeMillis() + ms;
        while (true) {
            // Idling first runs the UI work that socket and decoder threads posted, so the
            // condition sees its effects.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is always checked at least once, even with a deadline of 0 ms.
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the test as a failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    /** Two fingers on the view moving from distance `from` to `to` (pixels). */
    private static void pinch(View view, float from, float to) {
        long t = SystemClock.uptimeMillis();
        // Marks the pointer-down and pointer-up events as belonging to pointer index 1.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        view.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, 1, from));
        view.dispatchTouchEvent(touch(t, MotionEvent.ACTION_POINTER_DOWN | second, 2, from));
        // One move event jumps the span from from to to: with 100 and 150 the fingers go from x
        // 350 and 450 to x 325 and 475.
        view.dispatchTouchEvent(touch(t, MotionEvent.ACTION_MOVE, 2, to));
        view.dispatchTouchEvent(touch(t, MotionEvent.ACTION_POINTER_UP | second, 2, to));
        view.dispatchTouchEvent(touch(t, MotionEvent.ACTION_UP, 1, to));
    }

    private static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        // Down and up at the same time and place count as a tap, not a drag.
        view.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, 1, 0));
        view.dispatchTouchEvent(touch(t, MotionEvent.ACTION_UP, 1, 0));
    }

    private static MotionEvent touch(long time, int action, int count, float distance) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // The fingers sit symmetrically about x 400 at y 240; with one finger and distance 0
            // it lands on x 400.
            coords[i].x = 400 + (i == 0 ? -distance / 2 : distance / 2);
            coords[i].y = 240;
        }
        // The trailing arguments are meta state, button state, x and y precision of 1, device id,
        // edge flags, source and flags, all zero apart from the precisions.
        return MotionEvent.obtain(time, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
