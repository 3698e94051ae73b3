package com.alrirex.android.sdk._internal;

/**
 * The log settings of the remote config. No field of it is read yet.
 */
public final class LogConfigProtos {

    private LogConfigProtos() {
    }

    public static final class LogConfig {
    }
}
