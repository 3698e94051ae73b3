/*
 * Static file helpers. They resolve and create app-private and external-storage folders, copy a
 * file out to external storage, read and write whole files, check existence, and walk or delete
 * directory trees. writeBytes and readText swallow I/O errors and return nothing or partial text,
 * while copyToExternal propagates them to the caller.
 */
package es.zaltaren.sdk.utils.support;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.channels.FileChannel;

public final class FileUtils {
    private static final String LOG_TAG = FileUtils.class.getSimpleName();

    public static File getAppDataDir(Context ctx, String folderName) {
        // Folders live under data/<folderName> inside the app-private directory from
        // Context.getDir, and are created when missing.
        File appDir = ctx.getDir("situmsdk", Context.MODE_PRIVATE);
        File dataDir = new File(appDir, "data");
        dataDir.mkdirs();
        File folder = new File(dataDir, folderName);
        if (!(folder.isDirectory() && folder.exists())) {
            folder.mkdirs();
        }
        return folder;
    }

    /**
     * @return null if external storage is not mounted. The path to the folder otherwise
     */
    public static File getExternalDir(String folderName) {

        // External storage is used only when its state is mounted; otherwise the caller gets null.
        String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            return null;
        } else {
            File base = Environment.getExternalStorageDirectory();
            File zaltarenBase = new File(base, "zaltaren");
            zaltarenBase.mkdirs();
            File folder = new File(zaltarenBase, folderName);
            folder.mkdirs();
            return folder;
        }
    }

    static void printTree(File file) {
        printTreeAtDepth(file, 0);
    }

    private static void printTreeAtDepth(File file, int depth) {
        if (file.isDirectory()) {

            for (File child : file.listFiles()) {

                // The indent is depth*4+1 spaces, so depth 2 gives 9. Each entry is labelled "-/"
                // for a directory or "- " for a file, and only directories are descended into.
                String indent = String.format("%" + (depth*4 + 1) + "s","");

                String d = indent + "-";
                if (child.isDirectory()) d += "/";
                else d += " ";
                d += child.getName();
                if (child.isDirectory()) printTreeAtDepth(child, depth + 1);
            }
        }
    }

    /**
     * Copies the file by channel transfer into the external folder under the same name, then
     * deletes the source. The source is also deleted when external storage is not mounted and
     * nothing was copied.
     */
    public static void copyToExternal(File file, String folderName) throws IOException {
        File externalDir = getExternalDir(folderName);
        if (externalDir != null) {

            File dest = new File(externalDir, file.getName());

            FileInputStream inputStream = new FileInputStream(file);
            FileChannel inChannel = inputStream.getChannel();
            FileChannel outChannel = null;

            try {
                FileOutputStream outputStream = new FileOutputStream(dest);
                outChannel = outputStream.getChannel();
                inChannel.transferTo(0, inChannel.size(), outChannel);
            } finally {
                if (inChannel != null) inChannel.close();
                if (outChannel != null) outChannel.close();
            }
        }

        file.delete();
    }

    public static void writeBytes(File file, byte[] bytes) {
        try {
            FileOutputStream out;
            out = new FileOutputStream(file);
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
        } catch (IOException e) { }
    }

    public static boolean allExist(File... files) {
        for (File file : files) {
            // Any null or missing file makes the result false. An empty argument list gives true.
            if (!(file != null && file.exists())) return false;
        }
        return true;
    }

    /**
     * Reads in 4 KB chunks. A missing file or a read error returns whatever text was gathered so
     * far, possibly empty.
     */
    public static String readText(File file) {

        char[] buf = new char[4 * 1024];
        StringBuilder text = new StringBuilder();

        try {
            FileReader fr = new FileReader(file);
            try {
                int n;
                while ((n = fr.read(buf)) > 0) {
                    text.append(buf, 0, n);
                }
            } finally {
                fr.close();
            }
        } catch (IOException e) {
        }

        return text.toString();
    }

    /**
     * Depth first: children are deleted before their parent, so each directory is empty when its
     * own delete runs.
     */
    static void deleteRecursively(File file) {

        if (file.isDirectory()) {
            for (File child : file.listFiles()) deleteRecursively(child);
        }
        file.delete();
    }

}
