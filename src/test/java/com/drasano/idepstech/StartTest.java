/*
 * Drives the app's start under Robolectric: what application startup leaves in GlobalState and in
 * the default crash handler, that an uncaught exception ends up in a crash file FileManager lists,
 * and the launcher's route through the registration screen to MainActivity. Going by how the tests
 * use them, host.start opens a screen from an intent and host.follow opens the screen the last one
 * asked for. Registration choices persist through SPHelper, so a second launcher start in the same
 * test sees them. tearDown empties the app's activity stack so one test's screens do not carry
 * into the next.
 */
package com.drasano.idepstech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import com.drasano.idepstech.host.Host;
import com.drasano.idepstech.utils.ActivityController;
import com.drasano.idepstech.utils.CrashHandler;
import com.drasano.idepstech.utils.FileManager;
import com.torrelin.baselib.SPHelper;
import com.torrelin.baselib.config.GlobalState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The start: the application, the launcher's LaunchActivity → SplashActivity → RegisterActivity or MainActivity,
 * and the registration screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * JUnit makes a new instance for each test method, so each test gets its own Host.
     */
    private final Host host = new Host();

    @After
    public void tearDown() {
        // This ActivityController is the app's own stack holder, not Robolectric's; clearing it
        // keeps activities of an earlier test from counting in the next one.
        ActivityController.getInstance().getActivityStack().clear();
    }

    @Test
    public void applicationStartPicksFormatVersionAndFileProvider() throws Exception {
        // onCreate: the host's H.264 encoder lists planar YUV first
        assertEquals(GlobalState.YUV_FORMAT.YUV420, GlobalState.supportFormat);
        // Startup must have installed CrashHandler as the JVM-wide default uncaught-exception
        // handler.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        // InitializeThread: the manifest's version name replaces onCreate's fixed string
        String versionName = Host.app().getPackageManager().getPackageInfo(Host.app().getPackageName(), 0).versionName;
        // One 5-second budget covers both waits below, because the version and the authority are
        // set off the test thread, in no fixed order relative to the test.
        long deadline = System.currentTimeMillis() + 5000;
        // Polls every 20 ms; on timeout the loop just ends and the assertion below fails showing
        // the last value seen.
        while (!versionName.equals(GlobalState.appVersion) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals(versionName, GlobalState.appVersion);
        // Reuses the same deadline, so whatever time the version wait used comes out of this one.
        while (GlobalState.fileProviderAuthority == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        // the authority is the manifest's FileProvider: files can be shared through it
        Uri uri = FileProvider.getUriForFile(Host.app(), GlobalState.fileProviderAuthority, new File(Host.app().getCacheDir(), "a.jpg"));
        assertEquals("content://" + GlobalState.fileProviderAuthority + "/cache/a.jpg", uri.toString());
    }

    @Test
    public void crashIsWrittenWhereFileManagerFindsIt() throws Exception {
        // the phone's own handler, under the app's one (installed as MyApplication.onCreate does, once
        // for each application this JVM starts: it must not end up handing crashes on to itself)
        List<Throwable> handedOn = new CopyOnWriteArrayList<>();
        // Plays the platform handler that CrashHandler.init records and hands each crash on to;
        // the copy-on-write list lets the crashing thread add while the test thread reads.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
        CrashHandler.getInstance().init(Host.app());
        // The second init must keep the lambda above as the next handler, which the size check of
        // exactly one below proves.
        CrashHandler.getInstance().init(Host.app());
        // nanoTime makes the message unique, so a crash file left by another run cannot match.
        String message = "crash-" + System.nanoTime();
        Thread thread = new Thread(() -> {
            throw new IllegalStateException(message);
        });
        thread.start();
        // The default handler runs on the crashing thread before it ends, so once join returns
        // within 5 s the log is written and the throwable handed on.
        thread.join(5000);
        assertEquals(1, handedOn.size());
        File log = null;
        // Scans every crash file FileManager lists and keeps the last one whose text holds this
        // message; files of other crashes are ignored.
        for (String path : FileManager.getInstance().getCrashFiles()) {
            if (new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8).contains(message)) {
                log = new File(path);
            }
        }
        // delete both proves the file is on disk and removes it for later runs.
        assertTrue(log != null && log.delete());
    }

    @Test
    public void firstStartRegistersAnEmailThenStartsHome() {
        // Nothing is stored yet, so the launcher chain ends on RegisterActivity.
        Activity register = host.start(Host.launcherIntent());
        assertTrue(register instanceof RegisterActivity);
        EditText email = register.findViewById(R.id.edit_email);
        View tip = register.findViewById(R.id.tv_email_tip);
        email.setText("not-an-address");
        register.findViewById(R.id.btn_enter).performClick();
        assertEquals(View.VISIBLE, tip.getVisibility());
        // An invalid address shows the tip, starts no screen and stores no email.
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
        assertNull(SPHelper.getInstance().getEmail());

        // Editing the text hides the tip before any click; the surrounding spaces are trimmed
        // before the address is stored, as the assertions below check.
        email.setText(" user@example.com ");
        assertEquals(View.INVISIBLE, tip.getVisibility());
        register.findViewById(R.id.btn_enter).performClick();
        assertTrue(host.follow() instanceof MainActivity);
        assertEquals("user@example.com", SPHelper.getInstance().getEmail());
        // the next start goes straight home
        assertTrue(host.start(Host.launcherIntent()) instanceof MainActivity);
    }

    @Test
    public void skipStartsHomeNowAndOnNextStart() {
        Activity register = host.start(Host.launcherIntent());
        register.findViewById(R.id.btn_skip).performClick();
        assertTrue(host.follow() instanceof MainActivity);
        assertTrue(SPHelper.getInstance().isSkipRegister());
        assertNull(SPHelper.getInstance().getEmail());
        // Skipping stores the flag without an email, and the flag alone sends the next launcher
        // start straight home.
        assertTrue(host.start(Host.launcherIntent()) instanceof MainActivity);
    }

    @Test
    public void entryScreenDestroyedAfterHomeLeavesHomeRunning() {
        // Set before launch so the chain skips registration and ends on MainActivity.
        SPHelper.getInstance().setSkipRegister(true);
        // Built directly rather than through Host so the test keeps the controller and can drive
        // the entry screen's lifecycle itself.
        org.robolectric.android.controller.ActivityController<LaunchActivity> launch =
                Robolectric.buildActivity(LaunchActivity.class, Host.launcherIntent()).setup();
        Activity home = host.follow();
        assertTrue(home instanceof MainActivity);
        // the phone destroys the finished entry screen once the next ones are up
        launch.pause().stop().destroy();
        // runningActivity must still be home: destroying the older entry screen must not clear or
        // overwrite it.
        assertEquals(home, GlobalState.runningActivity);
    }

    @Test
    public void agreementOpensHelpOnTheRegistrationPdf() {
        Activity register = host.start(Host.launcherIntent());
        register.findViewById(R.id.tv_agreement).performClick();
        Intent help = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        // A default of -1 makes a missing type extra fail this comparison.
        assertEquals(GlobalState.INTENT_REGISTER, help.getIntExtra("type", -1));
        assertFalse(register.isFinishing());
    }
}
