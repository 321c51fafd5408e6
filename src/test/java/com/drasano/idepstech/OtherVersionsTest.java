/*
 * Runs three parts of the app under Robolectric: CameraActivity previewing and photographing the
 * camera that WifiHost connects, VideoPlayerActivity playing a two-second clip known only to
 * ShadowMediaPlayer, and SocketLog lines reaching a SocketServer on the loopback address. The
 * frames, the photo and the log line arrive from other threads, so each test polls with a deadline
 * rather than asserting at once.
 */
package com.drasano.idepstech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;

import com.drasano.idepstech.bean.BaseFile;
import com.drasano.idepstech.host.Host;
import com.drasano.idepstech.host.MediaHost;
import com.drasano.idepstech.host.WifiHost;
import com.drasano.idepstech.utils.FileManager;
import com.drasano.idepstech.wifi.socket.SocketLog;
import com.drasano.idepstech.wifi.socket.SocketServer;
import com.kk.taurus.playerbase.widget.BaseVideoView;
import com.torrelin.baselib.permission.PermissionUtils;
import com.torrelin.baselib.SPHelper;
import com.torrelin.baselib.config.GlobalState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.time.Duration;

/** The screens and the log tool from other versions that stay in the build. */
@RunWith(RobolectricTestRunner.class)
public class OtherVersionsTest {

    @Test
    public void cameraActivityPreviewsTheWifiCamera() throws Exception {
        // The finally runs WifiHost.stopAll even when an assertion fails.
        try {
            WifiHost.connectCamera();
            ReflectionHelpers.setStaticField(FileManager.class, "instance", null);
            FileManager.getInstance().init();
            MediaHost.installMediaStore();
            // Ample free space and a granted media permission, so the photo is neither refused nor
            // held at a permission prompt.
            MediaHost.setFreeSpace(8_000_000_000L);
            shadowOf(Host.app()).grantPermissions(PermissionUtils.MEDIA_PERMISSION);
            SPHelper.getInstance().setConnectType(GlobalState.TYPE_WIFI);
            ActivityController<CameraActivity> screen = Robolectric.buildActivity(CameraActivity.class).setup();
            CameraActivity activity = screen.get();
            View view = activity.findViewById(R.id.wifi_camera_view);
            WifiHost.waitFor(() -> ReflectionHelpers.getField(view, "yData") != null, 30);
            // The camera streams 1280-wide frames; the view's private frameWidth shows that this
            // size arrived.
            assertEquals(1280, (int) ReflectionHelpers.getField(view, "frameWidth"));
            // the photo holds the camera's colour bars (yellow second, blue seventh of eight)
            activity.findViewById(R.id.btn_take_picture).performClick();
            WifiHost.waitFor(() -> !FileManager.getInstance().getPictureList().isEmpty(), 30);
            // Decoded from the first file in FileManager's picture list.
            Bitmap photo = BitmapFactory.decodeFile(FileManager.getInstance().getPictureList().get(0).getFilePath());
            assertBar(0xFFFFFF00, photo, 1);
            assertBar(0xFF0000FF, photo, 6);
            // After the photo, a frame array different from this one shows that the preview kept
            // running.
            Object yData = ReflectionHelpers.getField(view, "yData");
            WifiHost.waitFor(() -> ReflectionHelpers.getField(view, "yData") != yData, 30);
            activity.findViewById(R.id.btn_return).performClick();
            // Return finishes the screen; the controller is then taken through pause, stop and
            // destroy.
            assertTrue(activity.isFinishing());
            screen.pause().stop().destroy();
        } finally {
            WifiHost.stopAll();
        }
    }

    /** Bar index of eight has the colour at one of two points 32 pixels apart (the white band is 16 wide). */
    private static void assertBar(int colour, Bitmap photo, int index) {
        // x is the middle of bar index, out of eight bars, less 16. For a 1280-wide photo and
        // index 1: 1280*3/16 - 16 = 224, and the second point is 256.
        int x = photo.getWidth() * (2 * index + 1) / 16 - 16;
        int y = photo.getHeight() / 2;
        assertTrue(near(colour, photo.getPixel(x, y)) || near(colour, photo.getPixel(x + 32, y)));
    }

    private static boolean near(int expected, int actual) {
        // Compares blue, green and red (shifts 0, 8 and 16); alpha in the top byte is ignored.
        // Each channel may differ by 24.
        for (int shift = 0; shift < 24; shift += 8) {
            if (Math.abs(((expected >> shift) & 0xFF) - ((actual >> shift) & 0xFF)) > 24) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void videoPlayerActivityPlaysAFileToTheEnd() throws Exception {
        File video = new File(Host.app().getFilesDir(), "clip.mp4");
        assertTrue(video.createNewFile());
        // An empty file is enough: ShadowMediaPlayer is told that this data source lasts 2000 ms
        // with no preparation delay, so nothing is decoded.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        BaseFile file = new BaseFile();
        file.setFilePath(video.getPath());
        // The BaseFile goes in the "file" extra, which is where VideoPlayerActivity reads its path
        // from.
        Intent intent = new Intent(Host.app(), VideoPlayerActivity.class).putExtra("file", file);
        VideoPlayerActivity activity = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        Host.idle();
        BaseVideoView view = activity.findViewById(R.id.baseVideoView);
        // getState is read right after setup and again after 3 s of looper time, which is past the
        // 2 s clip.
        assertEquals(3, view.getState());
        // The top bar is hidden first, so the later VISIBLE check shows that it was shown again.
        activity.findViewById(R.id.layout_main_top).setVisibility(View.GONE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(6, view.getState());
        // completion shows the top bar again
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_main_top).getVisibility());
    }

    @Test
    public void logServerPrintsWhatSocketLogSends() throws Exception {
        // System.out is swapped for a buffer that collects what the server prints, and restored in
        // finally.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            Thread server = new Thread(new SocketServer());
            // A daemon thread, so the server loop that is left running does not keep the JVM
            // alive.
            server.setDaemon(true);
            server.start();
            // The host property is set before getInstance and connect, so SocketLog aims at the
            // server just started.
            System.setProperty("socketlog.host", "127.0.0.1");
            SocketLog log = SocketLog.getInstance();
            log.connect();
            long deadline = System.currentTimeMillis() + 10_000;
            // Resends the line every 200 ms until it is printed or 10 s pass, since lines sent
            // before the server listens are not printed.
            while (!printed.toString("UTF-8").contains("log line") && System.currentTimeMillis() < deadline) {
                log.print("log line");
                Thread.sleep(200);
            }
            assertTrue(printed.toString("UTF-8").contains("log line"));
        } finally {
            System.setOut(out);
        }
    }
}
