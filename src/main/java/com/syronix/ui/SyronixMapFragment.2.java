package com.syronix.ui;

import android.animation.Animator;
import android.content.Context;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.AsyncTask;
import android.util.Log;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.syronix.common.BearingToNorthProvider;
import com.syronix.common.Utils;
import com.syronix.listeners.SyronixError;
import com.syronix.listeners.SyronixMapListener;
import com.syronix.listeners.PathRenderingListener;
import com.syronix.models.PositionDetail;
import com.syronix.models.PromoZone;
import com.syronix.models.Travelator;
import com.syronix.models.VenueInfo;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Map fragment that shows the user's indoor position, the navigation path and promo zones
 * on a {@link GoogleMap}.
 */
public class SyronixMapFragment extends SupportMapFragment implements OnMapReadyCallback, GoogleMap.OnMapClickListener, GoogleMap.OnMapLongClickListener,
        GoogleMap.OnMapLoadedCallback, BearingToNorthProvider.ChangeEventListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnCameraIdleListener, GoogleMap.OnCameraChangeListener, GoogleMap.OnCameraMoveCanceledListener, GoogleMap.OnCameraMoveListener,
        GoogleMap.OnCameraMoveStartedListener {

    private GoogleMap googleMap = null;
    private BearingToNorthProvider mBearingProvider;

    private ArrayList<JSONObject> zoneList = null;
    private ArrayList<PromoZone> promoZones = null;
    private ArrayList<Travelator> travelatorArrayList = null;
    private SyronixError syronixError;
    /**
     * These stay -99 until a floor is assigned.
     */
    private int displayedFloor = -99;
    private int userFloor = -99;
    private boolean isUserEnteredThePromoZone = false, isUserEnteredTheElevatorZone = false;
    private String promoZoneID = "";

    private SyronixMapListener mapListener;
    private UiSettings uiSettings;

    private boolean isRoutePreview = false, isReRouteEnable = true;
    private VenueInfo venueInfo;
    private JSONObject lastKnownLocation = null;
    private Marker userPositionMarker;
    private Circle userPositionAccuracyCircle;
    private SensorManager mSensorManager;
    private double positionAccuracy = 0;

    private PathRenderingListener pathRenderingListener;

    private boolean isNavigationStarted, isPathplotted = false, isNavigationInterrupted;
    private PathOptions pathOptions;
    private AsyncTask<JSONObject, JSONArray, JSONArray> PromoZoneTask;
    /**
     * This starts at creation time and is set again on each elevator or escalator zone entry.
     */
    private long travelatorEnterTime = System.currentTimeMillis();

    /**
     * These are protected and static, so changing them affects every instance.
     */
    protected static int USER_POSITION_UPDATE_INTERVAL = 750; //in ms
    protected static int USER_ZONE_EXIT_TIME = 60000; //in ms
    private long lastUserLocationUpdateTime = 0;

    /**
     * These static values are replaced by the venue's customSettingAndroid values when present,
     * and all instances share them.
     */
    private static int UserPositionStabilizeCount = 5, floorTransitionDimmingInterval = 10;
    private static double travelatorAccuracyThreshold = 10.0;
    private static int travelatorStayingCount = 1;
    private PromoZone promoZone;
    private String previousTravelatorIID = "";
    /**
     * -999 marks "no bearing yet", the same sentinel that updateLocationForBearingProvider checks.
     */
    private double currentBearing = -999;

    private long lastOfferZoneEnterTime = 0;
    private JSONObject offerZone = null;
    private ConnectionStateMonitor connectionStateMonitor;

    /**
     * Registration failures, including a null context, are logged and not rethrown.
     */
    private void registerNetworkCallbacks() {
        try {
            connectionStateMonitor = new ConnectionStateMonitor();
            connectionStateMonitor.enable(getContext());
        } catch (Exception e) {
            Log.e("SyronixMapFragment", e.toString());
        }

    }

    @Deprecated
    private void setUserPosition(LatLng position, int floor, double accuracyRadius, double bearingAngle) {
        try {
            // This runs before userFloor is overwritten, so userFloor still holds the previous
            // floor here.
            updateFloorChangedBooleanValue(floor);

            userFloor = floor;

            if (venueInfo.isApplyPositionSmoothingLogic()) {
                PositionDetail filterPosition = getFilterPosition(position, accuracyRadius, System.currentTimeMillis());
                if (filterPosition != null) {
                    accuracyRadius = filterPosition.getAccuracy();
                    position = filterPosition.getPosition();
                }
            }

            final LatLng finalPosition = position;
            positionAccuracy = accuracyRadius;
            // This holds the accuracy radius in metres when the circle is shown, and 0 otherwise
            // so the circle collapses. It is also the accuracy given to the bearing provider.
            final double timeScale = uiSettings.isBlueDotAccuracyShown() ? accuracyRadius : 0;

            // With the accuracy circle hidden, positionAccuracy becomes 0. update() and the
            // travelator check then always see 0, so travelatorAccuracyThreshold never rejects a
            // fix.
            if (timeScale == 0 && !uiSettings.isBlueDotAccuracyShown()) {
                positionAccuracy = 0;
            }

            // The first fix creates the marker and circle and runs update() with no throttle.
            // Later fixes animate the existing marker.
            if (userPositionMarker == null) {
                lastUserLocationUpdateTime = System.currentTimeMillis();
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(finalPosition);
                // The icon and colour come from lastKnownLocation's "icon", "resourceTypeName" and
                // "color" keys. A missing key throws JSONException, and the catch below drops the
                // whole fix.
                if (lastKnownLocation != null) {
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(MapHelper.getResourceIDFromName(getActivity(), lastKnownLocation.getString("icon"), lastKnownLocation.getString("resourceTypeName"))));
                } else {
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(uiSettings.getBlueDotImageResource()));
                }
                markerOptions.anchor(0.5f, 0.5f);
                markerOptions.flat(true);
                markerOptions.zIndex(2);
                userPositionMarker = googleMap.addMarker(markerOptions);

                CircleOptions options = new CircleOptions();
                options.center(finalPosition);
                options.radius(timeScale);
                if (lastKnownLocation != null) {
                    options.fillColor(lastKnownLocation.getInt("color"));
                } else {
                    options.fillColor(uiSettings.getAccuracyRadiusColor());
                }
                options.strokeWidth(0);
                userPositionAccuracyCircle = googleMap.addCircle(options);
                update(finalPosition, positionAccuracy, true);

                //if no path is plotted, orient the position the first time
                if (!isPathplotted) {
                    // Orientation on creation happens only when no path is plotted.
                    orientUserPosition(2000);
                }

            } else {
                // Fixes are throttled: one is applied only when at least
                // USER_POSITION_UPDATE_INTERVAL ms have passed since the last animation finished,
                // because each onAnimationEnd resets lastUserLocationUpdateTime. For example, if
                // an animation ends at t=10,000 ms, the next fix is accepted at t>=10,750. Skipped
                // fixes still feed the bearing provider below.
                if (lastUserLocationUpdateTime != 0 && (System.currentTimeMillis() - lastUserLocationUpdateTime) >= USER_POSITION_UPDATE_INTERVAL) {
                    // Leashing applies only when the venue sets a positive leash distance,
                    // navigation is running and not interrupted, and the user is on the displayed
                    // floor.
                    if ((venueInfo != null) && (venueInfo.getLeashDistance() > 0 && isNavigationStarted && !isNavigationInterrupted && userFloor == displayedFloor)) {
                        // While leashed, the marker and circle are drawn at the leash point, but
                        // update() still gets the unleashed finalPosition. Path progress, zones
                        // and rerouting therefore use the raw fix. A null leash point means the
                        // raw position is drawn.
                        LatLng leashPoint = getLeashLatLng(finalPosition);
                        if (leashPoint == null) {
                            AnimationHelper.animateMarkerPosition(googleMap, userPositionMarker, finalPosition, new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animator) {
                                }

                                @Override
                                public void onAnimationEnd(Animator animator) {
                                    try {
                                        lastUserLocationUpdateTime = System.currentTimeMillis();
                                        update(finalPosition, positionAccuracy, true);
                                    } catch (Exception e) {
                                        Log.e("SyronixMapFragment", e.toString());
                                    }
                                }

                                @Override
                                public void onAnimationCancel(Animator animator) {
                                }

                                @Override
                                public void onAnimationRepeat(Animator animator) {
                                }
                            });
                            // The circle jumps to the new values at once while the marker animates
                            // toward them.
                            userPositionAccuracyCircle.setRadius(timeScale);
                            userPositionAccuracyCircle.setCenter(finalPosition);
                        } else {
                            AnimationHelper.animateMarkerPosition(googleMap, userPositionMarker, leashPoint, new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animator) {
                                }

                                @Override
                                public void onAnimationEnd(Animator animator) {
                                    lastUserLocationUpdateTime = System.currentTimeMillis();
                                    update(finalPosition, positionAccuracy, true);
                                }

                                @Override
                                public void onAnimationCancel(Animator animator) {
                                }

                                @Override
                                public void onAnimationRepeat(Animator animator) {
                                }
                            });
                            userPositionAccuracyCircle.setRadius(timeScale);
                            userPositionAccuracyCircle.setCenter(leashPoint);
                        }
                    } else {
                        AnimationHelper.animateMarkerPosition(googleMap, userPositionMarker, finalPosition, new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animator) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animator) {
                                lastUserLocationUpdateTime = System.currentTimeMillis();
                                update(finalPosition, positionAccuracy, true);
                            }

                            @Override
                            public void onAnimationCancel(Animator animator) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animator) {
                            }
                        });
                        userPositionAccuracyCircle.setRadius(timeScale);
                        userPositionAccuracyCircle.setCenter(finalPosition);
                    }
                    setUserPositionMarkerVisibility();
                }

            }
            // The provider is fed on every fix, including ones the throttle skipped.
            updateLocationForBearingProvider(finalPosition, timeScale, bearingAngle);
            // Without the device heading sensor, the fix's own bearing rotates the map directly.
            if (!venueInfo.useDeviceSensorForHeading()) {
                currentBearing = bearingAngle;
                rotateMapAsPerBearing(currentBearing);
            }

        } catch (Exception e) {
            Log.e("SyronixMapFragment", e.toString());
            if (syronixError != null && Utils.showDebugInfo) {
                syronixError.OnError(e);
            }
        }

    }

    /**
     * A bearing of -999 means no bearing, and the Location keeps no bearing set.
     */
    private void updateLocationForBearingProvider(LatLng position, double accuracy, double bearing) {
        try {
            Location location = new Location("Custom Provider");
            location.setAccuracy((float) accuracy);
            if (bearing != -999) {
                location.setBearing((float) bearing);
            }
            location.setLatitude(position.latitude);
            location.setLongitude(position.longitude);

            mBearingProvider.setLocation(location);
        } catch (Exception e) {
            Log.e("SyronixMapFragment", e.toString());
            if (syronixError != null && Utils.showDebugInfo) {
                syronixError.OnError(e);
            }
        }


    }

    /**
     * The order is floor UI, path progress, reroute check, offer zones, floor detection, then
     * logging. Any exception stops the remaining steps for this fix.
     */
    private void update(LatLng position, double accuracy, boolean isUserLocationChanged) {
        try {
            if (uiSettings.isFloorSelectorEnabled()) {
                changeUserPositionFloorUi();
            }
            if (isNavigationStarted && pathOptions != null && !isNavigationInterrupted && !isRoutePreview) {
                pathOptions.highLightUserCoverDistance(userFloor, userPositionMarker, googleMap, displayedFloor);
                pathOptions.checkforTurningPoint(userPositionMarker, true, userFloor, googleMap, displayedFloor);
                // Map heading rotates only when the location really changed.
                if (isUserLocationChanged) {
                    pathOptions.rotateMapforNextHeading(userPositionMarker, googleMap, uiSettings, venueInfo, userFloor);
                }

                pathOptions.updateRemainingPathStatus(userFloor, userPositionMarker, pathRenderingListener, venueInfo);
            }

            // no re-routing while navigation is interrupted
            if (isNavigationStarted && pathOptions != null && !isRoutePreview && !isNavigationInterrupted && !pathOptions.checkIfUserReachedDestnation(userPositionMarker, userFloor, venueInfo.getDestinationBuffer()) && isReRouteEnable) {
                // This is reached only while the destination is not yet within
                // getDestinationBuffer() and rerouting is enabled.
                pathOptions.checkIsRerouteNedded(userPositionMarker, venueInfo, userFloor, displayedFloor);
            }

            JSONObject newOfferZone = checkForOfferZone(position);

            if (newOfferZone != null && offerZone == null) {
                offerZone = newOfferZone;
                // A fetch starts only when no earlier PromoZoneTask is running. A zone reached
                // during a running fetch is stored in offerZone but never fetched.
                if (PromoZoneTask == null || (PromoZoneTask != null && !PromoZoneTask.getStatus().equals(AsyncTask.Status.RUNNING))) {
                    getPromoZones(newOfferZone);
                }
            } else if ((newOfferZone != null && offerZone != null) && !newOfferZone.equals(offerZone)) {
                // For an unchanged zone, checkForOfferZone returns the stored offerZone itself, so
                // this branch runs only on a different zone object.
                offerZone = newOfferZone;
                if (PromoZoneTask == null || (PromoZoneTask != null && !PromoZoneTask.getStatus().equals(AsyncTask.Status.RUNNING))) {
                    getPromoZones(newOfferZone);
                }
            } else if (newOfferZone == null && isUserEnteredThePromoZone) {
                // Exit is timed from the last zone entry, not from leaving. For example, after
                // entering at t=0 and leaving at t=10 s, the exit is reported on the first fix
                // outside after t=60 s.
                if ((System.currentTimeMillis() - lastOfferZoneEnterTime) > USER_ZONE_EXIT_TIME) {
                    isUserEnteredThePromoZone = false;
                    offerZone = null;
                    if (promoZone != null) {
                        mapListener.onPromoZoneExited(promoZone);
                    }
                }
            }

            // Mode 1 uses travelator zone geometry. Mode 2 uses the barometer, whose sensor
            // manager is created and started once, only if a barometer exists.
            if (venueInfo != null && venueInfo.getFloorDetectionMode() == 1) {
                checkIfUserEnteredEscalatorOrElevator(position, positionAccuracy);
            } else if (venueInfo != null && venueInfo.getFloorDetectionMode() == 2) {
                if (Utils.isBaroPresent(getContext())) {
                    if (mSensorManager == null) {
                        initializeSensorManager();
                        startSensorManager();
                    }
                }
            }

            logLocation(position, userFloor, accuracy, uiSettings.getBlueDotImageResource(), uiSettings.getAccuracyRadiusColor());
        } catch (Exception e) {
            Log.e("SyronixMapFragment", e.toString());
            if (syronixError != null && Utils.showDebugInfo) {
                syronixError.OnError(e);
            }
        }
    }

    private JSONObject checkForOfferZone(LatLng position) {
        try {
            if (zoneList != null && zoneList.size() > 0) {
                for (JSONObject zone1 : zoneList) {
                    // Zones are matched against the displayed floor, not userFloor, and zones
                    // without "f" are skipped.
                    if (zone1.has("f") && zone1.getInt("f") == displayedFloor) {
                        if (MapHelper.contains(position.latitude, position.longitude, MapHelper.getListFromStringArray(zone1.getString("Area")))) {
                            // Within USER_ZONE_EXIT_TIME of the last entry, any zone hit returns
                            // the current offerZone. For example, entering zone A at t=0 and zone
                            // B at t=30 s still returns A.
                            if (lastOfferZoneEnterTime != 0 && System.currentTimeMillis() - lastOfferZoneEnterTime < USER_ZONE_EXIT_TIME) {
                                return offerZone;
                            }
                            // Re-entering the same zone id keeps the original entry time.
                            if (offerZone != null && offerZone.getString("id").equalsIgnoreCase(zone1.getString("id"))) {
                                isUserEnteredThePromoZone = true;
                                return offerZone;
                            }
                            isUserEnteredThePromoZone = true;
                            lastOfferZoneEnterTime = System.currentTimeMillis();
                            return zone1;
                        }
                    }
                }

            }
        } catch (Exception e) {
            Log.e("SyronixMapFragment", e.toString());
            if (syronixError != null && Utils.showDebugInfo) {
                syronixError.OnError(e);
            }
        }
        return null;
    }

    /**
     * A zone is returned only on entry into a zone whose id differs from promoZoneID, so repeated
     * fixes inside return null. When no zone contains the position, a single exit with null is
     * reported and the id cleared. A null promoZones throws, and the catch returns null.
     */
    private PromoZone checkForPromoZones(LatLng position) {
        try {
            for (PromoZone promoZone1 : promoZones) {
                if (promoZone1.getFloor() == displayedFloor) {
                    if (MapHelper.contains(position.latitude, position.longitude, promoZone1.getCoordinates())) {
                        if (promoZoneID.equalsIgnoreCase(promoZone1.getZoneId())) {
                            return null;
                        } else {
                            promoZoneID = promoZone1.getZoneId();
                            isUserEnteredThePromoZone = true;
                            return promoZone1;
                        }
                    }
                }
            }
            if (isUserEnteredThePromoZone) {
                isUserEnteredThePromoZone = false;
                mapListener.onPromoZoneExited(null);
                promoZoneID = "";
            }
        } catch (Exception e) {
            System.out.println();
            if (syronixError != null && Utils.showDebugInfo) {
                syronixError.OnError(e);
            }
        }
        return null;
    }


    /**
     * Fixes must be at most travelatorAccuracyThreshold in accuracy. Entry is reported after
     * UserPositionStabilizeCount consecutive inside fixes. Exit is purely time-based:
     * floorTransitionDimmingInterval seconds after entry.
     */
    private void checkIfUserEnteredEscalatorOrElevator(LatLng position, double accuracy) {
        try {
            // These static fields are overwritten from venue settings on every call and are shared
            // by all instances.
            if (venueInfo.getVenueObject().has("customSettingAndroid")) {
                if (venueInfo.getVenueObject().getJSONObject("customSettingAndroid").has("minStabilizeCount")) {
                    UserPositionStabilizeCount = venueInfo.getVenueObject().getJSONObject("customSettingAndroid").getInt("minStabilizeCount");
                }

                if (venueInfo.getVenueObject().getJSONObject("customSettingAndroid").has("travelatorAccuracyThreshold")) {
                    travelatorAccuracyThreshold = venueInfo.getVenueObject().getJSONObject("customSettingAndroid").getDouble("travelatorAccuracyThreshold");
                }

                if (venueInfo.getVenueObject().getJSONObject("customSettingAndroid").has("floorTransitionDimmingInterval")) {
                    floorTransitionDimmingInterval = venueInfo.getVenueObject().getJSONObject("customSettingAndroid").getInt("floorTransitionDimmingInterval");
                }
            }

            // An inaccurate fix returns before the exit timer below, so the exit is only checked
            // on accurate fixes.
            if (accuracy > travelatorAccuracyThreshold) return;

            if (travelatorArrayList != null) {
                boolean isUserInsideZone = false;
                Travelator zoneObj = null;
                for (Travelator travelator : travelatorArrayList) {
                    if (travelator.getFloor() == userFloor) {
                        if (MapHelper.contains(position.latitude, position.longitude, travelator.getAreaBoundslatlng())) {
                            // Only the zone already entered counts, or any zone when none has been
                            // entered.
                            if (travelator.getTravelId().equalsIgnoreCase(previousTravelatorIID) || previousTravelatorIID.equalsIgnoreCase("")) {
                                isUserInsideZone = true;
                                zoneObj = travelator;
                                break;
                            } else {
                                isUserInsideZone = false;
                            }
                        } else {
                            isUserInsideZone = false;
                        }
                    }
                }

                if (isUserInsideZone) {
                    // travelatorStayingCount starts at 1. With a count of 5, inside fixes raise it
                    // 1→2→3→4→5, and the entry is reported on the 5th. It is not reset on exit, so
                    // a user still inside after the interval is reported again on the next fix.
                    if (travelatorStayingCount == UserPositionStabilizeCount && zoneObj != null && !isUserEnteredTheElevatorZone) {
                        if (mapListener != null) {
                            mapListener.onFloorChangeRegionEntered(zoneObj.getTravelmodeName());
                        }
                        if (pathOptions != null) {
                            pathOptions.updateUserFloorChangeRegionStatus(true);
                        }
                        isUserEnteredTheElevatorZone = true;
                        travelatorEnterTime = System.currentTimeMillis();
                        previousTravelatorIID = zoneObj.getTravelId();
                    } else if (travelatorStayingCount < UserPositionStabilizeCount) {
                        travelatorStayingCount += 1;
                    }

                } else {
                    // Any fix outside every zone restarts the count.
                    travelatorStayingCount = 1;
                }

                // With the default interval of 10, exit comes 10,000 ms after entry, wherever the
                // user is.
                if (isUserEnteredTheElevatorZone && System.currentTimeMillis() >= travelatorEnterTime + (floorTransitionDimmingInterval * 1000)) {
                    isUserEnteredTheElevatorZone = false;
                    if (mapListener != null) {
                        mapListener.onFloorChangeRegionExited();
                    }
                    if (pathOptions != null) {
                        pathOptions.updateUserFloorChangeRegionStatus(false);
                    }
                    previousTravelatorIID = "";
                }
            }
        } catch (Exception e) {
            Log.e("SyronixMapFragment", e.toString());
            if (syronixError != null && Utils.showDebugInfo) {
                syronixError.OnError(e);
            }
        }
    }

    /**
     * This variant needs customSettingAndroid. Entering a zone with a new id is reported on the
     * first fix inside, with no stabilising count.
     */
    private void checkIfUserEnteredEscalatorOrElevator(LatLng position) {
        try {
            if (travelatorArrayList != null && venueInfo.getVenueObject().has("customSettingAndroid")) {
                JSONObject customSettingAndroid = venueInfo.getVenueObject().getJSONObject("customSettingAndroid");
                boolean isUserInsideZone = false;
                for (Travelator travelator : travelatorArrayList) {
                    if (travelator.getFloor() == userFloor) {
                        if (MapHelper.contains(position.latitude, position.longitude, travelator.getAreaBoundslatlng())) {
                            String travelatorInsideZone = travelator.getTravelId();
                            if (travelatorInsideZone.equalsIgnoreCase(previousTravelatorIID)) {
                                isUserInsideZone = true;
                                break;
                            } else {
                                // entering a new zone is reported and ends the search without marking the user inside
                                if (mapListener != null) {
                                    mapListener.onFloorChangeRegionEntered(travelator.getTravelmodeName());
                                }
                                if (pathOptions != null) {
                                    pathOptions.updateUserFloorChangeRegionStatus(true);
                                }
                                isUserEnteredTheElevatorZone = true;
                                travelatorEnterTime = System.currentTimeMillis();
                                previousTravelatorIID = travelatorInsideZone;
                                break;
                            }
                        }
                    }
                }

                // Leaving a zone depends on enforceDimmingInterval. If it is false, the exit is
                // immediate. If it is true and an interval is set, the exit waits for that
                // interval. If the key is absent, the user stays entered.
                if (isUserEnteredTheElevatorZone && !isUserInsideZone) {
                    if (customSettingAndroid.has("enforceDimmingInterval") && !customSettingAndroid.getBoolean("enforceDimmingInterval")) {
                        isUserEnteredTheElevatorZone = false;
                        mapListener.onFloorChangeRegionExited();
                        if (pathOptions != null) {
                            pathOptions.updateUserFloorChangeRegionStatus(false);
                        }
                        previousTravelatorIID = "";
                    } else if (customSettingAndroid.has("enforceDimmingInterval") && customSettingAndroid.getBoolean("enforceDimmingInterval") && customSettingAndroid.has("floorTransitionDimmingInterval")) {
                        if (System.currentTimeMillis() >= travelatorEnterTime + (customSettingAndroid.getInt("floorTransitionDimmingInterval") * 1000)) {
                            isUserEnteredTheElevatorZone = false;
                            mapListener.onFloorChangeRegionExited();
                            if (pathOptions != null) {
                                pathOptions.updateUserFloorChangeRegionStatus(false);
                            }
                            previousTravelatorIID = "";
                        }
                    }
                } else if (isUserEnteredTheElevatorZone && isUserInsideZone) {
                    // Staying inside still ends the region once the interval has passed, and only
                    // when it is set.
                    if (customSettingAndroid.has("floorTransitionDimmingInterval")) {
                        if (System.currentTimeMillis() >= travelatorEnterTime + (customSettingAndroid.getInt("floorTransitionDimmingInterval") * 1000)) {
                            isUserEnteredTheElevatorZone = false;
                            mapListener.onFloorChangeRegionExited();
                            if (pathOptions != null) {
                                pathOptions.updateUserFloorChangeRegionStatus(false);
                            }
                            previousTravelatorIID = "";
                        }
                    }
                }
            }
        } catch (Exception e) {
            System.out.println(e.toString());
            if (syronixError != null && Utils.showDebugInfo) {
                syronixError.OnError(e);
            }
        }
    }

    /**
     * This listens for cellular or Wi-Fi networks. Each override only passes the call to the base
     * class.
     */
    private class ConnectionStateMonitor extends ConnectivityManager.NetworkCallback {

        final NetworkRequest networkRequest;

        public ConnectionStateMonitor() {
            networkRequest = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .build();
        }

        public void enable(Context context) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            connectivityManager.registerNetworkCallback(networkRequest, this);
        }

        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
            super.onCapabilitiesChanged(network, networkCapabilities);
        }

        @Override
        public void onLosing(Network network, int maxMsToLive) {
            super.onLosing(network, maxMsToLive);
        }

        @Override
        public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
            super.onLinkPropertiesChanged(network, linkProperties);
        }

        @Override
        public void onLost(Network network) {
            super.onLost(network);
        }

    }

}
