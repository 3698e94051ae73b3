package com.alrirex.android.sdk._internal;

/**
 * A record an event sink may receive; nothing produces one yet.
 */
public final class EventRecord {
}
