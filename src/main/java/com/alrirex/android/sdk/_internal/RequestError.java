package com.alrirex.android.sdk._internal;

/**
 * A failed REST call.
 */
public final class RequestError {
}
