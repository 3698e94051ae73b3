/*
 * Caches input streams as files in one directory, tagging each stored name with the time it was
 * written. store picks a target path of the form name_millis and schedules, on AsyncTask's
 * executor, a task that deletes earlier copies and writes the stream; load returns the first
 * matching copy with a flag saying whether its age has reached the configured cache max age. The
 * write task and load both lock this instance, so a load never runs between a task's delete and
 * its write. File handling goes through FileUtils and the StreamStore.
 */
package es.zaltaren.sdk.communication.net.settings.location;

import android.os.AsyncTask;

import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.communication.net.Calibration;
import es.zaltaren.sdk.communication.net.storage.FileUtils;
import es.zaltaren.sdk.communication.net.storage.StreamFileStore;
import es.zaltaren.sdk.communication.net.storage.StreamStore;

import java.io.File;
import java.io.InputStream;

public class ExpiringFileCache implements Cache {

    /**
     * Entries are stored as name_timestamp. Storing an entry deletes the older files whose
     * name contains the same name; the timestamp decides whether a loaded entry needs an update.
     **/
    static final String TAG = ExpiringFileCache.class.getSimpleName();
    StreamStore storage;
    private File cacheDir;


    public ExpiringFileCache(File cacheDir) {
        // Reads and writes go through a StreamFileStore.
        this(cacheDir, new StreamFileStore());
    }

    private ExpiringFileCache(File cacheDir, StreamStore storage) {
        this.storage = storage;
        this.cacheDir = cacheDir;
        if (cacheDir != null)
            cacheDir.getAbsolutePath();
        // A missing directory is created here; with a null directory store returns false and load
        // returns null.
        if ((cacheDir != null) && (!cacheDir.isDirectory())) {
            cacheDir.getAbsolutePath();
            FileUtils.ensureDirectory(cacheDir);
            if (cacheDir != null)
                cacheDir.isDirectory();
            cacheDir.getAbsolutePath();
        }
    }


    @Override
    public final boolean store(String fileName, Object value) {
        boolean scheduled = false;
        // value must be an InputStream or the cast throws ClassCastException; the stream is
        // consumed later on the background thread, so it has to stay open until then.
        InputStream inputStream = (InputStream) value;
        if ((cacheDir != null) && cacheDir.exists()) {

            // e.g. fileName "cal/a.json" written at millisecond 1234 targets "cal/a.json_1234"
            // under cacheDir.
            File finalFile = FileUtils.findFile(cacheDir, fileName + '_' + System.currentTimeMillis());
            if (finalFile == null) {
                return scheduled;
            }

            AsyncTask.execute(new Runnable() {
                @Override
                public final void run() {
                    // Keeps only the last path segment, e.g. "cal/a.json" gives "a.json", because
                    // the listing matches bare file names in the parent directory.
                    String toSearch = fileName.split("/")[fileName.split("/").length - 1];

                    // Deletion runs before the write. Only older timestamped copies, named
                    // toSearch followed by '_', are deleted.
                    synchronized (ExpiringFileCache.this) {
                        File[] files = FileUtils.listFiles(finalFile.getParentFile(), toSearch);
                        for (File file : files) {
                            if (file.getName().startsWith(toSearch + '_')) {
                                FileUtils.deleteRecursively(file);
                            }
                        }
                        storage.write(inputStream, finalFile);
                    }
                }
            });
            // true means the write was scheduled, not that it succeeded; the write's result is not
            // reported.
            scheduled = true;
        }
        return scheduled;
    }


    @Override
    public final synchronized Calibration<InputStream> load(String fileName) {
        if ((cacheDir != null) && cacheDir.exists()) {
            // Takes the first listed file named fileName followed by '_'. File.listFiles gives no
            // order, so with several matches any one may come back.
            File expectedFile = findEntry(fileName);
            if (expectedFile == null) {
                return null;
            }
            boolean requiresUpdate = true;
            // The age comes from the text after ".json_": "a.json_1000" read at millisecond 61000
            // is 60000 ms old and needs an update when the max age is 60000 or less. Names without
            // ".json_" always count as needing an update.
            String[] split = expectedFile.getName().split(".json_");
            if (split.length > 1) {
                long cacheTimeInMs = System.currentTimeMillis() - Long.parseLong(split[1]);
                requiresUpdate = cacheTimeInMs >= ZaltarenSdk.configuration().getCacheMaxAge();
            }

            // With StreamFileStore, read returns null if the file cannot be opened, and that null
            // is wrapped as it is.
            return new Calibration<>(storage.read(expectedFile), requiresUpdate);
        }
        return null;
    }

    @Override
    public final File getDirectory() {
        return cacheDir;
    }

    /**
     * Lists entries of fileName's parent directory whose names contain its last segment plus '_',
     * then keeps the first that starts with it, so "a.json" skips "xa.json_5" and returns
     * "a.json_5".
     */
    private File findEntry(String fileName) {
        String prefix = new File(fileName).getName() + '_';
        for (File file : FileUtils.listFiles(cacheDir, fileName + '_')) {
            if (file.getName().startsWith(prefix)) {
                return file;
            }
        }
        return null;
    }

}
