package com.alrirex.android.sdk._internal;

/**
 * Options of the processing manager; none are set yet.
 */
public final class ProcessingOptions {
}
