package es.zaltaren.sdk.error;

import android.os.Bundle;
import android.os.Parcelable;

/**
 * Represents an error.
 */
public interface Error extends Parcelable {

    /**
     * Types of {@link Error} domains.
     */
    enum Domain {
        /**
         * SDK communication related.
         */
        COMMUNICATION,
        /**
         * SDK Location module related.
         */
        LOCATION,
        /**
         * SDK Calibration related.
         */
        CALIBRATION,
        /**
         * SDK Routing related.
         */
        ROUTE
    }

    /**
     * Error's domain.
     *
     * @return the {@link Domain} of this {@link Error}
     */
    Domain getDomain();

    /**
     * Integer code depending on the error's domain.
     *
     * @return The code of this error.
     */
    int getCode();

    /**
     * Returns a string that describes the error.
     *
     * @return A description of the error.
     */
    String getMessage();

    /**
     * Returns a {@link Bundle} that holds extra data about the error.
     *
     * @return a bundle with extra data about the error.
     */
    Bundle getExtras();
}
