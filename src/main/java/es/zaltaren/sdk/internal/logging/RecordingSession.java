/*
 * start opens a pair of append streams in logs/tmp, one for ZaltarenMessages and one for
 * Responses, named from the prefix, the session start time, the device ID and an index. Before
 * that, it archives a leftover pair and uploads pending archives. The log methods write only while
 * active. rotateTask, posted on the handler, closes the pair, opens the next index and zips the
 * finished pair into logs; stop does the same once without reopening. Uploads are static: they
 * need setCommunicationClient first, call fetchString, and only on its success post each archive.
 */
package es.zaltaren.sdk.internal.logging;

import android.content.Context;
import android.os.Handler;

import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.communication.fetch.CommunicationService;
import es.zaltaren.sdk.communication.fetch.PostCallback;
import es.zaltaren.sdk.communication.fetch.PostRequester;
import es.zaltaren.sdk.communication.net.service.ApiClient;
import es.zaltaren.sdk.communication.net.service.ResourceLocator;
import es.zaltaren.sdk.utils.support.BundleUtils;
import es.zaltaren.sdk.utils.support.FileUtils;
import es.zaltaren.sdk.utils.support.ZipUtils;
import es.zaltaren.sdk.v1.messages.Messages;
import es.zaltaren.sdk.v1.messages.Responses;
import es.zaltaren.sdk.v1.provider.common.LogSink;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Writes ZaltarenMessages and Responses as length-delimited protobuf into two temp files. Every 15
 * minutes it zips them into logs and uploads the archives there.
 */
public class RecordingSession implements LogSink {

    static final String TAG = RecordingSession.class.getSimpleName();
    private static CommunicationService communicationClient = null;
    private final Context context;
    private final Handler handler;
    private DataOutputStream locStream;
    private FileOutputStream protoStream;
    private String prefix;
    private int sessionIndex;
    private long sessionStart;
    private boolean active;
    private File tmpDir;
    private File logsDir;
    private File locFile;
    private File protoFile;
    /**
     * Reposts itself after 15 * 60 * 1000 = 900000 ms, so rotation continues until stop removes it
     * from the handler.
     */
    private Runnable rotateTask = new Runnable() {
        @Override
        public void run() {
            rotate();
            uploadPendingLogs(context);
            handler.postDelayed(rotateTask, 15 * 60 * 1000);
        }
    };

    public RecordingSession(Context context, String prefix) {
        this.context = context;
        this.prefix = prefix;
        this.tmpDir = FileUtils.getAppDataDir(context, "logs/tmp");
        this.logsDir = FileUtils.getAppDataDir(context, "logs");
        // The no-argument Handler binds to the constructing thread's looper, so the session must
        // be built on a thread that has a Looper, and rotateTask runs on that thread.
        this.handler = new Handler();
    }

    /**
     * Gives prefix_yyyyMMdd-HHmmss_deviceID_index, always from sessionStart, so rotations within
     * one session differ only in the index. When neither the prefix nor the device ID contains an
     * underscore, splitting on "_" yields the 4 parts that uploadFiles checks for.
     */
    private String buildFileBaseName(int sessionIndex) {
        Date date = new Date(sessionStart);
        String dateStr = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ENGLISH).format(date);
        return String.format(Locale.getDefault(), "%s_%s_%s_%d", prefix, dateStr,
                ZaltarenSdk.getDeviceID(), sessionIndex);
    }

    /**
     * Does nothing while offline; only plain files directly in logs are queued, so the tmp
     * subdirectory holding the open streams is skipped.
     */
    public static void uploadPendingLogs(Context ctx) {
        if (!BundleUtils.isOnline(ctx)) {
            return;
        }

        final File logDir = FileUtils.getAppDataDir(ctx, "logs");
        final File[] files = logDir.listFiles();
        final ArrayList<File> fileList = new ArrayList<>();
        for (File file : files) {
            if (file.isFile()) {
                fileList.add(file);
            }
        }
        uploadFiles(fileList);
    }

    public static void setCommunicationClient(CommunicationService communicationClient) {
        RecordingSession.communicationClient = communicationClient;
    }

    /**
     * Uploads a single log file as a multipart attachment; {@link FileUploadCallback} deletes it.
     */
    private static void uploadFile(String prefix, File file) {
        CommunicationService client = communicationClient;
        FileUploadCallback saveCallback = new FileUploadCallback(file);
        PostRequester<byte[]> request =
                new PostRequester<>(client.dataSource, ResourceLocator.LOG_UPLOAD);
        String[] pathParams = {prefix};
        List<File> attachments = Collections.singletonList(file);
        // The prefix taken from the file name fills the path parameter of the LOG_UPLOAD resource.
        String url = request.requestBuilder.resolve(pathParams);
        ApiClient multipartClient = request.client;
        // PostCallback wraps FileUploadCallback, so deletion follows the upload result; the file
        // is the only attachment, under the form field "sim_file[attachment]", with no other
        // fields.
        PostCallback requestCallback = new PostCallback(request, saveCallback);
        multipartClient.uploadFiles(url, Collections.<String, String>emptyMap(), "sim_file[attachment]",
                attachments, requestCallback);
    }

    /**
     * Nothing is posted until fetchString succeeds; if it fails, every file stays on disk for the
     * next call.
     */
    private static synchronized void uploadFiles(final ArrayList<File> files) {
        Integer.valueOf(files.size());
        files.isEmpty();
        final es.zaltaren.sdk.utils.Handler<Object> callback = new es.zaltaren.sdk.utils.Handler<Object>() {
            @Override
            public void onSuccess(Object result) {

                for (File file : files) {
                    String[] parts = file.getName().split("_");
                    if (parts.length != 4 && parts.length != 5) {
                        /*
                        Archives named after buildFileBaseName have 4 elements; names with the
                        extra _loc part have 5.
                         */
                        continue;
                    }
                    // For an archive named "p_D_id_2.zip", parts[0] is "p", the prefix it was
                    // recorded under.
                    uploadFile(parts[0], file);
                }
            }

            @Override
            public void onFailure(es.zaltaren.sdk.error.Error error) {
                error.getMessage();
            }
        };

        communicationClient.fetchString(callback);
    }

    /**
     * Archives all files in files into filename.zip, and deletes the archived files.
     *
     * @param files       files to archive
     * @param zipFilename name of the zip file
     */
    private void archiveAndDelete(File[] files, String zipFilename) {
        // The zip goes into logs rather than tmp, because logs is where uploadPendingLogs looks.
        final String zipPath = new File(logsDir, zipFilename + ".zip").getPath();
        for (File file : files) {
            final File archived = file;
        }
        try {
            ZipUtils.zip(files, new File(zipPath));
            // The originals are deleted only after the zip has been written; an IOException leaves
            // them where they are.
            for (File file : files) {
                final File toDelete = new File(file.getPath());
                toDelete.delete();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void openStreams() {
        Integer.valueOf(sessionIndex);
        // Both names share one base, so start can match a leftover pair by stripping the suffixes;
        // append mode means that reopening an existing name extends that file.
        String fileName = buildFileBaseName(sessionIndex) + ".proto.sim";
        String locFileName = buildFileBaseName(sessionIndex) + "_loc.proto.sim";
        try {
            protoFile = new File(tmpDir, fileName);
            locFile = new File(tmpDir, locFileName);
            protoStream = new FileOutputStream(protoFile, true);
            locStream = new DataOutputStream(new FileOutputStream(locFile, true));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    private synchronized void closeStreams() {
        // The streams are left alone while inactive; stop closes them before clearing active.
        if (!active) {
            return;
        }
        try {
            if (protoStream != null) {
                protoStream.close();
            }
            if (locStream != null) {
                locStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private synchronized void rotate() {
        // The old index and files are captured first so that the archive is named after the pair
        // just finished. For example, with index 1 the _1 files become base_1.zip, while the new
        // streams open under index 2.
        int sessionId = sessionIndex;
        File pfile = protoFile;
        File lfile = locFile;
        synchronized (this) {
            sessionIndex++;
            closeStreams();
            openStreams();
        }
        archiveAndDelete(new File[]{pfile, lfile}, buildFileBaseName(sessionId));
    }

    public final synchronized void stop() {
        if (!active) {
            return;
        }
        // Removes the pending rotation so that no rotate runs after the final archive.
        handler.removeCallbacks(rotateTask);
        closeStreams();
        archiveAndDelete(new File[]{protoFile, locFile},
                buildFileBaseName(sessionIndex));
        active = false;
        uploadPendingLogs(context);
    }

    public final synchronized void start(long sessionStart) {
        this.sessionStart = sessionStart;
        sessionIndex = 1;

        // Check for existing files
        File[] existing = tmpDir.listFiles();
        // Only exactly two files in tmp are treated as a leftover pair; any other count is left
        // alone. listFiles gives no order, so both names are reduced to a base:
        // "a_D_id_1.proto.sim" and "a_D_id_1_loc.proto.sim" both become "a_D_id_1", which then
        // names the zip.
        if (existing.length == 2) {
            File sessionPb = existing[0];
            File locPb = existing[1];
            String bucket = sessionPb.getName().replace("_loc.proto.sim", "").replace(
                    ".proto.sim", "");

            String bucketLoc = locPb.getName().replace("_loc.proto.sim", "").replace(
                    ".proto.sim", "");
            if (bucket.equals(bucketLoc)) {
                // If both files have the same name, they are from the same session, so archive them.
                archiveAndDelete(new File[]{sessionPb, locPb}, bucket);
            }
        }
        // Runs after archiving, so the recovered pair is already in logs when pending files are
        // queued.
        uploadPendingLogs(context);
        openStreams();
        active = true;
        // rotate every 15min
        handler.postDelayed(rotateTask, 15 * 60 * 1000);
    }

    @Override
    public final synchronized void log(Messages.ZaltarenMessage msg) {
        // Messages are dropped while inactive or when opening the stream failed.
        if (!active || protoStream == null) {
            return;
        }
        Long.valueOf(msg.getTimestamp());
        try {
            // ZaltarenMessages go to protoFile and Responses to locFile. Delimited writes let a
            // reader split each stream back into records. A failed write is dropped without
            // notice.
            msg.writeDelimitedTo(this.protoStream);
        } catch (IOException ioe) {
            return;
        }
    }

    @Override
    public final synchronized void log(Responses.Response msg) {
        // The same rule applies to Responses, checked against the second stream.
        if (!active || locStream == null) {
            return;
        }
        Long.valueOf(msg.getTimestamp());
        try {
            msg.writeDelimitedTo(locStream);
        } catch (IOException ioe) {
            return;
        }
    }
}
