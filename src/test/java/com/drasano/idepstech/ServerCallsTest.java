/*
 * Drives MainActivity under Robolectric against servers started through WifiHost and checks what
 * the app sends and how it reacts: an email registered and then bound with a uid, a crash log
 * uploaded and deleted, statistics posted when USB host is missing, logs uploaded from the version
 * label's dialog, and failures when servers are down or answer with an error code. Each test
 * grants permissions and empties the log directory first. tearDown waits until OkHttp's dispatcher
 * has no running or queued call and the main looper is idle, and only then destroys the activity
 * and stops the servers.
 */
package com.drasano.idepstech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.PackageManager;

import com.alibaba.fastjson.JSONObject;
import com.drasano.idepstech.host.Host;
import com.drasano.idepstech.host.WifiHost;
import com.drasano.idepstech.utils.FileManager;
import com.drasano.idepstech.utils.UidUtil;
import com.drasano.idepstech.view.OkDialog;
import com.drasano.idepstech.view.UploadLogDialog;
import com.sun.net.httpserver.HttpServer;
import com.torrelin.baselib.SPHelper;
import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.http.ErrorCode;
import com.torrelin.baselib.http.HttpPresenter;
import com.torrelin.baselib.http.OnResultListener;
import com.torrelin.baselib.okhttp.ClientManager;
import com.torrelin.baselib.permission.PermissionUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standins.ServerStandin;

/** The app's server calls from the home screen, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerCallsTest {

    static {
        WifiHost.settings(); // server.url before the app's server classes load
    }

    /**
     * Set only by startHome; the server-error test never starts the activity, so tearDown checks
     * it for null.
     */
    private ActivityController<MainActivity> home;

    @Before
    public void setUp() {
        // Granted before each test, so the home screen starts with
        // PermissionUtils.MEDIA_AND_CAMERA_PERMISSION already held.
        shadowOf(Host.app()).grantPermissions(PermissionUtils.MEDIA_AND_CAMERA_PERMISSION);
        // Leftover logs are removed so counts such as exactly one dump log or "Uploaded 1 of 1"
        // only see files the current test wrote.
        for (File f : logDir().listFiles()) {
            f.delete();
        }
    }

    @After
    public void tearDown() {
        // Waiting first means no answer from this test arrives after the activity is destroyed or
        // during the next test.
        waitForCalls();
        if (home != null) {
            home.pause().stop().destroy();
        }
        WifiHost.stopAll();
    }

    /**
     * mkdirs runs on every call, so setUp and writeLog work even when the directory does not exist
     * yet; its false result for an existing directory is ignored.
     */
    private static File logDir() {
        File dir = new File(FileManager.getInstance().getLOG_DIR());
        dir.mkdirs();
        return dir;
    }

    /**
     * try-with-resources closes the writer before returning, so the whole text is on disk when the
     * app reads the file.
     */
    private static File writeLog(String name, String text) throws IOException {
        File file = new File(logDir(), name);
        try (FileWriter w = new FileWriter(file)) {
            w.write(text);
        }
        return file;
    }

    /**
     * setup() takes the activity through create, start and resume; Host.idle then runs work posted
     * to the main thread, so start-up calls are issued before this returns.
     */
    private MainActivity startHome() {
        home = Robolectric.buildActivity(MainActivity.class).setup();
        Host.idle();
        return home.get();
    }

    /** Until no request is under way and the answers have reached the main thread. */
    private static void waitForCalls() {
        // Both counts must be zero, because a call still waiting in the dispatcher queue is not
        // counted as running; Host.idle afterwards runs callbacks the answers posted to the main
        // thread.
        WifiHost.waitFor(() -> ClientManager.getInstance().getClient().dispatcher().runningCallsCount() == 0
                && ClientManager.getInstance().getClient().dispatcher().queuedCallsCount() == 0, 10);
        Host.idle();
    }

    @Test
    public void storedEmailIsRegisteredThenBoundWithTheUid() throws IOException {
        ServerStandin server = WifiHost.startServers();
        // Stored before start, so startHome finds an email to register.
        SPHelper.getInstance().setEmail("ann@example.com");
        startHome();

        // The binding comes after registration and the uid fetch, so once one is recorded the
        // preferences should hold both the id and the uid.
        WifiHost.waitFor(() -> !server.bindings.isEmpty(), 20);
        String id = server.users.get("ann@example.com");
        // Uids are recorded per key "1/" + app name; the first one issued under that key is the
        // one the app should keep.
        String uid = server.uids.get("1/" + GlobalState.appName).get(0);
        assertEquals(id, SPHelper.getInstance().getID());
        assertEquals(uid, SPHelper.getInstance().getUID());
        JSONObject binding = server.bindings.get(0);
        assertEquals(id, binding.getString("id"));
        assertEquals(uid, binding.getString("uid"));
    }

    @Test
    public void crashLogPresentAtStartIsUploadedThenDeleted() throws IOException {
        ServerStandin server = WifiHost.startServers();
        // Written before start so start-up finds it; the crashLog- prefix differs from the log-
        // prefix used for ordinary logs below.
        File crash = writeLog("crashLog-20240101_120000.txt", "java.lang.IllegalStateException: boom");
        startHome();

        // Deletion of the file is the sign the upload finished; exactly one dump log with the same
        // name and a matching md5 must then be on the server.
        WifiHost.waitFor(() -> !crash.exists(), 10);
        assertEquals(1, server.dumpLogs.size());
        assertEquals(crash.getName(), server.dumpLogs.get(0).fileName);
        assertTrue(server.dumpLogs.get(0).md5Matches);
    }

    @Test
    public void otgNotSupportedPostsStatistics() throws IOException {
        ServerStandin server = WifiHost.startServers();
        // USB host off, connect type USB and a stored uid: pressing enter device then shows an
        // OkDialog and posts a statistics record with comment_type 1, dev_class "USB" and that
        // uid.
        shadowOf(Host.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, false);
        SPHelper.getInstance().setConnectType(GlobalState.TYPE_USB);
        SPHelper.getInstance().setUID("UID-KNOWN");
        MainActivity activity = startHome();

        activity.findViewById(R.id.btn_enter_device).performClick();
        WifiHost.waitFor(() -> !server.statistics.isEmpty(), 10);
        assertTrue(ShadowDialog.getLatestDialog() instanceof OkDialog);
        JSONObject record = server.statistics.get(0);
        assertEquals(1, record.getIntValue("comment_type"));
        assertEquals("USB", record.getString("dev_class"));
        assertEquals("UID-KNOWN", record.getString("uid"));
    }

    @Test
    public void versionLabelOpensUploadLogDialogWhichUploadsLogs() throws IOException {
        ServerStandin server = WifiHost.startServers();
        File log = writeLog("log-20240101-120000.txt", "I/App: started");
        MainActivity activity = startHome();
        // Start-up calls are finished here so the statistics record waited for below is the one
        // the upload posts.
        waitForCalls();

        activity.findViewById(R.id.tv_version).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof UploadLogDialog);
        dialog.findViewById(R.id.btn_upload).performClick();
        // Statistics are waited on because the record with comment "Log uploaded(<name>)" follows
        // the error report.
        WifiHost.waitFor(() -> !server.statistics.isEmpty(), 10);

        ServerStandin.Upload report = server.errorReports.get(0);
        assertEquals(log.getName(), report.fileName);
        assertTrue(report.md5Matches);
        assertEquals("3", report.fields.get("error_code"));
        assertEquals("Log uploaded(" + log.getName() + ")", server.statistics.get(0).getString("comment"));
        // Host.texts collects the dialog's visible text, where the upload summary appears.
        assertTrue(Host.texts(dialog.getWindow().getDecorView()).contains("Uploaded 1 of 1, failed 0"));
    }

    @Test
    public void withServersDownEachCallFailsQuietly() throws IOException {
        // No server is started in this test, so every call the app makes fails to connect.
        File crash = writeLog("crashLog-20240101_120000.txt", "java.lang.IllegalStateException: boom");
        shadowOf(Host.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, false);
        SPHelper.getInstance().setConnectType(GlobalState.TYPE_USB);
        SPHelper.getInstance().setUID("UID-KNOWN");
        MainActivity activity = startHome();
        waitForCalls();
        assertTrue(crash.exists()); // kept for the next start

        activity.findViewById(R.id.btn_enter_device).performClick();
        waitForCalls();
        assertTrue(ShadowDialog.getLatestDialog() instanceof OkDialog);

        activity.findViewById(R.id.tv_version).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_upload).performClick();
        // Polled on the dialog text because the summary appears only after the failed upload's
        // answer reaches the main thread; the button is then enabled again and the activity keeps
        // running.
        WifiHost.waitFor(() -> Host.texts(dialog.getWindow().getDecorView()).contains("Uploaded 0 of 1, failed 1"), 10);
        assertTrue(dialog.findViewById(R.id.btn_upload).isEnabled());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void serverErrorAnswersReachTheCallersAsFailures() throws IOException {
        // the servers answer every call with an error code and a blank sn
        String url = System.getProperty("server.url");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(url.substring(url.lastIndexOf(':') + 1))), 0);
        // One handler for every path, so all three calls below get the same answer.
        server.createContext("/", exchange -> {
            byte[] answer = "{\"code\":1,\"sn\":\" \"}".getBytes(StandardCharsets.UTF_8);
            // Status 200 with a body, so each failure must come from the code in the body, not
            // from the HTTP status.
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        try {
            File crash = writeLog("crashLog-20240101_120000.txt", "java.lang.IllegalStateException: boom");
            // Copy-on-write because onFailed may run on another thread while waitFor reads the
            // size.
            List<Exception> failures = new CopyOnWriteArrayList<>();
            OnResultListener<String> listener = new OnResultListener<String>() {
                @Override
                public void onSuccess(String data) {
                }

                @Override
                public void onFailed(Exception e) {
                    failures.add(e);
                }
            };
            SPHelper.getInstance().setUID("");
            new UidUtil().getUid(Host.app(), listener);
            HttpPresenter.getInstance().postDumpFile(Host.app(), crash.getPath(), listener);
            HttpPresenter.getInstance().postBadState(Host.app(), ErrorCode.ERROR_CODE_UPLOAD_LOG, crash.getName(), listener);
            // One listener is shared by the three calls; the wait ends once each of them has
            // reported onFailed.
            WifiHost.waitFor(() -> failures.size() == 3, 10);
        } finally {
            // In finally so the port is freed even when the wait or a call throws; 0 stops without
            // delay.
            server.stop(0);
        }
    }
}
