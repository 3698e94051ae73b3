/*
 * Caches input streams as plain files named exactly as given under one directory, with no
 * timestamp or expiry. store resolves the target path and schedules the write on AsyncTask's
 * executor, returning before the data is on disk; load opens the file synchronously and wraps the
 * stream in a Calibration. Nothing orders a load after a pending store for the same name.
 */
package es.zaltaren.sdk.communication.net.settings.location;

import android.os.AsyncTask;

import es.zaltaren.sdk.communication.net.Calibration;
import es.zaltaren.sdk.communication.net.storage.FileUtils;
import es.zaltaren.sdk.communication.net.storage.StreamFileStore;
import es.zaltaren.sdk.communication.net.storage.StreamStore;

import java.io.File;
import java.io.InputStream;

public class FileCache implements Cache {

    private static final String TAG = FileCache.class.getSimpleName();
    StreamStore storage;
    private File cacheDir;


    public FileCache(File cacheDir) {
        this(cacheDir, new StreamFileStore());
    }

    private FileCache(File cacheDir, StreamStore storage) {
        this.storage = storage;
        this.cacheDir = cacheDir;
        if (cacheDir != null)
            cacheDir.getAbsolutePath();

        // A missing directory is created here; if that fails, store and load do nothing.
        if ((cacheDir != null) && (!cacheDir.isDirectory())) {
            cacheDir.getAbsolutePath();
            FileUtils.ensureDirectory(cacheDir);
            isDirectoryAvailable();
            cacheDir.getAbsolutePath();
        }
    }

    /**
     * True only for a non-null path that is an existing directory; store and load check this
     * first.
     */
    private boolean isDirectoryAvailable() {
        return (cacheDir != null) && (cacheDir.isDirectory());
    }

    @Override
    public final boolean store(String fileName, Object value) {
        boolean scheduled = false;
        // value must be an InputStream or the cast throws ClassCastException; it is read later on
        // the background thread.
        InputStream inputStream = (InputStream) value;
        if ((isDirectoryAvailable()) && (storage != null)) {
            final File finalFile = FileUtils.findFile(cacheDir, fileName);
            if (finalFile == null) {
                cacheDir.getAbsolutePath();
                return false;
            }
            if (!cacheDir.isDirectory())
                FileUtils.ensureDirectory(cacheDir);
            // FileOutputStream truncates, so a new store replaces any earlier file of the same
            // name; the write's result is dropped and true means only scheduled.
            AsyncTask.execute(() -> storage.write(inputStream, finalFile));
            scheduled = true;
        } else {
            if (cacheDir != null) {
                cacheDir.getAbsolutePath();
            }
        }
        return scheduled;
    }

    @Override
    public final Calibration<InputStream> load(String fileName) {
        if ((isDirectoryAvailable()) && (storage != null)) {
            // findFile only joins the path, so a name never stored still yields a File; the read
            // below returns null for it and load returns null rather than an empty Calibration.
            File expectedFile = FileUtils.findFile(cacheDir, fileName);
            if (expectedFile == null) {
                return null;
            }
            if (!cacheDir.isDirectory())
                FileUtils.ensureDirectory(cacheDir);
            InputStream inputStream = storage.read(expectedFile);
            if (inputStream != null)
                return new Calibration<>(inputStream);
            expectedFile.getName();
            return null;
        } else {
            if (cacheDir != null) {
                cacheDir.getAbsolutePath();
            }
        }
        return null;
    }

    @Override
    public final File getDirectory() {
        return cacheDir;
    }

}
