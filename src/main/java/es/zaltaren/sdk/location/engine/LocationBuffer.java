/*
 * Collects plain and building-tagged locations and sends them in batches no more often than the
 * realtime update interval. Each add checks whether that interval has passed since the last
 * successful send. If it has, the pending lists are snapshotted and a FlushTask is posted to the
 * main thread, and that task's callback queues failed batches again.
 */
package es.zaltaren.sdk.location.engine;

import android.os.Handler;
import android.os.Looper;

import es.zaltaren.sdk.location.LocationRequest;
import es.zaltaren.sdk.model.location.Location;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class LocationBuffer {
    static final String LOG_TAG = LocationBuffer.class.getSimpleName();

    /**
     * Set by FlushCallback only after a successful send; a value of zero makes the next add flush
     * at once.
     */
    long lastFlushTime;
    private LocationRequest.RealtimeUpdateInterval updateInterval = LocationRequest.RealtimeUpdateInterval.FAST;
    private List<Location> pendingLocations = new ArrayList<>();
    private List<LocationWithBuilding> pendingBuildingLocations = new ArrayList<>();

    private synchronized void flush() {
        // Nothing is posted when both lists are empty.
        if (pendingLocations.isEmpty() && pendingBuildingLocations.isEmpty()) return;

        final List locationsCopy = new ArrayList<>(pendingLocations);
        final List buildingLocationsCopy = new ArrayList<>(pendingBuildingLocations);

        // The copies go to the task and fresh lists replace the pending ones, so locations added
        // while a send is in flight form the next batch.
        new Handler(Looper.getMainLooper()).post(new FlushTask(this, locationsCopy, buildingLocationsCopy));
        pendingLocations = new ArrayList<>();
        pendingBuildingLocations = new ArrayList<>();
    }

    final synchronized void enqueue(Collection<Location> locations,
                                   Collection<LocationWithBuilding> buildingLocations){
        pendingLocations.addAll(locations);
        pendingBuildingLocations.addAll(buildingLocations);
    }

    final synchronized void forceFlush() {
        flush();
    }

    final synchronized void setUpdateInterval(LocationRequest.RealtimeUpdateInterval updateInterval) {
        this.updateInterval = updateInterval;
        this.pendingLocations = new ArrayList<>();
        this.pendingBuildingLocations = new ArrayList<>();
        // Clearing lastFlushTime makes the first add after an interval change flush immediately,
        // since the current time minus 0 exceeds any interval.
        this.lastFlushTime = 0;
    }

    /**
     * Drops the pending locations and keeps the interval.
     */
    public final synchronized void reset() {
        this.pendingLocations = new ArrayList<>();
        this.pendingBuildingLocations = new ArrayList<>();
    }

    public final synchronized void addWithBuilding(LocationWithBuilding locationWithBuilding) {
        pendingBuildingLocations.add(locationWithBuilding);
        flushIfDue();
    }

    public final synchronized void addLocation(Location location) {
        pendingLocations.add(location);
        flushIfDue();
    }

    public final void flushIfDue() {
        // With a 1000 ms interval and the last success 1500 ms ago, the difference exceeds 1000
        // and flush runs; at exactly 1000 ms it still waits.
        if (System.currentTimeMillis() - lastFlushTime > updateInterval.getInterval()) {
            flush();
        }
    }
}
