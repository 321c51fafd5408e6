/*
 * Opens SettingActivity under Robolectric, either directly or from the Wi-Fi or USB camera screen,
 * and checks its effect on the camera started by SettingsHost and on WifiDeviceConfig or
 * UsbDeviceConfig. Each test begins off the camera Wi-Fi with a freshly started camera and joins
 * the Wi-Fi itself when it needs the link. Every screen opened is kept in screens, so tearDown can
 * leave the Wi-Fi, destroy them, stop the camera and unplug any USB camera. Choices on wheel
 * dialogs go through pick, which sends touch events to the WheelView rather than setting its
 * index.
 */
package com.drasano.idepstech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RobolectricTestRunner;

import com.drasano.idepstech.host.Host;
import com.drasano.idepstech.host.SettingsHost;
import com.drasano.idepstech.view.CommonDialog;
import com.drasano.idepstech.view.ToWifiSettingDialog;
import com.drasano.idepstech.view.WheelView;
import com.serenegiant.usb.Size;
import com.torrelin.baselib.config.UsbDeviceConfig;
import com.torrelin.baselib.config.WifiDeviceConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standins.CameraStandin;

/**
 * The settings screen against the Wi-Fi camera stand-in: resolution, channel, Wi-Fi name and
 * password, and the screen without a camera.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    private CameraStandin camera;
    /**
     * Set only by the USB tests; tearDown unplugs it when it is not null.
     */
    private UsbDevice usbCamera;
    /**
     * Every controller opened by a test, destroyed in tearDown in the order they were opened.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Left before the camera starts, so a screen has no camera link until a test calls
        // joinCameraWifi.
        SettingsHost.leaveCameraWifi();
        camera = SettingsHost.startCamera();
    }

    @After
    public void tearDown() {
        // Leaving the Wi-Fi while the screens are open has them close the camera's control link
        SettingsHost.leaveCameraWifi();
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        camera.stop();
        if (usbCamera != null) {
            SettingsHost.unplugUsbCamera(usbCamera);
        }
    }

    @Test
    public void pickedResolutionReachesCameraAndShows() {
        SettingsHost.joinCameraWifi();
        // The Wi-Fi screen's setting button starts SettingActivity; the started Intent is read
        // from its shadow and opened with open(Intent).
        ActivityController<CameraWifiActivity> wifi = Robolectric.buildActivity(CameraWifiActivity.class,
                new Intent(Host.app(), CameraWifiActivity.class)).setup();
        screens.add(wifi);
        wifi.get().findViewById(R.id.btn_setting).performClick();
        SettingActivity setting = open(shadowOf(wifi.get()).getNextStartedActivity());
        TextView resolution = setting.findViewById(R.id.tv_resolution);
        // Before any pick the label shows the camera's current resolution, 1280x720.
        assertEquals("1280x720", resolution.getText().toString());

        resolution.performClick();
        pick("1920x1080");

        // Both must hold: the camera has applied the size and the app has stored it, within two
        // seconds.
        assertTrue(SettingsHost.await(() -> "1920x1080".equals(camera.getInfo().getString("resolution"))
                && "1920x1080".equals(WifiDeviceConfig.get().curWifiResolution), Duration.ofSeconds(2)));
        assertEquals("1920x1080", resolution.getText().toString());
        // The index is the picked item's position in the resolution list, 2 for 1920x1080 here.
        assertEquals(2, WifiDeviceConfig.get().curWifiResolutionIndex);
    }

    @Test
    public void pickedUsbSizeGoesBackToUsbScreenAndCamera() {
        // The third of the three sizes offered by the plugged camera.
        Size picked = new Size(Size.TYPE_MJPEG, 1920, 1080);
        usbCamera = SettingsHost.plugUsbCamera(new Size(Size.TYPE_MJPEG, 640, 480),
                new Size(Size.TYPE_MJPEG, 1280, 720), picked);
        ActivityController<CameraUsbActivity> usb = Robolectric.buildActivity(CameraUsbActivity.class,
                new Intent(Host.app(), CameraUsbActivity.class)).setup();
        screens.add(usb);
        usb.get().findViewById(R.id.btn_setting).performClick();
        // Kept so the same request Intent can be handed back with the result below.
        ShadowActivity.IntentForResult forResult = shadowOf(usb.get()).getNextStartedActivityForResult();
        SettingActivity setting = open(forResult.intent);
        TextView resolution = setting.findViewById(R.id.tv_resolution);
        // The first size offered, 640x480, is shown before any pick.
        assertEquals("640x480", resolution.getText().toString());

        resolution.performClick();
        pick("1920x1080");
        // The label changes at once; the camera size changes only after the result reaches the USB
        // screen.
        assertEquals("1920x1080", resolution.getText().toString());
        setting.findViewById(R.id.btn_return).performClick();

        assertTrue(setting.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(setting).getResultCode());
        // Robolectric does not deliver results by itself; receiveResult passes the setting
        // screen's code and Intent to the USB screen.
        shadowOf(usb.get()).receiveResult(forResult.intent, shadowOf(setting).getResultCode(), shadowOf(setting).getResultIntent());
        // Compared with Size.equal, within two seconds.
        assertTrue(SettingsHost.await(() -> picked.equal(UsbDeviceConfig.get().getCurSize()), Duration.ofSeconds(2)));
    }

    @Test
    public void usbSettingsLeftWithoutPickReturnNothing() {
        usbCamera = SettingsHost.plugUsbCamera(new Size(Size.TYPE_MJPEG, 640, 480), new Size(Size.TYPE_MJPEG, 1280, 720));
        ActivityController<CameraUsbActivity> usb = Robolectric.buildActivity(CameraUsbActivity.class,
                new Intent(Host.app(), CameraUsbActivity.class)).setup();
        screens.add(usb);
        usb.get().findViewById(R.id.btn_setting).performClick();
        SettingActivity setting = open(shadowOf(usb.get()).getNextStartedActivityForResult().intent);
        assertEquals("640x480", ((TextView) setting.findViewById(R.id.tv_resolution)).getText().toString());
        setting.findViewById(R.id.btn_return).performClick();
        assertTrue(setting.isFinishing());
        // Returning without a pick gives RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(setting).getResultCode());
    }

    @Test
    public void channelRowWaitsForInfoAndSwitchReachesCamera() {
        // Opened off the camera Wi-Fi, so the channel row stays hidden until camera info arrives
        // after the join.
        SettingActivity setting = open();
        View channelRow = setting.findViewById(R.id.view_channel_switch);
        assertFalse(channelRow.isShown());

        SettingsHost.joinCameraWifi();
        assertTrue(SettingsHost.await(channelRow::isShown, Duration.ofSeconds(1)));

        setting.findViewById(R.id.tv_switch_channel).performClick();
        // The success dialog marks the end of the switch; only then are the camera's channel and
        // the stored channel both checked for 11.
        assertTrue(SettingsHost.await(() -> ShadowDialog.getLatestDialog() instanceof CommonDialog, Duration.ofSeconds(2)));
        assertEquals(11, camera.getInfo().getIntValue("channel"));
        assertEquals(11, WifiDeviceConfig.get().curChannel);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(Host.texts(dialog.getWindow().getDecorView()).contains(setting.getString(R.string.txt_setting_channel_success)));
    }

    @Test
    public void channelRowHiddenForWms010() {
        // Set before the join, so the info the screen receives carries this name; both the channel
        // row and the Wi-Fi connect row stay hidden.
        camera.setDeviceName("WMS010");
        SettingsHost.joinCameraWifi();
        SettingActivity setting = open();
        assertFalse(setting.findViewById(R.id.view_channel_switch).isShown());
        assertFalse(setting.findViewById(R.id.tb_wifi_connect).isShown());
    }

    @Test
    public void wifiNameAndPasswordOfRightLengthReachCamera() {
        SettingsHost.joinCameraWifi();
        SettingActivity setting = open();
        setting.findViewById(R.id.tv_wifi_connect).performClick();
        assertTrue(setting.findViewById(R.id.table_change_wifi).isShown());
        assertEquals(setting.getString(R.string.txt_change_wifi_name_password),
                ((TextView) setting.findViewById(R.id.tv_title)).getText().toString());

        // "abc" is refused with the name error; the seven-character password "1234567" is refused
        // with the format error, while the eight-character "87654321" is accepted.
        submit(setting, "abc", "12345678");
        assertRefused(setting, R.string.txt_wifi_name_error);
        submit(setting, "CAM-TEST", "1234567");
        assertRefused(setting, R.string.txt_wifi_password_format_error);

        submit(setting, "CAM-TEST", "87654321");
        // On success the screen returns to the main table and stays open, with a toast.
        assertTrue(SettingsHost.await(() -> setting.findViewById(R.id.table_main).isShown(), Duration.ofSeconds(2)));
        assertEquals("CAM-TEST", camera.getInfo().getString("wifissid"));
        assertEquals("87654321", camera.getInfo().getString("password"));
        assertEquals(setting.getString(R.string.txt_password_change_success), ShadowToast.getTextOfLatestToast());
        assertFalse(setting.isFinishing());
    }

    @Test
    public void withoutCameraWifiOffersPhoneWifiSettings() {
        // Not joined to the camera Wi-Fi, so the change form is not shown and a dialog offers the
        // phone's Wi-Fi settings instead.
        SettingActivity setting = open();
        setting.findViewById(R.id.tv_wifi_connect).performClick();
        assertFalse(setting.findViewById(R.id.table_change_wifi).isShown());

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ToWifiSettingDialog && dialog.isShowing());
        dialog.findViewById(R.id.tv_ok).performClick();
        assertFalse(dialog.isShowing());
        // The settings Intent is read from the application's shadow.
        Intent next = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, next.getAction());
    }

    private SettingActivity open() {
        return open(new Intent(Host.app(), SettingActivity.class));
    }

    private SettingActivity open(Intent intent) {
        // Added to screens so tearDown destroys it; Host.idle runs work posted during start-up.
        ActivityController<SettingActivity> screen = Robolectric.buildActivity(SettingActivity.class, intent).setup();
        screens.add(screen);
        Host.idle();
        return screen.get();
    }

    /**
     * Fills both fields, presses reset, then idles so the check's dialog or the camera call has
     * happened before returning.
     */
    private static void submit(Activity setting, String name, String password) {
        ((EditText) setting.findViewById(R.id.edit_set_wifi_name)).setText(name);
        ((EditText) setting.findViewById(R.id.edit_set_wifi_password)).setText(password);
        setting.findViewById(R.id.btn_reset).performClick();
        Host.idle();
    }

    /**
     * Dismissing the dialog makes the next submit's dialog the latest one; the camera still
     * holding "CAMERA-0001" and "12345678" shows the refused values never reached it.
     */
    private void assertRefused(Activity setting, int message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CommonDialog && dialog.isShowing());
        assertTrue(Host.texts(dialog.getWindow().getDecorView()).contains(setting.getString(message)));
        dialog.dismiss();
        assertEquals("CAMERA-0001", camera.getInfo().getString("wifissid"));
        assertEquals("12345678", camera.getInfo().getString("password"));
    }

    /** What a person does on the wheel dialog: drags the item to the middle, lets go, then closes it. */
    static void pick(String item) {
        // Idled first so the wheel dialog opened by the click is showing.
        Host.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WheelView wheel = dialog.findViewById(R.id.selector);
        ViewGroup rows = (ViewGroup) wheel.getChildAt(0);
        int target = -1;
        // The first and last rows are skipped, so row i is item i-1; e.g. the row at i=3 is item
        // 2. With duplicates, the last match wins.
        for (int i = 1; i < rows.getChildCount() - 1; i++) {
            if (item.equals(((TextView) rows.getChildAt(i)).getText().toString())) {
                target = i - 1;
            }
        }
        assertTrue(item + " not on the wheel", target >= 0);
        // Taken from the first row; it must be positive, which needs the dialog laid out.
        int rowHeight = rows.getChildAt(0).getHeight();
        assertTrue(rowHeight > 0);
        float x = wheel.getWidth() / 2f;
        float y = wheel.getHeight() / 2f;
        // Dragging up by one row height moves the selection one item forward, e.g. selected 0,
        // target 2, rows 40 px tall: toY = y - 80.
        float toY = y - (target - wheel.getSelectedIndex()) * rowHeight;
        long down = SystemClock.uptimeMillis();
        touch(wheel, down, down, MotionEvent.ACTION_DOWN, x, y);
        // Ten moves 50 ms apart cover the distance in equal tenths.
        for (int step = 1; step <= 10; step++) {
            touch(wheel, down, down + step * 50, MotionEvent.ACTION_MOVE, x, y + (toY - y) * step / 10);
        }
        // The last move comes long after the tenth step and the lift follows 10 ms later at the
        // same point, so the gesture ends slowly.
        touch(wheel, down, down + 1000, MotionEvent.ACTION_MOVE, x, toY);
        touch(wheel, down, down + 1010, MotionEvent.ACTION_UP, x, toY);
        // Twelve steps of 50 ms give the wheel 600 ms of main-looper time to settle before the
        // check.
        for (int i = 0; i < 12; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertEquals(item, wheel.getSelectedItem());
        // The dialog is closed with back, as a person would, and the looper idled so the screen
        // reacts to the choice.
        dialog.onBackPressed();
        Host.idle();
    }

    private static void touch(View view, long down, long time, int action, float x, float y) {
        // Meta state 0; the event goes back to the pool once dispatched.
        MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
