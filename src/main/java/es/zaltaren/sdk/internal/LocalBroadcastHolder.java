/*
 * Keeps the LocalBroadcastManager for the given context; InternalComponents creates one during
 * initialize and exposes it through getBroadcastHolder.
 */
package es.zaltaren.sdk.internal;

import android.content.Context;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Wrapper for the {@link LocalBroadcastManager}
 */
public final class LocalBroadcastHolder {
    private final LocalBroadcastManager broadcastManager;

    LocalBroadcastHolder(Context app) {
        broadcastManager = LocalBroadcastManager.getInstance(app);
    }
}
