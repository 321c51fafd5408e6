/*
 * Robolectric tests drive the media gallery from the gallery screen through the lists, the photo
 * viewer and the video player. Each test starts from the same setup: six files seeded through
 * GalleryHost, with Glide and the FileManager singleton reset, then a scan that the test waits
 * out. Tests open screens with Host's start and follow, touch views with synthetic MotionEvents on
 * the paused main looper, and answer the system delete prompt through GalleryHost. The shared
 * helpers below do the waiting, clicking, dialog confirming and share-intent checks, so a change
 * to any flow usually means changing one helper.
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
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.drasano.idepstech.bean.BaseFile;
import com.drasano.idepstech.host.GalleryHost;
import com.drasano.idepstech.host.Host;
import com.drasano.idepstech.utils.FileManager;
import com.torrelin.baselib.config.GlobalState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import xyz.doikki.videoplayer.player.VideoView;

/**
 * Gallery: from a camera screen's gallery button to the lists, the photo viewer and the
 * video player, with sharing and deleting.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    /**
     * Base timestamp for the seeded files; each file gets its own offset, so the newest-first
     * order is fixed: pic3 leads the pictures and video2 the videos, since broken (the newest) is
     * removed by the scan.
     */
    private static final long T0 = 1_700_000_000_000L;

    /**
     * Starts activities and, through follow, returns the activity the last action started; the
     * tests chain screens this way.
     */
    private final Host host = new Host();
    /**
     * Rebuilt in each setUp; the local Activity variables named gallery in some tests shadow this
     * field.
     */
    private GalleryHost gallery;
    /**
     * Kept so tests can check on disk which files a delete removed and which it kept.
     */
    private File pic1, pic2, pic3, video1, video2, broken;

    @Before
    public void setUp() throws Exception {
        // Tears down Glide's global instance so image loads from an earlier test don't reach this
        // one's views.
        Glide.tearDown();
        // Clearing the static field makes the next getInstance build a new manager over this
        // test's folders instead of returning lists scanned for a previous test.
        ReflectionHelpers.setStaticField(FileManager.class, "instance", null);
        // FileProvider keeps its roots per authority; each test has its own storage folders
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // putPicture takes a name and a timestamp; putVideo also takes a duration in ms, a width
        // and a height, which the list and info dialog later show (61_000 ms as 01:01, 1280x720).
        gallery = new GalleryHost();
        pic1 = gallery.putPicture("pic1", T0 + 1000);
        pic2 = gallery.putPicture("pic2", T0 + 2000);
        pic3 = gallery.putPicture("pic3", T0 + 3000);
        video1 = gallery.putVideo("video1", T0 + 4000, 2000, 640, 480);
        video2 = gallery.putVideo("video2", T0 + 5000, 61_000, 1280, 720);
        // A zero duration and size make this video unreadable to the scan, which deletes it; that
        // is why the wait below expects two videos, not three.
        broken = gallery.putVideo("broken", T0 + 6000, 0, 0, 0);
        // init starts the scan; the lists fill while waitFor idles and sleeps.
        FileManager.getInstance().init();
        waitFor(() -> FileManager.getInstance().getPictureList().size() == 3
                && FileManager.getInstance().getVideoList().size() == 2, "media scan");
        // The size check can pass before the sort is done; entering the same monitor blocks until
        // the scan lets go, so order assertions see sorted lists.
        synchronized (FileManager.getInstance()) {
            // the scan holds this lock until its list is sorted
        }
    }

    @After
    public void tearDown() {
        // Stops Glide loads this test started so they can't finish into the next test.
        Glide.tearDown();
    }

    /** The gallery button's screen lists pictures and videos, newest first, with thumbnails. */
    @Test
    public void galleryListsPicturesAndVideos() {
        // This local shadows the gallery field; it is the gallery screen, reused below after the
        // picture list finishes.
        Activity gallery = host.start(new Intent(Host.app(), MediaGalleryActivity.class));
        ListActivity pictures = (ListActivity) clickAndFollow(gallery, R.id.btn_media_picture);
        assertEquals("Photos", text(pictures, R.id.tv_title));
        RecyclerView list = pictures.findViewById(R.id.list);
        // Waiting for the third cell's drawable, as well as the count, makes sure thumbnails were
        // loaded for the whole list.
        waitFor(() -> list.getChildCount() == 3
                && ((ImageView) list.getChildAt(2).findViewById(R.id.img_thumbnail)).getDrawable() != null, "thumbnails");
        // Each cell's tag is its BaseFile; position 0 holds pic3, the newest at T0 + 3000.
        assertEquals(pic3.getPath(), ((BaseFile) list.getChildAt(0).getTag()).getFilePath());
        pictures.findViewById(R.id.btn_return).performClick();
        assertTrue(pictures.isFinishing());

        ListActivity videos = (ListActivity) clickAndFollow(gallery, R.id.btn_media_video);
        assertEquals("Videos", text(videos, R.id.tv_title));
        RecyclerView videoList = videos.findViewById(R.id.list);
        waitFor(() -> videoList.getChildCount() == 2, "video list");
        // Durations show as minutes:seconds: video2's 61_000 ms is 1 min 1 s, so 01:01, and
        // video1's 2000 ms shows 00:02.
        assertEquals("01:01", ((TextView) videoList.getChildAt(0).findViewById(R.id.tv_info)).getText().toString());
        assertEquals("00:02", ((TextView) videoList.getChildAt(1).findViewById(R.id.tv_info)).getText().toString());
        assertFalse("the scan deletes a video it can't read", broken.exists());
    }

    /** A tapped picture opens in the viewer, swipes on (looping), and a tap toggles full screen. */
    @Test
    public void photoViewerSwipesAndTogglesFullScreen() {
        // Index 1 of the newest-first grid is pic2, so the viewer shows 2/3.
        Activity viewer = openPicture(1);
        assertEquals("2/3", text(viewer, R.id.tv_image_index));
        View pager = viewer.findViewById(R.id.loop_viewpager);
        // A drag from 80% to 10% of the width moves forward; after 3/3 the looping pager wraps to
        // 1/3.
        String[] forward = {"3/3", "1/3", "2/3"};
        for (String index : forward) {
            swipe(viewer, pager, 0.8f, 0.1f);
            assertEquals(index, text(viewer, R.id.tv_image_index));
        }
        // Dragging from 10% to 80% goes back, wrapping from 1/3 to 3/3.
        String[] back = {"1/3", "3/3", "2/3"};
        for (String index : back) {
            swipe(viewer, pager, 0.1f, 0.8f);
            assertEquals(index, text(viewer, R.id.tv_image_index));
        }

        // Each tap toggles the top bar; tap idles 500 ms after the release.
        tap(viewer, pager);
        assertEquals(View.GONE, viewer.findViewById(R.id.layout_top).getVisibility());
        tap(viewer, pager);
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.layout_top).getVisibility());
    }

    /** A double tap zooms the picture; a drag then pans it, and only at its edge turns the page. */
    @Test
    public void zoomedPictureKeepsTheDrag() {
        Activity viewer = openPicture(0);
        View pager = viewer.findViewById(R.id.loop_viewpager);
        // Two taps 100 ms apart form a double tap, which zooms; the second tap then idles 500 ms.
        tap(viewer, pager, 100);
        tap(viewer, pager, 500);
        // While zoomed the first drag only pans the picture, so the index stays 1/3; the next drag
        // starts at the picture's edge and turns the page.
        swipe(viewer, pager, 0.8f, 0.1f);
        assertEquals("1/3", text(viewer, R.id.tv_image_index));
        swipe(viewer, pager, 0.8f, 0.1f);
        assertEquals("2/3", text(viewer, R.id.tv_image_index));
    }

    /** The viewer's info shows the picture's details; share offers a FileProvider uri to the chooser. */
    @Test
    public void photoInfoAndShare() {
        // Index 0 is pic3; the info dialog shows its name, its 64x48 size and its folder.
        Activity viewer = openPicture(0);
        viewer.findViewById(R.id.btn_detail).performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        List<String> texts = Host.texts(info.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("pic3") && texts.contains("64x48") && texts.contains("DCIM/ACME_Media"));
        info.findViewById(R.id.btn_cancel).performClick();
        assertFalse(info.isShowing());

        // Sharing needs GlobalState's provider authority, which may not be set yet when the viewer
        // opens, so the test waits for it first.
        waitFor(() -> GlobalState.fileProviderAuthority != null, "file provider authority");
        viewer.findViewById(R.id.btn_share).performClick();
        Intent send = chooserIntent(viewer);
        assertEquals("image/*", send.getType());
        assertSharedFile(send, pic3);
    }

    /** A tapped video plays in the player; its top bar follows the controls; it shows its info and shares it. */
    @Test
    public void videoPlaysWithInfoAndShare() {
        // Index 0 of the video list is video2, whose 61_000 ms duration the player reports.
        Activity player = openVideo(0);
        VideoView video = player.findViewById(R.id.player);
        waitFor(() -> video.getCurrentPlayState() == VideoView.STATE_PLAYING, "playing");
        assertTrue(video.isPlaying());
        assertEquals(61_000, video.getDuration());
        View top = player.findViewById(R.id.layout_main_top);
        tap(player, video);
        assertEquals(View.VISIBLE, top.getVisibility());
        // Five seconds of looper time is enough for the controls to hide by themselves.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("the controls hide, the top bar with them", View.GONE, top.getVisibility());
        tap(player, video);
        assertEquals(View.VISIBLE, top.getVisibility());

        // The info dialog's texts are read from its decor view, so its name, size and duration can
        // be checked together.
        player.findViewById(R.id.btn_video_info).performClick();
        List<String> texts = Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("video2") && texts.contains("1280x720") && texts.contains("01:01"));

        waitFor(() -> GlobalState.fileProviderAuthority != null, "file provider authority");
        player.findViewById(R.id.btn_share).performClick();
        Intent send = chooserIntent(player);
        assertEquals("video/*", send.getType());
        assertSharedFile(send, video2);
    }

    /** Selected pictures go after the system's delete prompt is allowed, and the list follows. */
    @Test
    public void listDeletesSelectedThroughSystemPrompt() {
        ListActivity list = openList(R.id.btn_media_picture);
        RecyclerView grid = list.findViewById(R.id.list);
        // Entering select mode turns the select button's text to Cancel.
        list.findViewById(R.id.btn_select).performClick();
        assertEquals("Cancel", text(list, R.id.btn_select));
        // Cells 0 and 2 are pic3 and pic1; pic2, in between, must survive.
        grid.getChildAt(0).performClick();
        grid.getChildAt(2).performClick();
        // In select mode this button starts the delete, then the app's confirm dialog comes before
        // the system prompt.
        list.findViewById(R.id.btn_detail).performClick();
        clickDialogOk();
        gallery.answerDeletePrompt(list, true);

        assertFalse(pic3.exists());
        assertFalse(pic1.exists());
        assertTrue(pic2.exists());
        ListActivity shown = (ListActivity) GlobalState.runningActivity; // rebuilt after the prompt's result
        RecyclerView shownGrid = shown.findViewById(R.id.list);
        waitFor(() -> shownGrid.getChildCount() == 1, "list follows");
        assertEquals(pic2.getPath(), ((BaseFile) shownGrid.getChildAt(0).getTag()).getFilePath());
        assertEquals(1, FileManager.getInstance().getPictureList().size());
    }

    /**
     * Delete asks nothing with nothing selected; a denied prompt (one video) keeps the files and their entries;
     * deleting them all (a new prompt, both videos) leaves the empty list.
     */
    @Test
    public void listDeleteWithNothingSelectedDeniedThenAll() {
        ListActivity list = openList(R.id.btn_media_video);
        list.findViewById(R.id.btn_select).performClick();
        // Capturing the latest dialog lets the next assertion prove that the delete click showed
        // no new one.
        Dialog before = ShadowDialog.getLatestDialog();
        list.findViewById(R.id.btn_detail).performClick();
        assertEquals(before, ShadowDialog.getLatestDialog());

        // Denying the prompt must leave both files on disk and both entries in the manager.
        delete(list, 1, false);
        assertTrue(video1.exists() && video2.exists());
        assertEquals(2, FileManager.getInstance().getVideoList().size());

        list = (ListActivity) GlobalState.runningActivity; // the list rebuilds after the prompt's result
        // The rebuilt list starts with nothing selected, so both cells are selected again and a
        // new prompt is answered.
        delete(list, 2, true);
        assertFalse(video1.exists() || video2.exists());
        assertEquals(0, FileManager.getInstance().getVideoList().size());
        list = (ListActivity) GlobalState.runningActivity;
        // An empty list shows the img_none placeholder.
        assertEquals(View.VISIBLE, list.findViewById(R.id.img_none).getVisibility());
        RecyclerView grid = list.findViewById(R.id.list);
        waitFor(() -> grid.getChildCount() == 0, "empty list");
    }

    /** Deleting every picture of a freshly opened list (no rebuild follows) tells the grid's adapter. */
    @Test
    public void listDeleteOfAllTellsTheGrid() {
        ListActivity list = openList(R.id.btn_media_picture);
        RecyclerView grid = list.findViewById(R.id.list);
        // An array holds the flag so the anonymous observer can set it.
        boolean[] told = {false};
        // Either a full change or a range removal counts as telling the grid.
        grid.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                told[0] = true;
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                told[0] = true;
            }
        });
        delete(list, 3, true);
        assertEquals(0, FileManager.getInstance().getPictureList().size());
        assertTrue("the grid is told its cells went", told[0]);
    }

    /** Selects the first count items and deletes them, answering the prompt with allow. */
    private void delete(ListActivity list, int count, boolean allow) {
        RecyclerView grid = list.findViewById(R.id.list);
        // In select mode the button reads Cancel; it is clicked only when it doesn't, so select
        // mode is not toggled off by a second click.
        if (!"Cancel".equals(text(list, R.id.btn_select))) {
            list.findViewById(R.id.btn_select).performClick();
        }
        for (int i = 0; i < count; i++) {
            // Selects the first count cells, so the grid must have at least count children laid
            // out.
            grid.getChildAt(i).performClick();
        }
        list.findViewById(R.id.btn_detail).performClick();
        clickDialogOk();
        gallery.answerDeletePrompt(list, allow);
    }

    /** Deleting in the photo viewer removes the picture and reopens the viewer at the previous one. */
    @Test
    public void photoViewerDeleteReopensAtPrevious() {
        // Index 2 is pic1, the oldest, shown as 3/3; after it goes, the viewer reopens at the
        // previous picture, the last of two, so 2/2.
        Activity viewer = openPicture(2);
        viewer.findViewById(R.id.btn_delete).performClick();
        clickDialogOk();
        gallery.answerDeletePrompt(viewer, true);

        assertFalse(pic1.exists());
        assertEquals(2, FileManager.getInstance().getPictureList().size());
        assertTrue(viewer.isFinishing());
        // The viewer finishes and starts a new viewer; follow returns that new activity.
        Activity reopened = host.follow();
        assertTrue(reopened instanceof PhotoViewerLandscapeActivity);
        assertEquals("2/2", text(reopened, R.id.tv_image_index));
    }

    /** Deleting in the video player removes the video and closes the player. */
    @Test
    public void videoPlayerDeleteRemovesVideo() {
        // Index 0 is video2, the one the delete must remove.
        Activity player = openVideo(0);
        player.findViewById(R.id.btn_delete).performClick();
        clickDialogOk();
        gallery.answerDeletePrompt(player, true);

        assertFalse(video2.exists());
        assertEquals(1, FileManager.getInstance().getVideoList().size());
        assertTrue(player.isFinishing());
    }

    // --- helpers ---

    private ListActivity openList(int button) {
        // Each call starts a new gallery screen, so a test can open several lists without state
        // from one carrying over.
        Activity gallery = host.start(new Intent(Host.app(), MediaGalleryActivity.class));
        ListActivity list = (ListActivity) clickAndFollow(gallery, button);
        RecyclerView grid = list.findViewById(R.id.list);
        // Waits for the first cell so callers can click cells by position at once.
        waitFor(() -> grid.getChildCount() > 0, "list shown");
        return list;
    }

    /**
     * The index is a position in the newest-first grid: 0 is pic3, 2 is pic1.
     */
    private Activity openPicture(int index) {
        ListActivity list = openList(R.id.btn_media_picture);
        RecyclerView grid = list.findViewById(R.id.list);
        return clickAndFollow(grid.getChildAt(index));
    }

    private Activity openVideo(int index) {
        ListActivity list = openList(R.id.btn_media_video);
        RecyclerView grid = list.findViewById(R.id.list);
        return clickAndFollow(grid.getChildAt(index));
    }

    private Activity clickAndFollow(Activity activity, int id) {
        return clickAndFollow(activity.findViewById(id));
    }

    private Activity clickAndFollow(View view) {
        // Clicks, runs the posted work, then returns what the click started; the assertion fails
        // the test if nothing was started.
        view.performClick();
        Host.idle();
        Activity next = host.follow();
        assertNotNull("nothing started", next);
        return next;
    }

    /**
     * Confirms the latest dialog, which must be showing, with its OK view, then runs the work the
     * click posted.
     */
    private static void clickDialogOk() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.tv_ok).performClick();
        Host.idle();
    }

    private static Intent chooserIntent(Activity activity) {
        // The share is started for a result as a chooser that wraps the ACTION_SEND intent in
        // EXTRA_INTENT; the send must grant read access to its uri.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        return send;
    }

    /** The shared uri is the FileProvider's, and the provider gives the file's name and size for it. */
    private static void assertSharedFile(Intent send, File file) {
        // The uri must be content and carry this exact authority; querying it through the resolver
        // must give back the file's own name and byte size.
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("content", uri.getScheme());
        assertEquals("com.drasano.idepstech.fileprovider", uri.getAuthority());
        try (Cursor cursor = Host.app().getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(file.getName(), cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            assertEquals(file.length(), cursor.getLong(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A finger drags across the view from one fraction of its width to another. */
    private void swipe(Activity activity, View view, float from, float to) {
        // Fractions are of the view's width, at its vertical middle: a drag from 0.8 to 0.1 moves
        // 10 steps of 10 ms, step 5 at 0.45 of the width.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(activity, down, MotionEvent.ACTION_DOWN, at[0] + view.getWidth() * from, y);
        for (int i = 1; i <= 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            touch(activity, down, MotionEvent.ACTION_MOVE, at[0] + view.getWidth() * (from + (to - from) * i / 10), y);
        }
        touch(activity, down, MotionEvent.ACTION_UP, at[0] + view.getWidth() * to, y);
        // A second of looper time lets the fling settle before the frame is drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        host.show(activity); // a frame: the pager finishes its scroll
    }

    private void tap(Activity activity, View view) {
        tap(activity, view, 500);
    }

    /** A finger taps the middle of the view; then the clock runs on for after ms. */
    private void tap(Activity activity, View view, long after) {
        // The finger stays down 50 ms before lifting at the same point.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(activity, down, MotionEvent.ACTION_DOWN, x, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        touch(activity, down, MotionEvent.ACTION_UP, x, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(after));
    }

    private static void touch(Activity activity, long down, int action, float x, float y) {
        // Every event shares the gesture's down time so the view treats them as one gesture;
        // recycle returns the event to the pool once dispatched.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Idles the main looper (clock included) until the condition holds, for at most 10 s. */
    private static void waitFor(BooleanSupplier condition, String what) {
        // The deadline is wall-clock time; each pass moves the looper 10 ms and also sleeps 10 ms
        // for real so work on other threads can progress, and an interrupt fails the test.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
