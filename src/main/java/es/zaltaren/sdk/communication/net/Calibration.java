package es.zaltaren.sdk.communication.net;

/**
 * A value read from a cache, with whether it is older than the cache's maximum age.
 */
public class Calibration<T> {

    public final T data;
    public final boolean stale;

    public Calibration(T data, boolean stale) {
        this.data = data;
        this.stale = stale;
    }

    public Calibration(T data) {
        this(data, false);
    }
}
