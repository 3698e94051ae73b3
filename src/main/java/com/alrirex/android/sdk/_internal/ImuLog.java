/*
 * A holder for the IMU log tag that is never instantiated.
 */
package com.alrirex.android.sdk._internal;

public final class ImuLog {
    public static final String TAG = "IAImu";

    private ImuLog() {
    }
}
