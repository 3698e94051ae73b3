package es.zaltaren.sdk.location;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;

import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.internal.InternalComponents;
import es.zaltaren.sdk.model.location.Location;
import standin.SdkServer;

/**
 * The SDK initialised against the REST API stand-in, with location permission and GPS on, and a
 * listener that keeps what it hears.
 */
public final class SdkLocationFixture implements LocationListener {

    public final SdkServer server;
    /** The SDK keeps the context of its first init. */
    public final Application app;
    public final LocationManager platformLocations;
    public final List<Location> locations = new CopyOnWriteArrayList<>();
    public final List<LocationStatus> statuses = new CopyOnWriteArrayList<>();
    public final List<Error> errors = new CopyOnWriteArrayList<>();

    public SdkLocationFixture(File data, File uploads) throws Exception {
        server = new SdkServer(0, data, uploads);
        // A process has one application and the SDK and LocalBroadcastManager keep it in statics;
        // Robolectric makes one per test, so both are made again on this test's.
        forget(ZaltarenSdk.class, "appContext");
        forget(LocalBroadcastManager.class, "mInstance");
        ZaltarenSdk.init(RuntimeEnvironment.getApplication());
        app = (Application) InternalComponents.getAppContext();
        ZaltarenSdk.configuration().setDashboardURL("http://127.0.0.1:" + server.getPort());
        ZaltarenSdk.configuration().setApiKey("demo@example.com", "demo-api-key");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        platformLocations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(platformLocations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private static void forget(Class<?> type, String staticField) throws Exception {
        Field field = type.getDeclaredField(staticField);
        field.setAccessible(true);
        field.set(null, null);
    }

    public void close() {
        ZaltarenSdk.locationManager().removeUpdates(this);
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
    }

    /** Runs the main looper, its clock 100 ms on each turn, until the condition holds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        for (int turn = 0; !condition.call(); turn++) {
            assertTrue("timed out", turn < 2000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        locations.add(location);
    }

    @Override
    public void onStatusChanged(LocationStatus status) {
        statuses.add(status);
    }

    @Override
    public void onError(Error error) {
        errors.add(error);
    }
}
