package com.alrirex.android.sdk;

/**
 * A request for location updates. It carries no settings: the manager picks its own rates.
 */
public final class IALocationRequest {

    private IALocationRequest() {
    }

    public static IALocationRequest create() {
        return new IALocationRequest();
    }
}
