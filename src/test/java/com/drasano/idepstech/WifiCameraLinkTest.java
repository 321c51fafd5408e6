/*
 * Drives the Wi-Fi camera link against a CameraStandin served by WifiHost, which also joins and
 * leaves Wi-Fi networks with a chosen gateway. Tests open SettingActivity as the screen under
 * test, join the camera's network, then wait with WifiHost.waitFor for WifiDeviceConfig and
 * GlobalState to fill from the device-info request and for the control socket to link, send
 * heartbeats and pass events to the screen. setUp resets WifiHost and stores TYPE_WIFI as the
 * connect type, and tearDown stops everything WifiHost started before destroying each settings
 * screen.
 */
package com.drasano.idepstech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import com.drasano.idepstech.host.Host;
import com.drasano.idepstech.host.WifiHost;
import com.drasano.idepstech.view.OkDialog;
import com.torrelin.baselib.SPHelper;
import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.config.WifiDeviceConfig;
import com.torrelin.baselib.okhttp.ClientManager;
import com.drasano.idepstech.wifi.socket.SocketClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standins.CameraStandin;

/** The Wi-Fi camera link: detection by gateway, device info, and the control socket's events. */
@RunWith(RobolectricTestRunner.class)
public class WifiCameraLinkTest {

    /**
     * Every settings screen opened, so tearDown can destroy them all.
     */
    private final List<ActivityController<SettingActivity>> screens = new ArrayList<>();

    @Before
    public void setUp() {
        WifiHost.reset();
        SPHelper.getInstance().setConnectType(GlobalState.TYPE_WIFI);
    }

    @After
    public void tearDown() {
        WifiHost.stopAll();
        for (ActivityController<SettingActivity> screen : screens) {
            screen.pause().stop().destroy();
        }
    }

    /** The settings screen: a camera-family screen that keeps BaseActivity's socket defaults. */
    private SettingActivity openSettings() {
        // setup takes the screen through resume; idling then runs what it posted while starting.
        ActivityController<SettingActivity> screen = Robolectric.buildActivity(SettingActivity.class).setup();
        screens.add(screen);
        Host.idle();
        return screen.get();
    }

    /**
     * Used to check which network, if any, the process is bound to.
     */
    private static ConnectivityManager cm() {
        return (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Test
    public void cameraGatewayIsDetectedAndDeviceInfoFillsConfig() throws IOException {
        CameraStandin camera = WifiHost.startCamera();
        camera.setDeviceName("WF-TEST");
        SettingActivity settings = openSettings();
        // Before any camera is found the channel switch is hidden.
        assertEquals(View.GONE, settings.findViewById(R.id.view_channel_switch).getVisibility());

        // Here the app's network request is answered at once; the next test leaves it unanswered.
        WifiHost.joinWifi(WifiHost.CAMERA_HOST, true);
        WifiHost.waitFor(() -> GlobalState.isWifiDeviceConnected && WifiDeviceConfig.get().isGetDeviceInfo, 10);

        WifiDeviceConfig config = WifiDeviceConfig.get();
        // Each value below is what the standin reports; index 1 picks 1280x720 from the
        // three-entry list, matching the width of 1280.
        assertEquals("1.0.0", config.wifiCameraVersion);
        assertEquals(1280, config.wifiResolutionWidth);
        assertEquals(Arrays.asList("640x480", "1280x720", "1920x1080"), config.wifiSupportResolutionList);
        assertEquals(1, config.curWifiResolutionIndex);
        assertEquals("CAMERA-0001", config.wifiSSid);
        assertEquals("12345678", config.wifiPassword);
        assertEquals(6, config.curChannel);
        assertEquals("WF-TEST", config.deviceName);
        assertEquals(camera.getStreamUrl(), config.streamUrl);
        // After detection the process is bound to the active network, so the app's traffic goes
        // over the camera's Wi-Fi.
        assertEquals(cm().getActiveNetwork(), cm().getBoundNetworkForProcess());
        // the screen heard the info (OnWifiResponseListener) and linked the control socket
        assertEquals(View.VISIBLE, settings.findViewById(R.id.view_channel_switch).getVisibility());
        // Exactly one client: the screen linked one socket and no more.
        WifiHost.waitFor(() -> camera.getClientCount() == 1, 10);
    }

    @Test
    public void unansweredNetworkRequestStillChecksDeviceAfterTwoSeconds() throws IOException {
        WifiHost.startCamera();
        // The network request goes unanswered, so nothing is detected yet.
        WifiHost.joinWifi(WifiHost.CAMERA_HOST, false);
        assertFalse(GlobalState.isWifiDeviceConnected);

        // Two seconds of main-looper time fire the app's delayed check, after which the device
        // info arrives anyway.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        WifiHost.waitFor(() -> GlobalState.isWifiDeviceConnected && WifiDeviceConfig.get().isGetDeviceInfo, 10);
    }

    @Test
    public void cameraNotAnsweringLeavesAppDisconnected() throws IOException {
        // Starting then stopping leaves the camera's address known but nothing answering on it.
        WifiHost.startCamera();
        WifiHost.stopCamera();
        SettingActivity settings = openSettings();

        WifiHost.joinWifi(WifiHost.CAMERA_HOST, true);
        // No running OkHttp calls means the info request has ended, failed, before the flags are
        // checked.
        WifiHost.waitFor(() -> ClientManager.getInstance().getClient().dispatcher().runningCallsCount() == 0, 10);

        assertFalse(GlobalState.isWifiDeviceConnected);
        assertFalse(WifiDeviceConfig.get().isGetDeviceInfo);
        assertEquals(View.GONE, settings.findViewById(R.id.view_channel_switch).getVisibility());
        // A failed request leaves the screen open and the channel switch hidden.
        assertFalse(settings.isFinishing());
    }

    @Test
    public void socketHeartbeatAndEventsReachTheScreen() throws IOException {
        SettingActivity settings = openSettings();
        CameraStandin camera = WifiHost.connectCamera();
        // Two heartbeats show the socket is linked and sending repeatedly before any event is
        // sent.
        WifiHost.waitFor(() -> camera.getHeartbeatCount() >= 2, 10);

        // 0x04 low power: BaseActivity shows its dialog
        camera.sendEvent(SocketClient.MSG_LOW_POWER_WARNING);
        WifiHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof OkDialog && ShadowDialog.getLatestDialog().isShowing(), 5);
        Dialog lowPower = ShadowDialog.getLatestDialog();
        assertTrue(Host.texts(lowPower.getWindow().getDecorView()).contains(settings.getString(R.string.txt_low_power_warring)));

        // 0x67 heartbeat answer while the head is off: marked detached; the next 0x65 asks for the info again
        camera.setHeadDetached(true);
        WifiHost.waitFor(() -> WifiDeviceConfig.get().isDeviceDetached, 5);
        camera.setDeviceName("WF-AGAIN");
        camera.setHeadDetached(false);
        // The new name proves the info was fetched again once the head came back.
        WifiHost.waitFor(() -> "WF-AGAIN".equals(WifiDeviceConfig.get().deviceName), 5);
        assertFalse(WifiDeviceConfig.get().isDeviceDetached);

        // 0x07 resolution changed: the info is asked again
        camera.setSupportResolutions("640x480", "1280x720");
        camera.sendEvent(SocketClient.MSG_CHANGE_RESOLUTION);
        // The list shrinking to two entries shows the info was read again after the event.
        WifiHost.waitFor(() -> WifiDeviceConfig.get().wifiSupportResolutionList.size() == 2, 5);

        // Wi-Fi lost: the dialog goes and the link closes
        WifiHost.leaveWifi();
        // These two hold right after leaveWifi with no wait; only the socket close is awaited.
        assertFalse(GlobalState.isWifiDeviceConnected);
        assertFalse(lowPower.isShowing());
        WifiHost.waitFor(() -> camera.getClientCount() == 0, 5);
    }

    @Test
    public void stoppedCameraIsNoticedAndALaterScreenLinksAgain() throws IOException {
        openSettings();
        CameraStandin camera = WifiHost.connectCamera();
        WifiHost.waitFor(() -> camera.getClientCount() == 1, 10);

        WifiHost.stopCamera();
        // Waits on the client's own isSocketConnected flag, read by reflection, so the drop is
        // seen by the app and not only by the camera.
        WifiHost.waitFor(() -> !(boolean) ReflectionHelpers.getField(SocketClient.getInstance(), "isSocketConnected"), 5);
        CameraStandin restarted = WifiHost.startCamera();
        // A settings screen opened after the stop must link to the restarted camera and send at
        // least one heartbeat.
        openSettings();
        WifiHost.waitFor(() -> restarted.getClientCount() == 1 && restarted.getHeartbeatCount() >= 1, 10);
    }

    @Test
    public void routerWhoseGatewayBeginsLikeABoxIsNoDevice() {
        WifiHost.joinWifi("192.168.100.1", true);
        assertFalse(GlobalState.isMoLinkDevice);
        assertFalse(GlobalState.isWifiDeviceConnected);
        assertNull(cm().getBoundNetworkForProcess());
    }
}
