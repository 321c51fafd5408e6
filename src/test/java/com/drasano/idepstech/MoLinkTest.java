/*
 * Drives CameraWifiActivity and MoLinkSettingActivity under Robolectric against the box that
 * MoLinkHost puts on the phone's Wi-Fi, with NativeLibs holding the box's state. The tests check
 * the decoded preview frames, the box's photo, video and zoom keys, the camera switch on a dual
 * box, and each settings action. setUp resets the app's static state and hands MoLinkHost a folder
 * of ORANGE frames at 640x480 and 320x240, so every test starts from a disconnected phone.
 * openCamera and openSettings join the box's Wi-Fi and build the screens. Frames and key presses
 * arrive on other threads, so each check is polled through waitFor, which idles Host between
 * tries.
 */
package com.drasano.idepstech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.drasano.idepstech.broadcast.UsbCameraReceiver;
import com.drasano.idepstech.host.Host;
import com.drasano.idepstech.host.MoLinkHost;
import com.drasano.idepstech.utils.FileManager;
import com.drasano.idepstech.view.WheelView;
import com.drasano.opengl.JfGLSurfaceView;
import com.torrelin.baselib.SPHelper;
import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.config.MoLinkWifiDeviceConfig;
import com.wifiview.nativelibs.NativeLibs;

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

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * A MoLink box (the NativeLibs stand-in) found through the phone's Wi-Fi gateway: the camera screen's
 * preview of its frames, its photo, video and zoom keys, the dual box's camera switch, and the MoLink
 * settings screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MoLinkTest {

    // JFIF YCbCr of this colour: Y 111, Cb 88, Cr 191
    private static final int ORANGE = Color.rgb(200, 80, 40);

    /**
     * A fresh folder for each test; setUp writes the box's frames into it, so no test sees frames
     * written by another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Kept in fields so tearDown can destroy whichever screens the test built; each stays null
     * when its screen was not opened.
     */
    private ActivityController<CameraWifiActivity> camera;
    private ActivityController<MoLinkSettingActivity> settings;

    @Before
    public void setUp() throws Exception {
        // The app's statics outlive a test
        GlobalState.isWifiDeviceConnected = false;
        GlobalState.isMoLinkDevice = false;
        // Drops any camera this config still holds, so the screen opened next starts with none.
        MoLinkWifiDeviceConfig.get().releaseCamera();
        // UsbCameraReceiver is a singleton, so its state is set back to STATE_NONE by reflection
        // before any screen opens.
        ReflectionHelpers.setField(UsbCameraReceiver.getInstance(), "state", UsbCameraReceiver.UsbState.STATE_NONE);
        // The preview scale goes back to 1.0, so the zoom checks always measure from the unzoomed
        // level.
        ReflectionHelpers.setField(PreviewManager.getInstance(), "scaleLevel", 1.0);
        // The media folders in this test's storage, as the home screen makes them
        ReflectionHelpers.setStaticField(FileManager.class, "instance", null);
        FileManager.getInstance().init();
        // dual, resolution and password are box state that tests preset or read back; these values
        // give a one-camera box at resolution 0 with no password.
        NativeLibs.dual = false;
        NativeLibs.resolution = 0;
        NativeLibs.password = "";
        // KEY_NONE means no key is pending when the screen opens.
        NativeLibs.pressKey(NativeLibs.KEY_NONE);
        MoLinkHost.freeStorage();
        // The box streams ORANGE at two sizes: 640x480 is shown at resolution 0, and 320x240 is
        // what the switch test expects at resolution 1.
        MoLinkHost.giveFrames(tmp.newFolder("frames"), ORANGE, 640, 480, 320, 240);
    }

    @After
    public void tearDown() {
        // The settings screen is torn down first, the reverse of the order openSettings builds the
        // two screens in.
        if (settings != null) {
            settings.pause().stop().destroy();
        }
        if (camera != null) {
            camera.pause().stop().destroy();
        }
        // Ends the key thread
        GlobalState.isWifiDeviceConnected = false;
        GlobalState.isMoLinkDevice = false;
        // Cleared here; the next setUp gives the box new frames through giveFrames.
        NativeLibs.frames = null;
    }

    @Test
    public void cameraScreenPreviewsTheBoxFrames() {
        CameraWifiActivity activity = openCamera();

        // Opening the camera on the box's Wi-Fi records in SPHelper both that the last device was
        // the box and that the connection type is Wi-Fi.
        assertTrue(SPHelper.getInstance().isLastMoLinkDevice());
        assertEquals(GlobalState.TYPE_WIFI, SPHelper.getInstance().getConnectType());
        JfGLSurfaceView view = activity.findViewById(R.id.wifi_camera_view);
        // frameHeight is a private field of the GL view and is read by reflection: 480 for the
        // 640x480 frames.
        assertEquals(480, (int) ReflectionHelpers.getField(view, "frameHeight"));
        // One 640x480 I420 frame of the box's colour
        byte[] y = ReflectionHelpers.getField(view, "yData");
        byte[] u = ReflectionHelpers.getField(view, "uData");
        byte[] v = ReflectionHelpers.getField(view, "vData");
        // In I420 each chroma plane is a quarter of the luma plane: 640*480/4 = 76800 bytes.
        assertEquals(640 * 480 / 4, v.length);
        // 640*240+320 is the luma sample at row 240, column 320, the frame's centre. The chroma
        // planes are 320 wide, so 320*120+160 is the same point. assertNear allows 6 either way.
        assertNear(111, y[640 * 240 + 320]);
        assertNear(88, u[320 * 120 + 160]);
        assertNear(191, v[320 * 120 + 160]);
        // img_loading is hidden once the screen has frames to show.
        assertEquals(View.GONE, activity.findViewById(R.id.img_loading).getVisibility());
    }

    @Test
    public void photoKeyTakesPhoto() {
        CameraWifiActivity activity = openCamera();
        // Cleared so the wait below ends only on a path set by this key press.
        FileManager.picturePath = null;

        // The key is read by the box's key thread, so the screen reacts later and off this thread.
        NativeLibs.pressKey(NativeLibs.KEY_PHOTO);
        // The take-picture button dims while the photo is taken; its alpha dropping below 1 shows
        // that the key reached the screen.
        waitFor(() -> activity.findViewById(R.id.btn_take_picture).getAlpha() < 1f);
        waitFor(() -> FileManager.picturePath != null);

        // Saved through MediaStore from here, which has no provider on the host
        assertTrue(FileManager.picturePath.startsWith(FileManager.getInstance().getMEDIA_PATH()));
    }

    @Test
    public void videoKeyRecordsTheBoxFrames() {
        CameraWifiActivity activity = openCamera();

        // The key starts recording on another thread. isRecord is waited on before videoPath is
        // read, because File's constructor throws on a null path.
        NativeLibs.pressKey(NativeLibs.KEY_VIDEO);
        waitFor(() -> PreviewManager.getInstance().isRecord());

        // The file growing past zero bytes shows that frames are being written into it.
        waitFor(() -> new File(FileManager.videoPath).length() > 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_record_time).getVisibility());
    }

    @Test
    public void zoomKeysZoomThePreview() {
        JfGLSurfaceView view = openCamera().findViewById(R.id.wifi_camera_view);

        // One KEY_ZOOM_OUT press is expected to take the view's scale from 1.0 to 1.4, and one
        // KEY_ZOOM_IN press to bring it back. Both checks are exact float equality.
        NativeLibs.pressKey(NativeLibs.KEY_ZOOM_OUT);
        waitFor(() -> (float) ReflectionHelpers.getField(view, "scale") == 1.4f);
        NativeLibs.pressKey(NativeLibs.KEY_ZOOM_IN);
        waitFor(() -> (float) ReflectionHelpers.getField(view, "scale") == 1.0f);
    }

    @Test
    public void switchCameraOnDualBoxStreamsTheNextResolution() {
        // Set before the screen opens, so the box reports two cameras from its first answer.
        NativeLibs.dual = true;
        CameraWifiActivity activity = openCamera();
        View switchCamera = activity.findViewById(R.id.btn_switch_camera);
        // The switch button appears after the screen opens, so its visibility is waited for rather
        // than asserted.
        waitFor(() -> switchCamera.getVisibility() == View.VISIBLE);

        switchCamera.performClick();

        JfGLSurfaceView view = activity.findViewById(R.id.wifi_camera_view);
        // Switching moves the box to its next resolution: index 0 streams 640 wide, and index 1
        // streams the 320x240 frames from setUp.
        waitFor(() -> (int) ReflectionHelpers.getField(view, "frameWidth") == 320);
        assertEquals(1, NativeLibs.resolution);
    }

    @Test
    public void leavingTheBoxStopsItsPreviewAndRejoiningRestartsFramesAndKeys() {
        JfGLSurfaceView view = openCamera().findViewById(R.id.wifi_camera_view);

        // leaveWifi takes the phone off the box's network. The no-connection dialog and the
        // cleared isMoLinkDevice are checked at once, without waiting.
        MoLinkHost.leaveWifi();
        Dialog noConnect = ShadowDialog.getLatestDialog();
        assertTrue(noConnect.isShowing());
        assertEquals(false, GlobalState.isMoLinkDevice);

        // A frame already on its way may still land
        long settled = System.currentTimeMillis() + 500;
        // Waits half a second through waitFor, so the main looper keeps idling while a late frame
        // lands.
        waitFor(() -> System.currentTimeMillis() > settled);
        // Holds the last frame's luma array. The check below compares by identity, so a frame that
        // arrives after rejoining shows up as a different array.
        Object lastFrame = ReflectionHelpers.getField(view, "yData");
        MoLinkHost.joinBoxWifi();
        // Both must hold: a fresh frame came, and the no-connection dialog closed.
        waitFor(() -> ReflectionHelpers.getField(view, "yData") != lastFrame && !noConnect.isShowing());
        // A zoom key that works after rejoining shows that key presses are read again as well.
        NativeLibs.pressKey(NativeLibs.KEY_ZOOM_OUT);
        waitFor(() -> (float) ReflectionHelpers.getField(view, "scale") == 1.4f);
    }

    @Test
    public void settingButtonOpensMoLinkSettingsThatRenameTheBox() {
        MoLinkSettingActivity activity = openSettings();

        ((EditText) activity.findViewById(R.id.edt_Change_Name)).setText("Inspection box");
        activity.findViewById(R.id.btn_Change_Name).performClick();

        // The rename reaches the box off the main thread, so the success toast is waited for;
        // NativeLibs.wifiName then holds the name that was sent.
        waitForToast(activity.getString(R.string.str_set_setok));
        assertEquals("Inspection box", NativeLibs.wifiName);
    }

    @Test
    public void passwordOfEightIsSetAndShorterIsRefused() {
        MoLinkSettingActivity activity = openSettings();
        EditText password = activity.findViewById(R.id.edt_Change_Password);

        // Seven characters are refused on the spot with the less-than-eight toast, so this is
        // asserted without waiting, and the box's password stays empty.
        password.setText("1234567");
        activity.findViewById(R.id.btn_Change_Password).performClick();
        assertEquals(activity.getString(R.string.str_set_lessthaneight), ShadowToast.getTextOfLatestToast());
        assertEquals("", NativeLibs.password);

        // Eight characters is the shortest length the screen accepts.
        password.setText("12345678");
        activity.findViewById(R.id.btn_Change_Password).performClick();
        waitForToast(activity.getString(R.string.str_set_setok));
        assertEquals("12345678", NativeLibs.password);
    }

    @Test
    public void clearPasswordOpensTheBoxWifi() {
        // Preset so the clear button has a password to remove.
        NativeLibs.password = "12345678";
        MoLinkSettingActivity activity = openSettings();

        activity.findViewById(R.id.btn_clear_password).performClick();

        waitForToast(activity.getString(R.string.str_set_setok));
        assertEquals("", NativeLibs.password);
    }

    @Test
    public void rebootRestartsTheBox() {
        MoLinkSettingActivity activity = openSettings();
        // bootCount is read before the click, so the check is a difference of one whatever earlier
        // tests left behind.
        int boots = NativeLibs.bootCount;

        activity.findViewById(R.id.btn_reboot_wifi).performClick();

        waitForToast(activity.getString(R.string.str_set_setok));
        assertEquals(boots + 1, NativeLibs.bootCount);
    }

    @Test
    public void resolutionPickedFromTheListIsSet() {
        MoLinkSettingActivity activity = openSettings();
        TextView current = activity.findViewById(R.id.tv_current_resolution);
        // The current resolution is shown as width*height: 640*480 for resolution 0.
        assertEquals("640*480", current.getText().toString());

        current.performClick();
        // Idles so that the picker dialog the click opened is showing before it is fetched.
        Host.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        WheelView wheel = dialog.findViewById(R.id.selector);
        // The user turns the wheel one row down and lets go
        int row = wheel.getChildAt(0).getHeight() / 4;
        wheel.scrollTo(0, row);
        wheel.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // 500 ms of main-looper time lets the work the wheel posts after the release run before
        // the dialog closes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The dialog is closed and the looper idled before the text check; the picked row,
        // 320*240, then shows as the current resolution.
        dialog.dismiss();
        Host.idle();
        assertEquals("320*240", current.getText().toString());

        // Only the set button sends the choice to the box, which then holds resolution 1, the
        // index of 320x240.
        activity.findViewById(R.id.btn_set_resolution).performClick();

        waitForToast(activity.getString(R.string.str_set_setok));
        assertEquals(1, NativeLibs.resolution);
    }

    /** The phone on the box's Wi-Fi, then the camera screen until it shows the box's frames. */
    private CameraWifiActivity openCamera() {
        // The phone joins the box's Wi-Fi before setup, so the screen finds the box as it starts.
        MoLinkHost.joinBoxWifi();
        camera = Robolectric.buildActivity(CameraWifiActivity.class).setup();
        JfGLSurfaceView view = camera.get().findViewById(R.id.wifi_camera_view);
        // Returns only when the view holds a frame and the loading image is gone, so every caller
        // starts from a live preview.
        waitFor(() -> ReflectionHelpers.getField(view, "yData") != null && camera.get().findViewById(R.id.img_loading).getVisibility() == View.GONE);
        return camera.get();
    }

    /** The camera screen's setting button, once the box's config is read. */
    private MoLinkSettingActivity openSettings() {
        MoLinkHost.joinBoxWifi();
        camera = Robolectric.buildActivity(CameraWifiActivity.class).setup();
        // A nonzero streamWidth shows that the camera screen has read the box's config; only then
        // is the settings button pressed.
        waitFor(() -> MoLinkWifiDeviceConfig.get().streamWidth != 0);
        camera.get().findViewById(R.id.btn_setting).performClick();
        // Robolectric records started activities instead of launching them. The intent is taken
        // from the shadow, checked to name MoLinkSettingActivity, and then used to build that
        // screen.
        Intent next = shadowOf(camera.get()).getNextStartedActivity();
        assertEquals(MoLinkSettingActivity.class.getName(), next.getComponent().getClassName());
        settings = Robolectric.buildActivity(MoLinkSettingActivity.class, next).setup();
        return settings.get();
    }

    private static void waitForToast(String text) {
        // Polls the latest toast's text. A toast with other text does not end the wait, but an
        // earlier toast with the same text would.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void assertNear(int expected, byte actual) {
        // & 0xff reads Java's signed byte as 0..255, so 191 stored as -65 compares as 191; the
        // tolerance is 6 either way.
        assertTrue("expected about " + expected + ", got " + (actual & 0xff), Math.abs(expected - (actual & 0xff)) <= 6);
    }

    private static void waitFor(BooleanSupplier condition) {
        // Polls for up to 30 s. Each miss idles Host and sleeps 20 ms, so worker threads get time
        // and main-thread posts run; a timeout fails through assertTrue.
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Host.idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait with an unchecked exception instead of another try.
                throw new IllegalStateException(e);
            }
        }
    }
}
