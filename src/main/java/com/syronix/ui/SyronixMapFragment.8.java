package com.syronix.ui;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.syronix.common.BearingToNorthProvider;
import com.syronix.common.Utils;
import com.syronix.listeners.SyronixError;
import com.syronix.listeners.SyronixMapListener;
import com.syronix.listeners.SyronixNetworkMonitorListener;
import com.syronix.listeners.PositionDebugListener;
import com.syronix.models.LabelInfo;
import com.syronix.models.MapArea;
import com.syronix.models.PathSegment;
import com.syronix.models.PathSegments;
import com.syronix.models.PositionDetail;
import com.syronix.models.UnLabelInfo;
import com.syronix.models.VenueInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;
import org.json.JSONObject;

public class SyronixMapFragment extends SupportMapFragment
        implements OnMapReadyCallback,
        GoogleMap.OnMapClickListener,
        GoogleMap.OnMapLongClickListener,
        GoogleMap.OnMapLoadedCallback,
        BearingToNorthProvider.ChangeEventListener,
        GoogleMap.OnMarkerClickListener,
        GoogleMap.OnCameraIdleListener,
        GoogleMap.OnCameraChangeListener,
        GoogleMap.OnCameraMoveCanceledListener,
        GoogleMap.OnCameraMoveListener,
        GoogleMap.OnCameraMoveStartedListener {

    private GoogleMap googleMap = null;
    private VenueInfo venueInfo;
    private SyronixMapListener mapListener;
    /**
     * -99 until a floor is known. displayedFloor and userFloor start equal, so the floor check in
     * orientUserPosition passes before either is set.
     */
    private int displayedFloor = -99;
    private int userFloor = -99; // store user floor
    private UiSettings uiSettings;
    private Marker userPositionMarker;
    private Marker poiMarker = null;
    private PathOptions pathOptions;
    private Handler mHandler = new Handler();
    private double currentBearing = -999;
    private SyronixError syronixError;
    private HashMap<String, LabelInfo> labelInfoHashMap;
    private JSONObject selectedSearchMarkerTag = null;
    private PositionDebugListener positionDebugListener;
    /**
     * Static, so one fragment instance can enter the floor-change region and a different instance
     * can exit it.
     */
    private static boolean sensorFCRegionDetected = false;
    private int sensorStabilizedCount = 0;
    private long sensorStabilityTimer;
    private ArrayList<Float> sensorEventList = null;
    private SyronixNetworkMonitorListener networkListener;
    private ConnectivityManager.NetworkCallback networkCallback;
    private ConnectivityManager connectivityManager;
    private SensorManager mSensorManager;
    SensorEventListener listener;
    private Sensor mPressure;
    private PositionDetail lastValidPosition = null;
    private Queue<PositionDetail> inValidPositions = new LinkedList<>();
    private boolean isFloorChangeDetected = false;
    private void startSensorManager() {
        try {
            listener = new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent sensorEvent) {
                    try {
                        detectSensorBasedFloorRegion(sensorEvent);
                    } catch (Exception e) {
                        Log.e("SyronixMapFragment", e.toString());
                    }
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int i) {

                }
            };
            if (mSensorManager != null)
                mSensorManager.registerListener(listener, mPressure, 1000);
        } catch (Exception e) {
            Log.e("SyronixMapFragment", e.toString());
            if (syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(e);
        }
    }
    private void stopSensorManager() {
        try {
            if (mSensorManager != null)
                mSensorManager.unregisterListener(listener);
        } catch (Exception e) {
            Log.e("SyronixMapFragment", e.toString());
        }
    }

    /**
     * Works in windows of about 2.5 s. The first reading opens a window and later readings inside
     * it are stored, but only the first one is used as the baseline. The first reading after the
     * window compares its altitude with that baseline and then closes the window.
     */
    private void detectSensorBasedFloorRegion(SensorEvent event) {
        try{
            if (sensorEventList == null) {
                sensorEventList = new ArrayList<>();
                sensorStabilityTimer = System.currentTimeMillis();
                sensorEventList.add(getSensorHeight(event));
            } else if (System.currentTimeMillis() - sensorStabilityTimer <= 2500) {
                sensorEventList.add(getSensorHeight(event));
            } else if (System.currentTimeMillis() - sensorStabilityTimer > 2500) {
                if (mapListener != null) {
                    float pressure = event.values[0];
                    // The arguments are raw pressure, current altitude, baseline minus current
                    // altitude, and the reference pressure also used by getSensorHeight.
                    mapListener.sensorReading(pressure, getSensorHeight(event), sensorEventList.get(0) - getSensorHeight(event), 1010);
                }
                // 0.52 is an altitude difference from SensorManager.getAltitude. Near sea level
                // one hPa is roughly 8 m, so this is a pressure change of about 0.06 hPa within
                // one window.
                if (Math.abs(sensorEventList.get(0) - getSensorHeight(event)) > 0.52f && !sensorFCRegionDetected) {
                    // Entry is flagged only when mapListener is set. Without a listener the flag
                    // stays false, so exit can never fire either.
                    if (mapListener != null) {
                        sensorFCRegionDetected = true;
                        mapListener.onFloorChangeRegionEntered("UNKNOWN");
                    }
                    sensorStabilizedCount = 0;
                } else if (sensorFCRegionDetected && Math.abs(sensorEventList.get(0) - getSensorHeight(event)) <= 0.52f) {
                    sensorStabilizedCount += 1;
                } else if (sensorStabilizedCount != 0 && sensorFCRegionDetected && Math.abs(sensorEventList.get(0) - getSensorHeight(event)) > 0.4f) {
                    //Reset Stabilize Count if the device is back in rise or drop region (i.e diff is >0.4)
                    sensorStabilizedCount = 0;
                }
                // Exit needs two settled windows in a row, so at least about 5 s of steady
                // altitude after a rise or drop.
                if (sensorStabilizedCount >= 2 && mapListener != null) {
                    sensorFCRegionDetected = false;
                    sensorStabilizedCount = 0;
                    mapListener.onFloorChangeRegionExited();
                }

                // Clearing the list makes the next event open a new window with a new baseline.
                // Baselines are never carried across windows.
                sensorEventList = null;
            }
        } catch (Exception e) {
            Log.e("SyronixMapFragment", e.toString());
            if (syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(e);
        }
    }
    private float getSensorHeight(SensorEvent event) {
        try {
            float pressure = event.values[0];
            // The 1010 hPa reference offsets every altitude by the same amount, so the differences
            // compared above barely depend on it. A failed read returns 0, which the caller sees
            // as a jump in altitude.
            return (SensorManager.getAltitude(1010, pressure));
        } catch (Exception e) {
            Log.e("SyronixMapFragment", e.toString());
        }
        return 0;
    }
    /**
     * Snaps to the nearest point on the drawn path only within the venue leash distance.
     * Otherwise, and on any exception, the raw position is returned.
     */
    private LatLng getLeashLatLng(LatLng currentLatLng) {
        try {
            LatLng leashLatLng = null;
            // Find Leash LatLng
            if (pathOptions != null) {
                leashLatLng = pathOptions.findClosetPointFromPath(currentLatLng);
                // Check with max leash distance and current latLng
                if (pathOptions.getDistanceBetweenTwoPoint(currentLatLng, leashLatLng) <= venueInfo.getLeashDistance()) {
                    return leashLatLng;
                }
            }
        } catch (Exception e) {
            Log.e("SyronixMapFragment", e.toString());
            if (syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(e);
        }
        return currentLatLng;
    }

    public void setPositionDebugListener(PositionDebugListener listener) {
        this.positionDebugListener = listener;
    }

    /**
     * Smoothing filter. The first reading, and any reading after a floor change, is accepted. A
     * reading is also accepted if it comes after readingValidTimeInterval seconds, or lies within
     * stabilizeDistance of the last accepted one. A jump farther than that is held back until
     * invalidStabilizeCount outliers agree. The result is null on an exception, or when smoothing
     * is on but the parameter object is null.
     */
    private PositionDetail getFilterPosition(LatLng position, double accuracy, long positionTime) {
        try {
            PositionDetail currentPosition = new PositionDetail(position, positionTime, accuracy);
            if (venueInfo != null && venueInfo.isApplyPositionSmoothingLogic()) {
                JSONObject positionPameters = venueInfo.getPositionSmoothingParameters();
                // isFloorChangeDetected stays true until updateFloorChangedBooleanValue sees the
                // same floor again. Until then every reading resets the filter.
                if(lastValidPosition == null || isFloorChangeDetected) {
                    lastValidPosition = currentPosition;
                    inValidPositions = new LinkedList<>();
                    if (positionDebugListener != null) {
                        positionDebugListener.onValidPosition(position, accuracy, positionTime);
                    }
                    return lastValidPosition;
                }

                if(positionPameters != null) {
                    // If any of the four keys is absent, the raw reading is returned unfiltered.
                    if (positionPameters.has( "stabilizeDistance") && positionPameters.has("readingValidTimeInterval") &&
                            positionPameters.has("invalidStabilizeDistance") && positionPameters.has("invalidStabilizeCount")) {
                        int stabilizeDistance = positionPameters.getInt("stabilizeDistance");
                        int readingValidTimeInterval = positionPameters.getInt("readingValidTimeInterval");
                        int invalidStabilizeDistance = positionPameters.getInt("invalidStabilizeDistance");
                        int invalidStabilizeCount = positionPameters.getInt("invalidStabilizeCount");


                        // The interval is in seconds. For example, 5 gives 5000 ms, and a reading
                        // that late replaces a stale anchor however far away it is.
                        if((positionTime - lastValidPosition.getPositionTime()) >= (readingValidTimeInterval * 1000)) {
                            lastValidPosition = new PositionDetail(position, positionTime, accuracy);
                            inValidPositions = new LinkedList<>();
                            if(positionDebugListener != null) {
                                positionDebugListener.onValidPosition(lastValidPosition.getPosition(), lastValidPosition.getAccuracy(), lastValidPosition.getPositionTime());
                            }
                            return lastValidPosition;
                        }
                        if(Utils.getDistanceBetweenTwoPoint(lastValidPosition.getPosition(), position) <= stabilizeDistance) {
                            lastValidPosition = new PositionDetail(position, positionTime, accuracy);
                            inValidPositions = new LinkedList<>();
                            if(positionDebugListener != null) {
                                positionDebugListener.onValidPosition(lastValidPosition.getPosition(), lastValidPosition.getAccuracy(), lastValidPosition.getPositionTime());
                            }
                            return lastValidPosition;
                        }
                        if(Utils.getDistanceBetweenTwoPoint(lastValidPosition.getPosition(), position) > stabilizeDistance) {
                            if(inValidPositions != null && (inValidPositions.size() < invalidStabilizeCount)) {
                                PositionDetail invalidPosition = new PositionDetail(position, positionTime, accuracy);
                                inValidPositions.add(invalidPosition);
                                if(positionDebugListener != null) {
                                    positionDebugListener.onInvalidPosition(position, accuracy, positionTime);
                                }
                                return lastValidPosition;
                            } else if(inValidPositions != null && inValidPositions.size() >= invalidStabilizeCount){
                                PositionDetail invalidPosition = new PositionDetail(position, positionTime, accuracy);
                                // With invalidStabilizeCount 0 the queue is empty and the average
                                // is 0f/0, which is NaN. The comparison below is then false, so
                                // the jump is accepted at once.
                                float avg = getAverageOfInvalidPositions(invalidStabilizeCount, position);
                                if(avg > invalidStabilizeDistance) {
                                    inValidPositions.remove();
                                    inValidPositions.add(invalidPosition);
                                    if(positionDebugListener != null) {
                                        positionDebugListener.onInvalidPosition(position, accuracy, positionTime);
                                    }
                                    return lastValidPosition;
                                } else {
                                    lastValidPosition = invalidPosition;
                                    inValidPositions = new LinkedList<>();
                                    if(positionDebugListener != null) {
                                        positionDebugListener.onValidPosition(lastValidPosition.getPosition(), lastValidPosition.getAccuracy(), lastValidPosition.getPositionTime());
                                    }
                                    return lastValidPosition;
                                }
                            }
                        }
                    } else {
                        return currentPosition;
                    }
                }
            } else {
                return currentPosition;
            }
        } catch (Exception e) {
            Log.e("SyronixMapFragment", e.toString());
            if (syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(e);
        }
        return null;
    }
    private float getAverageOfInvalidPositions(int invalidStabilizeCount, LatLng position) {
        float average = 0;
        try {
            if (inValidPositions != null && (inValidPositions.size() >= invalidStabilizeCount)) {
                float sum = 0;
                for (PositionDetail invalidPosition : inValidPositions) {
                    sum = sum + Utils.getDistanceBetweenTwoPoint(invalidPosition.getPosition(), position);
                }
                // This divides by the configured count, not the queue size. The two match only
                // while the queue never grows past the count.
                average = sum / invalidStabilizeCount;
            }
        } catch (Exception e) {
            Log.e("SyronixMapFragment", e.toString());
            if (syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(e);
        }
        return average;
    }
    /**
     * Must run before userFloor is set to newFloor. Calling it afterwards would always clear the
     * flag.
     */
    private void updateFloorChangedBooleanValue(int newFloor) {
        try {
            if(userFloor != newFloor) {
                isFloorChangeDetected = true;
            } else {
                isFloorChangeDetected = false;
            }
        } catch (Exception e) {
            Log.e("SyronixMapFragment", e.toString());
            if (syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(e);
        }
    }

    /**
     * Runs after the delay. It only moves the camera when the venue enables bearing-aware
     * centering and the user's floor is the one displayed.
     */
    private void orientUserPosition(long delay) {
        try {
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    try {
                        if (venueInfo.considerBearingWhileCenteringBlueDot()) {
                            if (userPositionMarker != null && userFloor == displayedFloor) {
                                // This equals 360 + currentBearing. For example, a bearing of 30
                                // gives 390, the same heading one full turn further.
                                float rotation = (float) (360.0f - currentBearing * -1);

                                CameraPosition.Builder builder = new CameraPosition.Builder();
                                builder.bearing(rotation);
                                builder.zoom(venueInfo.getInitialZoom());
                                LatLng latLng = new LatLng(userPositionMarker.getPosition().latitude, userPositionMarker.getPosition().longitude);
                                builder.target(latLng);

                                CameraPosition newCamPosition = builder.build();
                                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(newCamPosition));
                                userPositionMarker.setRotation(rotation);
                            }
                        }
                    } catch (Exception e) {
                        Log.e("SyronixMapFragment", e.toString());
                        if (syronixError != null && Utils.showDebugInfo)
                            syronixError.OnError(e);
                    }
                }
            }, delay);
        } catch (Exception e) {
            Log.e("SyronixMapFragment", e.toString());
            if (syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(e);
        }
    }

    public void setNetworkMonitorListener(SyronixNetworkMonitorListener syronixNetworkMonitorListener) {
        networkListener = syronixNetworkMonitorListener;
    }
    private void stopConnectivityMonitorService() {
        try {
            // NetworkCallback needs API 21, so older devices get no network events at all.
            if (Build.VERSION.SDK_INT < 21) {
                return;
            }
            if (connectivityManager != null && networkCallback != null)
                connectivityManager.unregisterNetworkCallback(networkCallback);
        } catch (Exception e) {
            if (syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(e);
        }
    }

    /**
     * getContext() is dereferenced outside any try, so this must only run while the fragment is
     * attached.
     */
    private void registerConnectivityNetworkMonitor() {

        if (Build.VERSION.SDK_INT < 21) {
            return;
        }

        connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest.Builder builder = new NetworkRequest.Builder();

        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onUnavailable() {
                super.onUnavailable();
                if (networkListener != null)
                    networkListener.onUnavailable();
            }

            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                if (networkListener != null)
                    networkListener.onAvailable(network);
            }

            @Override
            public void onLost(Network network) {
                super.onLost(network);
                if (networkListener != null)
                    networkListener.onLost(network);
            }

            @Override
            public void onLosing(Network network, int maxMsToLive) {
                super.onLosing(network, maxMsToLive);
                if (networkListener != null)
                    networkListener.onLosing(network, maxMsToLive);
            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                super.onCapabilitiesChanged(network, networkCapabilities);
                if (networkListener != null)
                    networkListener.onCapabilitiesChanged(network, networkCapabilities);
            }

            @Override
            public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
                super.onLinkPropertiesChanged(network, linkProperties);
                if (networkListener != null)
                    networkListener.onLinkPropertiesChanged(network, linkProperties);
            }
        };
        // Gives the listener the current state before the callback is registered, so it does not
        // wait for the first change.
        if (Utils.isNetworkAvailable(getContext())) {
            if (networkListener != null)
                networkListener.onAvailable(Utils.getNetworkInfo(getContext()));
        } else {
            if (networkListener != null)
                networkListener.onUnavailable();
        }
        // The field is overwritten on every call, so stopConnectivityMonitorService must run
        // before registering again. Otherwise the earlier callback can no longer be unregistered.
        connectivityManager.registerNetworkCallback(builder.build(), networkCallback);
    }

    public boolean isPOIMarkerVisible() {
        try {
            return poiMarker != null && poiMarker.isVisible();
        } catch (Exception e) {
            Log.e("SyronixMapFragment", e.toString());
            if (syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(e);
        }
        return false;
    }
    /**
     * Compares the first segment's floor with floor. An empty list throws, the exception is
     * caught, and the result is (false, floor).
     */
    private Pair<Boolean, Integer> isStartFloorDifferInPathSegment(PathSegments segments, int floor) {
        Pair<Boolean, Integer> floorPair = new Pair<>(false, floor);
        try {
            //Start Floor
            if (((PathSegment) segments.getPathSegmentList().get(0)).getFloor() != floor) {
                return new Pair<>(true, ((PathSegment) segments.getPathSegmentList().get(0)).getFloor());
            }
        } catch (Exception e) {
            Log.e("SyronixMapFragment", e.toString());
            if (syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(e);
        }
        return floorPair;
    }

    /**
     * Same as the start check but for the last segment. An empty list also yields (false, floor).
     */
    private Pair<Boolean, Integer> isEndFloorDifferInPathSegment(PathSegments segments, int floor) {
        Pair<Boolean, Integer> floorPair = new Pair<>(false, floor);
        try {
            //End Floor
            if (((PathSegment) segments.getPathSegmentList().get(segments.getPathSegmentList().size() - 1)).getFloor() != floor) {
                return new Pair<>(true, ((PathSegment) segments.getPathSegmentList().get(segments.getPathSegmentList().size() - 1)).getFloor());
            }
        } catch (Exception e) {
            Log.e("SyronixMapFragment", e.toString());
            if (syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(e);
        }
        return floorPair;
    }

    /**
     * Unlabelled markers are always removed. The flag only decides whether labels are re-rendered
     * afterwards.
     */
    private void clearSearchedPOIs(boolean needToRemoveUnLabel) {
        try {
            if (MapHelper.highlightedPOIs != null) {
                MapHelper.highlightedPOIs.clear();
            }
            // highlightedPOIs is shared through MapHelper. showSearchedPOIsOnMap recreates it when
            // it is null.
            MapHelper.highlightedPOIs = null;
            selectedSearchMarkerTag = null;
            removeUnLabel();
            if (needToRemoveUnLabel && labelInfoHashMap != null && venueInfo != null) {
                MapHelper.startRenderingLabels(getActivity(), googleMap, labelInfoHashMap, googleMap.getCameraPosition().zoom, displayedFloor, venueInfo.getMapAreas(), uiSettings, getSelectedMarkerTag());
            }
        } catch (Exception e) {
            Log.e("SyronixMapFragment", e.toString());
            if (syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(e);
        }
    }

    public void clearSearchedPOIs() {
        clearSearchedPOIs(true);
    }

    /**
     * Returns null when the map, venue or labels are not ready. Names found neither among the
     * defined labels nor in the database are left out of the result. A repeated name is added once
     * to the highlight map but appears twice in the result.
     */
    public String[] showSearchedPOIsOnMap(String[] poiName) {
        ArrayList<String> availablePois = new ArrayList<>();
        String[] pois = new String[0];
        try {
            if (googleMap == null || venueInfo == null || labelInfoHashMap == null) {
                return null;
            }
            if (isInSearchMode()) {
                // Passes false so labels are rendered only once, after the new names are added
                // below.
                clearSearchedPOIs(false);
            }
            if (MapHelper.highlightedPOIs == null)
                MapHelper.highlightedPOIs = new HashMap<>();
            if (MapHelper.unLabelInfoHashMap == null)
                MapHelper.unLabelInfoHashMap = new HashMap<>();
            // Add New POI to search
            for (int counter = 0; counter < poiName.length; counter++) {
                MapHelper.highlightedPOIs.put(poiName[counter], poiName[counter]);
                if (getDefinedLabelInfoForPOI(poiName[counter]) == null) {
                    MapArea mapArea = isPOIInDatabase(poiName[counter]);
                    if (mapArea != null) {
                        //Add Un label to map
                        addUnLabelPOIs(mapArea);
                        // Add POI to available POI's list
                        availablePois.add(poiName[counter]);
                    } else {
                        Log.d("SyronixMapFragment", poiName[counter] + ": Not in db");
                    }
                } else {
                    availablePois.add(poiName[counter]);
                }
            }
            // refresh label
            if (labelInfoHashMap != null && venueInfo != null)
                MapHelper.startRenderingLabels(getActivity(), googleMap, labelInfoHashMap, googleMap.getCameraPosition().zoom, displayedFloor, venueInfo.getMapAreas(), uiSettings, getSelectedMarkerTag());
            pois = availablePois.toArray(pois);
        } catch (Exception e) {
            Log.e("SyronixMapFragment", e.toString());
            if (syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(e);
        }
        return pois;
    }
    /**
     * Markers must be removed from the map before the map of them is dropped. Once it is nulled
     * they can no longer be reached.
     */
    protected void removeUnLabel() {
        try {
            if (MapHelper.unLabelInfoHashMap != null) {
                for (UnLabelInfo unLabelInfo : MapHelper.unLabelInfoHashMap.values()) {
                    if (unLabelInfo.getMarker() != null)
                        unLabelInfo.getMarker().remove();
                }
                MapHelper.unLabelInfoHashMap = null;
            }
            MapHelper.removeAllUnLabeledPOIs();
        } catch (Exception ex) {
            Log.e("SyronixMapFragment", ex.getMessage());
        }
    }

}
