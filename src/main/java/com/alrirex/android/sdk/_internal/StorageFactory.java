package com.alrirex.android.sdk._internal;

import android.os.SystemClock;

/**
 * The clock of the positioning layer, in milliseconds.
 */
public interface StorageFactory {

    long getTime();

    /**
     * The default clock: uptime in milliseconds.
     */
    final class StorageFactoryBuilder implements StorageFactory {
        @Override
        public long getTime() {
            return SystemClock.uptimeMillis();
        }
    }
}
