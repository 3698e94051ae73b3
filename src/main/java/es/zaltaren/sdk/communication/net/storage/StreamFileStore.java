/*
 * Copies input streams to files and opens files as input streams for the caches. write returns
 * whether the copy and the close both succeeded and deletes the file otherwise; read returns null
 * instead of throwing when the file is absent, not a regular file, or cannot be opened.
 */
package es.zaltaren.sdk.communication.net.storage;

import es.zaltaren.sdk.utils.support.IoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamFileStore implements StreamStore {
    private static final String TAG = StreamFileStore.class.getSimpleName();


    @Override
    public final boolean write(InputStream inputStream, File file) {
        // A null file or stream returns true with nothing written.
        if ((file == null) || (inputStream == null)) {
            return true;
        }

        // Parent directories are created first so opening the output stream does not fail on a
        // missing path.
        FileUtils.ensureDirectory(file.getParentFile());
        FileOutputStream fileOutputStream = null;
        boolean copied = false;
        try {
            fileOutputStream = new FileOutputStream(file);
            IoUtils.copy(inputStream, fileOutputStream);
            copied = true;
        } catch (IOException e) {
            file.getAbsolutePath();
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    file.getAbsolutePath();
                    // A failed close also counts as a failed copy, so the file is deleted below.
                    copied = false;
                }
            }
        }
        // A non-null output stream means the file was opened, and so created, before the failure;
        // only then is it deleted.
        if (!copied && (fileOutputStream != null)) {
            file.delete();
        }
        return copied;
    }

    @Override
    public final InputStream read(File file) {
        InputStream stream = null;
        if (file == null) {
            return stream;
        }

        if (!file.exists() || !file.isFile()) {
            file.getAbsolutePath();
            return stream;
        }

        try {
            // The caller owns the returned stream and has to close it.
            stream = new FileInputStream(file);
            return stream;

        } catch (FileNotFoundException e) {
            file.getAbsolutePath();
            return stream;
        }
    }

}
