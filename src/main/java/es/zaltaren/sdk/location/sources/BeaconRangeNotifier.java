package es.zaltaren.sdk.location.sources;

import es.zaltaren.sdk.location.fusion.config.Settings2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

/**
 * Receptor of the scan results.
 *
 */
final class BeaconRangeNotifier implements RangeNotifier {

    /** Reference to the BeaconScanner for this notifier. */
    final BeaconScanner scanner;

    /**
     * BeaconRangeNotifier constructor.
     * @param scanner this notifier belongs to.
     */
    BeaconRangeNotifier(final BeaconScanner scanner) {
        this.scanner = scanner;
    }

    @Override
    public final void didRangeBeaconsInRegion(final Collection<Beacon> beaconList,
                                              final Region region) {
        // keep only known beacons
        // sort by rssi

        ArrayList<Beacon> allBeacons = new ArrayList<>();
        // A beacon is kept when its first identifier matches either the fixed beaconIds or the
        // configured identifiers. A beacon that matches in both lists is added once.
        for (Beacon rBeacon: beaconList) {

            for (Identifier id : scanner.beaconIds) {
                if (rBeacon.getId1().equals(id)) allBeacons.add(rBeacon);
            }

            for (Identifier id : Settings2.getInstance().beaconIdentifiers) {
                if (rBeacon.getId1().equals(id)
                        && (allBeacons.isEmpty() || allBeacons.get(allBeacons.size() - 1) != rBeacon)) {
                    allBeacons.add(rBeacon);
                }
            }
        }
        // Sorted strongest RSSI first before the hand-off.
        Collections.sort(allBeacons, new BeaconRssiComparator(this));


        // Delivery runs on the main looper, so the hub is updated on that thread and not on the
        // ranging callback thread.
        scanner.handler.post(new BeaconRangeDeliver(this, allBeacons, beaconList));
    }
}
