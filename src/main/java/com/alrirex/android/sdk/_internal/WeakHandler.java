package com.alrirex.android.sdk._internal;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * A main-thread handler that holds its owner weakly; messages that arrive after the owner is gone
 * are dropped.
 */
public abstract class WeakHandler extends Handler {
    private final WeakReference<Object> owner;

    protected WeakHandler(Object owner) {
        super(Looper.getMainLooper());
        this.owner = new WeakReference<>(owner);
    }

    @Override
    public final void handleMessage(Message msg) {
        Object current = owner.get();
        if (current != null) {
            handleMessage(current, msg);
        }
    }

    protected abstract void handleMessage(Object owner, Message msg);
}
