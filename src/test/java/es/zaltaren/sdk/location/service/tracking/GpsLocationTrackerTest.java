/*
 * These Robolectric tests drive GpsLocationTracker through the shadow of the application's
 * LocationManager and check what it keeps. They inject simulated GNSS statuses and location fixes,
 * then read the tracker's recent satellite snapshots and its GPS and fused locations. setUp stores
 * the application and that shadow, which each test uses to grant permission, switch the GPS
 * provider and inject events. Injected events reach the tracker through the main looper, so the
 * tests idle that looper before reading any tracker state. The second test covers the two
 * exceptions start can throw and the state a failed start leaves behind.
 */
package es.zaltaren.sdk.location.service.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import es.zaltaren.sdk.location.service.exception.GpsDisabledException;
import es.zaltaren.sdk.location.service.exception.PermissionDeniedException;

@RunWith(RobolectricTestRunner.class)
public class GpsLocationTrackerTest {

    private Application app;
    private ShadowLocationManager locations;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every event in these tests comes from simulate calls on this shadow, which wraps the
        // application's LOCATION_SERVICE.
        locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    }

    /**
     * Builds a GnssStatus with one GPS satellite per argument, numbered 1, 2, ... in order, using
     * the argument as its carrier-to-noise density. Elevation 45, azimuth 90 and the flags are the
     * same for every satellite, so satellites(30f, 31f) gives satellites 1 and 2 that differ only
     * in signal.
     */
    static GnssStatus satellites(float... cn0) {
        GnssStatus.Builder builder = new GnssStatus.Builder();
        for (int i = 0; i < cn0.length; i++) {
            builder.addSatellite(GnssStatus.CONSTELLATION_GPS, i + 1, cn0[i], 45f, 90f, true, true, true, false, 0f, false, 0f);
        }
        return builder.build();
    }

    @Test
    public void keepsSatelliteSnapshotsAndGpsAndFusedFixes() throws Exception {
        // The tracker starts only with fine location permission and the GPS provider enabled, as
        // the second test shows by leaving out each one in turn.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        GpsLocationTracker tracker = new GpsLocationTracker();
        tracker.start(app);
        assertTrue(tracker.running);

        // Three snapshots go in, oldest first, with 3, 1 and 2 satellites. The assertions below
        // expect only the last two to be kept, newest first, so the three-satellite one drops out.
        locations.simulateGnssStatus(satellites(40f, 35f, 0f));
        locations.simulateGnssStatus(satellites(20f));
        locations.simulateGnssStatus(satellites(30f, 31f));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(42.88);
        fix.setLongitude(-8.54);
        locations.simulateLocation(fix);
        // Runs the callbacks queued on the main looper, so the statuses and the fix have been
        // delivered before the tracker is read.
        shadowOf(Looper.getMainLooper()).idle();

        List<SatelliteSnapshot> recent = tracker.getRecentSatellites();
        assertEquals("the two newest snapshots", 2, recent.size());
        assertEquals("newest first", 2, recent.get(0).satellites.size());
        // recent.get(0) is the two-satellite snapshot, whose first entry carries the 30 passed as
        // cn0. recent.get(1) is the single 20 one, which shows that the cn0 value surfaces as snr.
        assertEquals(30f, recent.get(0).satellites.get(0).snr, 0f);
        assertEquals(20f, recent.get(1).satellites.get(0).snr, 0f);
        assertEquals(42.88, tracker.gpsLocation.getLatitude(), 0);
        assertEquals("the fused stand-in hands on the platform fix", 42.88, tracker.fusedLocation.getLatitude(), 0);

        // After stop, a new status and a fix with default coordinates are injected. The newest
        // snapshot still reads 30 and the fused latitude still reads 42.88, which shows stop
        // detaches the tracker from further updates.
        tracker.stop();
        assertFalse(tracker.running);
        locations.simulateGnssStatus(satellites(50f));
        Location later = new Location(LocationManager.GPS_PROVIDER);
        locations.simulateLocation(later);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30f, tracker.getRecentSatellites().get(0).satellites.get(0).snr, 0f);
        assertEquals(42.88, tracker.fusedLocation.getLatitude(), 0);
    }

    @Test
    public void startFailsWithoutPermissionOrGps() throws Exception {
        // No permission has been granted yet, so the permission check must fail first.
        GpsLocationTracker tracker = new GpsLocationTracker();
        try {
            tracker.start(app);
            fail("no permission");
        } catch (PermissionDeniedException expected) {
        }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Permission is now granted, so the failure moves on to the disabled GPS provider.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        try {
            tracker.start(app);
            fail("gps off");
        } catch (GpsDisabledException expected) {
        }
        // Neither failed start leaves the tracker running. Calling stop on a tracker that never
        // started is allowed and leaves gpsLocation null.
        assertFalse(tracker.running);
        tracker.stop();
        assertNull(tracker.gpsLocation);
    }
}
