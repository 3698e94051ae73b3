package com.syronix.ui;

/**
 * What is left of the route while navigating: metres and the time to walk them.
 */
public class NavigationStatusUpdate {
    private double distanceToDestination;
    private long timeToDestination;

    public double getDistanceToDestination() {
        return distanceToDestination;
    }

    public void setDistanceToDestination(double distanceToDestination) {
        this.distanceToDestination = distanceToDestination;
    }

    public long getTimeToDestination() {
        return timeToDestination;
    }

    public void setTimeToDestination(long timeToDestination) {
        this.timeToDestination = timeToDestination;
    }
}
