package com.alrirex.android.sdk._internal;

public final class LogSettings {
    /**
     * The log tag of the HTTP wire log.
     */
    public static String wireTag;

    private LogSettings() {
    }
}
