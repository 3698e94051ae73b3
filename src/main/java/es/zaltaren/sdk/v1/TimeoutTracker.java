/*
 * Keeps timestamps of sample arrivals in a list owned by the caller and reports a timeout once the
 * newest timestamp is older than the configured limit.
 */
package es.zaltaren.sdk.v1;

import java.util.List;

final class TimeoutTracker<Measure>{

    private List<Long> timestamps;
    private Long timeoutMillis;

    TimeoutTracker(List<Long> timestamps, Long timeoutMillis) {
        this.timestamps = timestamps;
        this.timeoutMillis = timeoutMillis;
    }

    final void reset(){
        timestamps.clear();
        timestamps.add(System.currentTimeMillis());
    }

    final void recordSample(List<Measure> samples){
        // An empty batch leaves the clock alone, so only real samples push the timeout back.
        if (!samples.isEmpty()) {
            timestamps.add(System.currentTimeMillis());
        }
    }

    final boolean isTimedOut() {
        if (timestamps.isEmpty()) {
            // With no timestamps, not even one from reset, the tracker never reports a timeout.
            return false;
        }
        Long lastTs = timestamps.get(timestamps.size()-1);
        Long now = System.currentTimeMillis();
        Long duration = now - lastTs;
        // The comparison is strict: with a 5000 ms limit, a last stamp 5000 ms old gives false and
        // one 5001 ms old gives true.
        return duration > timeoutMillis;
    }
}
