/*
 * Checks ZaltarenSdk's lifecycle and configuration against the local REST server. It covers the
 * accessors throwing before init, and sign-in by API key, by password and from manifest metadata.
 * It also covers rejected credentials, logout, cache invalidation and raw requests through the
 * HTTP executor. Each test starts from SdkServerTest's setup: an initialised SDK pointed at the
 * server, with no credentials.
 */
package es.zaltaren.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.io.File;
import java.io.InputStream;
import java.util.Collection;

import es.zaltaren.sdk.communication.HttpRequest;
import es.zaltaren.sdk.communication.net.http.ResponseReader;
import es.zaltaren.sdk.internal.InternalComponents;
import es.zaltaren.sdk.model.cartography.Building;

public class ZaltarenSdkTest extends SdkServerTest {

    @Test
    public void managersNeedInit() throws Exception {
        // Undoes the init that setup already ran, so the accessors see an SDK that was never
        // initialised.
        resetSdk();
        try {
            ZaltarenSdk.communicationManager();
            fail("no init");
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage().contains("initialized"));
        }
        try {
            ZaltarenSdk.configuration();
            fail("no init");
        } catch (IllegalStateException expected) {
        }

        ZaltarenSdk.init(context);

        assertNotNull(ZaltarenSdk.communicationManager());
        assertNotNull(ZaltarenSdk.directionsManager());
        assertNotNull(ZaltarenSdk.navigationManager());
        assertNotNull(ZaltarenSdk.realtimeManager());
        // With no credentials set, the server answers the validation request with 401.
        assertEquals("init sets no credentials", 401,
                validate().awaitError().getCode());
    }

    /**
     * Starts a validation request and returns the pending Result. The caller then picks await or
     * awaitError to state which outcome it expects.
     */
    private static Result<Object> validate() {
        Result<Object> result = new Result<>();
        ZaltarenSdk.communicationManager().validateUserCredentials(result);
        return result;
    }

    @Test
    public void validatesCredentialsByApiKeyAndByPassword() throws Exception {
        ZaltarenSdk.configuration().setApiKey(EMAIL, API_KEY);
        assertEquals(EMAIL, ZaltarenSdk.configuration().currentEmailAccount());
        validate().await();

        // Switching to email and password replaces the API key. Validation must still succeed.
        ZaltarenSdk.configuration().setUserPass(EMAIL, "demo-password");
        validate().await();

        // A wrong key for a known account and a known password for an unknown account are both
        // refused with 401.
        ZaltarenSdk.configuration().setApiKey(EMAIL, "wrong-key");
        assertEquals(401, validate().awaitError().getCode());
        ZaltarenSdk.configuration().setUserPass("nobody@example.com", "demo-password");
        assertEquals(401, validate().awaitError().getCode());
    }

    @Test
    public void initTakesTheAccountThatTheManifestDeclares() throws Exception {
        // init reads the account and key from the application's meta-data under these two keys, so
        // the bundle goes onto the package info before init runs.
        android.os.Bundle metaData = new android.os.Bundle();
        metaData.putString("es.zaltaren.sdk.API_USER", EMAIL);
        metaData.putString("es.zaltaren.sdk.API_KEY", API_KEY);
        org.robolectric.Shadows.shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData = metaData;
        // Setup's init has already run without this metadata, so the SDK is reset and initialised
        // again. The dashboard URL has to be set again, because the reset clears it.
        resetSdk();
        ZaltarenSdk.init(context);
        ZaltarenSdk.configuration().setDashboardURL("http://127.0.0.1:" + server.getPort());

        assertEquals(EMAIL, ZaltarenSdk.configuration().currentEmailAccount());
        validate().await();
    }

    @Test
    public void credentialsNeedAnEmailAndASecret() {
        // Three pairs are rejected: an empty email, a null email and an empty key. Each one must
        // throw IllegalArgumentException.
        for (String[] bad : new String[][]{{"", API_KEY}, {null, API_KEY}, {EMAIL, ""}}) {
            try {
                ZaltarenSdk.configuration().setApiKey(bad[0], bad[1]);
                fail("accepted " + bad[0] + "/" + bad[1]);
            } catch (IllegalArgumentException expected) {
            }
        }
        // Because every pair was rejected, no account was stored and the current account reads as
        // a single space.
        assertEquals(" ", ZaltarenSdk.configuration().currentEmailAccount());
    }

    @Test
    public void logoutDropsTheCredentials() throws Exception {
        ZaltarenSdk.configuration().setApiKey(EMAIL, API_KEY);
        Result<Object> logout = new Result<>();
        ZaltarenSdk.communicationManager().logout(logout);
        logout.await();

        // After logout, the key that validated before is refused with 401.
        assertEquals(401, validate().awaitError().getCode());
    }

    @Test
    public void invalidateCacheEmptiesTheAccountsCacheFolder() throws Exception {
        ZaltarenSdk.configuration().setApiKey(EMAIL, API_KEY);
        Result<Collection<Building>> buildings = new Result<>();
        ZaltarenSdk.communicationManager().fetchBuildings(buildings);
        buildings.await();
        // The cache files are written asynchronously, so the test waits up to 5 seconds for the
        // folder to hold at least one file.
        File folder = InternalComponents.getCacheManager().getCacheDir();
        long end = System.currentTimeMillis() + 5000;
        while (folder.list().length == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // The folder belongs to the account: its path contains the email with '@' replaced by '_',
        // so an account a@b gives a_b.
        assertTrue(folder.getPath(), folder.getPath().contains(EMAIL.replace('@', '_')));
        assertTrue("buildings.json is cached", folder.list().length > 0);

        ZaltarenSdk.communicationManager().invalidateCache();

        // invalidateCache empties the folder but keeps the directory itself.
        assertTrue(folder.isDirectory());
        assertEquals(0, folder.list().length);
    }

    @Test
    public void customRequestGoesThroughTheExecutor() throws Exception {
        ZaltarenSdk.configuration().setApiKey(EMAIL, API_KEY);
        Result<InputStream> result = new Result<>();
        // The relative URL is resolved against the dashboard URL. The GET below uses the absolute
        // form and reads back the same body, which shows both forms reach the same resource.
        ZaltarenSdk.communicationManager().getHttpRequestExecutor().execute(context,
                new HttpRequest.Builder().method("PUT").url("api/v1/buildings/1/rail_width")
                        .body("{\"rail_width\":3.5}", "application/json").callback(result).build());
        assertEquals("{}", ResponseReader.read(result.await()));

        Result<InputStream> get = new Result<>();
        ZaltarenSdk.communicationManager().getHttpRequestExecutor().execute(context,
                new HttpRequest.Builder().url(ZaltarenSdk.configuration().getDashboardURL()
                        + "/api/v1/buildings/1/rail_width").callback(get).build());
        assertEquals("{\"rail_width\":3.5}", ResponseReader.read(get.await()));

        // An unsupported method is refused with IllegalArgumentException when execute is called,
        // without going through the callback.
        try {
            ZaltarenSdk.communicationManager().getHttpRequestExecutor().execute(context,
                    new HttpRequest.Builder().method("DELETE").url("api/v1/clear_cache").build());
            fail("DELETE is not offered");
        } catch (IllegalArgumentException expected) {
        }
        assertFalse(ZaltarenSdk.configuration().isAllowInvalidSSLCertificate());
    }
}
