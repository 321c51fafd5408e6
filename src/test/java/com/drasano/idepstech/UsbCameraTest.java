/*
 * Exercises the USB camera path under Robolectric, with UsbHost faking plug, unplug, device
 * permission, OTG and Wi-Fi state, and UVCCamera given the supported sizes and JPEG frames set in
 * setUp. Each test opens screens through open, which records their controllers so tearDown can
 * unplug the device, destroy them newest first and stop any Wi-Fi camera the test started.
 * openNext takes the single screen the app asked for, while awaitMain and awaitFrame pump the main
 * looper until frames reach JfGLSurfaceView's buffers, read by reflection under its frameLock.
 * setUp first resets global flags and the receiver singletons, because they outlive the
 * application Robolectric creates for each test.
 */
package com.drasano.idepstech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.drasano.idepstech.broadcast.NetworkStateReceiver;
import com.drasano.idepstech.broadcast.UsbCameraReceiver;
import com.drasano.idepstech.host.Host;
import com.drasano.idepstech.host.UsbHost;
import com.drasano.idepstech.view.Android10NotSupportDialog;
import com.drasano.idepstech.view.LoadingDialog;
import com.drasano.idepstech.view.OkDialog;
import com.drasano.idepstech.view.WheelView;
import com.drasano.idepstech.wifi.socket.SocketClient;
import com.drasano.opengl.JfGLSurfaceView;
import com.serenegiant.usb.Size;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;
import com.torrelin.baselib.SPHelper;
import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.config.UsbDeviceConfig;
import com.torrelin.baselib.config.WifiDeviceConfig;
import com.torrelin.baselib.listeners.GlobalListener;
import com.torrelin.baselib.permission.PermissionUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import standins.CameraStandin;

/**
 * The USB camera: attach, permission, live preview (MJPEG and YUYV) on the USB screen, the
 * attach intent, the OTG check, the Android 10 notice, the resolution from Settings and the hand-over
 * between the USB and Wi-Fi screens.
 */
@RunWith(RobolectricTestRunner.class)
public class UsbCameraTest {

    /**
     * Both sizes are MJPEG; setUp offers VGA first, and it is the size preview starts with.
     */
    private static final Size MJPEG_VGA = new Size(Size.TYPE_MJPEG, 640, 480);
    private static final Size MJPEG_HD = new Size(Size.TYPE_MJPEG, 1280, 720);

    /**
     * Every controller open creates, in order of opening; tearDown walks it backwards.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * The plugged camera, if any; tearDown unplugs it before destroying screens.
     */
    private UsbDevice device;
    /**
     * Set only by the hand-over test; when present, tearDown shuts the socket client and camera
     * down and clears the camera.http.port property.
     */
    private CameraStandin wifiCamera;

    @Before
    public void setUp() throws IOException {
        // Static flags persist across tests in this JVM, so each test starts without Wi-Fi and
        // outside the Android 10 case.
        GlobalState.isWifiDeviceConnected = false;
        GlobalState.isAndroid10TargetOver28 = false;
        WifiDeviceConfig.get().releaseCamera();
        com.drasano.idepstech.utils.ActivityController.getInstance().getActivityStack().clear();
        resetReceivers();
        UsbHost.setWifi(false);
        UsbHost.setOtg(true);
        // Camera and media permissions are granted up front; only the USB device permission is
        // answered per test.
        shadowOf(Host.app()).grantPermissions(PermissionUtils.MEDIA_AND_CAMERA_PERMISSION);
        UVCCamera.setSupportedSizes(Arrays.asList(MJPEG_VGA, MJPEG_HD));
        // Every test starts with the red 640x480 JPEG from redJpeg as its frame source, unless it
        // sets sizes of its own.
        UVCCamera.setJpegFiles(Collections.singletonList(redJpeg()));
    }

    @After
    public void tearDown() {
        // Unplugging comes before the screens are destroyed, so the detach is handled while they
        // are still alive.
        if (device != null) {
            UsbHost.unplug(device);
        }
        for (int i = screens.size() - 1; i >= 0; i--) {
            // Destroys in reverse order of opening; an exception from a screen the app already
            // finished is ignored so the rest are still torn down.
            try {
                screens.get(i).pause().stop().destroy();
            } catch (RuntimeException ignore) {
            }
        }
        // Runs whatever the teardown posted to the main looper before the next test.
        Host.idle();
        if (wifiCamera != null) {
            SocketClient.getInstance().shutdown();
            wifiCamera.stop();
            System.clearProperty("camera.http.port");
        }
    }

    @Test
    public void homeEnterOpensUsbScreenAndMjpegFramesReachPreview() {
        device = UsbHost.plug(true);
        SPHelper.getInstance().setConnectType(GlobalState.TYPE_USB);
        Activity home = open(new Intent(Host.app(), MainActivity.class));
        home.findViewById(R.id.btn_enter_device).performClick();
        Activity usb = openNext(CameraUsbActivity.class);

        // The first frame must be 640 wide, VGA being the first offered size.
        int[] frame = awaitFrame(usb, 640);
        assertEquals(480, frame[1]);
        assertEquals(82, frame[2], 3);   // red: Y 82
        assertEquals(MJPEG_VGA.toString(), UsbDeviceConfig.get().getCurSize().toString());
        // The loading dialog closes and the receiver reaches PREVIEWING after the first frame, so
        // this waits instead of asserting at once.
        awaitMain(() -> !showing(LoadingDialog.class) && UsbCameraReceiver.getInstance().getState() == UsbCameraReceiver.UsbState.STATE_PREVIEWING);
        assertFalse(showing(OkDialog.class));
        assertFalse(showing(Android10NotSupportDialog.class));
    }

    @Test
    public void yuyvFramesFollowTheAllowedPermission() {
        // A single YUYV size forces the non-MJPEG path.
        UVCCamera.setSupportedSizes(Collections.singletonList(new Size(Size.TYPE_YUYV, 640, 480)));
        SPHelper.getInstance().setConnectType(GlobalState.TYPE_USB);
        Activity usb = open(new Intent(Host.app(), CameraUsbActivity.class));
        // Plugged with the permission unanswered: loading shows and the receiver stays unconnected
        // until answerPermission.
        device = UsbHost.plug(false);
        assertTrue(showing(LoadingDialog.class));
        assertFalse(UsbCameraReceiver.getInstance().isConnect());

        UsbHost.answerPermission(device, true);
        int[] frame = awaitFrame(usb, 640);
        assertEquals(82, frame[2], 3);   // red through YUYV -> I420: Y 82, U 90, V 240
        assertEquals(90, frame[3], 3);
        assertEquals(240, frame[4], 3);
    }

    @Test
    public void sizeGivenInYuyvThenMjpegStaysInTheList() {
        // Offered as YUYV 1280x720, MJPEG 1280x720, MJPEG 640x480; the expected list keeps only
        // the MJPEG entries, smallest first, so the YUYV one at a size MJPEG also gives is
        // dropped.
        UVCCamera.setSupportedSizes(Arrays.asList(new Size(Size.TYPE_YUYV, 1280, 720), MJPEG_HD, MJPEG_VGA));
        SPHelper.getInstance().setConnectType(GlobalState.TYPE_USB);
        Activity usb = open(new Intent(Host.app(), CameraUsbActivity.class));
        device = UsbHost.plug(true);
        awaitFrame(usb, 640);
        assertEquals("[640x480 MJPEG, 1280x720 MJPEG]", UsbDeviceConfig.get().getSupportSizes().toString());
    }

    @Test
    public void refusedOrQualcommCameraIsNotOpened() {
        // A camera named Qualcomm HS-USB is passed over even with permission given: no connection,
        // and the state never becomes ATTACHED.
        UsbDevice modem = UsbHost.plug(UsbHost.camera("Qualcomm HS-USB"), true);
        assertFalse(UsbCameraReceiver.getInstance().isConnect());
        assertNotEquals(UsbCameraReceiver.UsbState.STATE_ATTACHED, UsbCameraReceiver.getInstance().getState());
        UsbHost.unplug(modem);

        // A refused permission on an ordinary camera, by contrast, leaves it in ATTACHED.
        device = UsbHost.plug(false);
        UsbHost.answerPermission(device, false);
        // Half a second of real time, then a looper idle, lets the refusal reach the receiver
        // before the state is checked.
        sleep(500);
        Host.idle();
        assertEquals(UsbCameraReceiver.UsbState.STATE_ATTACHED, UsbCameraReceiver.getInstance().getState());
    }

    @Test
    public void attachIntentStoresUsbTypeAndOpensTheApp() {
        device = UsbHost.plug(true);
        // The attach intent stores TYPE_USB, finishes its screen and starts LaunchActivity, which
        // openNext checks is the only screen started.
        Activity attached = open(UsbHost.attachIntent(device));
        assertEquals(GlobalState.TYPE_USB, SPHelper.getInstance().getConnectType());
        assertTrue(attached.isFinishing());
        openNext(LaunchActivity.class);
    }

    @Test
    public void attachHandsWifiScreenOverToUsbScreen() {
        // Wi-Fi first, so the camera screen opened from home is CameraWifiActivity.
        SPHelper.getInstance().setConnectType(GlobalState.TYPE_WIFI);
        Activity home = open(new Intent(Host.app(), MainActivity.class));
        home.findViewById(R.id.btn_enter_device).performClick();
        openNext(CameraWifiActivity.class);

        device = UsbHost.plug(true);
        open(UsbHost.attachIntent(device));   // app running: no second start, its screens are told
        assertEquals(GlobalState.TYPE_USB, SPHelper.getInstance().getConnectType());
        // The running Wi-Fi screen hands over to CameraUsbActivity, which must be the single
        // screen started.
        openNext(CameraUsbActivity.class);
    }

    @Test
    public void homeWithoutOtgShowsNoticeInsteadOfUsbScreen() {
        // Without OTG the home button must start nothing and show the OTG notice in an OkDialog
        // instead.
        UsbHost.setOtg(false);
        SPHelper.getInstance().setConnectType(GlobalState.TYPE_USB);
        Activity home = open(new Intent(Host.app(), MainActivity.class));
        home.findViewById(R.id.btn_enter_device).performClick();
        Host.idle();
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice instanceof OkDialog && notice.isShowing());
        // Matching the title text makes sure the latest OkDialog is the OTG notice and not another
        // one.
        assertTrue(Host.texts(notice.getWindow().getDecorView()).contains(home.getString(R.string.txt_otg_not_open_title)));
    }

    @Test
    public void android10NoticeShowsOnAttachWhereItsCheckHolds() {
        GlobalState.isAndroid10TargetOver28 = true;   // API 29 with target >= 28 (MyApplication's check)
        SPHelper.getInstance().setConnectType(GlobalState.TYPE_USB);
        open(new Intent(Host.app(), CameraUsbActivity.class));
        device = UsbHost.plug(true);
        // The notice shows as soon as the device is attached to the open USB screen.
        assertTrue(showing(Android10NotSupportDialog.class));
    }

    @Test
    public void resolutionChosenInSettingsIsApplied() {
        SPHelper.getInstance().setConnectType(GlobalState.TYPE_USB);
        Activity usb = open(new Intent(Host.app(), CameraUsbActivity.class));
        device = UsbHost.plug(true);
        // Waits for the VGA preview before the size is changed.
        awaitFrame(usb, 640);

        usb.findViewById(R.id.btn_setting).performClick();
        // Settings is started for a result; the test opens that same intent itself and later feeds
        // the result back.
        Intent request = shadowOf(usb).getNextStartedActivityForResult().intent;
        Activity settings = open(request);
        settings.findViewById(R.id.tv_resolution).performClick();
        Host.idle();
        Dialog picker = ShadowDialog.getLatestDialog();
        WheelView wheel = picker.findViewById(R.id.selector);
        // The height of the first item view inside the wheel's first child is the scroll distance
        // for exactly one entry.
        int row = ((ViewGroup) wheel.getChildAt(0)).getChildAt(0).getMeasuredHeight();
        wheel.scrollTo(0, row);   // the user turns the wheel one row on, to 1280x720, and lets go
        // The ACTION_UP makes the wheel settle on that row; 200 ms of looper time lets the
        // settling run before the picker is cancelled.
        wheel.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        picker.cancel();
        Host.idle();
        // Return finishes settings with a result code and intent, which the next line delivers to
        // the USB screen by hand.
        settings.findViewById(R.id.btn_return).performClick();
        assertTrue(settings.isFinishing());

        shadowOf(usb).receiveResult(request, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        // The restarted preview must now give 1280 by 720 frames and the config must hold the HD
        // size.
        int[] frame = awaitFrame(usb, 1280);
        assertEquals(720, frame[1]);
        assertEquals(MJPEG_HD.toString(), UsbDeviceConfig.get().getCurSize().toString());
    }

    @Test
    public void unplugWithoutWifiClearsPreviewAndShowsNotConnected() {
        SPHelper.getInstance().setConnectType(GlobalState.TYPE_USB);
        Activity usb = open(new Intent(Host.app(), CameraUsbActivity.class));
        device = UsbHost.plug(true);
        awaitFrame(usb, 640);
        // Waits for any OkDialog left from connecting to close, so the one awaited after unplug is
        // new.
        awaitMain(() -> !showing(OkDialog.class));

        UsbHost.unplug(device);
        awaitMain(() -> showing(OkDialog.class));
        // A null yData means the preview buffers were cleared; the screen must stay open and
        // nothing else start.
        assertNull(ReflectionHelpers.getField(usb.findViewById(R.id.wifi_camera_view), "yData"));
        assertFalse(usb.isFinishing());
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
    }

    @Test
    public void unplugHandsUsbScreenOverToWifiCamera() throws Exception {
        // Started before anything else so it is reachable once the phone joins Wi-Fi; tearDown
        // shuts it down.
        wifiCamera = UsbHost.startWifiCamera();
        SPHelper.getInstance().setConnectType(GlobalState.TYPE_USB);
        Activity home = open(new Intent(Host.app(), MainActivity.class));
        device = UsbHost.plug(true);
        home.findViewById(R.id.btn_enter_device).performClick();
        Activity usb = openNext(CameraUsbActivity.class);
        awaitFrame(usb, 640);
        UsbHost.setWifi(true);   // the phone joins the Wi-Fi camera while the USB camera has priority

        // With Wi-Fi up, unplugging must finish the USB screen and start CameraWifiActivity as the
        // only next screen.
        UsbHost.unplug(device);
        awaitMain(() -> usb.isFinishing());
        openNext(CameraWifiActivity.class);
    }

    // ---- host helpers ----

    private Activity open(Intent intent) {
        // Loads the activity class named by the intent's component, so any explicit intent can be
        // opened; setup takes the screen through resume and visible.
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            // Recorded so tearDown destroys it.
            screens.add(controller);
            // Runs the work the screen posted while starting before it is returned.
            Host.idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            // A component class that cannot be loaded is a test setup error, rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    /** Opens the one screen the app has asked for, which must be of the given class. */
    private Activity openNext(Class<? extends Activity> expected) {
        Intent next = shadowOf(Host.app()).getNextStartedActivity();
        assertNotNull("no screen started", next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        // A second started intent would mean the app asked for more than one screen, which fails
        // here.
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
        return open(next);
    }

    private static void awaitMain(BooleanSupplier condition) {
        // Ten-second cap; each pass advances the main looper 50 ms, running whatever falls due,
        // then sleeps 20 ms of real time so other threads can progress.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            // Checked before each pump, so a condition that never holds fails as timed out instead
            // of hanging.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(20);
        }
    }

    /** Waits for a frame of the given width on the screen's preview; gives width, height, Y, U, V at the centre. */
    private static int[] awaitFrame(Activity screen, int width) {
        JfGLSurfaceView view = screen.findViewById(R.id.wifi_camera_view);
        // Requires the requested width as well, so after a size change a frame of the old size
        // does not count.
        awaitMain(() -> ReflectionHelpers.getField(view, "yData") != null
                && (int) ReflectionHelpers.getField(view, "frameWidth") == width);
        // All five fields are read under the view's frameLock so width, height and planes come
        // from the same frame.
        synchronized (ReflectionHelpers.<Object>getField(view, "frameLock")) {
            int w = ReflectionHelpers.getField(view, "frameWidth");
            int h = ReflectionHelpers.getField(view, "frameHeight");
            byte[] y = ReflectionHelpers.getField(view, "yData");
            byte[] u = ReflectionHelpers.getField(view, "uData");
            byte[] v = ReflectionHelpers.getField(view, "vData");
            // The Y plane is full size, row by row: for 640x480 the centre is 240*640+320 =
            // 153920.
            int centre = (h / 2) * w + w / 2;
            // U and V are half width and half height: for 640x480 the centre is 120*320+160 =
            // 38560.
            int chromaCentre = (h / 4) * (w / 2) + w / 4;
            // The & 0xFF turns signed bytes into 0 to 255.
            return new int[]{w, h, y[centre] & 0xFF, u[chromaCentre] & 0xFF, v[chromaCentre] & 0xFF};
        }
    }

    private static boolean showing(Class<? extends Dialog> type) {
        // Looks at every dialog shown so far, not only the latest, since several can be up at once
        // and some may have closed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (type.isInstance(dialog) && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of throwing, so callers need no checked
            // exception.
            Thread.currentThread().interrupt();
        }
    }

    private static File redJpeg() throws IOException {
        File file = new File(Host.app().getCacheDir(), "red.jpg");
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        // Opaque red fills the whole bitmap; JPEG at quality 95 decodes close to it, which the
        // tolerance of 3 in the frame checks allows for.
        bitmap.eraseColor(0xFFFF0000);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    /**
     * The app's singletons outlive each test's application: forget the screens of earlier tests and give
     * this application its receivers in MyApplication's order (network first, then USB), as on a phone.
     */
    private static void resetReceivers() {
        // The three collections are emptied by reflection on the singletons and the static
        // GlobalListener field.
        ReflectionHelpers.<Collection<?>>getField(UsbCameraReceiver.getInstance(), "callbacks").clear();
        ReflectionHelpers.<Collection<?>>getField(NetworkStateReceiver.getInstance(), "callbacks").clear();
        ReflectionHelpers.<Collection<?>>getStaticField(GlobalListener.class, "usbAttachListeners").clear();
        // If NetworkStateReceiver is already registered for connectivity broadcasts on this
        // application, nothing is re-registered; otherwise the old registrations belong to an
        // earlier application.
        if (!shadowOf(Host.app()).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION))
                .contains(NetworkStateReceiver.getInstance())) {
            // The old USB monitor is unregistered and isRegister is set false before register, so
            // the receiver's own flag cannot stop it registering with this application.
            ReflectionHelpers.<USBMonitor>getField(UsbCameraReceiver.getInstance(), "usbMonitor").unregister();
            ReflectionHelpers.setField(NetworkStateReceiver.getInstance(), "isRegister", false);
            NetworkStateReceiver.getInstance().register(Host.app());
            UsbCameraReceiver.getInstance().initUsb(Host.app());
        }
    }
}
