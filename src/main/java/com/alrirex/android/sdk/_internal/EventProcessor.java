package com.alrirex.android.sdk._internal;

/**
 * One step of an {@link EventChain}. Subclasses act on a report and then call
 * super.processEvent, which hands the report to the next step.
 */
public class EventProcessor {

    public void processEvent(WifiScanReport report, EventChain chain) {
        chain.proceed(this, report);
    }
}
