/*
 * Process-wide hook for uncaught exceptions. init keeps the application context and installs the
 * singleton as the default handler, remembering the one set before. On a crash it writes a text
 * report (time, app, device, system, thread name and stack trace) to a time-stamped file in the
 * folder FileManager names. It then passes the exception to the earlier handler, or kills the
 * process when there was none.
 */
package com.drasano.idepstech.utils;

import android.content.Context;
import android.os.Build;

import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.utils.DDLog;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes each uncaught exception to a crashLog-* file in the Logs folder (uploaded by MainActivity
 * on a later start), then hands it on to the handler that was installed before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * volatile for the double-checked creation in getInstance.
     */
    private static volatile CrashHandler instance;

    private Context context;
    /**
     * The handler present before init; when it is null, the process is ended directly after the
     * report.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        if (instance == null) {
            synchronized (CrashHandler.class) {
                if (instance == null) {
                    instance = new CrashHandler();
                }
            }
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
        // Another init in the same process keeps the handler found the first time: chaining to
        // itself would loop.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // A failed write is only logged, so the crash still reaches the earlier handler or ends
        // the process.
        try {
            saveCrashLog(thread, ex);
        } catch (Exception e) {
            DDLog.e("save crash log failed:" + e.getMessage());
        }
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        } else {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        }
    }

    private void saveCrashLog(Thread thread, Throwable ex) throws Exception {
        File logDir = new File(FileManager.getInstance().getLOG_DIR());
        if (!logDir.exists()) {
            logDir.mkdirs();
        }
        Date now = new Date();
        // The name only goes down to the second of the crash, so two crashes in the same second
        // map to one file, and FileWriter overwrites the earlier report.
        String name = FileManager.getInstance().getCRASH_LOG_NAME_PREFIX()
                + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(now) + ".txt";
        File file = new File(logDir, name);
        PrintWriter writer = new PrintWriter(new FileWriter(file));
        // The finally closes the writer even when printing throws, so the file is released before
        // the exception leaves saveCrashLog.
        try {
            writer.println("time: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(now));
            writer.println("app: " + GlobalState.appName + " " + GlobalState.appVersion
                    + " (" + context.getPackageName() + ")");
            writer.println("device: " + Build.MANUFACTURER + "/" + Build.MODEL);
            writer.println("system: Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
            writer.println("thread: " + thread.getName());
            writer.println();
            ex.printStackTrace(writer);
        } finally {
            writer.close();
        }
        DDLog.e("crash log saved:" + file.getAbsolutePath());
    }
}
