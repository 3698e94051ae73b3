/*
 * Checks SensorInfoCallback, which handles the reply to a sensor-info request. It reports status
 * 1004 with the reply body on success, or 1005 on failure, through a ServiceHandler to an event
 * sink. On success it also records what was sent in preferences when asked. The sink records each
 * status bundle as "code result". The callback's effects are read back from the same
 * SharedPreferences that the service's PreferenceStore wraps.
 */
package com.alrirex.android.sdk._internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SensorInfoCallbackTest {
    /**
     * The PreferenceStore set up in the constructor wraps this same instance, so the test reads
     * back whatever the store writes.
     */
    private final SharedPreferences preferences = RuntimeEnvironment.getApplication()
            .getSharedPreferences("alrirex", Context.MODE_PRIVATE);
    private final List<String> results = new ArrayList<>();
    private final ServiceContext service = new ServiceContext();
    /**
     * The sender's handler is built on a ServiceContext whose stopped flag the failure test
     * changes, and on a sink that records every status bundle.
     */
    private final ServiceContext.ServiceHandler.SensorInfoSender sender =
            new ServiceContext.ServiceHandler.SensorInfoSender(
                    new ServiceContext.ServiceHandler(service, new EmptyEventSink() {
                        @Override
                        public void onStatusBundle(Bundle bundle) {
                            results.add(bundle.getInt("code") + " " + bundle.getString("result"));
                        }
                    }));

    public SensorInfoCallbackTest() {
        service.preferenceStore = new PreferenceStore(preferences);
        // Sets the flag first, so the success test can see it cleared and the failure test can see
        // it kept.
        preferences.edit().putBoolean("sensorInfoFlag", true).commit();
    }

    @Test
    public void aSuccessStoresWhatWasSentWhenAskedAndAlwaysReports1004() throws Exception {
        JSONObject info = new JSONObject().put("hasGPS", true);
        JSONObject reply = new JSONObject().put("ok", 1);

        // With the second argument false the success is only reported; no hash is stored.
        new SensorInfoCallback(sender, false, info).onSuccess(new RestResponse<>(new HttpResponse(), reply));
        assertFalse(preferences.contains("sensorInfoSha"));

        long before = System.currentTimeMillis();
        new SensorInfoCallback(sender, true, info).onSuccess(new RestResponse<>(new HttpResponse(), reply));
        assertFalse(preferences.getBoolean("sensorInfoFlag", true));
        // The send time is stored as a millisecond timestamp no earlier than the reading taken
        // just before.
        assertTrue(preferences.getLong("sensorInfoSent", 0) >= before);
        assertEquals(PreferenceStore.sha(info), preferences.getString("sensorInfoSha", null));
        // The stored value is PreferenceStore.sha of the sent JSON, 40 characters long.
        assertEquals(40, PreferenceStore.sha(info).length());
        // Both successes report 1004 with the reply serialized as its body, whether or not
        // anything was stored.
        assertEquals(List.of("1004 {\"ok\":1}", "1004 {\"ok\":1}"), results);
    }

    @Test
    public void aFailureReports1005OnlyWhileTheServiceRuns() {
        SensorInfoCallback callback = new SensorInfoCallback(sender, true, new JSONObject());
        callback.onFailure(new RequestError());
        // Once the service is marked stopped, the second failure produces no status bundle.
        service.stopped = true;
        callback.onFailure(new RequestError());

        assertEquals(1, results.size());
        assertTrue(results.get(0).startsWith("1005 "));
        // A failure leaves the flag set.
        assertTrue(preferences.getBoolean("sensorInfoFlag", false));
    }
}
