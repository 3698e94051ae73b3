/*
 * Checks how RemoteConfig reads its JSON settings. Defaults come from an empty object. Upload
 * settings produce a Bundle only when auth headers are present, with the expiry defaulting to one
 * day ahead. A sensorConfig that fails to decode leaves the previous decoded config in place. The
 * tests read the public fields maxMetricsPerRequest, sensorConfig and uploadBundle, and getId,
 * straight after construction or applyConfig.
 */
package com.alrirex.android.sdk._internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {

    private static JSONObject upload(JSONObject upload) throws Exception {
        // Adds a fixed baseUrl to the given upload object, mutating it, and nests it under
        // "upload", the shape RemoteConfig reads.
        return new JSONObject().put("upload", upload.put("baseUrl", "http://127.0.0.1:1/logs"));
    }

    private static JSONObject headers() throws Exception {
        return new JSONObject().put("headers", new JSONObject().put("X-Key", "k"));
    }

    @Test
    public void anEmptyConfigTakesTheDefaultsAndHasNoUpload() {
        RemoteConfig config = SensorServiceFactory.createRemoteConfig(new JSONObject());

        // With no key present the limit is 5, and an absent sensor config still decodes to a
        // message rather than null.
        assertEquals(5, config.maxMetricsPerRequest);
        assertNotNull("an empty message decodes", config.sensorConfig);
        assertNull(config.getId());
        assertNull(config.uploadBundle);
    }

    @Test
    public void uploadSettingsNeedAuthHeaders() throws Exception {
        // An auth object without a headers entry gives no upload bundle at all.
        assertNull(new RemoteConfig(upload(new JSONObject().put("auth", new JSONObject()))).uploadBundle);

        Bundle bundle = new RemoteConfig(upload(new JSONObject().put("auth", headers()))).uploadBundle;
        assertEquals("http://127.0.0.1:1/logs", bundle.getString("UPLOAD_BASE_URL"));
        // Unset defaults: a maximum age of 172800000 ms, that is 2 × 86400000 or two days, and a
        // minimum upload delay of 20000 ms.
        assertEquals(172800000L, bundle.getLong("UPLOAD_MAX_AGE"));
        assertEquals(20000L, bundle.getLong("UPLOAD_MIN_UPLOAD_DELAY"));
        // Header names and values travel as two parallel arrays, index 0 of one matching index 0
        // of the other.
        assertArrayEquals(new String[]{"X-Key"}, bundle.getStringArray("UPLOAD_AUTH_HEADERS"));
        assertArrayEquals(new String[]{"k"}, bundle.getStringArray("UPLOAD_AUTH_HEADER_VALUES"));
    }

    @Test
    public void theUploadExpiresOneDayAheadUnlessADateIsGiven() throws Exception {
        long before = System.currentTimeMillis();
        long absent = new RemoteConfig(upload(new JSONObject().put("auth", headers())))
                .uploadBundle.getLong("UPLOAD_EXPIRES");
        long unreadable = new RemoteConfig(upload(new JSONObject().put("auth", headers())
                .put("expires", "tomorrow"))).uploadBundle.getLong("UPLOAD_EXPIRES");
        long after = System.currentTimeMillis();
        long dated = new RemoteConfig(upload(new JSONObject().put("auth", headers())
                .put("expires", "2030-05-01T10:00:00.000Z"))).uploadBundle.getLong("UPLOAD_EXPIRES");

        // Both the missing and the unparseable expiry must fall between the two clock readings
        // plus 86400000 ms, one day, since the current time is read inside the constructor.
        assertTrue(absent >= before + 86400000L && absent <= after + 86400000L);
        assertTrue(unreadable >= before + 86400000L && unreadable <= after + 86400000L);
        // The expected value parses the same wall-clock time in the local time zone, so the
        // trailing Z of the given timestamp is expected not to shift it.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2030-05-01 10:00").getTime(), dated);
    }

    @Test
    public void aMalformedSensorConfigKeepsThePreviousOne() throws Exception {
        // The next step expects maxMetricsPerRequest to read 5, the default from the empty-config
        // test, after applying a config without it.
        RemoteConfig config = new RemoteConfig(new JSONObject().put("positioning.maxMetricsPerRequest", 9));
        SensorConfigProtos.SensorConfig previous = config.sensorConfig;
        // a length-delimited field 1 that claims 5 bytes and holds 1
        String truncated = Base64.encodeToString(new byte[]{0x0a, 0x05, 0x01}, Base64.DEFAULT);
        // The config carries sensorConfig as a Base64 string of the encoded message.
        config.applyConfig(new JSONObject().put("sensorConfig", truncated));

        // The decode fails, so the field still points to the same earlier object, not to a new or
        // empty one.
        assertSame(previous, config.sensorConfig);
        assertEquals(5, config.maxMetricsPerRequest);
    }
}
