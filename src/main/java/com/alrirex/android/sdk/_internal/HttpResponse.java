package com.alrirex.android.sdk._internal;

/**
 * The HTTP response a REST result came from.
 */
public final class HttpResponse {
}
