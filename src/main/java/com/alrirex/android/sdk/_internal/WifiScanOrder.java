/*
 * Sorts access points by signal level, strongest first.
 */
package com.alrirex.android.sdk._internal;

import java.util.Comparator;

/**
 * Strongest level first.
 */
public final class WifiScanOrder {
    public static final Comparator<WifiScanResult> COMPARATOR = new Comparator<WifiScanResult>() {
        @Override
        public int compare(WifiScanResult a, WifiScanResult b) {
            // Passing b before a reverses the order: for a = -70 and b = -40 the result is
            // positive, so -40 sorts first.
            return Integer.compare(b.level, a.level);
        }
    };

    private WifiScanOrder() {
    }
}
