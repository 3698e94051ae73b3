package com.alrirex.android.sdk._internal;

/**
 * A client of the positioning REST service.
 */
public interface ApiClient {
}
