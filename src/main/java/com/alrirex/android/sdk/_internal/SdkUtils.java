/*
 * Small helpers: a thread factory, a null-tolerant connectivity test, a byte-buffer wrapper, and
 * the conversion of a location report into an IALocation.
 */
package com.alrirex.android.sdk._internal;

import android.net.NetworkInfo;

import com.alrirex.android.sdk.IALocation;

import java.nio.ByteBuffer;
import java.util.concurrent.ThreadFactory;

public final class SdkUtils {

    private SdkUtils() {
    }

    public static ThreadFactory threadFactory(final String name, final int priority) {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                // Every thread from one factory gets the same name and priority, so the name does
                // not tell its threads apart.
                Thread thread = new Thread(r, name);
                thread.setPriority(priority);
                return thread;
            }
        };
    }

    public static boolean isConnected(NetworkInfo info) {
        // A null NetworkInfo, which the platform gives when no network is active, counts as not
        // connected.
        return info != null && info.isConnected();
    }

    public static ByteBuffer toByteBuffer(byte[] data) {
        // wrap shares the array, so a change made through either the buffer or the array shows in
        // both.
        return ByteBuffer.wrap(data);
    }

    /**
     * The location of a report, or null when it holds none.
     */
    public static IALocation toLocation(WifiScanReport report) {
        if (!report.hasLocation()) {
            return null;
        }
        LocationEvent event = (LocationEvent) report.payload;
        // The event's satellite count and floor-plan id are not carried over, so the result has
        // empty extras.
        return new IALocation.Builder()
                .withLatitude(event.latitude)
                .withLongitude(event.longitude)
                .withAccuracy(event.accuracy)
                .build();
    }
}
