/*
 * A no-op EventSink: each callback, from raw timed values through locations, routes, records,
 * payloads and status updates, has an empty body. It can be passed wherever a sink is required but
 * no event should have any effect.
 */
package com.alrirex.android.sdk._internal;

import android.os.Bundle;

import com.alrirex.android.sdk.IAGeofenceEvent;
import com.alrirex.android.sdk.IALocation;
import com.alrirex.android.sdk.IARoute;

import org.json.JSONObject;

/**
 * Holds no state, so one instance can be shared freely, and none of its methods throw or change
 * anything.
 */
public class EmptyEventSink implements EventSink {
    @Override
    public void onTimedValue(long time, double value) {
    }

    @Override
    public void onTimedValues(long time, double[] values) {
    }

    @Override
    public void onBundle(Bundle bundle) {
    }

    @Override
    public void onGeofenceEvent(IAGeofenceEvent geofenceEvent) {
    }

    @Override
    public void onLocation(IALocation location) {
    }

    @Override
    public void onRoute(IARoute route) {
    }

    @Override
    public void onRecord(EventRecord rec) {
    }

    @Override
    public void onPayload(EventPayload payload) {
    }

    @Override
    public void onMessage(String message) {
    }

    @Override
    public void onJsonResult(JSONObject json) {
    }


    @Override
    public void onStatusBundle(Bundle bundle) {

    }

    @Override
    public void onStatusMessage(String message) {

    }
}
