/*
 * Carries one snapshot of pending plain and building-tagged locations to the server when run. It
 * hands over a FlushCallback bound to this task, so the same lists can be queued again if sending
 * fails.
 */
package es.zaltaren.sdk.location.engine;

import es.zaltaren.sdk.internal.InternalComponents;

import java.util.List;

/**
 * Task to flush location, it will be put on a queue
 */

final class FlushTask implements Runnable {
    final LocationBuffer buffer;
    final List locations;
    final List buildingLocations;

    FlushTask(LocationBuffer buffer, List locations, List buildingLocations){
        this.buffer = buffer;
        this.locations = locations;
        this.buildingLocations = buildingLocations;
    }

    @Override
    public final void run() {
        InternalComponents.getCommunicationClient().sendLocationsWithSensors(locations, buildingLocations, new FlushCallback(this));
    }
}
