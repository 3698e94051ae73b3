package com.syronix.ui;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.TileOverlay;
import com.syronix.R;
import com.syronix.common.BearingToNorthProvider;
import com.syronix.common.PolyUtil;
import com.syronix.common.Utils;
import com.syronix.listeners.SyronixError;
import com.syronix.listeners.SyronixMapListener;
import com.syronix.listeners.PathRenderingListener;
import com.syronix.models.FloorInfo;
import com.syronix.models.FloorOutline;
import com.syronix.models.LabelInfo;
import com.syronix.models.MapArea;
import com.syronix.models.Travelator;
import com.syronix.models.VenueInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyronixMapFragment extends SupportMapFragment implements OnMapReadyCallback, GoogleMap.OnMapClickListener,
        GoogleMap.OnMapLongClickListener, GoogleMap.OnMapLoadedCallback, BearingToNorthProvider.ChangeEventListener,
        GoogleMap.OnMarkerClickListener, GoogleMap.OnCameraIdleListener, GoogleMap.OnCameraChangeListener,
        GoogleMap.OnCameraMoveCanceledListener, GoogleMap.OnCameraMoveListener, GoogleMap.OnCameraMoveStartedListener {

    private final static String TAG = "SyronixMapFragment";

    private static boolean loadOfflineMap = false;
    private String authToken;
    private ArrayList<Travelator> travelatorArrayList = null;
    private HashMap<String, LabelInfo> labelInfoHashMap;

    /**
     * displayedFloor and userFloor both start at -99, so until one is set they compare equal and
     * the user marker counts as being on the displayed floor.
     */
    private int displayedFloor = -99;

    private PathOptions pathOptions;

    private Handler mHandler = new Handler();

    private BearingToNorthProvider mBearingProvider;
    private int userFloor = -99;

    private boolean rotateMapWithArrowHead = false;
    /**
     * Stays -999 until onBearingChanged stores a reading, which only happens when the venue uses
     * the device sensor for heading.
     */
    private double currentBearing = -999;
    private long lastArrowHeadRotateTime = 0;
    private double lastArrowHeadBearingValue = 0;

    private GoogleMap googleMap = null;

    private int venueId;
    private VenueInfo venueInfo;

    private ArrayList<Polygon> floorOutlines;
    private TileOverlay floorOverlay;

    private GetPathTask getPathTask;
    private SyronixError syronixError;
    private SyronixMapListener mapListener;
    private UiSettings uiSettings;
    private boolean isNavigationStarted;

    private void renderSelectedFloor(final boolean recentreFloor) {
        try {
            // Google map venues render the building Google has in focus, while other map types
            // draw their own tile overlay and outlines. The online overlay is drawn only when
            // offline mode is off, and offline rendering happens further down.
            if (venueInfo != null && venueInfo.getMapType().equalsIgnoreCase("google")) {
                if (googleMap != null && googleMap.getFocusedBuilding() != null) {
                    // rendering google map floor
                    renderGoogleMapFloor(googleMap.getFocusedBuilding());
                }
            } else if (venueInfo != null && !venueInfo.getMapType().equalsIgnoreCase("google") && !loadOfflineMap) {

                floorOverlay = MapHelper.renderMapOverlay(
                        displayedFloor, venueInfo, googleMap, floorOverlay, getActivity());

                floorOutlines = MapHelper.renderLevelOutline(displayedFloor, venueInfo, googleMap, floorOutlines);
            }

            if (labelInfoHashMap != null && venueInfo != null && googleMap != null) {
                // Labels are cleared and rebuilt on every floor render, using the current zoom, so
                // labels from the previous floor are not left on the map.
                MapHelper.removeAllRenderedLabels();
                MapHelper.removeAllUnLabeledPOIs();
                MapHelper.startRenderingLabels(getActivity(), googleMap, labelInfoHashMap, googleMap.getCameraPosition().zoom, displayedFloor,
                        venueInfo.getMapAreas(), uiSettings, getSelectedMarkerTag());
            }

            try {
                if (venueInfo != null && !venueInfo.getMapType().equalsIgnoreCase("google") && loadOfflineMap) {

                    floorOverlay = MapHelper.renderOfflineMap(
                            displayedFloor, venueInfo, googleMap, floorOverlay, getActivity());
                }
            } catch (Exception e) {
                // Runtime exceptions from offline rendering reach the outer handler and are logged
                // there. A checked exception from this block is dropped without logging.
                if (e instanceof RuntimeException) {
                    throw e;
                }
            }

            /*
              hiding or showing blue dot on map according to current floor
             */
            setUserPositionMarkerVisibility();

            /*
              changing floor ui icons and its visibility according to current state
             */
            if (uiSettings.isFloorSelectorEnabled()) {
                changeUserPositionFloorUi();
            }

            /* recentering map with respect to current floor
             */
            if (recentreFloor && !venueInfo.getMapType().equalsIgnoreCase("google")) {
                // No automatic recentring while a path is shown, so the camera stays on the route.
                if (!isPathplotted) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // displayedFloor is read when the runnable runs, so if the floor
                            // changes within the 250 ms the newer floor is centred.
                            recenterFloor(MapHelper.getCurrentFloorInfo(displayedFloor, venueInfo));
                        }
                    }, 250); //always wait for some time so floor plan can be seen first or move camera
                }
            }
        } catch (Exception e) {
            Log.e(TAG, " renderSelectedFloor " + e);
            if (syronixError != null && Utils.showDebugInfo) {
                syronixError.OnError(e);
            }
        }
    }

    /**
     * Moves only the target to the first building's "centre" value, read as [latitude, longitude].
     * Bearing, zoom and tilt are kept. Heading rotation is switched off so compass updates do not
     * pull the camera back to the blue dot. A floor with no buildings fails with a JSON error that
     * is logged.
     */
    private void recenterFloor(FloorInfo currentfloor) {
        try {
            if (currentfloor.getBuildings().getJSONObject(0).has("centre")) {
                JSONArray centreArr = currentfloor.getBuildings().getJSONObject(0).getJSONArray("centre");
                final LatLng centreLatLng = new LatLng(centreArr.getDouble(0), centreArr.getDouble(1));

                CameraPosition.Builder cameraPositionBuilder = new CameraPosition.Builder();
                cameraPositionBuilder.bearing(googleMap.getCameraPosition().bearing);
                cameraPositionBuilder.target(centreLatLng);
                cameraPositionBuilder.zoom(googleMap.getCameraPosition().zoom);
                cameraPositionBuilder.tilt(googleMap.getCameraPosition().tilt);
                rotateMapWithArrowHead = false;
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPositionBuilder.build()), 500, new GoogleMap.CancelableCallback() {
                    @Override
                    public void onFinish() {
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
        } catch (Exception e) {
            Log.e(TAG, " recenterFloor " + e);
            if (syronixError != null && Utils.showDebugInfo) {
                syronixError.OnError(e);
            }
        }
    }

    /**
     * Returns true when the floor has no outlines or on any error. Otherwise only vertices of
     * outlines with type 0 are tested. A floor whose outline surrounds the whole viewport with no
     * vertex inside it counts as not visible.
     */
    private boolean isFloorVisible(FloorInfo currentfloor) {
        try {
            if (currentfloor.getFloorOutlines().size() == 0) {
                return true;
            } else {
                for (FloorOutline floorOutline : currentfloor.getFloorOutlines()) {
                    if (floorOutline.getOutlineType() == 0) {
                        for (LatLng latLng : floorOutline.getCoordinates()) {
                            if (googleMap.getProjection().getVisibleRegion().latLngBounds.contains(latLng)) {
                                return true;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, " isFloorVisible " + e);
            if (syronixError != null && Utils.showDebugInfo) {
                syronixError.OnError(e);
            }
            return true;
        }
        return false;
    }


    private ArrayList<JSONObject> zoneList = null;

    /**
     * Runs the two fetches on the thread pool and writes the fields from the background thread. If
     * the travelator fetch fails, zoneList is already replaced while travelatorArrayList keeps its
     * previous value.
     */
    private void startFetchingPromoZoneAndOffers() {
        try {
            AsyncTask<Object, Void, Void> startFetchingPromoZoneAndOffersTask = new AsyncTask<Object, Void, Void>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                }

                @Override
                protected Void doInBackground(Object... params) {
                    try {
                        FragmentActivity activity = getActivity();
                        // venueId is boxed into the Object params array and parsed back here.
                        int venueID = Integer.parseInt(String.valueOf(params[0]));
                        zoneList = MapHelper.getZoneList(venueID, authToken, activity);

                        travelatorArrayList = MapHelper.getVenueTravelator(venueID, authToken,
                                activity, MapHelper.isApiDataChanged(getContext(), venueID));
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                        if (syronixError != null && Utils.showDebugInfo) {
                            syronixError.OnError(e);
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void v) {

                }
            };
            startFetchingPromoZoneAndOffersTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, venueId);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            if (syronixError != null && Utils.showDebugInfo) {
                syronixError.OnError(e);
            }
        }

    }
    /**
     * Case-insensitive match that returns the first hit. Returns null when nothing matches, and
     * also when venueInfo is null, since that error is caught.
     */
    private MapArea getAreaById(String areaID) {
        try {
            for (MapArea mapArea : venueInfo.getMapAreas()) {
                if (mapArea.getAreaId().equalsIgnoreCase(areaID)) {
                    return mapArea;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            if (syronixError != null && Utils.showDebugInfo) {
                syronixError.OnError(e);
            }
        }
        return null;
    }

    /**
     * Only areas on the displayed floor are tested, and the first containing area in list order
     * wins where areas overlap. A failing area is logged and skipped, and the next one is still
     * tried.
     */
    private MapArea getTappedArea(LatLng latLng) {
        try {
            for (MapArea mapArea : venueInfo.getMapAreas()) {
                if (mapArea.getFloor() == displayedFloor) {
                    try {
                        if (MapHelper.contains(latLng.latitude, latLng.longitude, mapArea.getAreaBoundslatlng())) {
                            return mapArea;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                        if (syronixError != null && Utils.showDebugInfo) {
                            syronixError.OnError(e);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            if (syronixError != null && Utils.showDebugInfo) {
                syronixError.OnError(e);
            }
        }
        return null;
    }


    private Marker userPositionMarker;
    private Circle userPositionAccuracyCircle;

    private boolean isPathplotted = false;

    /**
     * The accuracy circle is toggled together with the marker, so it must exist whenever the
     * marker does. Visibility is set only when it actually changes.
     */
    private void setUserPositionMarkerVisibility() {
        try {
            if (userFloor != displayedFloor && userPositionMarker != null) {
                // user not at displayed floor, so we will hide user position marker
                if (userPositionMarker.isVisible()) {
                    userPositionMarker.setVisible(false);
                    userPositionAccuracyCircle.setVisible(false);
                }

            } else {
                // setting user position marker visibility to true (user is at displayed floor)
                if (userPositionMarker != null && !userPositionMarker.isVisible()) {
                    userPositionMarker.setVisible(true);
                    userPositionAccuracyCircle.setVisible(true);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            if (syronixError != null && Utils.showDebugInfo) {
                syronixError.OnError(e);
            }
        }
    }

    /**
     * Repeated calls on a compass device with rotation enabled cycle through three states: centre
     * the blue dot, then start rotating with the heading, then stop rotating and re-centre with
     * north kept as is. Errors are only logged here and never reach syronixError.
     */
    public void centerBlueDot(final float zoomLevel) {
        try {
            if (userPositionMarker != null && googleMap != null && venueInfo != null) {
                // if compass sensor is available and map rotation with blue dot is enabled for the venue
                if (mBearingProvider.isCompassSupported() && venueInfo.getEnableMapRotationWithBlueDot()) {
                    if (!isBlueDotCentered()) {
                        /**
                         * if blue dot is not centered, then we just need to center blue dot based on whether we have to rotate map with arrow head or not
                         */
                        centerBlueDot2D(zoomLevel, venueInfo.considerBearingWhileCenteringBlueDot());
                    } else if (rotateMapWithArrowHead) {
                        /**
                         * if blue dot is centered already and we are rotating map with arrowHead as well, then we just need to stop rotating map with arrowHead.
                         */
                        rotateMapWithArrowHead = false;
                        // Bearing is ignored here so the camera stops following the compass,
                        // matching the flag just cleared.
                        centerBlueDot2D(zoomLevel, false);
                    } else {
                        /**
                         * if blue dot is already centered and we are not rotating with arrow head, then we just have start rotating map with arrowHead.
                         */
                        rotateMapWithArrowHead = true;
                    }
                } else {
                    /**
                     * if device not having compass sensor or rotation is disabled, then just centre blue dot 2d and optionally rotate map with last bearing or not.
                     */
                    if (!isBlueDotCentered()) {
                        centerBlueDot2D(zoomLevel, venueInfo.considerBearingWhileCenteringBlueDot());
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * The floor is switched first without recentring, so the recentre does not compete with this
     * camera move. The animation runs 250 ms later and reads the marker position at that time.
     */
    private void centerBlueDot2D(final float zoomLevel, boolean considerBearing) {
        try {
            // if displayed floor is not same as user floor, current displayed floor and user floor needs to be in sync
            if (displayedFloor != userFloor) {
                changeFloor(userFloor, false);
            }

            // setting bearing to map camera as last bearing value (if exist) else we are not changing bearing value of map
            float bearing = considerBearing ? (float) (360 - (-1 * currentBearing)) : googleMap.getCameraPosition().bearing;

            if (considerBearing) {
                userPositionMarker.setRotation(bearing);
            }
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    CameraPosition cameraPosition = new CameraPosition.Builder()
                            .target(userPositionMarker.getPosition())
                            .tilt(googleMap.getCameraPosition().tilt)
                            .bearing(bearing)
                            .zoom(zoomLevel)
                            .build();

                    googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), new GoogleMap.CancelableCallback() {
                        @Override
                        public void onCancel() {
                        }

                        @Override
                        public void onFinish() {
                        }
                    });
                }
            }, 250); //always wait for some time so floor plan can be seen first

        } catch (Exception e) {
            Log.e(TAG, e.toString());
            if (syronixError != null && Utils.showDebugInfo) {
                syronixError.OnError(e);
            }
        }
    }

    /**
     * The bearing is not set, so the camera turns north-up with tilt 0. A toast is shown when
     * there is no user marker or no map yet.
     */
    @Deprecated
    public void goToUserPosition(final float zoomLevel) {

        try {
            if (userPositionMarker != null && googleMap != null) {
                // if displayed floor is not same as user floor, current displayed floor and user floor needs to be in sync

                if (displayedFloor != userFloor) {
                    changeFloor(userFloor, false);
                }

                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        CameraPosition cameraPosition = new CameraPosition.Builder()
                                .target(userPositionMarker.getPosition())
                                .tilt(0) //0 for top view
                                .zoom(zoomLevel)
                                .build();

                        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                    }
                }, 250); //always wait for some time so floor plan can be seen first or move camera


            } else {
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.syronix_sdk_user_not_visible), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            if (syronixError != null && Utils.showDebugInfo) {
                syronixError.OnError(e);
            }
        }
    }

    public int getDisplayFloor() {
        return displayedFloor;
    }

    /*********************************
     * Methods related to onBearingChanged
     *********************************/

    @Override
    public void onBearingChanged(double bearing, int headingAccuracy) {
        // venueInfo must be set before the bearing provider starts delivering events, because this
        // check sits outside any try block.
        if (venueInfo.useDeviceSensorForHeading()) {
            this.currentBearing = bearing;
            rotateMapAsPerBearing(currentBearing);
            if (mapListener != null) {
                mapListener.onUserBearingChanged(bearing, headingAccuracy);
            }
        }
    }

    private void rotateMapAsPerBearing(double bearing) {
        // -999 is the initial value of currentBearing and means no compass reading has arrived
        // yet.
        if (bearing == -999) {
            return;
        }
        try {
            if (userPositionMarker == null) {
                return;
            }
            if (!rotateMapWithArrowHead) {
                userPositionMarker.setRotation((float) bearing);

            } else {
                // Negative bearings are mapped into 0..360 for the marker, e.g. -90 becomes 270.
                // Positive values are used unchanged.
                if (bearing < 0) {
                    userPositionMarker.setRotation((float) (360 - (-1 * bearing)));
                } else {
                    userPositionMarker.setRotation((float) bearing);
                }
                // Passed to animateCamera as the animation duration, not as a delay before it
                // starts.
                int delayInMs = 100;
                // The camera is not turned during navigation; only the marker rotates then.
                if (googleMap != null && !isNavigationStarted) {
                    if (rotateMapWithArrowHead && isArrowHeadRotateTimeSaturate(bearing)) {
                        // Stored before the animation starts, so updates arriving during the 100
                        // ms animation are measured against the target bearing, not the bearing
                        // being shown.
                        lastArrowHeadBearingValue = bearing;
                        CameraPosition cameraPosition = new CameraPosition.Builder()
                                .target(userPositionMarker.getPosition())
                                .tilt(0)
                                .zoom(googleMap.getCameraPosition().zoom)
                                .bearing((float) bearing)
                                .build();

                        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), delayInMs, new GoogleMap.CancelableCallback() {
                            @Override
                            public void onFinish() {
                                // Both finish and cancel stamp the time, so after the first
                                // animation the zero check in isArrowHeadRotateTimeSaturate never
                                // passes again.
                                lastArrowHeadRotateTime = System.currentTimeMillis();
                            }

                            @Override
                            public void onCancel() {
                                lastArrowHeadRotateTime = System.currentTimeMillis();
                            }
                        });
                    }
                }
            }

        } catch (Exception e) {
            Log.e(TAG, e.toString());
            if (syronixError != null && Utils.showDebugInfo) {
                syronixError.OnError(e);
            }
        }
    }

    /**
     * Decides whether a compass update is large enough to re-aim the camera. Only the bearing is
     * compared; the time field is checked just for zero, which holds until the first rotation
     * animation finishes or is cancelled. Example: last bearing 10.0 and new 11.2 differ by 1.2
     * and are skipped, while 11.6 differs by 1.6 and passes. The difference does not wrap around
     * north, so 359 against 1 counts as 358 degrees.
     */
    private boolean isArrowHeadRotateTimeSaturate(double bearingDegree) {
        try {
            if (lastArrowHeadRotateTime == 0) {
                return true;
            } else {
                double difference = lastArrowHeadBearingValue - bearingDegree;
                if (difference < 0) {
                    difference = difference * -1;
                }
                if (difference > 1.5) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return false;
    }

    public boolean isRotatingMapByUserHeading() {
        return rotateMapWithArrowHead;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // The compass runs only for venues that use the device sensor. It is stopped in
            // onStop, not onPause, while the connectivity monitor follows onResume and onPause.
            if (mBearingProvider != null && (venueInfo != null && venueInfo.useDeviceSensorForHeading())) {
                mBearingProvider.start();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                registerConnectivityNetworkMonitor();
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            stopConnectivityMonitorService();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        registerReceiver();
    }

    @Override
    public void onStop() {
        // Runs before super.onStop so the receiver and sensor are released while the fragment is
        // still started.
        unregisterReceiver();
        try {
            if (mBearingProvider != null) {
                mBearingProvider.stop();
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        super.onStop();
    }

    /**
     * Fetches the route between the given start and end position and hands the full
     * and the simplified point lists to the listener.
     */

    private void getPathDev(final LatLng start, final LatLng destination,
                            final int start_floor, final int end_floor,
                            final boolean cropPathAtDoor,
                            final PathRenderingListener listener) {
        try {
            AsyncTask<Void, Void, ArrayList<List<LatLng>>> getPathTaskDev = new AsyncTask<Void, Void, ArrayList<List<LatLng>>>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    if (listener != null) {
                        listener.onPathFindingStarted();
                    }
                }

                @Override
                protected ArrayList<List<LatLng>> doInBackground(Void... params) {
                    List<LatLng> pointList = new ArrayList<LatLng>();
                    new ArrayList<>();
                    List<LatLng> simplifiedPointList = new ArrayList<>();

                    ArrayList<List<LatLng>> objects = new ArrayList<>();
                    try {
                        JSONObject response = MapHelper.getDirectionPath(getContext(), venueId, authToken, start,
                                destination, start_floor, end_floor, cropPathAtDoor, pathOptions);
                        JSONArray featuresArr = response.getJSONArray("features");
                        for (int i = 0; i < featuresArr.length(); i++) {
                            JSONObject features = featuresArr.getJSONObject(i);
                            JSONObject geometry = features.getJSONObject("geometry");
                            JSONArray coordinates = geometry.getJSONArray("coordinates");
                            List<LatLng> latLngs = new ArrayList<>();
                            for (int j = 0; j < coordinates.length(); j++) {
                                JSONArray latLng = coordinates.getJSONArray(j);
                                // GeoJSON stores coordinates as [longitude, latitude], so index 1
                                // is the latitude.
                                LatLng route = new LatLng(latLng.getDouble(1), latLng.getDouble(0));
                                pointList.add(route);
                                latLngs.add(route);
                            }
                            // Each feature is simplified on its own with tolerance 2, and the
                            // results are appended in order, so feature boundaries are kept.
                            List<LatLng> simplifiedPath = PolyUtil.simplify(latLngs, 2);
                            simplifiedPointList.addAll(simplifiedPath);

                        }
                        objects.add(pointList);
                        objects.add(simplifiedPointList);

                    } catch (Exception e) {
                        if (listener != null) {
                            listener.onPathFindingFailed(e.toString());
                        }
                        Log.e(TAG, e.toString());
                        if (syronixError != null && Utils.showDebugInfo) {
                            syronixError.OnError(e);
                        }
                    }
                    return objects;
                }


                @Override
                protected void onPostExecute(ArrayList<List<LatLng>> latLngs) {

                    try {
                        listener.onPathFindingCompletedForDev(latLngs);
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                        if (syronixError != null && Utils.showDebugInfo) {
                            syronixError.OnError(e);
                        }
                        if (listener != null) {
                            listener.onPathFindingFailed(e.toString());
                        }
                    }
                }
            };

            getPathTaskDev.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } catch (Exception e) {
            Log.e(TAG, e.toString());
            if (syronixError != null && Utils.showDebugInfo) {
                syronixError.OnError(e);
            }
        }
    }

    private void getPath(LatLng start, LatLng destination, int start_floor, int end_floor,
                         PathOptions pathOptions, boolean cropPathAtEntrance) {
        try {

            // A request still running is cancelled with interruption, so only the latest route
            // request delivers its result.
            if (getPathTask != null && getPathTask.isRunning) {
                getPathTask.cancel(true);
            }
            getPathTask = new GetPathTask(start, destination, start_floor, end_floor, pathOptions, cropPathAtEntrance);
            getPathTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }

    }

}
