/*
 * Drives RecordingSession log uploads against the server from SdkServerTest. A session's log in
 * the app's "logs" directory is zipped, uploaded under logs/<email>/sdk and then deleted locally.
 * A pending file the server refuses is deleted, while one that cannot be sent because the server
 * is stopped stays on disk. Uploads finish asynchronously, so the checks poll with waitUntil while
 * idling the main looper.
 */
package es.zaltaren.sdk.internal.logging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import es.zaltaren.sdk.SdkServerTest;
import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.utils.support.FileUtils;
import es.zaltaren.sdk.v1.messages.Messages;

public class RecordingSessionTest extends SdkServerTest {

    private File logs;

    @Before
    public void signIn() {
        // The upload path checked below contains EMAIL, so the key must be set before any session
        // runs.
        ZaltarenSdk.configuration().setApiKey(EMAIL, API_KEY);
        logs = FileUtils.getAppDataDir(context, "logs");
    }

    /**
     * Polls for up to 10000 ms, idling the main looper between checks so posted callbacks run,
     * then asserts once more so a timeout fails on a false condition.
     */
    private static void waitUntil(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    private File[] logFiles() {
        // Only regular files count, so subdirectories of logs are ignored.
        return logs.listFiles(File::isFile);
    }

    @Test
    public void sessionLogIsZippedUploadedAndDeleted() throws Exception {
        RecordingSession session = new RecordingSession(context, "sdk");
        session.start(System.currentTimeMillis());
        session.log(Messages.ZaltarenMessage.newBuilder().setTimestamp(1L).build());
        session.stop();

        final File uploaded = new File(uploads.getRoot(), "logs/" + EMAIL + "/sdk");
        // Both conditions must hold together: no local log is left and exactly one file has
        // arrived on the server.
        waitUntil(() -> logFiles().length == 0 && uploaded.list() != null && uploaded.list().length == 1);
        File zip = uploaded.listFiles()[0];
        // Expected name: "sdk", an 8-digit and a 6-digit group, a possibly negative integer, then
        // "_1.zip".
        assertTrue(zip.getName(), zip.getName().matches("sdk_\\d{8}-\\d{6}_-?\\d+_1\\.zip"));
        // A zip archive starts with the bytes 'P', 'K' of its local file header signature.
        assertArrayEquals(new byte[]{'P', 'K'}, java.util.Arrays.copyOf(Files.readAllBytes(zip.toPath()), 2));
    }

    @Test
    public void refusedLogIsDeletedAndOneNotSentIsKept() throws Exception {
        // Holds plain text rather than an archive; the server's refusal of it must lead to its
        // deletion.
        File refused = new File(logs, "sdk_20170918-133938_5_1");
        Files.write(refused.toPath(), "not an archive".getBytes());
        RecordingSession.uploadPendingLogs(context);
        waitUntil(() -> !refused.exists());

        File kept = new File(logs, "sdk_20170918-133938_5_2");
        Files.write(kept.toPath(), "not sent".getBytes());
        // With the server stopped, the next upload pass cannot reach it.
        server.stop();
        RecordingSession.uploadPendingLogs(context);
        // the pass fails at its token request, as one more asked after it does
        Result<Object> after = new Result<>();
        es.zaltaren.sdk.internal.InternalComponents.getCommunicationClient().fetchString(after);
        after.awaitError();
        // Runs anything the failed pass posted to the main looper before the file checks.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(kept.exists());
        // Only the kept file remains, because the refused one was deleted earlier.
        assertEquals(1, logFiles().length);
    }
}
