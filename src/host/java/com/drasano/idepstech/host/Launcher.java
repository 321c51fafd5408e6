package com.drasano.idepstech.host;

import android.app.Activity;
import android.app.Dialog;
import android.hardware.usb.UsbDevice;
import android.widget.EditText;

import com.drasano.idepstech.MainActivity;
import com.drasano.idepstech.R;
import com.drasano.idepstech.RegisterActivity;
import com.serenegiant.usb.Size;
import com.serenegiant.usb.UVCCamera;
import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.config.WifiDeviceConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start command (./build.sh start): the phone's launcher starts the app, and every screen reached is
 * printed and saved as a PNG under target/screens. What the person and the world around the phone do is
 * given by settings:
 * -Dstart.email=ADDRESS types that address on the registration screen and presses enter, -Dstart.skip=true
 * presses skip; -Dstart.agree=true presses Agree on the home screen's permission notice and allows the
 * phone's prompts; -Dstart.servers=true starts the servers' stand-in; -Dstart.camera=true starts the Wi-Fi
 * camera stand-in and joins its Wi-Fi once the home screen is up; -Dstart.usb=true (or a folder of JPEG
 * pictures to film) plugs a USB camera in first, as the attach intent opens the app; -Dstart.molink=true
 * joins a MoLink box's Wi-Fi (its frames: -Dmolink.frames=JPEG file or folder); -Dstart.enter=true presses
 * Enter device on the home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        WifiHost.reset();
        if (Boolean.getBoolean("start.servers")) {
            WifiHost.startServers();
        }
        if (Boolean.getBoolean("start.camera")) {
            WifiHost.startCamera();
        }
        Activity screen;
        String usb = System.getProperty("start.usb");
        if (usb != null) {
            UVCCamera.setSupportedSizes(Arrays.asList(new Size(Size.TYPE_MJPEG, 640, 480), new Size(Size.TYPE_MJPEG, 1280, 720)));
            UVCCamera.setJpegFiles(pictures(new File(usb)));
            UsbHost.setOtg(true);
            UsbDevice camera = UsbHost.plug(true);
            screen = host.start(UsbHost.attachIntent(camera));
        } else {
            screen = host.start(Host.launcherIntent());
        }
        if (screen instanceof RegisterActivity) {
            String email = System.getProperty("start.email");
            if (email != null) {
                ((EditText) screen.findViewById(R.id.edit_email)).setText(email);
                screen.findViewById(R.id.btn_enter).performClick();
            } else if (Boolean.getBoolean("start.skip")) {
                screen.findViewById(R.id.btn_skip).performClick();
            }
            Host.idle();
            screen = host.follow();
        }
        if (screen instanceof MainActivity && Boolean.getBoolean("start.agree")) {
            Dialog notice = ShadowDialog.getLatestDialog();
            notice.findViewById(R.id.btn_agree).performClick();
            Host.idle();
            Host.answerPermissions(screen, true);
            host.show(screen);
        }
        if (screen instanceof MainActivity && Boolean.getBoolean("start.camera")) {
            WifiHost.joinWifi(WifiHost.CAMERA_HOST, true);
            WifiHost.waitFor(() -> GlobalState.isWifiDeviceConnected, 10);
            System.out.println("[wifi] camera connected: " + GlobalState.isWifiDeviceConnected + ", " + WifiDeviceConfig.get());
            host.show(screen);
        }
        if (screen instanceof MainActivity && Boolean.getBoolean("start.molink")) {
            MoLinkHost.freeStorage();
            MoLinkHost.joinBoxWifi();
            System.out.println("[molink] box joined: " + GlobalState.isWifiDeviceConnected);
            host.show(screen);
        }
        if (screen instanceof MainActivity && Boolean.getBoolean("start.enter")) {
            screen.findViewById(R.id.btn_enter_device).performClick();
            Host.idle();
            Activity next = host.follow();
            if (next != null) {
                if (Boolean.getBoolean("start.agree")) {
                    Host.answerPermissions(next, true);
                }
                // let the camera's first frames arrive, then show the screen again
                for (int i = 0; i < 30; i++) {
                    Host.idle();
                    Thread.sleep(100);
                }
                host.show(next);
            }
        }
    }

    private static List<File> pictures(File dir) {
        List<File> files = new ArrayList<>();
        File[] listed = dir.listFiles((d, name) -> name.toLowerCase().endsWith(".jpg"));
        if (listed != null) {
            files.addAll(Arrays.asList(listed));
        }
        return files;
    }
}
