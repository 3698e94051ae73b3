/*
 * Runs the map library's data-version and icon-download services in Robolectric against a
 * MockWebServer, which answers with queued responses in order and records each request it gets.
 * run builds and starts a service, then polls until it stops itself, so the assertions see its
 * finished work. checkVersion queues one version reply and reads the stored version back through
 * MapHelper; cacheLabel writes the label list that the icon service reads from the default shared
 * preferences.
 */
package com.syronix.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.syronix.ui.MapHelper;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The map library's two services against a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class MapServicesTest {
    /**
     * The venue id of every request and stored preference in these tests.
     */
    static final int VENUE = 1001;
    /**
     * JUnit makes a new instance per test, so each test gets its own server and request count.
     */
    final MockWebServer server = new MockWebServer();
    final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** Starts the service and waits until its work is done: it stops itself then. */
    void run(Class<? extends android.app.Service> service, Intent intent) throws InterruptedException {
        // Flags 0 and start id 1, as the system would pass for a first start.
        android.app.Service started = Robolectric.buildService(service, intent).create().startCommand(0, 1).get();
        // Polls every 10 ms, up to 1000 times, about 10 s in all.
        for (int i = 0; i < 1000 && !shadowOf(started).isStoppedBySelf(); i++)
            Thread.sleep(10);
        assertTrue(shadowOf(started).isStoppedBySelf());
    }

    int checkVersion(int version) throws Exception {
        // The reply carries a map name and the version number the service stores.
        server.enqueue(new MockResponse().setBody(new JSONObject().put("mapname", "Test Hall").put("version", version).toString()));
        Intent intent = new Intent().putExtra("venueID", VENUE).putExtra("authToken", "tok").putExtra("endpoint", server.url("/v16/bin/endpoint.php").toString());
        run(DataVersionUpdaterService.class, intent);
        RecordedRequest request = server.takeRequest();
        // The service sends a form body asking for method=getmap.
        assertTrue(request.getBody().readUtf8().contains("method=getmap"));
        return MapHelper.getApiVersion(context, VENUE);
    }

    @Test
    public void aNewDataVersionMarksTheVenueChangedUntilTheSameVersionComesAgain() throws Exception {
        assertEquals(3, checkVersion(3));
        assertFalse("the first version is the cached one", MapHelper.isApiDataChanged(context, VENUE));
        assertEquals(4, checkVersion(4));
        assertTrue(MapHelper.isApiDataChanged(context, VENUE));
        assertEquals(4, checkVersion(4));
        assertFalse(MapHelper.isApiDataChanged(context, VENUE));
    }

    void cacheLabel(String icon) throws Exception {
        // One label with refno 1, so both of its icons are saved under the name 1.png, the plain
        // one in the Syronix directory and the custom one in SyronixPOI.
        JSONArray labels = new JSONArray().put(new JSONObject().put("name", "Coffee Corner").put("refno", 1).put("icon", icon)
                .put("customicon", server.url("/icons/custom-1.png").toString()));
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("allLabel",
                new JSONArray().put(new JSONObject().put("venueId", VENUE).put("labels", labels)).toString()).commit();
    }

    Intent iconDownload(boolean changed) {
        return new Intent().putExtra("venueID", VENUE).putExtra("authToken", "tok").putExtra("isApiVersionChanged", changed);
    }

    @Test
    public void iconsAreDownloadedOnceAndAgainOnlyWhenTheVenueChanged() throws Exception {
        File icon = new File(context.getDir("Syronix", Context.MODE_PRIVATE), "1.png");
        File customIcon = new File(context.getDir("SyronixPOI", Context.MODE_PRIVATE), "1.png");
        cacheLabel(server.url("/icons/1.png").toString());
        // Responses go out in request order: the plain icon gets "first" and the custom icon the
        // 404.
        server.enqueue(new MockResponse().setBody("first"));
        server.enqueue(new MockResponse().setResponseCode(404));
        run(IconImageDownloadService.class, iconDownload(false));
        assertEquals("first", new String(Files.readAllBytes(icon.toPath()), StandardCharsets.UTF_8));
        assertFalse("a missing icon leaves no file", customIcon.exists());
        Intent broadcast = shadowOf(context).getBroadcastIntents().get(0);
        assertEquals(IconImageDownloadService.ACTION_LABEL_ICON_DOWNLOADED, broadcast.getAction());
        // The broadcast counts the one icon that was saved.
        assertEquals(1, new JSONObject(broadcast.getStringExtra("data")).getInt("icons"));

        server.enqueue(new MockResponse().setBody("custom"));
        run(IconImageDownloadService.class, iconDownload(false));
        // 2 requests in the first run plus 1 here: the saved plain icon is not asked for again,
        // only the custom one that failed.
        assertEquals("only the missing icon is asked for", 3, server.getRequestCount());
        assertEquals("first", new String(Files.readAllBytes(icon.toPath()), StandardCharsets.UTF_8));

        server.enqueue(new MockResponse().setBody("second"));
        server.enqueue(new MockResponse().setBody("custom"));
        // With the version changed both icons are fetched again and the saved file is overwritten
        // with "second".
        run(IconImageDownloadService.class, iconDownload(true));
        assertEquals("second", new String(Files.readAllBytes(icon.toPath()), StandardCharsets.UTF_8));
    }
}
