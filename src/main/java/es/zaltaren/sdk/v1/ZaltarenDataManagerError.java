/*
 * Keeps only a message text, fixed at construction and returned unchanged by getMessage; null is
 * accepted.
 */
package es.zaltaren.sdk.v1;

/**
 * A failed {@link ZaltarenDataManager} request.
 */
@Deprecated
public class ZaltarenDataManagerError {

    private final String message;

    public ZaltarenDataManagerError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
