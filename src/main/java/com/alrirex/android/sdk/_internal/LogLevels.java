/*
 * Thin wrappers over android.util.Log: log always writes at INFO level, and isLoggable asks the
 * platform whether a tag is enabled at a given level.
 */
package com.alrirex.android.sdk._internal;

import android.util.Log;

public final class LogLevels {

    private LogLevels() {
    }

    public static void log(String tag, String message) {
        Log.i(tag, message);
    }

    public static boolean isLoggable(String tag, int level) {
        return Log.isLoggable(tag, level);
    }
}
