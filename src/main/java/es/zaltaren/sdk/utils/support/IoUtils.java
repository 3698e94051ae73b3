package es.zaltaren.sdk.utils.support;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class IoUtils {

    private IoUtils() {
    }

    /**
     * Copies the stream to its end. Neither stream is closed.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
