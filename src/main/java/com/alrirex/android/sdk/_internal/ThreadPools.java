package com.alrirex.android.sdk._internal;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The background threads of the positioning layer and the session log. The session log and
 * everything passed to {@link #execute} run in order on one thread.
 */
public final class ThreadPools {
    /**
     * Runs the log uploads.
     */
    public static ExecutorService uploadExecutor =
            Executors.newSingleThreadExecutor(SdkUtils.threadFactory("IAUpload", Thread.MIN_PRIORITY));
    private static final ExecutorService logExecutor =
            Executors.newSingleThreadExecutor(SdkUtils.threadFactory("IALog", Thread.MIN_PRIORITY));

    public final SessionLog sessionLog;

    public ThreadPools(Context context) {
        sessionLog = new SessionLog(new File(context.getCacheDir(), "com.alrirex.log.cache"));
    }

    public static void execute(Runnable task) {
        logExecutor.execute(task);
    }

    /**
     * Closes the named log file if it is the one being written; the next record opens a new file.
     */
    public void closeLogFile(String fileName) {
        sessionLog.close(fileName);
    }

    /**
     * Session records, one line each, in files of the log cache folder named after the time they
     * were opened.
     */
    public static final class SessionLog {
        private final File folder;
        private String activeLogFile;
        private Writer writer;

        SessionLog(File folder) {
            this.folder = folder;
        }

        /**
         * The file being written once all earlier log work is done, or null when none is open.
         */
        public String getActiveLogFile() {
            Future<String> name = logExecutor.submit(() -> activeLogFile);
            try {
                return name.get();
            } catch (InterruptedException | ExecutionException e) {
                return null;
            }
        }

        public void write(final String record) {
            execute(() -> {
                try {
                    if (writer == null) {
                        folder.mkdirs();
                        activeLogFile = "session_" + System.currentTimeMillis();
                        writer = new FileWriter(new File(folder, activeLogFile), true);
                    }
                    writer.write(record);
                    writer.write('\n');
                    writer.flush();
                } catch (IOException e) {
                    LogLevels.log("ThreadPools", "Could not write the session log: " + e);
                }
            });
        }

        void close(String fileName) {
            if (writer == null || !activeLogFile.equals(fileName)) {
                return;
            }
            try {
                writer.close();
            } catch (IOException e) {
                LogLevels.log("ThreadPools", "Could not close the session log: " + e);
            }
            writer = null;
            activeLogFile = null;
        }
    }
}
