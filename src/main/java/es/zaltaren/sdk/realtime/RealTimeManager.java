package es.zaltaren.sdk.realtime;

/**
 * Polls the server for the positions of the users of a building.
 */
public interface RealTimeManager {

    boolean isRunning();

    void removeRealTimeUpdates();

    /**
     * Asks at once, and then every {@link RealTimeRequest#getPollTime()} milliseconds, until
     * {@link #removeRealTimeUpdates()}.
     */
    void requestRealTimeUpdates(RealTimeRequest request, RealTimeListener listener);
}
