package com.alrirex.android.sdk._internal;

import android.os.Handler;

/**
 * Holds what a scan schedule needs; nothing drives it yet.
 */
public final class ScanController {
    final ServiceContext service;
    final Handler handler;
    final SensorConfigProtos.SensorConfig settings;

    public ScanController(ServiceContext service, Handler handler,
                          SensorConfigProtos.SensorConfig settings) {
        this.service = service;
        this.handler = handler;
        this.settings = settings;
    }
}
