/*
 * Static helpers for the cache directories: creating directories, resolving a name under a
 * directory, listing entries whose names contain some text, and deleting trees. The synchronized
 * methods lock on the FileUtils class, so creation and deletion from different threads don't
 * interleave; findFile and listFiles take no lock.
 */
package es.zaltaren.sdk.communication.net.storage;

import java.io.File;
import java.io.FilenameFilter;

public final class FileUtils {

    private static final String TAG = FileUtils.class.getSimpleName();

    /**
     * Creates filePath as a directory under cacheDir, not as a file, and returns it.
     */
    public static synchronized File getOrCreateFile(File cacheDir, String filePath) {

        File file = new File(cacheDir, filePath);
        if (!file.isDirectory())
            ensureDirectory(file);
        return file;
    }

    public static synchronized void ensureDirectory(File file) {
        // mkdirs returns false when the directory already exists, hence the isDirectory check; the
        // outcome is not reported to the caller.
        if (!file.mkdirs() && !file.isDirectory() && file != null) {
            file.getAbsolutePath();
        }
    }

    /**
     * Only joins the paths; the returned File may not exist, so callers must cope with a missing
     * file.
     */
    public static File findFile(File cacheDir, final String fileName) {
        if ((cacheDir != null) && (fileName != null) && cacheDir.exists() && cacheDir.isDirectory()) {
            return new File(cacheDir, fileName);
        }
        return null;
    }

    /**
     * Children go first because File.delete removes only empty directories; failed deletions are
     * ignored.
     */
    public static synchronized void deleteRecursively(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            File[] files = fileOrDirectory.listFiles();
            if (files != null) {
                for (File child : files)
                    deleteRecursively(child);
            }
        }
        fileOrDirectory.delete();
    }

    /**
     * fileName may hold separators: the search runs in its parent under dir and matches by
     * substring, so "a.json_" also matches "xa.json_5" and callers filter further. A failed
     * listing returns an empty array.
     */
    public static File[] listFiles(File dir, final String fileName) {
        File destinationPath = new File(dir, fileName);
        final File path = destinationPath.getParentFile();
        final String name = destinationPath.getName();

        File[] files = path.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return (filename.contains(name));
            }
        });

        if (files == null)
            files = new File[0];


        return files;
    }

}
