/*
 * This tests TimeoutTracker, which is built on a caller-owned list of timestamps and a timeout in
 * milliseconds. The test ages the last sample by editing that list directly, then checks how
 * recordSample and reset change the timeout.
 */
package es.zaltaren.sdk.v1;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class TimeoutTrackerTest {

    @Test
    public void timesOutOnlyAfterTheLastSampleIsOlderThanTheTimeout() {
        List<Long> timestamps = new ArrayList<>();
        TimeoutTracker<String> tracker = new TimeoutTracker<>(timestamps, 1000L);
        assertFalse("no timestamp yet", tracker.isTimedOut());

        // A sample 5000 ms old is past the 1000 ms timeout.
        timestamps.add(System.currentTimeMillis() - 5000);
        assertTrue(tracker.isTimedOut());

        tracker.recordSample(Collections.<String>emptyList());
        assertTrue("an empty scan is no sample", tracker.isTimedOut());

        tracker.recordSample(Collections.singletonList("scan"));
        assertFalse(tracker.isTimedOut());

        // The last timestamp is moved to 0, far in the past. Only reset keeps the tracker from
        // timing out.
        timestamps.set(timestamps.size() - 1, 0L);
        tracker.reset();
        assertFalse("reset starts the timeout anew", tracker.isTimedOut());
    }
}
