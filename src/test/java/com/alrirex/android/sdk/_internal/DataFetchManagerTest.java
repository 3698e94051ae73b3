/*
 * Checks how DataFetchManager fetches named files from an HTTP CDN source backed by a
 * MockWebServer and reports them through a FetchCallback. Each test queues server responses and
 * calls requestData. It then moves Robolectric's main-looper clock forward, so delayed retries
 * fire at exact millisecond boundaries. It waits on the manager's executor for the fetches to
 * finish and counts the server's requests at each step. The tests cover doubling retry delays
 * while online, an unchanged delay while offline, and dropping a request for a name that is still
 * pending.
 */
package com.alrirex.android.sdk._internal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class DataFetchManagerTest {
    /**
     * The system ConnectivityManager of the Robolectric application; the offline test clears its
     * active network through the shadow, and the manager is given this same instance.
     */
    private final ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment
            .getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    private final MockWebServer server = new MockWebServer();
    /**
     * Both callbacks append to this list, but only onDataReceived prefixes "name=", so an
     * assertion can tell which callback delivered a payload.
     */
    private final List<String> received = new ArrayList<>();
    private DataFetchManager fetcher;

    @Before
    public void setUp() throws Exception {
        server.start();
        fetcher = new DataFetchManager(new HttpCdnDataSource(server.url("/cdn").toString()),
                new DataFetchManager.FetchCallback() {
                    @Override
                    public void onBufferReceived(ByteBuffer buffer) {
                        received.add(StandardCharsets.UTF_8.decode(buffer).toString());
                    }

                    @Override
                    public void onDataReceived(DataFetchManager.FetchResult data) {
                        received.add(data.name + "=" + StandardCharsets.UTF_8.decode(data.buffer));
                    }
                }, connectivity);
    }

    @After
    public void tearDown() throws Exception {
        // shutdownNow interrupts any task still running, such as the latch task of the pending-key
        // test if an assertion fails before the latch is released.
        fetcher.executor.shutdownNow();
        server.shutdown();
    }

    private void finishFetches() throws Exception {
        // Submits an empty task and waits up to 10 seconds for it to run; the tests rely on the
        // executor running tasks in submission order, so every fetch queued before it has
        // finished.
        fetcher.executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
    }

    /** Lets the given milliseconds pass and returns the number of requests the server got. */
    private int after(long millis) throws Exception {
        // Advances the paused main looper's clock so that retries posted with a delay run;
        // finishFetches then waits for any fetch those retries started.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        finishFetches();
        return server.getRequestCount();
    }

    @Test
    public void aFailedFetchIsRetriedWithADoublingDelayWhileOnlineAndDeliveredOnce() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404));
        server.enqueue(new MockResponse().setResponseCode(503));
        server.enqueue(new MockResponse().setBody("floor data"));
        // Base delay 1000 with factor 2: the first fetch gets 404, a retry follows 2000 ms later
        // and gets 503, and the next follows a further 4000 ms later and gets the body.
        fetcher.requestData("floors.bin", 1000, 2);
        finishFetches();

        // 1999 ms gives no retry yet and 1 more ms gives the second request; 3999 plus 1 gives the
        // third; a further 60000 ms adds nothing, because the success ends the retries.
        assertEquals(1, after(1999));
        assertEquals(2, after(1));
        assertEquals(2, after(3999));
        assertEquals(3, after(1));
        assertEquals(3, after(60000));
        // The data source appends the requested name to the "/cdn" base path.
        assertEquals("/cdn/floors.bin", server.takeRequest().getPath());
        assertEquals(List.of("floors.bin=floor data"), received);
    }

    @Test
    public void offlineTheRetryKeepsItsDelay() throws Exception {
        // With no active network the manager is offline for this test.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        server.enqueue(new MockResponse().setResponseCode(404));
        server.enqueue(new MockResponse().setBody("raw"));
        // Factor 1, so the single retry is expected exactly 1000 ms later: none at 999 ms, one at
        // 1000 ms.
        fetcher.requestData("raw.bin", 1000, 1);
        finishFetches();

        assertEquals(1, after(999));
        assertEquals(2, after(1));
        // Offline, the payload arrives through onBufferReceived, so it has no "raw.bin=" prefix.
        assertEquals(List.of("raw"), received);
    }

    @Test
    public void aKeyStillPendingIsNotRequestedAgain() throws Exception {
        // Holds the executor with a task blocked on this latch, so the three requests below are
        // all made while no fetch has run yet.
        CountDownLatch busy = new CountDownLatch(1);
        fetcher.executor.submit(() -> {
            busy.await();
            return null;
        });
        for (int i = 0; i < 3; i++) {
            server.enqueue(new MockResponse().setBody("data"));
        }
        fetcher.requestData("a.bin", 1000, 2);
        // Same name as a request still waiting, so it is dropped: three responses are queued, but
        // only two fetches run before the latch opens.
        fetcher.requestData("a.bin", 1000, 2);
        fetcher.requestData("b.bin", 1000, 2);
        busy.countDown();
        finishFetches();
        // a.bin was delivered and is no longer pending, so asking again fetches it a second time.
        fetcher.requestData("a.bin", 1000, 2);
        finishFetches();

        assertEquals(List.of("a.bin=data", "b.bin=data", "a.bin=data"), received);
    }
}
