package com.alrirex.android.sdk.internal;

import com.alrirex.android.sdk._internal.ServiceContext;

/**
 * Watches the device for the service; nothing drives it yet.
 */
public final class DeviceWatchdog {
    final ServiceContext service;

    public DeviceWatchdog(ServiceContext service) {
        this.service = service;
    }
}
