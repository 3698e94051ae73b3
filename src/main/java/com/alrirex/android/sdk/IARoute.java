package com.alrirex.android.sdk;

/**
 * A route that an event sink may receive. Nothing produces one yet.
 */
public final class IARoute {
}
