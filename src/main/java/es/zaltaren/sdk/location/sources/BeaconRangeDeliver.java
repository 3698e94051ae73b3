package es.zaltaren.sdk.location.sources;

import es.zaltaren.sdk.location.fusion.SensorStateHub;
import es.zaltaren.sdk.location.fusion.sample.BeaconSample;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Worker to deliver a beacon sample.
 *
 */
final class BeaconRangeDeliver implements Runnable {


    /** Reference to the beacon notifier. */
    final BeaconRangeNotifier notifier;
    final ArrayList allBeacons;
    final Collection beaconList;

    /**
     * Creates the deliver worker.
     * @param notifier parent beacon notifier containing the beacon samples.
     * @param allBeacons to deliver organized with priority.
     * @param beaconList all ranged beacons.
     */
    BeaconRangeDeliver(final BeaconRangeNotifier notifier,
                       final ArrayList allBeacons,
                       final Collection beaconList) {
        this.notifier = notifier;
        this.allBeacons = allBeacons;
        this.beaconList = beaconList;
    }

    @Override
    public final void run() {
        // The sample is timestamped when it is delivered on the main thread, not when ranging
        // finished. allBeacons holds only known beacons, strongest first; beaconList holds every
        // ranged beacon.
        SensorStateHub.getInstance().setBeacons(
                new BeaconSample(System.currentTimeMillis(), allBeacons));

        int s = beaconList.size();
    }
}
