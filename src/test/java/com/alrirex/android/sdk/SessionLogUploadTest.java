/*
 * Tests the upload of the log cache folder against a MockWebServer. setUp writes three log files
 * with chosen ages, and runSession creates a manager, points its upload config at the server with
 * a given expiry, logs one Wi-Fi summary, destroys the manager and runs the DataUploadService job
 * left pending. Each test then inspects the recorded requests, keyed by path, and the files still
 * in the folder.
 */
package com.alrirex.android.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Looper;
import android.os.PersistableBundle;

import com.alrirex.android.sdk._internal.ThreadPools;
import com.alrirex.android.sdk._internal.WifiScanReport;
import com.alrirex.android.sdk.internal.offline.DataUploadService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class SessionLogUploadTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File logFolder = new File(app.getCacheDir(), "com.alrirex.log.cache");
    private final MockWebServer server = new MockWebServer();
    /**
     * Keyed by request path, so a second request to one path replaces the first.
     */
    private final Map<String, RecordedRequest> uploads = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                uploads.put(request.getPath(), request);
                // Paths starting with /kept_ get 500, so that file's upload fails and the file
                // must stay; all other paths get 200.
                return new MockResponse().setResponseCode(request.getPath().startsWith("/kept_") ? 500 : 200);
            }
        });
        server.start();
        logFolder.mkdirs();
        // fresh and kept_1 are one minute old; old is three days old and is expected to be deleted
        // without being sent.
        write("fresh", "fresh log", System.currentTimeMillis() - 60000L);
        write("kept_1", "kept log", System.currentTimeMillis() - 60000L);
        write("old", "old log", System.currentTimeMillis() - 3 * 86400000L);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private void write(String name, String text, long modified) throws Exception {
        File file = new File(logFolder, name);
        Files.write(file.toPath(), text.getBytes());
        // Set after writing, since the write itself stamps the file with the current time.
        file.setLastModified(modified);
    }

    /**
     * Logs one Wi-Fi summary in a session, destroys it with the given expiry, then runs the job it
     * schedules.
     */
    private String runSession(String expires) throws Exception {
        IALocationManager manager = IALocationManager.create(app);
        // The base URL is the server root, with "/logs" stripped, so each file is put at a path
        // beginning with its own name.
        manager.remoteConfig.applyConfig(new JSONObject()
                .put("upload", new JSONObject()
                        .put("baseUrl", server.url("/logs").toString().replaceAll("/logs$", ""))
                        .put("expires", expires)
                        .put("auth", new JSONObject().put("headers",
                                new JSONObject().put("Authorization", "Bearer token")))));
        // An empty scan report puts a line starting with "WifiSummary{" into the session log,
        // which the success test finds in that file's upload.
        manager.chain.dispatch(new WifiScanReport(-100, 0L, new ArrayList<>()));
        String sessionFile = manager.threadPools.sessionLog.getActiveLogFile();
        manager.destroy();

        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The job is looked up by the fixed id it is scheduled under; if no upload was scheduled,
        // the null job fails the next line.
        JobInfo job = scheduler.getPendingJob(414674862);
        PersistableBundle extras = job.getExtras();
        // The auth header names travel in the job's extras as a string array.
        assertArrayEquals(new String[]{"Authorization"}, extras.getStringArray("UPLOAD_AUTH_HEADERS"));
        assertFalse("the session log is closed and goes too", extras.containsKey("activeLogFile"));

        DataUploadService service = Robolectric.buildService(DataUploadService.class).create().get();
        // onStartJob returning true means the work goes on after it returns, so the test must wait
        // for it.
        assertTrue(service.onStartJob(new JobParameters(null, null, job.getId(), extras, null, null,
                0, false, false, false, null, null, null)));
        // Waits up to ten seconds for an empty task on the upload executor, then idles the main
        // looper; the job must be finished after both.
        ThreadPools.uploadExecutor.submit(() -> { }).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).getIsJobFinished());
        return sessionFile;
    }

    private List<String> remaining() {
        String[] names = logFolder.list();
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    @Test
    public void eachLogIsPutWithTheAuthHeadersAndDeletedOnSuccess() throws Exception {
        String sessionFile = runSession("2999-01-01T00:00:00.000Z");

        // Three requests go out, for kept_1, the session log and fresh; old is not sent.
        assertEquals(3, uploads.size());
        RecordedRequest kept = uploads.get("/kept_1");
        assertEquals("PUT", kept.getMethod());
        assertEquals("Bearer token", kept.getHeader("Authorization"));
        assertEquals("kept log", kept.getBody().readUtf8());
        assertTrue(uploads.get("/" + sessionFile).getBody().readUtf8().startsWith("WifiSummary{"));
        boolean freshSent = false;
        for (String path : uploads.keySet()) {
            // fresh is sent under a new name starting with fresh_, built from its modification
            // time because the name carries no date.
            freshSent |= path.startsWith("/fresh_") && uploads.get(path).getBody().readUtf8().equals("fresh log");
        }
        assertTrue("a name with no date gets its modification time", freshSent);
        assertEquals("sent logs and too old ones are gone, the refused one stays",
                Arrays.asList("kept_1"), remaining());
    }

    @Test
    public void nothingIsSentAfterTheUploadExpires() throws Exception {
        // An expiry in the past stops all sending; old is still deleted, while fresh, kept_1 and
        // the session log remain.
        String sessionFile = runSession("2000-01-01T00:00:00.000Z");

        assertTrue(uploads.isEmpty());
        assertEquals(Arrays.asList("fresh", "kept_1", sessionFile), remaining());
    }
}
