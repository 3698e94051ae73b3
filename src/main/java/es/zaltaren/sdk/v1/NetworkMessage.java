/*
 * A calibration-domain error that also carries a Throwable; the code, message and cause are
 * collected in Params and passed to ErrorImpl.
 */
package es.zaltaren.sdk.v1;

import es.zaltaren.sdk.error.impl.ErrorImpl;

/**
 * Custom error.
 */
@Deprecated
public class NetworkMessage extends ErrorImpl {

    private Throwable throwable;

    NetworkMessage(final Params params) {
        super(es.zaltaren.sdk.error.Error.Domain.CALIBRATION, params.code, params.message);
        throwable = params.throwable;
    }

    protected static final class Params {
        String message;
        int code;
        Throwable throwable;
    }

    /**
     * Alias for getCode(), the code taken from Params.
     */
    public int getStatusCode() { return getCode(); }
    public Throwable getThrowable() {
        return throwable;
    }
}
