package com.alrirex.android.sdk._internal;

import android.content.Context;

/**
 * The log tags of one application; nothing reads them yet.
 */
public final class LogTags {
    private static LogTags instance;

    private LogTags() {
    }

    public static synchronized LogTags getInstance(Context context) {
        if (instance == null) {
            instance = new LogTags();
        }
        return instance;
    }
}
