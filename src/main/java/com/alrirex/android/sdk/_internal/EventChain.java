/*
 * Moves a report through an ordered list of EventProcessor steps: dispatch starts at the first
 * step, and each step's call to proceed hands the report to the step after it.
 */
package com.alrirex.android.sdk._internal;

import java.util.Arrays;
import java.util.List;

/**
 * Runs each report through its processors in order.
 */
public final class EventChain {
    private final List<EventProcessor> processors;

    public EventChain(EventProcessor... processors) {
        this.processors = Arrays.asList(processors);
    }

    public void dispatch(WifiScanReport report) {
        if (!processors.isEmpty()) {
            processors.get(0).processEvent(report, this);
        }
    }

    void proceed(EventProcessor from, WifiScanReport report) {
        // A processor that is not in the list gives -1 + 1 = 0, which the next > 0 test rejects;
        // after the last step, next equals size and the report stops.
        int next = processors.indexOf(from) + 1;
        if (next > 0 && next < processors.size()) {
            processors.get(next).processEvent(report, this);
        }
    }
}
