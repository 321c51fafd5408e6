package com.torrelin.baselib;

import com.torrelin.baselib.utils.DDLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Copies the app's log (logcat, which shows an app only its own lines) into a file of the log
 * folder, one file per start named by the start time: log-yyyyMMdd-HHmmss.txt.
 */
public class LogSaveManager {

    private static volatile LogSaveManager instance = null;

    private String logPath;
    private volatile boolean isRunning = false;

    private LogSaveManager() {
    }

    public static LogSaveManager getInstance() {
        if (instance == null) {
            synchronized (LogSaveManager.class) {
                if (instance == null) {
                    instance = new LogSaveManager();
                }
            }
        }
        return instance;
    }

    public boolean isRunning() {
        return isRunning;
    }

    public void setLogPath(String logPath) {
        this.logPath = logPath;
    }

    /**
     * Reads logcat on its own thread until logcat ends; isRunning is true meanwhile, so a failed
     * start can be tried again.
     */
    public synchronized void start() {
        if (isRunning) {
            return;
        }
        isRunning = true;
        final File logFile = new File(logPath, "log-"
                + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date()) + ".txt");
        new Thread(new Runnable() {
            @Override
            public void run() {
                Process process = null;
                try {
                    process = new ProcessBuilder("logcat", "-v", "time").redirectErrorStream(true).start();
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                         Writer writer = new FileWriter(logFile, true)) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            writer.write(line);
                            writer.write('\n');
                            writer.flush();
                        }
                    }
                } catch (Exception e) {
                    DDLog.e("log save stopped:" + e.getMessage());
                } finally {
                    if (process != null) {
                        process.destroy();
                    }
                    isRunning = false;
                }
            }
        }, "LogSaveManager").start();
    }
}
