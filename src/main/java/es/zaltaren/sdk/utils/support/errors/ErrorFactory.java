/*
 * Creates ZaltarenError values with a type, a message and a numeric code; the two shortcuts call
 * create with fixed values.
 */
package es.zaltaren.sdk.utils.support.errors;

import es.zaltaren.sdk.v1.ZaltarenError;

/**
 * Builds the errors that {@link es.zaltaren.sdk.v1.ZaltarenIPSManager} reports.
 */
public final class ErrorFactory {

    private ErrorFactory() {
    }

    public static ZaltarenError create(ZaltarenError.ErrorType type, String message, int code) {
        ZaltarenError error = new ZaltarenError();
        error.errorId = code;
        // Stores the enum constant's name, for example "WARNING", as the error's type string.
        error.type = type.name();
        error.description = message;
        return error;
    }

    /**
     * An error without a code of its own.
     */
    public static ZaltarenError generic() {
        return create(ZaltarenError.ErrorType.CRITICAL, "Positioning error", 0);
    }

    public static ZaltarenError outsideBuilding() {
        // A warning rather than a critical error, with the USER_NOT_IN_BUILDING code as its id.
        return create(ZaltarenError.ErrorType.WARNING, "The user is not within the building",
                ZaltarenError.USER_NOT_IN_BUILDING);
    }
}
