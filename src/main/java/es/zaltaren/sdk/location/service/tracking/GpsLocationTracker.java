/*
 * Collects positioning data from three sources and keeps the latest of each: raw GPS fixes in
 * gpsLocation, fused-provider fixes in fusedLocation, and GNSS satellite status as a rolling list
 * of snapshots. start registers the GNSS status callback and the GPS listener, then connects a
 * GoogleApiClient whose onConnected callback requests fused updates. stop removes all three and
 * disconnects. Callers poll the public fields and getRecentSatellites instead of being notified,
 * so before start both locations are null and the history is empty.
 */
package es.zaltaren.sdk.location.service.tracking;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import es.zaltaren.sdk.location.service.exception.GpsDisabledException;
import es.zaltaren.sdk.location.service.exception.PermissionDeniedException;

/**
 * Factory class to obtain location and satellites.
 */
public final class GpsLocationTracker implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private static final String TAG = GpsLocationTracker.class.getSimpleName();

    /**
     * Replaced by each GPS provider fix; null until the first one arrives.
     */
    public Location gpsLocation;
    /**
     * Seeded from the cached fused fix on connect, then replaced by each fused update.
     */
    public Location fusedLocation;

    public boolean running;
    private LocationManager locationManager;

    private Date lastLocationDate = new Date();

    private Hashtable<String, List<SatelliteInfo>> satellitesByProvider = new Hashtable<>();
    private int satelliteCount = 0;
    /**
     * Holds up to ten snapshots, oldest first. It is filled by the GNSS callback and read by
     * getRecentSatellites.
     */
    private SatelliteHistory satelliteHistory = new SatelliteHistory();
    private GoogleApiClient apiClient;

    private final GpsLocationListener locationListener;
    private final GpsStatusCallback gpsStatusListener;
    private LocationRequest locationRequest;

    private Date startDate = new Date();

    /**
     * Default constructor.
     */
    public GpsLocationTracker() {
        running = false;
        gpsStatusListener = new GpsStatusCallback();
        locationListener = new GpsLocationListener();
    }

    // Stops GPS status, GPS location and fused location updates.
    public void stop() {
        // Before any start both locationManager and apiClient are null, so stop only clears
        // running.
        if (locationManager != null) {
            locationManager.unregisterGnssStatusCallback(gpsStatusListener);
            locationManager.removeUpdates(locationListener);
        }
        if (apiClient != null) {
            if (apiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
            }
            // The client is kept after disconnecting, so a later start reconnects this same
            // instance instead of building a new one.
            apiClient.disconnect();
        }
        running = false;
    }

    // Starts GPS status, GPS location and fused location updates.
    public void start(Context context) throws GpsDisabledException, PermissionDeniedException {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Permission is checked before the GPS provider, so a device with both problems gets
        // PermissionDeniedException. Nothing is registered when either exception is thrown.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
            throw new PermissionDeniedException();
        }
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            throw new GpsDisabledException();
        }
        // Status callbacks are posted to the main looper. The GPS listener below uses the calling
        // thread's looper, so start must run on a thread that has one.
        locationManager.registerGnssStatusCallback(gpsStatusListener, new Handler(Looper.getMainLooper()));
        // GPS fixes are requested about every 2000 ms with no minimum distance, so updates are
        // driven by time alone.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000L, 0.0f, locationListener);
        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(context)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
        // Connecting is asynchronous; fused updates begin only once onConnected runs.
        apiClient.connect();
        running = true;
        startDate = new Date();
        lastLocationDate = new Date();
    }

    /**
     * Returns at most the two newest snapshots, newest first, each kept only if it is no more than
     * 2000 ms old. Example: with snapshots at now-3000, now-1500 and now-500, nn is 2. Index 2
     * (now-500) and index 1 (now-1500) are both kept, and now-3000 is never examined. If the
     * newest were at now-2100, both checks would fail and the list would be empty.
     */
    public List<SatelliteSnapshot> getRecentSatellites() {
        ArrayList<SatelliteSnapshot> result = new ArrayList<SatelliteSnapshot>();
        // Limits the scan to the history size, so a history of one or zero snapshots is not
        // over-indexed.
        int nn = satelliteHistory.snapshots.size() > 2 ? 2 : satelliteHistory.snapshots.size();
        long now = System.currentTimeMillis();
        for (int i = 0; i < nn; i++) {
            SatelliteSnapshot snapshot = satelliteHistory.snapshots.get(satelliteHistory.snapshots.size() - 1 - i);
            if (snapshot.timestamp >= now - 2000)
                result.add(snapshot);
        }
        return result;
    }


    /**
     * Listener for GoogleApiClient.
     */
    @Override
    public void onConnected(Bundle bundle) {
        // The cached fix gives a value at once. When it is null, the previous fusedLocation is
        // left as it is.
        Location loc = LocationServices.FusedLocationApi.getLastLocation(apiClient);
        if (loc != null) {
            fusedLocation = loc;
        }
        // A new request is built on every connection, asking for high-accuracy fixes about every
        // 2000 ms to match the GPS interval.
        locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(2000);
        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient,
                locationRequest, this);
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onLocationChanged(Location location) {
        fusedLocation = location;
    }

    /**
     * Receives location updates from the GPS provider.
     */
    private final class GpsLocationListener implements android.location.LocationListener {

        @Override
        public void onLocationChanged(Location loc) {
            gpsLocation = loc;
            // Records when the fix reached the device, not the fix's own time.
            lastLocationDate = new Date();
        }

        @Override
        public void onProviderDisabled(String arg0) {
        }

        @Override
        public void onProviderEnabled(String arg0) {
        }

        @Override
        public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
        }

    }

    private final class GpsStatusCallback extends GnssStatus.Callback {


        @Override
        public void onSatelliteStatusChanged(GnssStatus status) {

            // Guards against a status callback arriving before start has set locationManager.
            if (locationManager == null) {
                return;
            }


            Location deviceLegacyGpsLastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (deviceLegacyGpsLastKnownLocation != null) {
                Bundle bundle = deviceLegacyGpsLastKnownLocation.getExtras();
                int satelliteCount = -1;
                if (bundle != null) {
                    if (bundle.containsKey("satellites")) satelliteCount = bundle.getInt("satellites");
                }
            }

            // Every satellite in this report gets the same device-clock time as its snapshot.
            long now = System.currentTimeMillis();
            List<SatelliteInfo> satellites = new ArrayList<SatelliteInfo>();
            // Satellites reported by the GPS provider
            for (int i = 0; i < status.getSatelliteCount(); i++) {
                // Carrier-to-noise density in dB-Hz is stored as snr.
                SatelliteInfo sinfo = new SatelliteInfo(now, status.getCn0DbHz(i), status.getAzimuthDegrees(i), status.getElevationDegrees(i), status.getSvid(i), status.hasAlmanacData(i), status.hasEphemerisData(i), status.usedInFix(i));
                satellites.add(sinfo);
            }

            SatelliteSnapshot snapshot = new SatelliteSnapshot(now, satellites);
            // Keep only the latest 10 snapshots
            satelliteHistory.snapshots.add(snapshot);
            // Adding the eleventh snapshot drops index 0, the oldest, so the list stays at ten in
            // arrival order. getRecentSatellites relies on the newest being last.
            if (satelliteHistory.snapshots.size() > 10) {
                satelliteHistory.snapshots.remove(0);
            }
        }
    }


}
