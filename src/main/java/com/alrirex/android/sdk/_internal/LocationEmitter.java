/*
 * Turns reports that carry a location into IALocation objects, adds the client time and, when
 * known, the satellite count, and hands them to emitLocation. Every report, with or without a
 * location, is forwarded to the base processor.
 */
package com.alrirex.android.sdk._internal;

import com.alrirex.android.sdk.IALocation;

public class LocationEmitter extends EventProcessor {
    StorageFactory clock;

    public LocationEmitter(StorageFactory clock) {
        this.clock = clock;
    }

    @Override
    public final void processEvent(WifiScanReport report, EventChain chain) {
        if (report.hasLocation()) {
            LocationEvent locationEvent = report.hasLocation() ? (LocationEvent) report.payload : null;
            if (locationEvent != null) {
                IALocation location = SdkUtils.toLocation(report);
                if (location != null) {
                    IALocation.Builder builder = location.newBuilder();
                    long nowMillis = clock.getTime();
                    builder.withLongExtra(
                            "com.alrirex.android.sdk.intent.extras.clientTime",
                            nowMillis);
                    // When the count is null the satellite extra is left out rather than given a
                    // default.
                    if (locationEvent.satelliteCount != null) {
                        builder.withIntExtra(
                                "com.alrirex.android.sdk.intent.extras.satelliteCount",
                                locationEvent.satelliteCount);
                    }
                    emitLocation(builder.build());
                }
            }
        }
        super.processEvent(report, chain);
    }

    /**
     * Does nothing in this class; subclasses override it to receive each built location.
     */
    public void emitLocation(IALocation... locations) {
    }
}
