package com.alrirex.android.sdk._internal;

/**
 * A session with the positioning REST service; nothing uses it yet.
 */
public final class ApiSession {
}
