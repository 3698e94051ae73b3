package com.syronix.ui;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.TileOverlay;
import com.syronix.R;
import com.syronix.common.BearingToNorthProvider;
import com.syronix.common.Utils;
import com.syronix.listeners.SyronixError;
import com.syronix.listeners.SyronixMapListener;
import com.syronix.listeners.SyronixNetworkMonitorListener;
import com.syronix.listeners.PathRenderingListener;
import com.syronix.listeners.PositionDebugListener;
import com.syronix.models.LabelInfo;
import com.syronix.models.MapArea;
import com.syronix.models.PathSegment;
import com.syronix.models.PositionDetail;
import com.syronix.models.PromoZone;
import com.syronix.models.Travelator;
import com.syronix.models.VenueInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * Instances of this fragment are SupportMapFragments with some custom UI for floor selection and more.
 * 
 * The venue represented by the ID passed at {@link #setSelectedVenueId(int)} or the code passed at
 * {@link #setSelectedVenueCode(String)} is displayed on this map.
 * 
 */
public class SyronixMapFragment extends SupportMapFragment implements OnMapReadyCallback,
        GoogleMap.OnMapClickListener, GoogleMap.OnMapLongClickListener, GoogleMap.OnMapLoadedCallback,
        BearingToNorthProvider.ChangeEventListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnCameraIdleListener,
        GoogleMap.OnCameraChangeListener, GoogleMap.OnCameraMoveCanceledListener, GoogleMap.OnCameraMoveListener,
        GoogleMap.OnCameraMoveStartedListener {

    /**
     * Reason for floor change: user explicitly chose to change the floor.
     */
    public static final int FLOOR_CHANGE_REASON_USER_EXPLICIT = 1;
    /**
     * Reason for floor change: the floor was changed by the location provider.
     */
    public static final int FLOOR_CHANGE_REASON_LOCATION_PROVIDER = 0;
    private static final String TAG = "SyronixMapFragment";
    protected static int USER_POSITION_UPDATE_INTERVAL = 750;
    protected static int USER_ZONE_EXIT_TIME = 60 * 1000;
    private static final int VENUE_FETCH_SUCCESSFUL = 1;
    private static final int VENUE_CODE_MISMATCH = 2;
    private static final int VENUE_OTHER_ERROR = 3;
    private static final int arrowHeadRotateTime = 300;
    private static int floorTransitionDimmingInterval = 10;
    private static boolean loadOfflineMap = false;
    private static String selectedVenueCode = "";
    private static int selectedVenueId = -1;
    private static int travelatorStayingCount = 1;
    private static boolean sensorFCRegionDetected = false;
    private static double travelatorAccuracyThreshold = 10;
    private static int UserPositionStabilizeCount =5;
    private SensorManager mSensorManager;
    private Sensor mPressure;
    SensorEventListener listener;
    private View customMapView;
    private View MapView;
    private SyronixMapListener mapListener;
    private GoogleMap googleMap = null;
    private UiSettings uiSettings;
    private VenueInfo venueInfo;
    private String authToken;
    private ArrayList<JSONObject> zoneList = null;
    private ArrayList<PromoZone> promoZones = null;
    private ArrayList<Travelator> travelatorArrayList = null;
    private ListView floorList;
    /**
     * -99 means no floor has been shown or reported yet.
     */
    private int displayedFloor = -99;
    private int userFloor = -99;
    private int venueId;
    private PathOptions pathOptions;
    private Marker poiMarker = null;
    private boolean isUserEnteredThePromoZone = false;
    private boolean isUserEnteredTheElevatorZone = false;
    private ArrayList<Polygon> floorOutlines;
    private String promoZoneID = "";
    private boolean isNavigationStarted;
    private boolean isRoutePreview = false;
    private boolean isNavigationInterrupted;
    private boolean isReRouteEnable = true;
    private Marker userPositionMarker;
    private Circle userPositionAccuracyCircle;
    private JSONObject lastKnownLocation = null;
    private double positionAccuracy = 0;
    private boolean isPathplotted = false;
    /**
     * Runnables posted here run on the looper of the thread that created the fragment.
     */
    private Handler mHandler = new Handler();
    private int focusedBuilding = -99;
    private PathRenderingListener pathRenderingListener;
    /**
     * The timer starts at construction, so the first travelator check measures from fragment
     * creation.
     */
    private long travelatorEnterTime = System.currentTimeMillis();
    private long lastUserLocationUpdateTime = 0;
    private String previousTravelatorIID = "";
    private boolean rotateMapWithArrowHead = false;
    private double currentBearing = -999;
    private float currentZoom;
    private boolean isLocatingPOI = false;
    private JSONObject selectedSearchMarkerTag = null;
    private boolean isCameraAnimating = false;
    private boolean isVenueIDSet = false;
    private long lastOfferZoneEnterTime = 0;
    private JSONObject offerZone = null;
    private long lastArrowHeadRotateTime = 0;
    private double lastArrowHeadBearingValue = 0;
    private TileOverlay floorOverlay;
    private IconDownloadReceiver iconDownloadReceiver;
    private ArrayList<Float> sensorEventList = null;
    private int sensorStabilizedCount =0;
    private PositionDetail lastValidPosition = null;
    private Queue<PositionDetail> inValidPositions = new LinkedList<>();
    private boolean isFloorChangeDetected = false;
    private HashMap<String, LabelInfo> labelInfoHashMap;
    private PositionDebugListener positionDebugListener;
    private SyronixError syronixError;
    private BearingToNorthProvider mBearingProvider;
    private GetPathTask getPathTask;

    private long sensorStabilityTimer;

    private ConnectivityManager connectivityManager;
    private AsyncTask<JSONObject, JSONArray, JSONArray> PromoZoneTask;

    private SyronixNetworkMonitorListener networkListener;
    private ConnectionStateMonitor connectionStateMonitor;
    private ConnectivityManager.OnNetworkActiveListener NetworkActiveListener;
    private ConnectivityManager.NetworkCallback networkCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            initializeMetadataValues();
        } catch (Exception e) {
            e.printStackTrace();
            if (this.syronixError != null && Utils.showDebugInfo)
                this.syronixError.OnError(e);
            // A failure during metadata setup ends fragment creation. The error listener hears
            // about it first, but only in debug mode.
            throw new RuntimeException(e);
        }
    }

    /**
     * This method is used to set 'syronixError' instance so that the errors can be listened at the application side.
     * 
     * @param error - instance of SyronixError class.
     */
    public void setErrorListener(SyronixError error) {
        this.syronixError = error;
        // Turns on debug reporting in Utils, which is shared by every caller, not just this
        // fragment.
        Utils.showDebugInfo = true;
    }

    /**
     * Setting the venue ID of the venue that is to be displayed on this map. This will overwrite a venue code that had
     * been set previously.
     * 
     * @param venueId - A Integer
     */
    public static void setSelectedVenueId(int venueId) {
        // The venue id and code are static, so every instance of this fragment shares them.
        // Setting one clears the other, and -1 or "" mark the unset one.
        selectedVenueId = venueId;
        selectedVenueCode = "";
    }

    /**
     * Setting the venue code of the venue that is to be displayed on this map. This will overwrite a venue ID that had
     * been set previously.
     * 
     * @param venueCode - a String
     */
    public static void setSelectedVenueCode(String venueCode) {
        selectedVenueCode = venueCode;
        selectedVenueId = -1;
    }

    private void fetchLastKnownLocation() {
        try {
            // venueId must already be set, because the cache is read per venue.
            this.lastKnownLocation = MapHelper.getLastKnownLocation(getActivity(), venueId);
            if (this.lastKnownLocation != null) {
                // The floor is restored before the marker is placed, so the marker lands on the
                // floor that is shown. The keys read here must match those written by
                // setLastKnownLocation.
                displayedFloor = lastKnownLocation.getInt("userFloor");
                userFloor = lastKnownLocation.getInt("userFloor");
                this.changeFloor(displayedFloor, false);
                setUserPosition(new LatLng(lastKnownLocation.getDouble("latitude"), this.lastKnownLocation.getDouble("longitude")), this.lastKnownLocation.getInt("userFloor"), this.lastKnownLocation.getDouble("accuracy"), -999);
                setUserPositionMarkerVisibility();
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            if (this.syronixError != null && Utils.showDebugInfo)
                this.syronixError.OnError(e);
        }
    }

    // Stores the marker's position and appearance as the last known location in the cache.
    private void setLastKnownLocation(Marker marker, int floor, double accuracy, int iconResourceId, int color) {
        try {
            // With a null marker, the field becomes an empty object and nothing is cached.
            lastKnownLocation = new JSONObject();
            if (marker != null) {
                lastKnownLocation.put("latitude", marker.getPosition().latitude);
                lastKnownLocation.put("longitude", marker.getPosition().longitude);
                lastKnownLocation.put("userFloor", floor);
                lastKnownLocation.put("accuracy", accuracy);
                // The icon is stored by resource name and type rather than by numeric id, because
                // ids are not stable across builds.
                lastKnownLocation.put("icon", MapHelper.getResourceNameFromID(getActivity(), iconResourceId));
                lastKnownLocation.put("resourceTypeName", MapHelper.getResourceTypeNameFromID(getActivity(), iconResourceId));
                lastKnownLocation.put("color", color);
                MapHelper.saveLastknownLocationinCache(lastKnownLocation, getActivity(), venueId);
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        MapView = super.onCreateView(layoutInflater, container, savedInstanceState);
        // The custom layout is added inside the first child of the map view so that it draws over
        // the map. This relies on both views being ViewGroups.
        customMapView = layoutInflater.inflate(R.layout.syronix_map_fragment_layout, null);
        ViewGroup mapLayout = (ViewGroup) ((ViewGroup) MapView).getChildAt(0);
        mapLayout.addView(customMapView);
        return MapView;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        this.googleMap = googleMap;
        // The base map starts blank. The venue settings below decide whether Google tiles are
        // turned back on.
        this.googleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
        this.googleMap.setOnMapClickListener(this);
        this.googleMap.setOnMapLongClickListener(this);
        this.googleMap.setOnCameraIdleListener(this);
        this.googleMap.setOnCameraChangeListener(this);
        this.googleMap.setOnCameraMoveCanceledListener(this);
        this.googleMap.setOnCameraMoveListener(this);
        this.googleMap.setOnCameraMoveStartedListener(this);
        this.googleMap.setOnMapLoadedCallback(this);
        this.googleMap.setOnMarkerClickListener(this);
        this.googleMap.getUiSettings().setMapToolbarEnabled(false);
        this.googleMap.getUiSettings().setIndoorLevelPickerEnabled(false);
        this.googleMap.getUiSettings().setCompassEnabled(false);
        this.googleMap.setIndoorEnabled(false);

        if (mapListener != null)
            mapListener.onMapReady(googleMap);

        // The overlay is set up only when venue data has already arrived.
        if (venueInfo != null) initializeMapOverlay();

        // With a "google" map type, the map uses Google's indoor maps and keeps the camera inside
        // the venue bounds. With only a Google base map, indoor maps stay off and the bundled
        // style is applied. Otherwise the base map stays blank.
        if (venueInfo != null && venueInfo.getMapType().equalsIgnoreCase("google")) {
            this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            this.googleMap.setBuildingsEnabled(venueInfo.getEnableBuildings());
            this.googleMap.setIndoorEnabled(true);
            this.googleMap.setMinZoomPreference(venueInfo.getMinZoom());
            this.googleMap.setMaxZoomPreference(venueInfo.getMaxZoom());
            this.googleMap.setLatLngBoundsForCameraTarget(venueInfo.getLatLngBounds());
            initializeIndoorStatechangeListener(googleMap);
        } else if (venueInfo != null && venueInfo.getLoadGoogleBaseMap()) {
            googleMap.setMinZoomPreference(venueInfo.getMinZoom());
            googleMap.setMaxZoomPreference(venueInfo.getMaxZoom());
            this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            googleMap.setLatLngBoundsForCameraTarget(venueInfo.getLatLngBounds());
            this.googleMap.setBuildingsEnabled(venueInfo.getEnableBuildings());
            this.googleMap.setIndoorEnabled(false);
            try {
                // If the style fails to load, the failure is only logged and the map keeps its
                // default look.
                this.googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.default_style));
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        } else {
            googleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
            if (loadOfflineMap) {
                this.googleMap.setBuildingsEnabled(false);
                this.googleMap.setIndoorEnabled(false);
            }
        }
        googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {

                View markerInfoWindowView = null;
                LayoutInflater inflater = getActivity().getLayoutInflater();
                markerInfoWindowView = inflater.inflate(R.layout.syronix_marker_infowindow_layout, null);
                TextView mapAreaName = (TextView) markerInfoWindowView.findViewById(R.id.map_area_name);
                // uiSettings must be set before a marker is tapped, because it supplies the label
                // font.
                Utils.setCustomFont(mapAreaName, uiSettings.getLabelFontPath());
                mapAreaName.setText(marker.getTitle());
                return markerInfoWindowView;
            }

            @Override
            public View getInfoContents(Marker marker) {
                // Never consulted, because getInfoWindow always returns a full custom view.
                return null;
            }
        });
    }

    @Override
    public void onMapClick(LatLng latLng) {
        MapArea mapArea;
        if (mapListener != null) {
            // The tapped area is worked out only when someone is listening. Any highlighted marker
            // is cleared before the listener is told.
            mapArea = getTappedArea(latLng);
            unHighlightSelectedMarker();
            mapListener.onMapClick(latLng, mapArea);
        }
    }

    @Override
    public void onMapLongClick(LatLng latLng) {
        if (mapListener != null) {
            // The tapped area is computed, but the listener always receives null for it.
            getTappedArea(latLng);
            mapListener.onMapLongClick(latLng, null);
        }
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        if (mapListener != null)
            mapListener.onCameraChanged(cameraPosition);
        // Labels are re-rotated on every camera change so they stay aligned with the map.
        MapHelper.rotateLabel(googleMap);
        currentZoom = cameraPosition.zoom;
    }

    public GoogleMap getBaseMap() {
        return this.googleMap;
    }

    public void setMapListener(SyronixMapListener mapListener) {
        this.mapListener = mapListener;
    }

    public SyronixMapListener getMapListener() {
        return this.mapListener;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setUiSettings(UiSettings uiSettings) {
        this.uiSettings = uiSettings;
    }

    public CameraPosition getCameraPosition() {
        // Valid only after onMapReady. Before that, googleMap is null.
        return this.googleMap.getCameraPosition();
    }

    /**
     * This function changes the current focused floor.
     * 
     * @param floor - The floor to be displayed.
     * @param animate - Passed on when rendering the selected floor.
     * @return Returns true if there is a change in the current floor, false otherwise.
     */
    protected boolean changeFloor(int floor, boolean animate) {
        // Floor changes are refused while a POI is being located, while a POI marker is shown, or
        // while a path preview runs. In those cases the method returns false and nothing is
        // rendered.
        if (isLocatingPOI)
            return false;
        if (this.poiMarker != null)
            return false;
        if (pathOptions != null && pathOptions.isPathPreviewRunning)
            return false;
        // Asking for the floor already shown is a no-op. The -99 start value lets the first real
        // floor through.
        if (this.displayedFloor == floor)
            return false;

        // The new floor is stored before rendering and before the path calls, because those calls
        // are handed displayedFloor.
        this.displayedFloor = floor;
        renderSelectedFloor(animate);
        if (isRoutePreview || isNavigationStarted || isPathplotted) {
            if (pathOptions != null) {
                pathOptions.animatePath(displayedFloor);
                // Path markers use the building of the first and the last path segment. The
                // segment list must not be empty, or get(0) throws.
                pathOptions.AddPathMarkers(displayedFloor, googleMap, ((PathSegment) pathOptions.getPathSegmentsInfo().getPathSegmentList().get(0)).getBuildingID(), ((PathSegment) pathOptions.getPathSegmentsInfo().getPathSegmentList().get(pathOptions.getPathSegmentsInfo().getPathSegmentList().size() - 1)).getBuildingID());
            }
        }

        // The covered distance is highlighted only during live navigation. It is skipped during a
        // preview or after an interruption.
        if (isNavigationStarted && pathOptions != null && !isNavigationInterrupted && !isRoutePreview)
            pathOptions.highLightUserCoverDistance(userFloor, userPositionMarker, googleMap, displayedFloor);
        if (mapListener != null) {
            mapListener.onFloorChanged(floor);
        }
        // Runs after the floor switch, so the POI marker is shown only on its own floor.
        handlePOIMarkerVisibility();
        return true;
    }

    /**
     * This function changes the current focused floor.
     * 
     * @param floor - The floor to be displayed.
     * @return Returns true if there is a change in the current floor, false otherwise.
     */
    public boolean changeFloor(int floor) {
        // Floor changes from the public one-argument call are always animated.
        return this.changeFloor(floor, true);
    }

    /**
     * This function changes the current focused floor.
     * 
     * @param floor - The floor to be displayed.
     * @param reason - {@link #FLOOR_CHANGE_REASON_LOCATION_PROVIDER} or {@link #FLOOR_CHANGE_REASON_USER_EXPLICIT}.
     * @return Returns true if there is a change in the current floor, false otherwise.
     */
    public boolean changeFloor(int floor, int reason) {
        // Changes from the location provider never animate. They also re-orient the view to the
        // user unless a path is plotted. Unknown reasons are treated as non-animated.
        if (reason == FLOOR_CHANGE_REASON_LOCATION_PROVIDER) {
            if (!isPathplotted)
                orientUserPosition(2000);
            return this.changeFloor(floor, false);
        } else if (reason == FLOOR_CHANGE_REASON_USER_EXPLICIT) {
            return this.changeFloor(floor, true);
        } else {
            return this.changeFloor(floor, false);
        }
    }

    private void handlePOIMarkerVisibility() {
        try {
            if (poiMarker != null) {
                // The POI marker's tag must hold its floor as an Integer. Any other tag, or a null
                // tag, throws, and the catch below logs it.
                if ((int) poiMarker.getTag() != displayedFloor) {
                    poiMarker.setVisible(false);
                } else {
                    poiMarker.setVisible(true);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            if (this.syronixError != null && Utils.showDebugInfo)
                this.syronixError.OnError(e);
        }
    }


    /**
     * @deprecated
     * For displaying the route from one point to another.
     * 
     * @param start - Location of start point, if user updates his position later then it defaults to user available position as start point.
     * @param destination -  Location of destination point
     * @param startFloor  - The start floor
     * @param endFloor - The destination floor
     * @param options - {@link PathOptions}.
     * @param pathRenderingListener - {@link com.syronix.listeners.PathRenderingListener}
     * @param isRoutePreview - Set this true,If you wish to preview the route.
     */
    @Deprecated
    public void plotPath(LatLng start, LatLng destination, int startFloor, int endFloor, PathOptions options,
            PathRenderingListener pathRenderingListener, boolean isRoutePreview) {
        this.pathRenderingListener = pathRenderingListener;
        pathOptions = options;
        this.isRoutePreview = isRoutePreview;
        isPathplotted = true;
        getPath(start, destination, startFloor, endFloor, options, false);
    }

    /**
     * Set the start position and end position to be plotted.
     * 
     * @param start - Location of start point, if user updates his position later then it defaults to user available
     *        position as start point.
     * @param destination - Location of destination point.
     * @param startFloor - The floor where the start point is located.
     * @param endFloor - The floor where the end point is located.
     * @param pathRenderingListener - {@link com.syronix.listeners.PathRenderingListener}
     * @param cropAtEntrance - Set this true if you need to crop the path till elevator, true in the case of offer
     *        routing. Else set this to false.
     */
    public void findRouteDev(LatLng start, LatLng destination, int startFloor, int endFloor, PathRenderingListener
            pathRenderingListener, boolean cropAtEntrance) {
        // This only forwards the request. It does not touch pathOptions or the path flags.
        getPathDev(start, destination, startFloor, endFloor, cropAtEntrance, pathRenderingListener);
    }

    /**
     * Set the start position and end position to be plotted.
     *
     * @param start - Location of start point, if user updates his position later then it defaults to user available
     *        position as start point.
     * @param destination - Location of destination point.
     * @param startFloor - The floor where the start point is located.
     * @param endFloor - The floor where the end point is located.
     * @param pathRenderingListener - {@link com.syronix.listeners.PathRenderingListener}
     * @param cropAtEntrance - Set this true if you need to crop the path till elevator, true in the case of offer
     *        routing. Else set this to false.
     */
    public void findRoute(LatLng start, LatLng destination, int startFloor, int endFloor, PathOptions options, PathRenderingListener pathRenderingListener, boolean isRoutePreview, boolean cropAtEntrance) {
        // The old path and navigation mode must be cleared before pathOptions is replaced, because
        // the removal goes through the previous options object.
        removePlottedPath();
        this.pathRenderingListener = pathRenderingListener;
        pathOptions = options;
        this.isRoutePreview = isRoutePreview;
        isPathplotted = true;
        getPath(start, destination, startFloor, endFloor, options, cropAtEntrance);
    }

    /**
     * For resetting all the status variable of the map to default, after actual navigation ended or when a preview of a
     * path is exited. The camera update is posted to the handler after a short delay.
     */
    public void exitNavigation() {
        try {
            isRoutePreview = false;
            isPathplotted = false;
            isNavigationStarted = false;
            if (pathOptions != null) {
                pathOptions.removePlottedPath();
                pathOptions.removePathMarker();
                pathOptions.initializeRerouteCheckCount();
            }
            exitNavigationMode();
            // A 450 ms delay lets the exit changes settle before the camera moves. It grows to 800
            // ms when the floor must first switch back to the user's floor.
            long postDelayTime = 450;
            // Switches back only when a user marker exists. Without one, there is no user floor to
            // return to.
            if (userFloor != displayedFloor && userPositionMarker != null) {
                changeFloor(userFloor, false);
                postDelayTime = 800;
            }
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Adds the stored bearing to 360, so a bearing of -30 gives 330 and a
                        // bearing of 45 gives 405, which points the same way as 45.
                        float bearing = (float) (360 - ((-1) * SyronixMapFragment.this.currentBearing));
                        final CameraPosition.Builder builder = new CameraPosition.Builder();
                        builder.bearing(bearing);
                        // Centres on the user when there is a marker, and otherwise on the middle
                        // of the visible region.
                        if (userPositionMarker != null)
                            builder.target(userPositionMarker.getPosition());
                        else
                            builder.target(googleMap.getProjection().getVisibleRegion().latLngBounds.getCenter());
                        // This needs venueInfo. If it is null, the catch below logs the exception
                        // and the camera stays where it is.
                        builder.zoom(venueInfo.getInitialZoom());
                        builder.tilt(0);
                        final int animateTime = 700;
                        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()), animateTime, new GoogleMap.CancelableCallback() {

                            @Override
                            public void onCancel() {
                            }

                            @Override
                            public void onFinish() {
                            }
                        });
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                    }
                }
            }, postDelayTime);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            if (this.syronixError != null && Utils.showDebugInfo)
                this.syronixError.OnError(e);
        }
    }

    /**
     * For initializing the status variables and removing the routes that were plotted using findRoute or plotPath.
     */
    @Deprecated
    private void removePlottedPath() {
        try {
            // Unlike exitNavigation, this leaves isNavigationStarted and the camera untouched.
            isRoutePreview = false;
            isPathplotted = false;
            if (pathOptions != null) {
                pathOptions.removePlottedPath();
                pathOptions.removePathMarker();
                pathOptions.initializeRerouteCheckCount();
            }
            exitNavigationMode();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            if (this.syronixError != null && Utils.showDebugInfo)
                this.syronixError.OnError(e);
        }
    }

    /**
     * Set user position which feeds to the map.
     * 
     * @param location - LatLng object.
     * @param floor - Floor where user is located.
     * @param accuracy - The accuracy of location.
     */
    public void setBlueDot(LatLng location, int floor, double accuracy) {
        // -999 stands for "no bearing" here, matching the start value of currentBearing.
        setUserPosition(location, floor, accuracy, -999);
    }

    /**
     * Set user position which feeds to the map.
     *
     * @param location - LatLng object.
     * @param floor - Floor where user is located.
     * @param accuracy - The accuracy of location.
     * @param bearing - The bearing of the user.
     */
    public void setBlueDot(LatLng location, int floor, double accuracy, double bearing) {
        setUserPosition(location, floor, accuracy, bearing);
    }


    private class ConnectionStateMonitor extends ConnectivityManager.NetworkCallback {

        /**
         * The request matches networks that use either cellular or Wi-Fi transport.
         */
        final NetworkRequest networkRequest = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build();

        public ConnectionStateMonitor() {
        }

        public void enable(Context context) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // The callback stays registered with the system until it is unregistered.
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
