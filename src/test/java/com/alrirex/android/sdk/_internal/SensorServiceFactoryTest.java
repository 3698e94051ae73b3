/*
 * Checks SensorServiceFactory.createApiClient. It must reject a missing key or secret with an
 * IllegalArgumentException. It attaches a wire-logging interceptor to the OkHttp client only when
 * the "IAWire" log tag is loggable at VERBOSE, which the test switches through ShadowLog.
 */
package com.alrirex.android.sdk._internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SensorServiceFactoryTest {

    @Test
    public void theApiClientNeedsAKeyAndASecret() {
        // One case with an empty key and one with a null secret; both must throw, with a message
        // ending in "must be non empty".
        for (String[] credentials : new String[][]{{"", "secret"}, {"key", null}}) {
            try {
                SensorServiceFactory.createApiClient("http://127.0.0.1:1", credentials[0], credentials[1], "agent");
                fail("accepted " + credentials[0] + "/" + credentials[1]);
            } catch (IllegalArgumentException e) {
                assertTrue(e.getMessage().endsWith("must be non empty"));
            }
        }
    }

    @Test
    public void theWireLogIsAttachedOnlyWhenItsTagIsVerbose() {
        // Before the tag is made loggable, the client has no wire interceptor and no interceptors
        // at all.
        ApiRequestBuilder quiet = (ApiRequestBuilder) SensorServiceFactory.createApiClient(
                "http://127.0.0.1:1", "key", "secret", "agent");
        assertNull(quiet.wireInterceptor);
        assertTrue(quiet.httpClient.interceptors().isEmpty());

        // Makes Log.isLoggable report true for this tag at VERBOSE, which the factory reads when
        // it builds the next client.
        ShadowLog.setLoggable("IAWire", Log.VERBOSE);
        ApiRequestBuilder wired = (ApiRequestBuilder) SensorServiceFactory.createApiClient(
                "http://127.0.0.1:1", "key", "secret", "agent");
        assertEquals("key", wired.apiKey);
        assertEquals("secret", wired.apiSecret);
        // The only interceptor is the one the builder also keeps in wireInterceptor.
        assertEquals(1, wired.httpClient.interceptors().size());
        assertTrue(wired.httpClient.interceptors().contains(wired.wireInterceptor));
    }
}
