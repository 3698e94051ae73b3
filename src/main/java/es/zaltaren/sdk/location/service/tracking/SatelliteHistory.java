/*
 * Snapshots, oldest first; GpsLocationTracker appends and caps them at ten.
 */
package es.zaltaren.sdk.location.service.tracking;

import java.util.ArrayList;

/**
 * A list of SatelliteSnapshot.
 */
public final class SatelliteHistory {

    ArrayList<SatelliteSnapshot> snapshots = new ArrayList<>();

}
