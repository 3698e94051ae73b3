/*
 * Packs files into a flat zip archive and extracts archives into a folder, in both cases streaming
 * the bytes through IoUtils.copy.
 */
package es.zaltaren.sdk.utils.support;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public final class ZipUtils {

    private ZipUtils() {
    }

    /**
     * Writes the files, by their names, into one zip archive.
     */
    public static void zip(File[] files, File zip) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (File file : files) {
                // Entries take the bare file name, so folder structure is lost, and two files with
                // the same name make ZipOutputStream throw a duplicate-entry ZipException.
                out.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    IoUtils.copy(in, out);
                }
                out.closeEntry();
            }
        }
    }

    /**
     * Extracts the archive into the folder.
     *
     * @return the paths of the extracted files, or an empty list when the archive can't be read.
     */
    public static List<String> unzip(String zipPath, String dstDir) {
        List<String> paths = new ArrayList<>();
        File dst = new File(dstDir);
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipPath))) {
            // The canonical root ends with a separator so that a sibling folder such as "data2"
            // does not pass the prefix test for "data".
            String root = dst.getCanonicalPath();
            if (!root.endsWith(File.separator)) {
                root += File.separator;
            }
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File file = new File(dst, entry.getName());
                String path = file.getCanonicalPath();
                // Skips entries whose canonical path leaves the destination folder, such as
                // "../x"; the second test admits an entry that resolves to the folder itself.
                if (!path.startsWith(root) && !(path + File.separator).equals(root)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Creates missing parent folders, since a file entry may arrive without entries
                // for its directories.
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    IoUtils.copy(in, out);
                }
                paths.add(file.getPath());
            }
        } catch (IOException e) {
            // Files extracted before the failure stay on disk and in the returned list.
            e.printStackTrace();
        }
        return paths;
    }
}
