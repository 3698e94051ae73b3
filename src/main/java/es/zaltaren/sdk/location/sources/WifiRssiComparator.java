package es.zaltaren.sdk.location.sources;

import android.net.wifi.ScanResult;

import java.util.Comparator;

/**
 * Rssi comparator for Wifi.
 *
 */
final class WifiRssiComparator implements Comparator {

    /** Reference to the wifi scanner. */
    final WifiScanner scanner;

    /**
     * Creates the comparator.
     * @param scanner reference.
     */
    WifiRssiComparator(final WifiScanner scanner) {
        this.scanner = scanner;
    }

    @Override
    public final int compare(final Object lhs, final Object rhs) {
        // Both arguments must be ScanResult, or the cast throws. The reversed comparison sorts the
        // strongest level first, e.g. -50 dBm before -70 dBm.
        ScanResult lhsCast = (ScanResult) lhs;
        ScanResult rhsCast = (ScanResult) rhs;

        // Order by higher RSSI
        return Integer.valueOf(rhsCast.level).compareTo(lhsCast.level);
    }
}
