package com.alrirex.android.sdk._internal;

/**
 * A payload an event sink may receive; nothing produces one yet.
 */
public final class EventPayload {
}
