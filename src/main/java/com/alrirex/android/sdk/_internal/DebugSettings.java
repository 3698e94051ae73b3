/*
 * A process-wide static debug switch that is off by default.
 */
package com.alrirex.android.sdk._internal;

public final class DebugSettings {
    public static boolean enabled = false;

    private DebugSettings() {
    }
}
