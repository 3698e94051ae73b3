/*
 * Declares the callbacks that events are pushed through: single or multi-value timestamped
 * samples, bundles, geofence events, locations, routes, records, payloads, plain messages, JSON
 * results and separate status bundle or message updates. EmptyEventSink implements every one as a
 * no-op.
 */
package com.alrirex.android.sdk._internal;

import android.os.Bundle;

import com.alrirex.android.sdk.IAGeofenceEvent;
import com.alrirex.android.sdk.IALocation;
import com.alrirex.android.sdk.IARoute;

import org.json.JSONObject;

public interface EventSink {
    /**
     * Time and value arrive as separate arguments; the array form carries several values that
     * share one timestamp.
     */
    void onTimedValue(long time, double value);

    void onTimedValues(long time, double[] values);

    void onBundle(Bundle bundle);

    void onGeofenceEvent(IAGeofenceEvent geofenceEvent);

    void onLocation(IALocation location);

    void onRoute(IARoute route);

    void onRecord(EventRecord rec);

    void onPayload(EventPayload payload);

    void onMessage(String message);

    void onJsonResult(JSONObject json);

    void onStatusBundle(Bundle bundle);

    void onStatusMessage(String message);
}
