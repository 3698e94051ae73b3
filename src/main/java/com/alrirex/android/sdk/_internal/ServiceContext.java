package com.alrirex.android.sdk._internal;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

/**
 * What the parts of the positioning service share.
 */
public final class ServiceContext {
    public Context context;
    public Handler scanHandler;
    public SensorConfigProtos.SensorConfig scanSettings;
    public StorageFactory clock;
    public PreferenceStore preferenceStore;
    public volatile boolean stopped;

    /**
     * Hands the results of the service's requests to its event sink, as a status bundle with the
     * result code under "code" and the result under "result".
     */
    public static class ServiceHandler {
        public final ServiceContext service;
        public final EventSink sink;

        public ServiceHandler(ServiceContext service, EventSink sink) {
            this.service = service;
            this.sink = sink;
        }

        public void sendResult(int code, Object result) {
            Bundle bundle = new Bundle();
            bundle.putInt("code", code);
            bundle.putString("result", String.valueOf(result));
            sink.onStatusBundle(bundle);
        }

        public static final class SensorInfoSender {
            public final ServiceHandler parent;

            public SensorInfoSender(ServiceHandler parent) {
                this.parent = parent;
            }
        }
    }
}
