package com.alrirex.android.sdk._internal;

/**
 * Data that is no valid protobuf message.
 */
public final class DecodeException extends Exception {

    public DecodeException(Throwable cause) {
        super(cause);
    }
}
