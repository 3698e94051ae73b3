package es.zaltaren.sdk.internal.logging;

import es.zaltaren.sdk.utils.support.BundleUtils;
import es.zaltaren.sdk.utils.support.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * - Accumulate lines passed to {@link #append} on an internal buffer, and write the data to a
 * CSV file at most once per second.
 * - writeSample builds a line and passes it to {@link #append}.
 */
public class BufferedLogWriter {

    private static final String TAG = BufferedLogWriter.class.getSimpleName();
    private List<String> buffer = new ArrayList<>();
    boolean enabled;
    private long lastFlushTime;
    private File file;

    BufferedLogWriter() {
    }

    /**
     * Writes whatever is buffered and disables the writer. The buffer is cleared afterwards.
     */
    final synchronized void flush() {
        writeLines(buffer);
        buffer.clear();
        enabled = false;
    }

    /**
     * Append data from the provided list to the file, one line per member.
     */
    private void writeLines(final List<String> data) {
        // lastFlushTime of 0 or a null file means startSession has not run. In that case the lines
        // are dropped without being written.
        if (lastFlushTime == 0 || file == null) {
            return;
        }
        Integer.valueOf(data.size());
        // Opened in append mode, so each write adds to the file instead of replacing it. On
        // IOException those lines are lost.
        try (FileOutputStream outputStream = new FileOutputStream(file, true)) {
            for (final String s : data) {
                outputStream.write(s.getBytes());
            }
        } catch (IOException e) {
            e.getMessage();
        }
    }

    /**
     * Start a session. This method is expected to be called before any calls to {@link
     * #writeSample}.
     */
    public final synchronized void startSession(final long sessionStartTime) {
        // Seeding with the start time makes writeLines accept writes and holds the first write
        // until one second after the session starts.
        lastFlushTime = sessionStartTime;
        File baseDir = FileUtils.getExternalDir("inertial");
        // For example, a start time of 5000 gives "Inertial_5000_" followed by the formatDate
        // output.
        String filename =
                "Inertial_" + Long.toString(sessionStartTime) + "_" + BundleUtils.formatDate(
                        new Date(sessionStartTime));
        file = new File(baseDir, filename);
        enabled = true;
    }

    final synchronized void append(final String str) {
        buffer.add(str);
        final long now = System.currentTimeMillis();
        // Writes at most once per second. With lastFlushTime at 10000, appends at 10500 are only
        // buffered, and an append at 11000 writes all of them, itself included.
        if (now - lastFlushTime < 1000) {
            return;
        }
        lastFlushTime = now;
        // Switch freshly-accumulated logs with the empty list.
        final List<String> swap = buffer;
        buffer = new ArrayList<>();
        writeLines(swap);
    }

    /**
     * Append a line with data fields separated by commas.
     *
     * @param sensorType The type of sample. Examples: "ACC", "GYRO".
     * @param magnitude  value written after the sample type.
     * @param values     values of the sample.
     * @param timestamp  Timestamp of the sample.
     */
    final void writeSample(final String sensorType, final float magnitude, final float[] values,
                           final long timestamp) {
        if (!this.enabled) {
            return;
        }
        String str =
                Long.toString(timestamp).concat(",").concat(sensorType).concat(",").concat(
                        Float.toString(magnitude));
        for (final float value : values) {
            str = str.concat(",").concat(Float.toString(value));
        }
        str = str.concat("\n");
        append(str);
    }
}
