/*
 * Exercises PreviewManager's photo and recording paths under Robolectric. The frames come from a
 * USB camera plugged in through MediaHost, or from a CameraStandin serving pictures over Wi-Fi,
 * and both film QUADRANTS. Saved photos are decoded and sampled at each quadrant's centre.
 * Recordings are read back in the layout the host's encoder writes: per frame, a start code and
 * every 64th frame byte, which assertHoldsFrames checks against the quadrants' BT.601 values.
 * setUp clears the PreviewManager and FileManager singletons and waits for the threads
 * FileManager.init starts; tearDown unplugs the camera and destroys the screen. After a Wi-Fi
 * test, tearDown also stops the camera and restores its system properties.
 */
package com.drasano.idepstech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaCodec;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.database.Cursor;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.drasano.idepstech.broadcast.UsbCameraReceiver;
import com.drasano.idepstech.host.Host;
import com.drasano.idepstech.host.MediaHost;
import com.drasano.idepstech.host.WifiHost;
import com.drasano.idepstech.utils.FileManager;
import com.drasano.idepstech.wifi.WifiCameraController;
import com.drasano.idepstech.wifi.recorders.BitmapToMp4Muxer;
import com.drasano.idepstech.wifi.recorders.IRecorder;
import com.drasano.idepstech.wifi.recorders.RecordManager;
import com.drasano.idepstech.wifi.recorders.YuvToMp4Muxer;
import com.drasano.idepstech.wifi.socket.SocketClient;
import com.drasano.idepstech.wifi.viewrecorder.ViewRecorder;
import com.torrelin.baselib.SPHelper;
import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.config.UsbDeviceConfig;
import com.torrelin.baselib.config.WifiDeviceConfig;
import com.torrelin.baselib.permission.PermissionUtils;
import com.serenegiant.usb.Size;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standins.CameraStandin;

import java.io.File;
import java.io.FileOutputStream;
import java.net.BindException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Photos and recordings from the camera screens (PreviewManager), with frames from a USB camera
 * plugged into the phone or from the Wi-Fi camera stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoRecordTest {
    /** The picture the camera films: four quadrants, red, green, blue and white. */
    private static final int[] QUADRANTS = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFFFF};

    /**
     * Holds each test's generated JPEGs and the muxer tests' output files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The screen the test opened, USB or Wi-Fi, kept so tearDown can destroy it; activity is that
     * screen's instance.
     */
    private ActivityController<? extends BaseActivity> screen;
    private BaseActivity activity;
    /**
     * Set only by the Wi-Fi test; tearDown takes a non-null value as the sign to stop it and
     * restore the camera properties.
     */
    private CameraStandin wifiCamera;
    /**
     * The values System.setProperty returned, meaning the properties before the test, or null when
     * they were unset.
     */
    private String cameraHost;
    private String cameraPort;

    @Before
    public void setUp() throws InterruptedException {
        // Nulling the singletons makes each test build a fresh PreviewManager and FileManager, so
        // no recorder, sound pool or file list carries over.
        ReflectionHelpers.setStaticField(PreviewManager.class, "instance", null);
        ReflectionHelpers.setStaticField(FileManager.class, "instance", null);
        // videoPath is static, so it is cleared; it is then set only by a recording in this test.
        FileManager.videoPath = null;
        GlobalState.isWifiDeviceConnected = false;
        GlobalState.isMoLinkDevice = false;
        MediaHost.installMediaStore();
        // 8 GB free keeps every test except the low-storage ones clear of the storage refusal.
        MediaHost.setFreeSpace(8_000_000_000L);
        // what the home screen does once the permissions are granted; its scan, which deletes
        // the videos it can't read, ends before a recording starts, as it does in the app
        Set<Thread> running = Thread.getAllStackTraces().keySet();
        FileManager.getInstance().init();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!running.contains(thread)) {
                thread.join(5000);
            }
        }
    }

    @After
    public void tearDown() throws Exception {
        // The camera is unplugged before the screen is torn down.
        MediaHost.unplugUsbCamera();
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        // Idles so that work posted while the screen was destroyed runs before the Wi-Fi camera
        // stops.
        Host.idle();
        if (wifiCamera != null) {
            wifiCamera.stop();
            restoreProperty("camera.host", cameraHost);
            restoreProperty("camera.http.port", cameraPort);
            GlobalState.isWifiDeviceConnected = false;
            // Drops the camera that the Wi-Fi config holds, so the next screen opens a new one.
            WifiDeviceConfig.get().releaseCamera();
        }
    }

    private static void restoreProperty(String key, String value) {
        // null means the property was absent before. It is cleared rather than set, because
        // System.setProperty throws on a null value.
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }

    private void openUsbScreen(int width, int height) throws Exception {
        // The screen exists before plugUsbCamera, so the camera arrives while the screen is
        // running.
        ActivityController<CameraUsbActivity> usbScreen = Robolectric.buildActivity(CameraUsbActivity.class,
                new Intent(Host.app(), CameraUsbActivity.class)).setup();
        screen = usbScreen;
        activity = usbScreen.get();
        // One MJPEG size, the one requested, with the quadrant picture as its only frame.
        MediaHost.plugUsbCamera(Collections.singletonList(new Size(Size.TYPE_MJPEG, width, height)),
                Collections.singletonList(quadrantJpeg(width, height)));
        // Both the previewing state and a current size of the requested width must hold, within 20
        // s, before a test clicks anything.
        waitFor(() -> UsbCameraReceiver.getInstance().getState() == UsbCameraReceiver.UsbState.STATE_PREVIEWING
                && UsbDeviceConfig.get().getCurSize() != null && UsbDeviceConfig.get().getCurSize().width == width, 20_000);
    }

    private File quadrantJpeg(int width, int height) throws Exception {
        // Always uses the name picture.jpg. TemporaryFolder.newFile throws if the file already
        // exists, so this is called at most once per test.
        return quadrantJpeg(tmp.newFile("picture.jpg"), width, height);
    }

    private static File quadrantJpeg(File file, int width, int height) throws Exception {
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // The index picks the quadrant: the top half gives 0 and the bottom half 2, and
                // the right half adds 1. For 640x480, pixel (480, 120) gives 0+1, green.
                pixels[y * width + x] = QUADRANTS[(y < height / 2 ? 0 : 2) + (x < width / 2 ? 0 : 1)];
            }
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG shifts the colours slightly, so every colour check compares with a tolerance.
            Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    private static void waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Each round advances the main looper by 20 ms of its clock and sleeps 20 ms of real
            // time, so both delayed posts and worker threads move on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    private static void assertColour(int expected, int actual) {
        // Checks blue, green and red to within 16 each, ignoring alpha; the message shows both
        // colours in hex.
        for (int shift = 0; shift < 24; shift += 8) {
            int e = (expected >> shift) & 0xFF;
            int a = (actual >> shift) & 0xFF;
            assertTrue(String.format("expected %08X, got %08X", expected, actual), Math.abs(e - a) <= 16);
        }
    }

    @Test
    public void takePhotoFromUsbCamera() throws Exception {
        openUsbScreen(640, 480);
        // no photo without the storage permission
        activity.findViewById(R.id.btn_take_picture).performClick();
        // Answers the permission request the click raised as denied. No shutter sound shows that
        // the photo went no further.
        Host.answerPermissions(activity, false);
        assertFalse(shadowOf(soundPool()).wasResourcePlayed(R.raw.shutter_click));
        // allowed in the phone's settings
        shadowOf(Host.app()).grantPermissions(PermissionUtils.MEDIA_PERMISSION);
        activity.findViewById(R.id.btn_take_picture).performClick();
        // shutter sound and white flash, then the next frame is saved
        assertTrue(shadowOf(soundPool()).wasResourcePlayed(R.raw.shutter_click));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_bg_take_photo).getVisibility());
        waitFor(() -> !FileManager.getInstance().getPictureList().isEmpty(), 20_000);
        String path = FileManager.getInstance().getPictureList().get(0).getFilePath();
        // Photos land directly in FileManager's media folder.
        assertEquals(FileManager.getInstance().getMEDIA_PATH(), new File(path).getParent());
        BitmapFactory.Options options = new BitmapFactory.Options();
        byte[] jpeg = Files.readAllBytes(new File(path).toPath());
        Bitmap photo = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
        // outMimeType shows that the saved bytes are a JPEG and not just some decodable image.
        assertEquals("image/jpeg", options.outMimeType);
        assertEquals(640, photo.getWidth());
        assertEquals(480, photo.getHeight());
        // Sampled at the quadrant centres of 640x480, (160,120), (480,120), (160,360) and
        // (480,360), away from the edges where JPEG blurs the colours.
        assertColour(QUADRANTS[0], photo.getPixel(160, 120));
        assertColour(QUADRANTS[1], photo.getPixel(480, 120));
        assertColour(QUADRANTS[2], photo.getPixel(160, 360));
        assertColour(QUADRANTS[3], photo.getPixel(480, 360));
        assertEquals(View.GONE, activity.findViewById(R.id.view_bg_take_photo).getVisibility());
        // Exactly this file is listed as a JPEG in MediaStore.
        assertEquals(Collections.singletonList(path), galleryPictures());
    }

    @Test
    public void takePhotoBeforeAndroid11() throws Exception {
        openUsbScreen(640, 480);
        shadowOf(Host.app()).grantPermissions(PermissionUtils.MEDIA_PERMISSION);
        // saved to the file by the app itself, then the gallery is told
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
        try {
            activity.findViewById(R.id.btn_take_picture).performClick();
            // Waits on the gallery rather than the picture list, since on this path the gallery
            // entry comes last.
            waitFor(() -> !galleryPictures().isEmpty(), 20_000);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
        String path = FileManager.getInstance().getPictureList().get(0).getFilePath();
        assertEquals(Collections.singletonList(path), galleryPictures());
        byte[] jpeg = Files.readAllBytes(new File(path).toPath());
        Bitmap photo = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertColour(QUADRANTS[1], photo.getPixel(480, 120));
        assertColour(QUADRANTS[2], photo.getPixel(160, 360));
    }

    /** The JPEG files the phone's gallery (MediaStore) lists. */
    private static List<String> galleryPictures() {
        List<String> paths = new ArrayList<>();
        // Queries all external images with no filter and keeps the DATA paths of those whose MIME
        // type is image/jpeg; try-with-resources closes the cursor.
        try (Cursor cursor = Host.app().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            while (cursor.moveToNext()) {
                if ("image/jpeg".equals(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)))) {
                    paths.add(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
                }
            }
        }
        return paths;
    }

    private static SoundPool soundPool() {
        // Reads PreviewManager's private soundPoolPlayer to get its SoundPool, whose shadow
        // reports which sounds were played.
        Object player = ReflectionHelpers.getField(PreviewManager.getInstance(), "soundPoolPlayer");
        return ReflectionHelpers.getField(player, "soundPool");
    }

    private static RecordManager recordManager() {
        return ReflectionHelpers.getField(PreviewManager.getInstance(), "recordManager");
    }

    /** Starts a recording with btn_record and waits for the timer to show. */
    private TextView startRecording() throws Exception {
        // Grants the permission first, so the click is not held at a prompt; waits up to 20 s for
        // the timer, then asserts isRecord.
        shadowOf(Host.app()).grantPermissions(PermissionUtils.MEDIA_PERMISSION);
        activity.findViewById(R.id.btn_record).performClick();
        TextView timer = activity.findViewById(R.id.tv_record_time);
        waitFor(() -> timer.getVisibility() == View.VISIBLE, 20_000);
        assertTrue(PreviewManager.getInstance().isRecord());
        return timer;
    }

    /**
     * What the host's encoder made of the frames: one sample per frame, a start code and then every
     * 64th byte of the frame in the encoder's layout (I420, or NV12 with U and V paired); its Y, U
     * and V bytes show the filmed quadrants.
     */
    private static void assertHoldsFrames(File file, int width, int height, GlobalState.YUV_FORMAT layout) throws Exception {
        byte[] data = Files.readAllBytes(file.toPath());
        int lumaSize = width * height;
        // A sample is 4 start-code bytes plus one byte for every 64 frame bytes, rounded up. For
        // 640x480: 640*480*3/2 = 460800, /64 = 7200, so 7204 bytes.
        int sample = 4 + (lumaSize * 3 / 2 + 63) / 64;
        // At least three frames, and a whole number of samples, so no frame was cut short.
        assertTrue("samples: " + data.length / sample, data.length >= 3 * sample);
        assertEquals(0, data.length % sample);
        for (int offset = 0; offset < data.length; offset += sample) {
            assertEquals(0x00000001, ByteBuffer.wrap(data, offset, 4).getInt());
            for (int q = 0; q < 4; q++) {
                // x is a quarter or three quarters of the width, rounded down to a multiple of
                // 128. At 1280 wide, 320 becomes 256 and 960 becomes 896; at 640, 160 becomes 128
                // and 480 becomes 384. This keeps both the luma and the half-width chroma indexes
                // divisible by 64.
                int x = ((q % 2 == 0 ? 1 : 3) * width / 4) & ~127;
                // y is a quarter or three quarters of the height; the chroma rows are y/2.
                int y = (q < 2 ? 1 : 3) * height / 4;
                int r = (QUADRANTS[q] >> 16) & 0xFF, g = (QUADRANTS[q] >> 8) & 0xFF, b = QUADRANTS[q] & 0xFF;
                // Integer BT.601 luma: red gives ((66*255+128)>>8)+16 = 82.
                assertByte(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16, data, offset, y * width + x);
                // For red: ((-38*255+128)>>8)+128 = 90, since the arithmetic shift rounds -37.4
                // down to -38.
                int u = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                // NV12 puts interleaved U and V after the luma, in rows width bytes long, so an
                // even x lands on a U byte and V is not checked. I420 has a quarter-size U plane,
                // then V starting at lumaSize*5/4.
                if (layout == GlobalState.YUV_FORMAT.NV12) {
                    assertByte(u, data, offset, lumaSize + y / 2 * width + x);
                } else {
                    assertByte(u, data, offset, lumaSize + y / 2 * width / 2 + x / 2);
                    assertByte(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128, data, offset, lumaSize * 5 / 4 + y / 2 * width / 2 + x / 2);
                }
            }
        }
    }

    /** The byte at index of the frame, as the sample at offset holds it. */
    private static void assertByte(int expected, byte[] data, int offset, int index) {
        // The index must fall on a kept byte, because a sample holds only every 64th byte of the
        // frame.
        assertEquals(0, index % 64);
        // Skips the 4-byte start code and reads the byte as 0..255; the tolerance is 12.
        int actual = data[offset + 4 + index / 64] & 0xFF;
        assertTrue("byte " + index + ": " + actual + " for " + expected, Math.abs(expected - actual) <= 12);
    }

    @Test
    public void photoAndRecordingOnWifiScreenAtCameraResolution() throws Exception {
        // the Wi-Fi camera says 1280x720 and streams 320x240 pictures
        File pictures = tmp.newFolder("wifi");
        quadrantJpeg(new File(pictures, "picture.jpg"), 320, 240);
        // the control port is fixed (8888): wait while another run holds it
        long deadline = System.currentTimeMillis() + 60_000;
        while (wifiCamera == null) {
            try {
                // The HTTP port is read back with getHttpPort instead of being fixed. A
                // BindException on the control port is retried every 500 ms for up to 60 s.
                wifiCamera = CameraStandin.start(0, WifiHost.CONTROL_PORT, pictures);
            } catch (BindException e) {
                assertTrue("port 8888 stays taken", System.currentTimeMillis() < deadline);
                Thread.sleep(500);
            }
        }
        // System.setProperty returns the previous values, which are kept for tearDown to restore.
        cameraHost = System.setProperty("camera.host", "127.0.0.1");
        cameraPort = System.setProperty("camera.http.port", String.valueOf(wifiCamera.getHttpPort()));
        SPHelper.getInstance().setConnectType(GlobalState.TYPE_WIFI);
        shadowOf(Host.app()).grantPermissions(PermissionUtils.MEDIA_PERMISSION);
        ActivityController<CameraWifiActivity> wifiScreen = Robolectric.buildActivity(CameraWifiActivity.class,
                new Intent(Host.app(), CameraWifiActivity.class)).setup();
        screen = wifiScreen;
        activity = wifiScreen.get();
        // The phone joins the camera's Wi-Fi only after the screen is set up.
        MediaHost.joinCameraWifi();
        // The private controller is read so that its isPreviewing can be waited on, for up to 20
        // s.
        WifiCameraController controller = ReflectionHelpers.getField(activity, "wifiCameraController");
        waitFor(controller::isPreviewing, 20_000);
        activity.findViewById(R.id.btn_take_picture).performClick();
        waitFor(() -> !FileManager.getInstance().getPictureList().isEmpty(), 20_000);
        byte[] jpeg = Files.readAllBytes(new File(FileManager.getInstance().getPictureList().get(0).getFilePath()).toPath());
        Bitmap photo = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The photo is 1280x720, the size the camera reports, although it streams 320x240
        // pictures; each quadrant is checked at its centre at that size.
        assertEquals(1280, photo.getWidth());
        assertEquals(720, photo.getHeight());
        assertColour(QUADRANTS[0], photo.getPixel(320, 180));
        assertColour(QUADRANTS[1], photo.getPixel(960, 180));
        assertColour(QUADRANTS[2], photo.getPixel(320, 540));
        assertColour(QUADRANTS[3], photo.getPixel(960, 540));
        // the camera's record key starts and stops a 1280x720 recording of the same frames
        waitFor(() -> wifiCamera.getClientCount() > 0, 20_000);
        wifiCamera.sendEvent(SocketClient.MSG_START_RECORD);
        // Recording is kept running past two seconds, since an earlier stop is refused.
        waitFor(() -> PreviewManager.getInstance().getRecordTime() > 2, 20_000);
        // Read before the stop, while it still holds this recording's path.
        String path = FileManager.videoPath;
        wifiCamera.sendEvent(SocketClient.MSG_STOP_RECORD);
        // The recorder going back to null marks the file as finished.
        waitFor(() -> recordManager().getRecorder() == null, 20_000);
        assertHoldsFrames(new File(path), 1280, 720, GlobalState.YUV_FORMAT.YUV420);
    }

    @Test
    public void recordFromUsbCamera() throws Exception {
        openUsbScreen(640, 480);
        TextView timer = startRecording();
        ImageButton button = activity.findViewById(R.id.btn_record);
        // getCreatedFromResId tells which image the button shows: img_btn_recording while
        // recording is under way.
        assertEquals(R.mipmap.img_btn_recording, shadowOf(button.getDrawable()).getCreatedFromResId());
        // The gallery button is disabled during recording and enabled again afterwards.
        assertFalse(activity.findViewById(R.id.btn_media_gallery).isEnabled());
        String path = FileManager.videoPath;
        // what the phone's media retriever reads from the finished file
        MediaHost.describeVideo(path, 640, 480, 3000);
        // stop is refused for the first two seconds
        activity.findViewById(R.id.btn_record).performClick();
        assertEquals(activity.getString(R.string.txt_record_too_less), ShadowToast.getTextOfLatestToast());
        assertTrue(PreviewManager.getInstance().isRecord());
        waitFor(() -> PreviewManager.getInstance().getRecordTime() > 2, 20_000);
        // The timer text must move off 00:00:00 within 2 s before the stop click.
        waitFor(() -> !"00:00:00".equals(timer.getText().toString()), 2_000);
        activity.findViewById(R.id.btn_record).performClick();
        waitFor(() -> !FileManager.getInstance().getVideoList().isEmpty(), 20_000);
        // The finished file joins the video list under the same path that recording started with.
        assertEquals(path, FileManager.getInstance().getVideoList().get(0).getFilePath());
        assertEquals(View.INVISIBLE, timer.getVisibility());
        assertEquals(R.mipmap.img_btn_record, shadowOf(button.getDrawable()).getCreatedFromResId());
        assertTrue(activity.findViewById(R.id.btn_media_gallery).isEnabled());
        assertHoldsFrames(new File(path), 640, 480, GlobalState.YUV_FORMAT.YUV420);
    }

    @Test
    public void recordScaledToASizeTheEncoderTakes() throws Exception {
        // the host's encoder (H.264 level 4.1) takes no 2560x1440 frames: the recording is 1920x1080,
        // here on a phone whose encoder is given NV12 frames
        GlobalState.supportFormat = GlobalState.YUV_FORMAT.NV12;
        openUsbScreen(2560, 1440);
        startRecording();
        // The oversized frame size is reported with txt_resolution_not_support, and recording
        // still starts.
        assertEquals(activity.getString(R.string.txt_resolution_not_support), ShadowToast.getTextOfLatestToast());
        String path = FileManager.videoPath;
        waitFor(() -> PreviewManager.getInstance().getRecordTime() > 2, 20_000);
        activity.findViewById(R.id.btn_record).performClick();
        waitFor(() -> recordManager().getRecorder() == null, 20_000);
        // 1920x1080 in NV12: the frames were scaled down before they were encoded.
        assertHoldsFrames(new File(path), 1920, 1080, GlobalState.YUV_FORMAT.NV12);
    }

    /** The size of a sample of a 640x480 frame, as assertHoldsFrames reads it. */
    private static final int SAMPLE_640X480 = 4 + 640 * 480 * 3 / 2 / 64;

    /** Gives the recorder a frame every 50 ms until its file holds three samples (50 at most), then ends it. */
    private static void recordThreeSamples(IRecorder recorder, Runnable addFrame, File file) throws Exception {
        // Stops after 50 frames, about 2.5 s, or once three samples are in the file. endRecord
        // runs either way, and the asserts then report a short file.
        for (int i = 0; i < 50 && file.length() < 3 * SAMPLE_640X480; i++) {
            addFrame.run();
            Thread.sleep(50);
        }
        recorder.endRecord();
        assertTrue("samples: " + file.length() / SAMPLE_640X480, file.length() >= 3 * SAMPLE_640X480);
        // For 641x481 input a whole number of 7204-byte samples holds only if the frames were
        // encoded at 640x480.
        assertEquals(0, file.length() % SAMPLE_640X480);
    }

    @Test
    public void muxerRecordsAgainAtAnOddSizeRoundedDown() throws Exception {
        // one YuvToMp4Muxer records 640x480 frames, then 641x481 ones, which the encoder takes at 640x480
        YuvToMp4Muxer muxer = new YuvToMp4Muxer();
        for (int[] size : new int[][]{{640, 480}, {641, 481}}) {
            int lumaSize = size[0] * size[1];
            // Each pass starts into a new temp file; the file checked is FileManager.videoPath
            // after startRecord.
            muxer.startRecord(tmp.newFile().getPath(), size[0], size[1], null);
            // All-zero frames: zero luma and two zero chroma planes of a quarter of the luma size
            // each.
            recordThreeSamples(muxer, () -> muxer.addYuvData(new byte[lumaSize], new byte[lumaSize / 4], new byte[lumaSize / 4],
                    size[0], size[1]), new File(FileManager.videoPath));
            // a grey frame that the camera sends after the stop is in no recording
            byte[] grey = new byte[lumaSize];
            java.util.Arrays.fill(grey, (byte) 0x7F);
            // Sent after endRecord. Byte 4 of the second file is the first kept luma byte of its
            // first sample: 0 for the black frames, or 0x7F had a grey frame got in.
            muxer.addYuvData(grey, new byte[lumaSize / 4], new byte[lumaSize / 4], size[0], size[1]);
        }
        // the second recording's first sample: a start code, then the first luma byte of a black frame
        assertEquals(0, Files.readAllBytes(new File(FileManager.videoPath).toPath())[4]);
    }

    @Test
    public void bitmapMuxerRecordsAnOddSizeRoundedDown() throws Exception {
        File file = tmp.newFile("bitmaps.mp4");
        BitmapToMp4Muxer muxer = new BitmapToMp4Muxer();
        // 641x481 is given to startRecord; three whole 640x480 samples show that encoding used the
        // rounded-down size.
        muxer.startRecord(file.getPath(), 641, 481, null);
        recordThreeSamples(muxer, () -> muxer.addBitmap(Bitmap.createBitmap(641, 481, Bitmap.Config.ARGB_8888)), file);
    }

    @Test
    public void recordOnGooglePhoneThroughMediaRecorder() throws Exception {
        // With this manufacturer the recorder is a ViewRecorder, which is a MediaRecorder drawing
        // from a surface.
        ShadowBuild.setManufacturer("Google");
        openUsbScreen(640, 480);
        shadowOf(Host.app()).grantPermissions(PermissionUtils.MEDIA_PERMISSION);
        activity.findViewById(R.id.btn_record).performClick();
        // On this path the recorder is read straight after the click, without waiting.
        MediaRecorder recorder = (MediaRecorder) recordManager().getRecorder();
        assertTrue(recorder instanceof ViewRecorder);
        ShadowMediaRecorder shadow = shadowOf(recorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadow.getState());
        assertEquals(MediaRecorder.VideoSource.SURFACE, shadow.getVideoSource());
        assertEquals(640, shadow.getVideoWidth());
        assertEquals(480, shadow.getVideoHeight());
        assertEquals(FileManager.videoPath, shadow.getOutputPath());
        // Counts the frames drawn into the recorder's surface.
        AtomicInteger encoded = MediaHost.encoderInput(recorder);
        long started = SystemClock.uptimeMillis();
        TextView timer = activity.findViewById(R.id.tv_record_time);
        waitFor(() -> PreviewManager.getInstance().getRecordTime() > 2, 20_000);
        assertEquals(View.VISIBLE, timer.getVisibility());
        // frames are drawn onto the recorder's surface at the frame rate (30 a second of the clock)
        long elapsed = SystemClock.uptimeMillis() - started;
        // Allows two frames short of 30 a second of the clock: over 3000 ms, at least 88.
        assertTrue("frames: " + encoded.get() + " in " + elapsed + " ms", encoded.get() > 0 && encoded.get() >= elapsed * 30 / 1000 - 2);
        activity.findViewById(R.id.btn_record).performClick();
        waitFor(() -> timer.getVisibility() == View.INVISIBLE, 20_000);
        // The stop leaves the MediaRecorder released.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadow.getState());
    }

    /** The phone's encoders, counting those opened and not yet released. */
    @Implements(MediaCodec.class)
    public static class CountedMediaCodec extends ShadowMediaCodec {
        /**
         * Static so the test can reset and read it; atomic because encoders may be created on
         * other threads.
         */
        static final AtomicInteger openEncoders = new AtomicInteger();
        private boolean isEncoder;

        @Implementation
        protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
            // The shadow's own constructor runs first so the codec still works; only encoders, not
            // decoders, are counted.
            super.__constructor__(name, nameIsType, encoder);
            isEncoder = encoder;
            if (encoder) openEncoders.incrementAndGet();
        }

        @Implementation
        protected void native_release() {
            // isEncoder keeps the constructor's flag, so only encoders are subtracted.
            if (isEncoder) openEncoders.decrementAndGet();
        }
    }

    @Test
    @Config(shadows = CountedMediaCodec.class)
    public void sizeSearchReleasesTheEncoderItAsks() throws Exception {
        openUsbScreen(2560, 1440);
        // Reset after the screen opens, so it counts only the encoders opened from the recording
        // onwards, including those the 2560x1440 size search asks for.
        CountedMediaCodec.openEncoders.set(0);
        startRecording();
        // the recording's own encoder is the only one left open
        assertEquals(1, CountedMediaCodec.openEncoders.get());
        // Stops through PreviewManager directly, then waits until the recorder is gone.
        PreviewManager.getInstance().stopRecord();
        waitFor(() -> recordManager().getRecorder() == null, 20_000);
    }

    /** A phone whose video encoder is taken: the media recorder fails to start. */
    @Implements(MediaRecorder.class)
    public static class BusyMediaRecorder extends ShadowMediaRecorder {
        @Implementation
        protected void start() {
            // This message appears after txt_record_video_failed in the toast checked below.
            throw new RuntimeException("start failed.");
        }
    }

    @Test
    @Config(shadows = BusyMediaRecorder.class)
    public void recordingThatFailsToStartIsReported() throws Exception {
        // This manufacturer routes recording through MediaRecorder, whose shadowed start throws.
        ShadowBuild.setManufacturer("Google");
        openUsbScreen(640, 480);
        shadowOf(Host.app()).grantPermissions(PermissionUtils.MEDIA_PERMISSION);
        activity.findViewById(R.id.btn_record).performClick();
        Host.idle();
        assertFalse(PreviewManager.getInstance().isRecord());
        assertEquals(activity.getString(R.string.txt_record_video_failed) + "start failed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lowStorageRefusesPhotoAndRecording() throws Exception {
        openUsbScreen(640, 480);
        // 50 MB free, set after the screen has opened, is below the limit for both photo and
        // recording.
        MediaHost.setFreeSpace(50_000_000L);
        shadowOf(Host.app()).grantPermissions(PermissionUtils.MEDIA_PERMISSION);
        activity.findViewById(R.id.btn_take_picture).performClick();
        Host.idle();
        // The photo message joins the failure and full-memory texts with a colon; the recording
        // message joins them without one.
        assertEquals(activity.getString(R.string.txt_take_picture_failed) + ":" + activity.getString(R.string.txt_full_memory),
                ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.btn_record).performClick();
        Host.idle();
        assertEquals(activity.getString(R.string.txt_record_video_failed) + activity.getString(R.string.txt_full_memory),
                ShadowToast.getTextOfLatestToast());
        assertFalse(PreviewManager.getInstance().isRecord());
        // Gives any background write 300 ms; the media folder still being empty shows that neither
        // action left a file.
        Thread.sleep(300);
        assertEquals(0, new File(FileManager.getInstance().getMEDIA_PATH()).list().length);
    }

    @Test
    public void lowStorageStopsRecording() throws Exception {
        openUsbScreen(640, 480);
        startRecording();
        // Lowering free space in the middle of a recording ends it without a click; the toast and
        // the re-enabled gallery button follow.
        MediaHost.setFreeSpace(50_000_000L);
        waitFor(() -> !PreviewManager.getInstance().isRecord(), 20_000);
        waitFor(() -> (activity.getString(R.string.txt_record_video_failed) + activity.getString(R.string.txt_full_memory))
                .equals(ShadowToast.getTextOfLatestToast()), 20_000);
        assertTrue(activity.findViewById(R.id.btn_media_gallery).isEnabled());
    }
}
