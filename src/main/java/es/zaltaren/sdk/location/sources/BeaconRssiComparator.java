package es.zaltaren.sdk.location.sources;

import java.util.Comparator;

import org.altbeacon.beacon.Beacon;

/**
 * Rssi comparator for Beacons.
 *
 */
final class BeaconRssiComparator implements Comparator {

    /** Reference to the parent notifier. */
    final BeaconRangeNotifier notifier;

    /**
     * Creates the beacon rssi comparator.
     * @param notifier parent.
     */
    BeaconRssiComparator(final BeaconRangeNotifier notifier) {
        this.notifier = notifier;

    }

    @Override
    public final int compare(final Object lhs, final Object rhs) {
        // Both arguments must be Beacon, or the cast throws. Comparing rhs to lhs sorts in
        // descending RSSI, e.g. -60 before -75.
        Beacon lhsCast = (Beacon) lhs;
        Beacon rhsCast = (Beacon) rhs;

        // Order by higher RSSI
        return Integer.valueOf(rhsCast.getRssi()).compareTo(lhsCast.getRssi());
    }
}
