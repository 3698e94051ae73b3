/*
 * Wraps the SDK location manager behind an older positioning API. start builds a LocationRequest
 * from a building and options and registers a private listener, and while both the request and the
 * listener fields are set the engine counts as started. changeBuilding, useBle, useWifi and reset
 * act only in that state: they remove the listener, build the request again with one setting
 * changed (or unchanged, for reset), and register again. stop clears both fields. The listener
 * turns SDK locations into ZaltarenLocation poses, optionally snapped to a route, for the pose
 * receiver, and maps SDK errors and statuses to ZaltarenError reports for the sensor error
 * listener.
 */
package es.zaltaren.sdk.v1;

import android.content.Context;

import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.internal.InternalComponents;
import es.zaltaren.sdk.location.LocationListener;
import es.zaltaren.sdk.location.LocationManager;
import es.zaltaren.sdk.location.LocationRequest;
import es.zaltaren.sdk.location.LocationStatus;
import es.zaltaren.sdk.model.location.Location;
import es.zaltaren.sdk.utils.support.errors.ErrorFactory;
import es.zaltaren.sdk.utils.support.RouteAdjuster;
import es.zaltaren.sdk.utils.support.BundleUtils;

import java.util.List;

/**
 * Provides access to the Positioning Engine
 */

@Deprecated
public final class ZaltarenIPSManager {

	private static final String TAG = ZaltarenIPSManager.class.getSimpleName();

	private final Context context;
	/**
	 * Holds the route used for snapping; it is set and cleared apart from start and stop, so a
	 * route survives a stop and restart.
	 */
	private final RouteAdjuster routeAdjuster;

	@Deprecated
	public ZaltarenIPSManager(Context context) {
		this.context = context;
		this.routeAdjuster = new RouteAdjuster();
	}

	/**
	 * Non-null, together with locationRequest, only from a start until the next stop; the guarded
	 * methods test both.
	 */
	private LocationUpdateListener locationListener;

	private LocationRequest locationRequest;

	/**
	 * Read on each location callback, so setting or replacing it takes effect on the next update
	 * without restarting.
	 */
	private ZaltarenPoseReceiver poseReceiver;

	private ZaltarenSensorErrorListener sensorErrorListener;

	/**
	 * Adjusts location to provided route.
	 * <br>
	 * This method causes any previously provided adjust directive to be overwritten. Refer to {@link ZaltarenIPSManager#stopAdjustingLocation()} for more
	 * details.
	 *
	 * @param route array of points that make up the route to snap location to.
	 */
	@Deprecated
	public final void adjustLocationToRoute(List<ZaltarenFloorPoint> route) {
		// Replacing the list is all it takes to turn snapping on; isAdjustingLocation and the
		// listener consult routeAdjuster.hasRoute() on the next update.
		routeAdjuster.route = route;
	}

	@Deprecated
	public final boolean changeBuilding(ZaltarenBuilding building) {

		// Returns false and changes nothing unless start has run since the last stop.
		if(locationListener != null && locationRequest != null){
			ZaltarenSdk.locationManager().removeUpdates(locationListener);
			// Seeds the builder with the previous request and overrides only the building
			// identifier.
			locationRequest = new LocationRequest.Builder(locationRequest)
					.buildingIdentifier(building.getWrapped().getIdentifier())
					.build();
			ZaltarenSdk.locationManager().requestLocationUpdates(locationRequest, locationListener);
			return true;
		}
		return false;
	}

	@Deprecated
	public final long getID() {
		return BundleUtils.getDeviceId(context);
	}

	@Deprecated
	public final String getPositioningaddress() {
		return InternalComponents.getCachedName();
	}

	@Deprecated
	public final void setMagAccuracyReceiver(ZaltarenMagAccuracyListener listener) {
	}

    @Deprecated
    public final boolean isAdjustingLocation() {
        return routeAdjuster.hasRoute();
    }

    @Deprecated
    public final boolean isRunning() {
        return ZaltarenSdk.locationManager().isRunning();
    }

	/**
	 * Restart the location service.
	 * <br>
	 * Only restarts if it is already running
	 */
    @Deprecated
    public final void reset() {

		// Does nothing before start or after stop; otherwise it registers the same listener again
		// with the unchanged request.
		if(locationListener != null && locationRequest != null) {
			ZaltarenSdk.locationManager().removeUpdates(locationListener);
			ZaltarenSdk.locationManager().requestLocationUpdates(locationRequest, locationListener);
		}
    }

	@Deprecated
	public final void setMotionReceiver(ZaltarenMotionReicever motionListener) {
	}

    @Deprecated
    public final void setPoseReceiver(ZaltarenPoseReceiver zaltarenPoseReceiver) {
		poseReceiver = zaltarenPoseReceiver;
    }

    @Deprecated
    public final void setSensorErrorListener(ZaltarenSensorErrorListener sensorListener) {
		sensorErrorListener = sensorListener;
    }

    @Deprecated
    public final void start(ZaltarenBuilding zaltarenBuilding) {
		if (zaltarenBuilding == null) {
			throw new IllegalArgumentException("building can't be null");
		}
		// Delegates with options from a default builder; the null check here fails with the same
		// message before any options are built.
		start (zaltarenBuilding, new ZaltarenPositioningOptions.Builder().build());
    }

    @Deprecated
    public final void start(ZaltarenBuilding zaltarenBuilding, ZaltarenPositioningOptions zaltarenOptions) {
		if (zaltarenBuilding == null) {
			throw new IllegalArgumentException("building can't be null");
		}
		if (zaltarenOptions == null) {
			throw new IllegalArgumentException("options can't be null");
		}
		// Simulation is rejected before any field is assigned, so a failed start leaves the
		// earlier request and listener untouched.
		if (zaltarenOptions.getSimulatePositions()){
			throw new UnsupportedOperationException("Simulation not longer supported");
		}
		LocationRequest.Builder builder = new LocationRequest.Builder()
				.buildingIdentifier(zaltarenBuilding.getWrapped().getIdentifier())
				.useWifi(zaltarenOptions.getUseWifi())
				.useBle(zaltarenOptions.getUseBle());

		LocationRequest.IndoorProvider indoorProvider;
		// Maps the options' provider onto the request's provider; any value other than the three
		// listed falls back to HYBRID.
		switch (zaltarenOptions.getZaltarenLocationProvider()) {
			case HYBRID:
				indoorProvider = LocationRequest.IndoorProvider.HYBRID;
				break;
			case CLOUD:
				indoorProvider = LocationRequest.IndoorProvider.CLOUD;
				break;
			case INPHONE:
				indoorProvider = LocationRequest.IndoorProvider.INPHONE;
				break;
			default:
				indoorProvider = LocationRequest.IndoorProvider.HYBRID;
				break;
		}
		builder.indoorProvider(indoorProvider);
		locationRequest = builder.build();

		// Each start creates a new listener, so lastTimestamp begins at 0 for the new session.
		locationListener = new LocationUpdateListener();

		ZaltarenSdk.locationManager().requestLocationUpdates(locationRequest, locationListener);
    }

	/**
	 * Start the positioning engine with specific types of sensors.
	 *
	 * @param zaltarenBuilding	the ZaltarenBuilding to use for location.
	 * @param bleConfig		should BLE be used ?
	 * @param wifiConfig	should Wifi be used ?
	 * @param magConfig		not used.
	 */
	@Deprecated
	public final void start(ZaltarenBuilding zaltarenBuilding, boolean wifiConfig, boolean bleConfig, boolean magConfig) {

		// Sets no indoor provider, so whatever LocationRequest.Builder defaults to applies, unlike
		// the options overload, which always picks one.
		locationRequest = new LocationRequest.Builder()
				.buildingIdentifier(zaltarenBuilding.getWrapped().getIdentifier())
				.useWifi(wifiConfig)
				.useBle(bleConfig)
				.build();

		locationListener = new LocationUpdateListener();

		ZaltarenSdk.locationManager().requestLocationUpdates(locationRequest, locationListener);
	}

    @Deprecated
    public final void stop() {

		// Clearing both fields makes later changeBuilding, useBle, useWifi and reset do nothing
		// until the next start; the route from adjustLocationToRoute is kept.
		ZaltarenSdk.locationManager().removeUpdates(locationListener);

		locationListener = null;
		locationRequest = null;
    }

	@Deprecated
	public final void stopAdjustingLocation() {
		routeAdjuster.route = null;
	}

	@Deprecated
	public final boolean useBle(boolean enable) {
		// Same restart pattern as changeBuilding, overriding only the BLE flag; returns false when
		// not started.
		if (locationListener != null && locationRequest != null){
			ZaltarenSdk.locationManager().removeUpdates(locationListener);
			locationRequest = new LocationRequest.Builder(locationRequest)
					.useBle(enable)
					.build();
			ZaltarenSdk.locationManager().requestLocationUpdates(locationRequest, locationListener);
			return true;
		}
		else {
			return false;
		}
	}

    @Deprecated
    public final boolean useCompass(boolean enable) {
		// Always reports failure; compass use can't be toggled through this class.
		return false;
    }

	@Deprecated
	public final boolean useMag(boolean enable) {
		return false;
	}

	@Deprecated
	public final boolean useWifi(boolean enable) {
		// Same restart pattern as useBle, overriding only the Wi-Fi flag.
		if (locationListener != null && locationRequest != null){
			ZaltarenSdk.locationManager().removeUpdates(locationListener);
			locationRequest = new LocationRequest.Builder(locationRequest)
					.useWifi(enable)
					.build();
			ZaltarenSdk.locationManager().requestLocationUpdates(locationRequest, locationListener);
			return true;
		}
		else {
			return false;
		}
	}

	@Deprecated
	public final boolean usingBLE() {
		// False whenever the engine isn't started, even if BLE was requested before the last stop,
		// because stop clears the request.
		return (locationRequest != null && locationRequest.useBle());
	}

	@Deprecated
	public final boolean usingCompass() {
		// Constant true, whatever the start state or earlier useCompass calls.
		return true;
	}

	@Deprecated
	public final boolean usingMag() {
		return true;
	}

	@Deprecated
	public final boolean usingWifi() {
		return (locationRequest != null && locationRequest.useWifi());
	}

	private final class LocationUpdateListener implements LocationListener {

        /**
         * Time of the previous delivered pose, with 0 meaning none yet. It is reset on STARTING
         * and updated only when a pose reaches the receiver, because onLocationChanged returns
         * early when there is none.
         */
        long lastTimestamp;

		private void reportError(ZaltarenError error) {
			// Reports are dropped when no sensor error listener is set.
			if (sensorErrorListener == null) {
				return;
			}
			sensorErrorListener.onError(error);
		}

		@Override
		public void onError(Error error) {
			// Download and processing failures both become MODEL_DOWNLOAD_ERROR, the permission
			// and location-disabled codes both become the generic error, and BUILDING_NOT_FOUND or
			// any unlisted code reports nothing.
			switch (error.getCode()) {
				case LocationManager.Code.BUILDING_MODEL_DOWNLOAD_ERROR:
				case LocationManager.Code.BUILDING_MODEL_PROCESSING_ERROR:
					// the network error extra is looked up but not reported
					error.getExtras().getParcelable("EXTRA_NETWORK_ERROR");
					reportError(ErrorFactory.create(ZaltarenError.ErrorType.CRITICAL, "Error downloading building model", ZaltarenError.MODEL_DOWNLOAD_ERROR));
					break;
				case LocationManager.Code.SERVICE_ALREADY_RUNNING:
					reportError(ErrorFactory.create(ZaltarenError.ErrorType.CRITICAL, "A Positioning service is already running on background or in other app", ZaltarenError.SERVICE_ALREADY_RUNNING_ERROR));
					break;
				case LocationManager.Code.MISSING_LOCATION_PERMISSION:
				case LocationManager.Code.LOCATION_DISABLED:
					reportError(ErrorFactory.generic());
					break;
				case LocationManager.Code.BUILDING_NOT_CALIBRATED:
					reportError(ErrorFactory.outsideBuilding());
					break;
				case LocationManager.Code.BUILDING_NOT_FOUND:
					break;
				default: break;

			}
		}

		@Override
		public void onLocationChanged(Location location) {
			if (poseReceiver == null) {
				return;
			}

            ZaltarenLocation zaltarenLocation = ZaltarenLocation.fromLocation(location);

            // Gap between this update's time and the previous delivered one, in the units
            // Location.getTime() uses; e.g. times 1500 then 2000 give 500, and the first update
            // after STARTING gets 0.
            zaltarenLocation.ping = lastTimestamp != 0 ? location.getTime() - lastTimestamp : 0;

			if (routeAdjuster.hasRoute()) {

				//Nearest point in route to actual location
				Point2f position = new Point2f(zaltarenLocation.x, zaltarenLocation.y);
				// The first two entries of nearestSegment's result are taken as the endpoints of
				// the route segment closest to the position.
				Point2f p0 = routeAdjuster.nearestSegment(routeAdjuster.route, position).get(0);
				Point2f p1 = routeAdjuster.nearestSegment(routeAdjuster.route, position).get(1);

				double n1 = position.getX() - p0.getX();
				double n2 = position.getY() - p0.getY();
				double d1 = p1.getX() - p0.getX();
				double d2 = p1.getY() - p0.getY();
				// Zero when both endpoints coincide; that case keeps the raw position and avoids
				// dividing by zero below.
				double squaredLength = Math.pow(p0.getX() - p1.getX(), 2) + Math.pow(p0.getY() - p1.getY(), 2);
				Point2f nearestPoint;
				if (squaredLength == 0) {
					nearestPoint = position;
				} else {
					// s is the projection of the position onto p0→p1 as a fraction of the segment,
					// clamped to [0,1] so the point stays between the endpoints. E.g. p0=(0,0),
					// p1=(4,0) and position (2,1) give a dot product of 8 over a squaredLength of
					// 16, so s = 0.5 and the nearest point is (2,0). Position (4,2) gives 16/16 =
					// 1 and the point (4,0), and position (6,0) gives 24/16, clamped to 1.
					double s = Math.max(0, Math.min(1, (n1 * d1 + n2 * d2) / squaredLength));
					nearestPoint = new Point2f(p0.getX() + d1 * s, p0.getY() + s * d2);
				}

				// the snap distance is measured to the nearest point of the segment
				if (position.distanceTo(nearestPoint) < 3){
					// In the example above the distance to the nearest point is 1, under 3, so the
					// pose becomes (2,0); at position (4,2) it is 2 and the pose becomes
					// (4,0).
					zaltarenLocation = new ZaltarenLocation(zaltarenLocation);
					zaltarenLocation.x = (float)nearestPoint.getX();
					zaltarenLocation.y = (float)nearestPoint.getY ();
				}

			}

            // Delivered whether or not it was snapped; a position 3 or more units from its nearest
            // route point passes through unchanged.
            poseReceiver.onPoseReceived(zaltarenLocation);

            lastTimestamp = location.getTime();
		}

		@Override
		public void onStatusChanged(LocationStatus status) {
			switch (status) {
				case BLE_NOT_AVAILABLE:
					reportError(ErrorFactory.create(ZaltarenError.ErrorType.CRITICAL, "Bluetooth Low Energy not available", ZaltarenError.BT_NOT_AVAILABLE));
					break;
				case STARTING:
					lastTimestamp = 0;
					break;
				case CALCULATING:
					if (poseReceiver == null) {
						return;
					}
					// While the engine is calculating, the receiver gets an invalid pose that
					// carries only this provider name and whatever writeExtraData adds; nothing is
					// sent when no pose receiver is set.
					ZaltarenLocation zaltarenLocation = new ZaltarenLocation("ZALTAREN PROVIDER");
					zaltarenLocation.writeExtraData();

					poseReceiver.onInvalidPoseReceived(zaltarenLocation);
					break;
				case NO_CONNECTION:
					reportError(ErrorFactory.create(ZaltarenError.ErrorType.CRITICAL, "Connection error", ZaltarenError.INTERNET_NOT_AVAILABLE));
					break;
				case COMPASS_CALIBRATION_NEEDED:
					reportError(ErrorFactory.create(ZaltarenError.ErrorType.WARNING, "Need to calibrate the mag sensor", ZaltarenError.NEED_TO_CALIBRATE_MAG));
					break;
				case COMPASS_CALIBRATION_NOT_NEEDED:
					reportError(ErrorFactory.create(ZaltarenError.ErrorType.WARNING, "No need to calibrate the mag sensor", ZaltarenError.NO_NEED_TO_CALIBRATE_MAG));
					break;
				case USER_NOT_IN_BUILDING:
					// Reports the same outsideBuilding error that onError sends for
					// BUILDING_NOT_CALIBRATED.
					reportError(ErrorFactory.outsideBuilding());
					break;
			}
		}

	}

}
