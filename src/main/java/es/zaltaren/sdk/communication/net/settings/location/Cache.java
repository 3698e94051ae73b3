package es.zaltaren.sdk.communication.net.settings.location;

import es.zaltaren.sdk.communication.net.Calibration;

import java.io.File;

/**
 * Values kept in files under one directory, by name.
 */
public interface Cache<T> {

    /**
     * @return true when the value was scheduled to be written.
     */
    boolean store(String fileName, Object value);

    /**
     * @return the value, or null when there is none.
     */
    Calibration<T> load(String fileName);

    File getDirectory();
}
