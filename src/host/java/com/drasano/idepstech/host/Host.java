package com.drasano.idepstech.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What the phone and its launcher do for the app on the Robolectric host: the device's encoder, starting
 * activities the way Android does, and showing each screen (its texts, and a PNG under target/screens).
 */
public class Host {

    /** Largest frame the host's encoder takes: 1920x1080 I420. */
    private static final int MAX_FRAME = 1920 * 1080 * 3 / 2;

    private final File screenDir = new File("target/screens");
    private int screenCount;
    private Dialog lastDialog;

    /** An H.264 encoder in MediaCodecList, as a phone has one, and its codec: a start code, then every 64th byte. */
    public static void installEncoder() {
        MediaFormat caps = new MediaFormat();
        caps.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel41;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("host.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(caps).setIsEncoder(true)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level})
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
                                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar})
                        .build())
                .build());
        ShadowMediaCodec.CodecConfig.Codec codec = (in, out) -> {
            if (!in.hasRemaining()) {
                return;
            }
            out.put(new byte[]{0, 0, 0, 1});
            while (in.hasRemaining() && out.hasRemaining()) {
                out.put(in.get());
                in.position(Math.min(in.limit(), in.position() + 63));
            }
            in.position(in.limit());
        };
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(MAX_FRAME, MAX_FRAME, codec));
        ShadowMediaCodec.addEncoder("host.avc.encoder", new ShadowMediaCodec.CodecConfig(MAX_FRAME, MAX_FRAME, codec));
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the launcher does on a tap of the app's icon. */
    public static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app(), "com.drasano.idepstech.LaunchActivity")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /** The phone's permission prompt: answers the app's last request, allowing or refusing all it asks for. */
    public static void answerPermissions(Activity activity, boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            return;
        }
        if (allow) {
            shadowOf(app()).grantPermissions(request.requestedPermissions);
        }
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle();
    }

    /** Starts the activity an intent names, then every activity started after it; returns the last one. */
    public Activity start(Intent intent) {
        Activity last = null;
        while (intent != null) {
            if (intent.getComponent() == null) {
                // another app's screen (settings, share sheet): the phone shows it, not this app
                System.out.println("[intent] " + intent.getAction() + " (outside the app)");
            } else {
                last = create(intent);
                show(last);
            }
            intent = shadowOf(app()).getNextStartedActivity();
        }
        return last;
    }

    /** Starts whatever the app has asked to start since the last call; returns the last one, or null. */
    public Activity follow() {
        Intent next = shadowOf(app()).getNextStartedActivity();
        return next == null ? null : start(next);
    }

    @SuppressWarnings("unchecked")
    private Activity create(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Prints the screen (its texts, and a dialog showing over it) and saves its PNG. */
    public void show(Activity activity) {
        String name = activity.getClass().getSimpleName();
        if (activity.isFinishing()) {
            System.out.println("[screen] " + name + " (finished at once)");
            return;
        }
        View decor = activity.getWindow().getDecorView();
        System.out.println("[screen] " + name + " " + texts(decor) + " -> " + save(name, decor));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog != lastDialog && dialog.isShowing()) {
            lastDialog = dialog;
            View dialogView = dialog.getWindow().getDecorView();
            String dialogName = dialog.getClass().getSimpleName();
            System.out.println("[dialog] " + dialogName + " " + texts(dialogView) + " -> " + save(name + "-" + dialogName, dialogView));
        }
    }

    /** The texts a person sees in a view tree. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    private String save(String name, View view) {
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            return "(not laid out)";
        }
        screenDir.mkdirs();
        File file = new File(screenDir, String.format("%02d-%s.png", ++screenCount, name));
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream fos = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (IOException e) {
            return "(not saved: " + e.getMessage() + ")";
        }
        return file.getPath();
    }
}
