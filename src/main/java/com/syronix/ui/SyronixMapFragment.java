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
import android.animation.Animator;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.SensorEvent;
import android.location.Location;
import android.os.Build;
import android.util.Pair;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.IndoorBuilding;
import com.google.android.gms.maps.model.IndoorLevel;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.SphericalUtil;
import com.syronix.adapters.SyronixFloorListAddapter;
import com.syronix.listeners.FindPOIListener;
import com.syronix.listeners.SyronixHitTestListener;
import com.syronix.models.FloorInfo;
import com.syronix.models.FloorOutline;
import com.syronix.models.Label;
import com.syronix.models.Offer;
import com.syronix.models.PathSegments;
import com.syronix.models.UnLabelInfo;
import com.syronix.models.VenueConstant;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import org.json.JSONException;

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
    /**
     * Minimum gap in milliseconds between two blue-dot moves. A fix that arrives sooner after
     * lastUserLocationUpdateTime leaves the marker where it is, although the floor and bearing
     * from that fix are still applied. The field is protected and static, so a change applies to
     * every instance of the fragment.
     */
    protected static int USER_POSITION_UPDATE_INTERVAL = 750;
    /**
     * One minute in milliseconds. Within this time after an offer-zone entry, checkForOfferZone
     * keeps returning the zone already entered, and once it has passed with no zone under the
     * user, update reports the exit.
     */
    protected static int USER_ZONE_EXIT_TIME = 60 * 1000;
    /**
     * Result codes the venue-loading task returns in the first element of its Pair. onPostExecute
     * treats 1 as success and turns 2 and 3 into exceptions with their own messages.
     */
    private static final int VENUE_FETCH_SUCCESSFUL = 1;
    private static final int VENUE_CODE_MISMATCH = 2;
    private static final int VENUE_OTHER_ERROR = 3;
    private static final int arrowHeadRotateTime = 300;
    /**
     * Seconds after a floor-change region is entered before the accuracy-based check reports
     * leaving it. The value is static and is overwritten from the venue's customSettingAndroid
     * object on every checked fix.
     */
    private static int floorTransitionDimmingInterval = 10;
    /**
     * Set from the OFFLINE_MAP manifest flag. When it is true and the venue is not of map type
     * "google", floors are drawn with MapHelper.renderOfflineMap instead of the online tile
     * overlay and level outlines.
     */
    private static boolean loadOfflineMap = false;
    /**
     * Both selection fields are static and must be set before onCreate, because
     * initializeMetadataValues reads them there. An empty code and an id of -1 mean that no
     * selection was made, and each setter clears the other field.
     */
    private static String selectedVenueCode = "";
    private static int selectedVenueId = -1;
    /**
     * Count of consecutive accurate fixes inside the same travelator zone. It starts at 1, rises
     * by one per fix up to UserPositionStabilizeCount, and is reset to 1 by any accurate fix
     * outside the zone.
     */
    private static int travelatorStayingCount = 1;
    /**
     * True between the barometer reporting a floor-change region entry and its exit. The field is
     * static, so it is shared by all instances.
     */
    private static boolean sensorFCRegionDetected = false;
    /**
     * Fixes whose accuracy value is larger than this are ignored by the travelator check. A venue
     * can override the value through customSettingAndroid.
     */
    private static double travelatorAccuracyThreshold = 10;
    /**
     * Number of consecutive in-zone fixes the travelator check needs before it reports an entry. A
     * venue can override it through customSettingAndroid's minStabilizeCount.
     */
    private static int UserPositionStabilizeCount =5;
    /**
     * Created lazily by update, the first time a fix arrives for a venue with floorDetectionMode 2
     * on a device with a barometer. onStart registers the listener again only once this has been
     * created.
     */
    private SensorManager mSensorManager;
    private Sensor mPressure;
    /**
     * The pressure listener currently registered. It is kept so that stopSensorManager can
     * unregister this exact instance.
     */
    SensorEventListener listener;
    /**
     * The SDK overlay layout inflated in onCreateView. The floor list ListView is looked up inside
     * it.
     */
    private View customMapView;
    private View MapView;
    private SyronixMapListener mapListener;
    /**
     * Null until onMapReady runs. Code reached from the venue task checks it before touching the
     * map.
     */
    private GoogleMap googleMap = null;
    private UiSettings uiSettings;
    /**
     * Null until the venue task reports success and a map listener is set. Most position and
     * rendering paths dereference it, so they depend on the venue having loaded.
     */
    private VenueInfo venueInfo;
    private String authToken;
    /**
     * Offer-zone JSON objects fetched in the background after the venue loads. Each entry is read
     * for its "f" floor, its "Area" polygon string and its "id".
     */
    private ArrayList<JSONObject> zoneList = null;
    /**
     * Zones read by checkForPromoZones.
     */
    private ArrayList<PromoZone> promoZones = null;
    /**
     * Floor-change regions such as escalators and elevators, fetched in the background after the
     * venue loads. While this is null, the travelator checks do nothing.
     */
    private ArrayList<Travelator> travelatorArrayList = null;
    private ListView floorList;
    /**
     * -99 means that no floor is known yet. displayedFloor is the floor being drawn, and userFloor
     * is the floor of the last fix. The blue dot is shown only while the two are equal.
     */
    private int displayedFloor = -99;
    private int userFloor = -99;
    /**
     * Comes from the selected id or the manifest, or is resolved from the venue code on the
     * background thread of the venue task.
     */
    private int venueId;
    /**
     * Route options of the plotted route, or null when there is none. exitNavigationMode and a
     * failed GetPathTask set it back to null.
     */
    private PathOptions pathOptions;
    /**
     * The single POI marker. Its tag holds the floor number as an Integer, which
     * handlePOIMarkerVisibility compares with displayedFloor.
     */
    private Marker poiMarker = null;
    private boolean isUserEnteredThePromoZone = false;
    private boolean isUserEnteredTheElevatorZone = false;
    private ArrayList<Polygon> floorOutlines;
    private String promoZoneID = "";
    /**
     * Navigation state flags. isNavigationStarted is set by startNavigation, isRoutePreview and
     * isPathplotted are set by findRoute, isNavigationInterrupted is set when stepping through
     * instructions, and isReRouteEnable is set by setReRouteEnable.
     */
    private boolean isNavigationStarted;
    private boolean isRoutePreview = false;
    private boolean isNavigationInterrupted;
    private boolean isReRouteEnable = true;
    /**
     * The marker and the circle are created together on the first fix. Later code touches the
     * circle whenever the marker is non-null, so they must stay paired.
     */
    private Marker userPositionMarker;
    private Circle userPositionAccuracyCircle;
    /**
     * Cached position with the keys latitude, longitude, userFloor, accuracy, icon,
     * resourceTypeName and color. It is restored in fetchLastKnownLocation and rewritten after
     * every update.
     */
    private JSONObject lastKnownLocation = null;
    /**
     * The real accuracy of the last fix, kept even when the circle radius is forced to 0. The
     * travelator check compares it against travelatorAccuracyThreshold.
     */
    private double positionAccuracy = 0;
    private boolean isPathplotted = false;
    /**
     * Created with the thread that constructs the fragment. All delayed camera moves and
     * floor-list refreshes are posted to it.
     */
    private Handler mHandler = new Handler();
    /**
     * Venue building id of the focused Google indoor building. It is -99 until setFocusedBuilding
     * first runs and 0 when no building matches.
     */
    private int focusedBuilding = -99;
    private PathRenderingListener pathRenderingListener;
    private long travelatorEnterTime = System.currentTimeMillis();
    /**
     * 0 until the first marker is placed. After that it is updated when each blue-dot animation
     * ends, so the throttle interval is measured from the end of the last animation.
     */
    private long lastUserLocationUpdateTime = 0;
    /**
     * Id of the travelator zone entered last. An empty string means none, and while an id is set
     * the check only matches that same zone.
     */
    private String previousTravelatorIID = "";
    /**
     * True while the camera follows the device heading. Gestures, API camera moves, recentring and
     * POI display turn it off, and the third tap of centerBlueDot turns it on.
     */
    private boolean rotateMapWithArrowHead = false;
    /**
     * -999 means that no bearing is known. In that case rotateMapAsPerBearing does nothing and the
     * camera code keeps the current camera bearing.
     */
    private double currentBearing = -999;
    private float currentZoom;
    /**
     * True while showPOIMarker is moving the camera to a POI. changeFloor refuses to switch floors
     * while it is set.
     */
    private boolean isLocatingPOI = false;
    /**
     * JSON tag with a "polygonId" key for the POI selected among the search results. It is passed
     * to label rendering so that the selected label is drawn highlighted.
     */
    private JSONObject selectedSearchMarkerTag = null;
    /**
     * Set by onCameraMove and cleared by onCameraIdle. The icon receiver skips its label refresh
     * while it is true, because onCameraIdle renders the labels anyway.
     */
    private boolean isCameraAnimating = false;
    /**
     * Tells the venue task whether to load by the numeric id or to resolve the id from
     * selectedVenueCode first.
     */
    private boolean isVenueIDSet = false;
    /**
     * Time of the last offer-zone entry, or 0 before the first one. It starts the
     * USER_ZONE_EXIT_TIME windows.
     */
    private long lastOfferZoneEnterTime = 0;
    private JSONObject offerZone = null;
    /**
     * Time when the last heading-follow camera animation ended or was cancelled, and the bearing
     * it used. isArrowHeadRotateTimeSaturate compares new bearings against that bearing.
     */
    private long lastArrowHeadRotateTime = 0;
    private double lastArrowHeadBearingValue = 0;
    /**
     * The current floor tile overlay. It is passed back into MapHelper so that the helper can
     * replace it.
     */
    private TileOverlay floorOverlay;
    private IconDownloadReceiver iconDownloadReceiver;
    /**
     * Barometer readings collected during the current 2.5 second window, and the number of calm
     * windows seen since a region was entered.
     */
    private ArrayList<Float> sensorEventList = null;
    private int sensorStabilizedCount =0;
    /**
     * Smoothing state for getFilterPosition. It holds the last accepted fix and a FIFO queue of
     * recent rejected fixes.
     */
    private PositionDetail lastValidPosition = null;
    private Queue<PositionDetail> inValidPositions = new LinkedList<>();
    /**
     * True when the latest fix reports a floor other than the previous userFloor.
     * getFilterPosition then accepts the fix at once and clears its state.
     */
    private boolean isFloorChangeDetected = false;
    /**
     * Label data keyed by MapHelper, assigned on the venue task's background thread. The label
     * rendering calls check it for null.
     */
    private HashMap<String, LabelInfo> labelInfoHashMap;
    private PositionDebugListener positionDebugListener;
    private SyronixError syronixError;
    /**
     * Created in initializeMetadataValues. It is started only when the venue uses the device
     * sensor for heading, and it is stopped in onStop.
     */
    private BearingToNorthProvider mBearingProvider;
    /**
     * The route request in flight or last run. getPath cancels it if it is still running before
     * starting a new one.
     */
    private GetPathTask getPathTask;

    /**
     * Start time of the current barometer window.
     */
    private long sensorStabilityTimer;

    /**
     * Manager and callback registered in onResume and unregistered in onPause. Each resume
     * replaces both fields.
     */
    private ConnectivityManager connectivityManager;
    /**
     * The last offer download task. update starts a new one only when this one is not running.
     */
    private AsyncTask<JSONObject, JSONArray, JSONArray> PromoZoneTask;

    private SyronixNetworkMonitorListener networkListener;
    private ConnectionStateMonitor connectionStateMonitor;
    private ConnectivityManager.OnNetworkActiveListener NetworkActiveListener;
    private ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Reads the configuration and starts loading as soon as the fragment is created. Any failure
     * is rethrown as a RuntimeException, so a missing venue or token ends creation with an error.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            initializeMetadataValues();
        } catch (Exception e) {
            e.printStackTrace();
            if (this.syronixError != null && Utils.showDebugInfo)
                this.syronixError.OnError(e);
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
        // Setting a listener also sets the static Utils.showDebugInfo flag. Every error path in
        // this class checks that flag before it forwards an exception to syronixError.
        Utils.showDebugInfo = true;
    }

    /**
     * Setting the venue ID of the venue that is to be displayed on this map. This will overwrite a venue code that had
     * been set previously.
     * 
     * @param venueId - A Integer
     */
    public static void setSelectedVenueId(int venueId) {
        // The value is static, so it applies to every fragment created later, and it must be set
        // before onCreate. An id of -1 means no id.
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
        // Passing an empty or blank code leaves no selection, and onCreate then falls back to the
        // manifest metadata.
        selectedVenueCode = venueCode;
        selectedVenueId = -1;
    }

    /**
     * Restores the cached fix for venueId. Both floors are set to the cached floor before
     * changeFloor runs, so that call sees no change and does not render. The floor itself is drawn
     * by the caller's following initializeMapOverlay or renderSelectedFloor. setUserPosition then
     * places the marker with the cached icon and color, so this method needs both googleMap and
     * venueInfo.
     */
    private void fetchLastKnownLocation() {
        try {
            this.lastKnownLocation = MapHelper.getLastKnownLocation(getActivity(), venueId);
            if (this.lastKnownLocation != null) {
                displayedFloor = lastKnownLocation.getInt("userFloor");
                userFloor = lastKnownLocation.getInt("userFloor");
                this.changeFloor(displayedFloor, false);
                // -999 tells setUserPosition that no bearing is known, so the marker and camera
                // bearing stay as they are.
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
            // With a null marker the field is left as an empty JSON object and nothing is written
            // to the cache.
            lastKnownLocation = new JSONObject();
            if (marker != null) {
                lastKnownLocation.put("latitude", marker.getPosition().latitude);
                lastKnownLocation.put("longitude", marker.getPosition().longitude);
                lastKnownLocation.put("userFloor", floor);
                lastKnownLocation.put("accuracy", accuracy);
                // The icon is stored as a resource name and type, so that setUserPosition can look
                // it up again with getResourceIDFromName when it restores the cached fix.
                lastKnownLocation.put("icon", MapHelper.getResourceNameFromID(getActivity(), iconResourceId));
                lastKnownLocation.put("resourceTypeName", MapHelper.getResourceTypeNameFromID(getActivity(), iconResourceId));
                lastKnownLocation.put("color", color);
                // The cache is keyed by venueId, so each venue restores its own last position.
                MapHelper.saveLastknownLocationinCache(lastKnownLocation, getActivity(), venueId);
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * The SDK overlay layout, which holds the floor list, is added into the first child of the map
     * view so that it draws over the map. The map view is returned as the fragment's view.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        MapView = super.onCreateView(layoutInflater, container, savedInstanceState);
        customMapView = layoutInflater.inflate(R.layout.syronix_map_fragment_layout, null);
        // Relies on the first child of the map view being a ViewGroup.
        ViewGroup mapLayout = (ViewGroup) ((ViewGroup) MapView).getChildAt(0);
        mapLayout.addView(customMapView);
        return MapView;
    }

    /**
     * Runs after getMapAsync in initializeMetadataValues. It wires every camera, click and marker
     * callback to this fragment and turns off the built-in toolbar, indoor picker and compass,
     * because the fragment supplies its own floor selector.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        this.googleMap = googleMap;
        // The map starts with no base tiles. A base map is turned on below only when the venue
        // asks for one.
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

        // If the venue loaded before the map, its cached position and floor overlay are applied
        // here. Otherwise the venue task's onPostExecute does this work once the venue arrives.
        if (venueInfo != null) {
            fetchLastKnownLocation();
            initializeMapOverlay();
        }

        // There are three modes. Map type "google" uses Google's indoor levels. A venue with its
        // own floors can show the normal base map with the default style raw resource under them.
        // Otherwise no base map is shown.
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
        // Info windows use the SDK layout with the label font from UiSettings. Because
        // getInfoWindow returns a view, getInfoContents is not consulted.
        googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {

                View markerInfoWindowView = null;
                LayoutInflater inflater = getActivity().getLayoutInflater();
                markerInfoWindowView = inflater.inflate(R.layout.syronix_marker_infowindow_layout, null);
                TextView mapAreaName = (TextView) markerInfoWindowView.findViewById(R.id.map_area_name);
                // uiSettings is dereferenced here, so it must not be null by the time a marker
                // shows an info window.
                Utils.setCustomFont(mapAreaName, uiSettings.getLabelFontPath());
                mapAreaName.setText(marker.getTitle());
                return markerInfoWindowView;
            }

            @Override
            public View getInfoContents(Marker marker) {
                return null;
            }
        });
    }

    /**
     * Finds the area under the tap on the displayed floor, then clears any search highlight and
     * the POI marker before reporting the tap. The area is null when the tap is outside every area
     * or the venue is not loaded.
     */
    @Override
    public void onMapClick(LatLng latLng) {
        MapArea mapArea;
        if (mapListener != null) {
            mapArea = getTappedArea(latLng);
            unHighlightSelectedMarker();
            mapListener.onMapClick(latLng, mapArea);
        }
    }

    /**
     * Long presses are reported with a null area.
     */
    @Override
    public void onMapLongClick(LatLng latLng) {
        if (mapListener != null) {
            getTappedArea(latLng);
            mapListener.onMapLongClick(latLng, null);
        }
    }

    /**
     * Labels are re-rotated on every camera change so that they follow the map bearing.
     * currentZoom records the latest zoom.
     */
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        if (mapListener != null)
            mapListener.onCameraChanged(cameraPosition);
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

    /**
     * Must not be called before onMapReady, because googleMap is null until then.
     */
    public CameraPosition getCameraPosition() {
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
        // Floor changes are refused while a POI is being located or while a path preview runs. In
        // those cases the method returns false and nothing is rendered.
        if (isLocatingPOI)
            return false;
        // A running path preview also blocks floor changes, so the preview keeps the floor it is
        // drawing.
        if (pathOptions != null && pathOptions.isPathPreviewRunning)
            return false;
        if (this.displayedFloor == floor)
            return false;

        // The field is set before rendering because renderSelectedFloor and the path code read
        // displayedFloor. A caller that sees false knows nothing was redrawn.
        this.displayedFloor = floor;
        renderSelectedFloor(animate);
        // With a route on screen, the path animation and the start and end markers are redrawn for
        // the new floor. The building ids of the first and last segments are passed, so the
        // segment list must not be empty here.
        if (isRoutePreview || isNavigationStarted || isPathplotted) {
            if (pathOptions != null) {
                pathOptions.animatePath(displayedFloor);
                pathOptions.AddPathMarkers(displayedFloor, googleMap, ((PathSegment) pathOptions.getPathSegmentsInfo().getPathSegmentList().get(0)).getBuildingID(), ((PathSegment) pathOptions.getPathSegmentsInfo().getPathSegmentList().get(pathOptions.getPathSegmentsInfo().getPathSegmentList().size() - 1)).getBuildingID());
            }
        }

        // During active navigation, the walked part of the route is highlighted again against the
        // user's floor and marker.
        if (isNavigationStarted && pathOptions != null && !isNavigationInterrupted && !isRoutePreview)
            pathOptions.highLightUserCoverDistance(userFloor, userPositionMarker, googleMap, displayedFloor);
        if (mapListener != null) {
            mapListener.onFloorChanged(floor);
        }
        // The POI marker is shown only while its own floor is displayed.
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
        // User-facing overload. The floor is rendered with recentring enabled.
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
        // A change driven by the location provider schedules orientUserPosition two seconds later
        // when no route is plotted, and it never recentres. An explicit user change recentres. Any
        // other reason value acts like a provider change without the orientation step.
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
                // The tag is the floor Integer set by showPOIMarker. A tag of another type throws
                // here, and the exception is logged.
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
        // The listener and the options are stored before getPath, because GetPathTask reads
        // pathRenderingListener in onPreExecute. Unlike findRoute, this method does not first
        // remove a route that is already drawn.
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
        // The route is fetched and handed to the listener only. This method does not change the
        // navigation flags, pathOptions or the map.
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
        // The previous route is cleared first. removePlottedPath ends in exitNavigationMode, which
        // sets pathOptions and pathRenderingListener to null, so the new values must be assigned
        // after it.
        removePlottedPath();
        this.pathRenderingListener = pathRenderingListener;
        pathOptions = options;
        options.setSyronixErrorListener(syronixError);
        this.isRoutePreview = isRoutePreview;
        // isPathplotted is set before the fetch completes, so changeFloor redraws the route once
        // it exists. GetPathTask sets the flag back to false if the fetch fails.
        isPathplotted = true;
        getPath(start, destination, startFloor, endFloor, options, cropAtEntrance);
    }

    /**
     * For resetting all the status variable of the map to default, after actual navigation ended or when a preview of a
     * path is exited. The camera update is posted to the handler after a short delay.
     */
    public void exitNavigation() {
        // Clears the route and the navigation state at once, then moves the camera back to the
        // user after a delay.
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
            // The camera waits 450 ms, or 800 ms when the user's floor must be shown again first,
            // so that the floor render is under way before the camera moves.
            long postDelayTime = 450;
            if (userFloor != displayedFloor && userPositionMarker != null) {
                changeFloor(userFloor, false);
                postDelayTime = 800;
            }
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Adds the stored bearing to 360, so a bearing of -30 gives 330 and a
                        // bearing of 45 gives 405, which points the same way as 45. With no
                        // bearing yet, the current camera bearing is kept.
                        float bearing = SyronixMapFragment.this.currentBearing == -999 ? googleMap.getCameraPosition().bearing : (float) (360 - ((-1) * SyronixMapFragment.this.currentBearing));
                        final CameraPosition.Builder builder = new CameraPosition.Builder();
                        builder.bearing(bearing);
                        if (userPositionMarker != null)
                            builder.target(userPositionMarker.getPosition());
                        else
                            builder.target(googleMap.getProjection().getVisibleRegion().latLngBounds.getCenter());
                        // Assumes the venue is loaded. A null venueInfo throws inside the
                        // runnable, and the exception is logged.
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
        // Does the same clean-up as exitNavigation, but without the camera move. The
        // navigation-started flag is reset inside exitNavigationMode.
        try {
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
        // -999 marks the bearing as unknown. The Location given to the bearing provider then has
        // no bearing, and the map is not rotated from this fix.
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


    /**
     * Network callback for cellular or Wi-Fi networks. Its overrides only pass the events to the
     * base class, and registerNetworkCallbacks creates it and registers it.
     */
    private class ConnectionStateMonitor extends ConnectivityManager.NetworkCallback {

        /**
         * The request matches a network that has either transport.
         */
        final NetworkRequest networkRequest = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build();

        public ConnectionStateMonitor() {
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

    /**
     * The PromoZone built from the last offer response. update passes it to onPromoZoneExited when
     * the user leaves the zone.
     */
    private PromoZone promoZone;

    private void registerNetworkCallbacks() {
        try {
            connectionStateMonitor = new ConnectionStateMonitor();
            connectionStateMonitor.enable(getContext());
        } catch (Exception e) {
            Log.e("SyronixMapFragment", e.toString());
        }

    }

    /**
     * Applies one fix in this order: floor-change detection, optional smoothing, marker and
     * circle, then update. The first fix creates the marker and calls update at once. Later fixes
     * are throttled and animated, and update runs in onAnimationEnd, so the navigation checks,
     * which read the marker position, see the marker at its new place.
     */
    @Deprecated
    private void setUserPosition(LatLng position, int floor, double accuracyRadius, double bearingAngle) {
        try {
            // Must run before userFloor is overwritten, because it compares the old userFloor with
            // the new floor.
            updateFloorChangedBooleanValue(floor);

            userFloor = floor;

            // The smoothed fix may replace the position and accuracy with the last accepted ones.
            // A null result keeps the raw fix.
            if (venueInfo.isApplyPositionSmoothingLogic()) {
                PositionDetail filterPosition = getFilterPosition(position, accuracyRadius, System.currentTimeMillis());
                if (filterPosition != null) {
                    accuracyRadius = filterPosition.getAccuracy();
                    position = filterPosition.getPosition();
                }
            }

            final LatLng finalPosition = position;
            positionAccuracy = accuracyRadius;
            // The circle radius is the fix's accuracy, or 0 when the accuracy display is off in
            // UiSettings. The same value is what updateLocationForBearingProvider receives as its
            // accuracy.
            final double timeScale = uiSettings.isBlueDotAccuracyShown() ? accuracyRadius : 0;

            // positionAccuracy keeps the real accuracy even when the circle is hidden, so the
            // travelator check can still reject inaccurate fixes.

            if (userPositionMarker == null) {
                lastUserLocationUpdateTime = System.currentTimeMillis();
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(finalPosition);
                // When a position was restored from the cache, the marker uses the cached icon and
                // fill color instead of the UiSettings defaults.
                if (lastKnownLocation != null) {
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(MapHelper.getResourceIDFromName(getActivity(), lastKnownLocation.getString("icon"), lastKnownLocation.getString("resourceTypeName"))));
                } else {
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(uiSettings.getBlueDotImageResource()));
                }
                // The marker is centred on the fix, lies flat so that its rotation follows the
                // map, and is drawn at z-index 2.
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
                // The first fix runs update straight away. There is no animation to wait for.
                update(finalPosition, positionAccuracy, true);

                //if no path is plotted, orient the position the first time
                if (!isPathplotted) {
                    orientUserPosition(2000);
                }

            } else {
                // Fixes that arrive within USER_POSITION_UPDATE_INTERVAL of the last animation end
                // leave the marker and circle unchanged. For example, a fix 500 ms after the last
                // animation ended is not drawn, while one after 800 ms is animated.
                if (lastUserLocationUpdateTime != 0 && (System.currentTimeMillis() - lastUserLocationUpdateTime) >= USER_POSITION_UPDATE_INTERVAL) {
                    // Leashing applies only during active, uninterrupted navigation on the
                    // displayed floor, and only when the venue's leash distance is positive.
                    if ((venueInfo != null) && (venueInfo.getLeashDistance() > 0 && isNavigationStarted && !isNavigationInterrupted && userFloor == displayedFloor)) {
                        LatLng leashPoint = getLeashLatLng(finalPosition);
                        if (leashPoint == null) {
                            // When getLeashLatLng gives null, the marker moves to the raw fix.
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
                            userPositionAccuracyCircle.setRadius(timeScale);
                            userPositionAccuracyCircle.setCenter(finalPosition);
                        } else {
                            // The marker snaps to the nearest point on the route, but update still
                            // receives the raw fix. The offer-zone and travelator checks therefore
                            // use the raw fix, while the path checks read the marker, which is now
                            // on the route.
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
                    // Hides or shows the dot immediately, because the fix may be on a floor other
                    // than the displayed one.
                    setUserPositionMarkerVisibility();
                }

            }
            // The bearing provider receives every fix, including fixes the throttle above skipped.
            updateLocationForBearingProvider(finalPosition, timeScale, bearingAngle);
            // When the heading does not come from the device sensor, the bearing of the fix drives
            // the rotation. -999 is ignored by rotateMapAsPerBearing.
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
     * Wraps the fix in a Location for the bearing provider. The bearing is set only when it is
     * known, and the accuracy passed in is the circle radius, which is 0 when the circle is
     * hidden. mBearingProvider exists once onCreate has run.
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
     * Runs once per drawn fix in this order: floor list colors, navigation progress, reroute
     * check, offer zones, floor-change region detection, then the location broadcast and the cache
     * write.
     */
    private void update(LatLng position, double accuracy, boolean isUserLocationChanged) {
        try {
            if (uiSettings.isFloorSelectorEnabled()) {
                changeUserPositionFloorUi();
            }
            // Navigation progress is tracked only while navigating for real: not in preview and
            // not after the user stepped away to another instruction.
            if (isNavigationStarted && pathOptions != null && !isNavigationInterrupted && !isRoutePreview) {
                pathOptions.highLightUserCoverDistance(userFloor, userPositionMarker, googleMap, displayedFloor);
                pathOptions.checkforTurningPoint(userPositionMarker, true, userFloor, googleMap, displayedFloor);
                // The map turns toward the next heading only when the fix actually moved the user.
                if (isUserLocationChanged) {
                    pathOptions.rotateMapforNextHeading(userPositionMarker, googleMap, uiSettings, venueInfo, userFloor);
                }

                pathOptions.updateRemainingPathStatus(userFloor, userPositionMarker, pathRenderingListener, venueInfo);
            }

            // no re-routing while navigation is interrupted
            if (isNavigationStarted && pathOptions != null && !isRoutePreview && !isNavigationInterrupted && !pathOptions.checkIfUserReachedDestnation(userPositionMarker, userFloor, venueInfo.getDestinationBuffer()) && isReRouteEnable) {
                pathOptions.checkIsRerouteNedded(userPositionMarker, venueInfo, userFloor, displayedFloor);
            }

            // Returns the offer zone that applies to this fix, or null when the fix is in no zone.
            JSONObject newOfferZone = checkForOfferZone(position);

            // The first zone entered starts an offer download, unless a download is already
            // running. In that case the zone is recorded but its offers are not fetched.
            if (newOfferZone != null && offerZone == null) {
                offerZone = newOfferZone;
                if (PromoZoneTask == null || (PromoZoneTask != null && !PromoZoneTask.getStatus().equals(AsyncTask.Status.RUNNING))) {
                    getPromoZones(newOfferZone);
                }
            } else if ((newOfferZone != null && offerZone != null) && !newOfferZone.equals(offerZone)) {
                offerZone = newOfferZone;
                if (PromoZoneTask == null || (PromoZoneTask != null && !PromoZoneTask.getStatus().equals(AsyncTask.Status.RUNNING))) {
                    getPromoZones(newOfferZone);
                }
            } else if (newOfferZone == null && isUserEnteredThePromoZone) {
                if ((System.currentTimeMillis() - lastOfferZoneEnterTime) > USER_ZONE_EXIT_TIME) {
                    isUserEnteredThePromoZone = false;
                    offerZone = null;
                    if (promoZone != null) {
                        mapListener.onPromoZoneExited(promoZone);
                    }
                }
            }

            // floorDetectionMode 1 detects floor changes from travelator polygons and fix
            // accuracy. Mode 2 uses the barometer, which is started once, on the first fix that
            // needs it.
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

            // The fix is broadcast with the default icon and color from UiSettings, then cached
            // against the current marker position.
            logLocation(position, userFloor, accuracy, uiSettings.getBlueDotImageResource(), uiSettings.getAccuracyRadiusColor());
            setLastKnownLocation(userPositionMarker, userFloor, accuracy, uiSettings.getBlueDotImageResource(), uiSettings.getAccuracyRadiusColor());
        } catch (Exception e) {
            Log.e("SyronixMapFragment", e.toString());
            if (syronixError != null && Utils.showDebugInfo) {
                syronixError.OnError(e);
            }
        }
    }

    /**
     * Returns the offer zone that contains the fix on the displayed floor, or null. An entry
     * timestamp is recorded only when a new zone is returned. For example, entering A at t = 0
     * returns A, a fix inside B at t = 30 s still returns A, and a fix inside B at t = 70 s
     * returns B and restarts the clock.
     */
    private JSONObject checkForOfferZone(LatLng position) {
        try {
            if (zoneList != null && zoneList.size() > 0) {
                for (JSONObject zone1 : zoneList) {
                    // The zone's "f" floor is compared with the displayed floor, not with the
                    // user's floor.
                    if (zone1.has("f") && zone1.getInt("f") == displayedFloor) {
                        // The zone's "Area" string is turned into a point list by MapHelper for
                        // the containment test.
                        if (MapHelper.contains(position.latitude, position.longitude, MapHelper.getListFromStringArray(zone1.getString("Area")))) {
                            if (lastOfferZoneEnterTime != 0 && System.currentTimeMillis() - lastOfferZoneEnterTime < USER_ZONE_EXIT_TIME) {
                                return offerZone;
                            }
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
     * Returns a zone only on the first fix inside a zone whose id differs from promoZoneID. Later
     * fixes in the same zone return null. A fix in no zone while the flag is set reports an exit
     * with a null zone and clears the id. A null promoZones throws, and the exception is caught.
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
     * Accuracy-based floor-change detection used by update. It reports an entry only after
     * UserPositionStabilizeCount consecutive accurate fixes inside one zone on the user's floor,
     * and it reports the exit a fixed number of seconds after the entry.
     */
    private void checkIfUserEnteredEscalatorOrElevator(LatLng position, double accuracy) {
        try {
            // The venue's custom settings are read again on every fix and copied into the static
            // fields, so the last venue loaded decides them for all instances.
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

            // Inaccurate fixes leave the counters untouched. Entry and exit are therefore
            // evaluated only on fixes within the threshold.
            if (accuracy > travelatorAccuracyThreshold) return;

            if (travelatorArrayList != null) {
                boolean isUserInsideZone = false;
                Travelator zoneObj = null;
                // A match breaks out of the loop. Otherwise the flag ends up false, including when
                // the fix lies inside a zone other than the one already entered.
                for (Travelator travelator : travelatorArrayList) {
                    if (travelator.getFloor() == userFloor) {
                        if (MapHelper.contains(position.latitude, position.longitude, travelator.getAreaBoundslatlng())) {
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

                // With the count starting at 1 and a threshold of 5, the first four inside fixes
                // raise the count to 5 and the fifth reports the entry. The count then stays at 5,
                // so later inside fixes report nothing more until an outside fix resets it.
                if (isUserInsideZone) {
                    if (travelatorStayingCount == UserPositionStabilizeCount && zoneObj != null && !isUserEnteredTheElevatorZone) {
                        if (mapListener != null) {
                            mapListener.onFloorChangeRegionEntered(zoneObj.getTravelmodeName());
                        }
                        if (pathOptions != null) {
                            pathOptions.updateUserFloorChangeRegionStatus(true);
                        }
                        isUserEnteredTheElevatorZone = true;
                        travelatorEnterTime = System.currentTimeMillis();
                        // Remembering the zone id limits later matches to this zone until the exit
                        // clears it.
                        previousTravelatorIID = zoneObj.getTravelId();
                    } else if (travelatorStayingCount < UserPositionStabilizeCount) {
                        travelatorStayingCount += 1;
                    }

                } else {
                    travelatorStayingCount = 1;
                }

                // The exit depends only on time. For example, with an interval of 10 an entry at
                // 100 s is reported as exited on the first accurate fix at or after 110 s, whether
                // the user is still inside or not.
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
     * Variant without the accuracy gate. The first fix inside a zone other than the remembered one
     * reports the entry at once. How the exit is reported depends on the enforceDimmingInterval
     * and floorTransitionDimmingInterval keys of customSettingAndroid.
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
                            // Staying in the remembered zone only marks the user as inside. A new
                            // zone breaks out right after reporting its entry, so isUserInsideZone
                            // stays false for that fix.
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

                // Outside the zone, enforceDimmingInterval false reports the exit at once, and
                // true waits for the interval. With the key absent, leaving the zone reports
                // nothing.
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
                    // Still inside the zone, the exit is reported once the interval has passed
                    // since the entry.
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
     * Metadata initial settings, also start loading venue data.
     * @throws PackageManager.NameNotFoundException if the application info cannot be read
     */
    private void initializeMetadataValues() throws IllegalStateException, PackageManager.NameNotFoundException {
        // Order of precedence: the static venue id, the static venue code, the manifest VENUE_ID,
        // then the manifest VENUE_CODE. With none of them, or with an empty manifest code, an
        // exception is thrown. An auth token in the manifest is required.
        ApplicationInfo applicationInfo = getActivity().getPackageManager().getApplicationInfo(getActivity().getPackageName(), PackageManager.GET_META_DATA);
        Bundle bundle = applicationInfo.metaData;

        if(selectedVenueId != -1) {
            this.isVenueIDSet = true;
            this.venueId = selectedVenueId;
            VenueConstant.getInstance().setVenueID(this.venueId);
            // The venue id and code are published through the VenueConstant singleton, which other
            // SDK code reads.
            VenueConstant.getInstance().setVenueCode(this.selectedVenueCode);
        }else if(!selectedVenueCode.trim().isEmpty()){
            this.isVenueIDSet = false;
            VenueConstant.getInstance().setVenueCode(this.selectedVenueCode);
        }else if(bundle.containsKey("com.syronix.VENUE_ID")){
            this.isVenueIDSet = true;
            this.venueId = bundle.getInt("com.syronix.VENUE_ID");
            VenueConstant.getInstance().setVenueID(this.venueId);
            VenueConstant.getInstance().setVenueCode(this.selectedVenueCode);
        } else if(bundle.containsKey("com.syronix.VENUE_CODE")){
            this.isVenueIDSet = false;
            this.selectedVenueCode = bundle.getString("com.syronix.VENUE_CODE", "");
            if(this.selectedVenueCode.isEmpty())
                throw new RuntimeException("Venue ID or Venue Code is not set");
            VenueConstant.getInstance().setVenueCode(this.selectedVenueCode);
        }else {
            throw new RuntimeException("venueID or VenueCode is not set");
        }
        if(bundle.containsKey("com.syronix.AUTH_TOKEN")) {
            this.authToken = bundle.getString("com.syronix.AUTH_TOKEN");
            VenueConstant.getInstance().setAuthToke(this.authToken);
        }else{
            throw new RuntimeException("authToken is not set");
        }
        // FLAVOR selects MapHelper.UrlCode: "dev" and unknown values give 1, "stage" gives 2, and
        // "prod" or a missing key gives 3.
        if (bundle.containsKey("com.syronix.FLAVOR")) {
            if(bundle.getString("com.syronix.FLAVOR").equalsIgnoreCase("dev"))
                MapHelper.UrlCode = 1;
            else if(bundle.getString("com.syronix.FLAVOR").equalsIgnoreCase("stage"))
                MapHelper.UrlCode = 2;
            else if(bundle.getString("com.syronix.FLAVOR").equalsIgnoreCase("prod"))
                MapHelper.UrlCode = 3;
            else
                MapHelper.UrlCode = 1;
        } else {
            MapHelper.UrlCode = 3;
        }
        if (bundle.containsKey("com.syronix.OFFLINE_MAP")) {
            if(bundle.getBoolean("com.syronix.OFFLINE_MAP"))
                loadOfflineMap = true;
            else
                loadOfflineMap = false;
        } else {
            loadOfflineMap = false;
        }

        // uiSettings is created here, so a setUiSettings call made before onCreate is replaced by
        // these defaults.
        uiSettings = new UiSettings(getActivity());
        // The venue fetch starts before getMapAsync, so the venue and the map may arrive in either
        // order. Both completion paths handle that.
        startFetchingVenueInfo();
        getMapAsync(this);

        // The provider is created here, but started only when the venue uses the device sensor for
        // heading, in the venue task or in onResume.
        mBearingProvider = new BearingToNorthProvider(getActivity());
        mBearingProvider.setChangeEventListener(this);
    }

    /**
     * set the labels x and y information for both labels in the base map that come from server.
     *
     * @param mapAreas that contains the labels.
     */
    private ArrayList<MapArea> setLabelLocationForVenueMapAreas(ArrayList<MapArea> mapAreas) {
        // Copies each label's centroid onto the map area whose id matches the label's polygon id,
        // ignoring case. When several labels name one area, the last one iterated wins. The list
        // passed in is changed and returned, and on error it is returned as it was.
        try {
            ArrayList<LabelInfo> labelInfos = new ArrayList<>();
            labelInfos.addAll(labelInfoHashMap.values());

            // x follows the loop position, so mapAreas.get(x) is the area currently iterated.
            int x = 0;
            for (MapArea mapArea : mapAreas) {
                for (LabelInfo labelInfo : labelInfos) {
                    if (labelInfo.getPolygonId().equalsIgnoreCase(mapArea.getAreaId()))
                        mapAreas.get(x).setLabelLocation(labelInfo.getCentroid());
                }
                x++;
            }
        }
        catch (Exception ex){
            Log.e("SyronixMapFragment", ex.toString());
            if (syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(ex);
        }
        return mapAreas;
    }

    /**
     * Start Fetching VenueInformation
     */
    private void startFetchingVenueInfo()  {
        try {
            // The task receives venueId and authToken as its parameters. The work runs on the
            // thread pool, so it does not wait behind other AsyncTasks.
            new AsyncTask<Object, Void, Pair<Integer, VenueInfo>>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                }

                @Override
                protected Pair<Integer, VenueInfo> doInBackground(Object... params) {
                    // The default result is VENUE_OTHER_ERROR. An exception or an empty venue-code
                    // list therefore reaches onPostExecute as the generic error.
                    Pair<Integer, VenueInfo> response = new Pair<Integer, VenueInfo>(VENUE_OTHER_ERROR, null);
                    String authTokenKey = "";
                    int tempVanueId = -1;
                    try {
                        // By id: the venue, the labels and the label map are loaded, then the
                        // label centroids are copied onto the map areas.
                        if(isVenueIDSet) {
                            tempVanueId = Integer.parseInt(String.valueOf(params[0]));
                            authTokenKey = String.valueOf(params[1]);
                            VenueInfo venueInfo = MapHelper.getVenueInfo(tempVanueId, authTokenKey, getActivity(), MapHelper.isApiDataChanged(getContext(),tempVanueId));
                            MapHelper.getLabel(getActivity(), tempVanueId, authTokenKey,  MapHelper.isApiDataChanged(getContext(),tempVanueId));
                            // The label map is assigned on this background thread. The main-thread
                            // renderers check it for null before use.
                            labelInfoHashMap = MapHelper.getPopulatedLabelHashMap(getActivity(), tempVanueId);
                            venueInfo.setMapAreas(setLabelLocationForVenueMapAreas(venueInfo.getMapAreas()));
                            response = new Pair<Integer, VenueInfo>(VENUE_FETCH_SUCCESSFUL, venueInfo);
                        }else {
                            // By code: the code list is fetched, the id is resolved and published,
                            // and the same loading steps as for an id follow. An unknown code
                            // yields VENUE_CODE_MISMATCH.
                            if(!selectedVenueCode.isEmpty()) {
                                authTokenKey = String.valueOf(params[1]);
                                JSONArray venueCodeJson = MapHelper.getVenueCodeJson(authTokenKey, getActivity());
                                if (venueCodeJson != null && venueCodeJson.length() > 0) {
                                    tempVanueId = MapHelper.getVenueIDFromCode(venueCodeJson, selectedVenueCode);
                                    if (tempVanueId != -1) {
                                        venueId = tempVanueId;
                                        VenueConstant.getInstance().setVenueID(tempVanueId);
                                        VenueInfo venueInfo = MapHelper.getVenueInfo(tempVanueId, authTokenKey, getActivity(), MapHelper.isApiDataChanged(getContext(),tempVanueId));
                                        MapHelper.getLabel(getActivity(), tempVanueId, authTokenKey, MapHelper.isApiDataChanged(getContext(), tempVanueId));
                                        labelInfoHashMap = MapHelper.getPopulatedLabelHashMap(getActivity(), tempVanueId);
                                        venueInfo.setMapAreas(setLabelLocationForVenueMapAreas(venueInfo.getMapAreas()));
                                        response = new Pair<Integer, VenueInfo>(VENUE_FETCH_SUCCESSFUL, venueInfo);
                                    } else {
                                        //no venue matches the venue code, reported as an error after execution
                                        response = new Pair<Integer, VenueInfo>(VENUE_CODE_MISMATCH, null);
                                    }
                                }
                            }
                        }
                        // The data updater starts whenever no exception was thrown before this
                        // point, including after a code mismatch.
                        MapHelper.startDataUpdater(getContext(), tempVanueId, authTokenKey);
                    } catch (Exception ex) {
                        Log.e("SyronixMapFragment", ex.toString());
                    }
                    return response;
                }

                @Override
                protected void onPostExecute(Pair<Integer, VenueInfo> response) {

                    try {
                        // Codes 2 and 3 are thrown here, so every failure goes through the same
                        // catch. There it reaches onVenueError, and it reaches syronixError only
                        // when debug info is on.
                        if (response.first == VENUE_FETCH_SUCCESSFUL) {
                            VenueInfo venueInfoData = response.second;

                            // The venue is stored only when a map listener is set, so
                            // setMapListener must be called before the venue finishes loading.
                            if (mapListener != null && venueInfoData != null) {
                                venueInfo = venueInfoData;

                                // The id and code come from VenueConstant, because the code path
                                // resolved the id only there.
                                venueInfo.setVenueID(VenueConstant.getInstance().getVenueID());
                                venueInfo.setVenueCode(VenueConstant.getInstance().getVenueCode());

                                // Starts on the venue's default floor. A cached position may
                                // replace it in fetchLastKnownLocation.
                                displayedFloor = venueInfoData.getDefaultFloor();
                                // The last known position of this venue, if any, brings back its floor and the blue dot;
                                // when the map comes later, onMapReady does it.
                                if (googleMap != null)
                                    fetchLastKnownLocation();
                                mapListener.onVenueInfoReady(venueInfoData);
                                //initialize floor list interactions
                                if (uiSettings.isFloorSelectorEnabled()) {
                                    initializeMapFloorSelector();
                                    renderSelectedFloor(false);
                                }

                                // Applies the same zoom limits, camera bounds and map mode as
                                // onMapReady, for the case where the map loaded first.
                                if (googleMap != null) {
                                    googleMap.setMaxZoomPreference(venueInfoData.getMaxZoom());
                                    googleMap.setMinZoomPreference(venueInfoData.getMinZoom());

                                    googleMap.setLatLngBoundsForCameraTarget(venueInfoData.getLatLngBounds());

                                    initializeMapOverlay();

                                    if(venueInfoData != null && venueInfoData.getMapType().equalsIgnoreCase("google")){
                                        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                                        googleMap.setBuildingsEnabled(venueInfoData.getEnableBuildings());
                                        googleMap.setIndoorEnabled(true);
                                        initializeIndoorStatechangeListener(googleMap);
                                    }else if(venueInfoData != null && venueInfoData.getLoadGoogleBaseMap()){
                                        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                                        googleMap.setBuildingsEnabled(venueInfoData.getEnableBuildings());
                                        googleMap.setIndoorEnabled(false);
                                        try {
                                            googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.default_style));
                                        } catch (Exception ex) {
                                            Log.e("SyronixMapFragment", ex.toString());
                                        }
                                    }else{
                                        googleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
                                        if(loadOfflineMap){
                                            googleMap.setBuildingsEnabled(false);
                                            googleMap.setIndoorEnabled(false);
                                        }
                                    }
                                }

                                if (venueInfoData.useDeviceSensorForHeading()) {
                                    if (mBearingProvider != null) {
                                        mBearingProvider.start();
                                    }
                                }
                            }

                                // Offer zones and travelators are fetched after every successful
                                // load, even when no listener is set.
                                startFetchingPromoZoneAndOffers();

                        } else if(response.first == VENUE_CODE_MISMATCH){
                            Log.e("SyronixMapFragment", "Unknown venue code");
                            throw new Exception("Venue code not found");
                        }else if(response.first == VENUE_OTHER_ERROR) {
                            Log.e("SyronixMapFragment", "Something went wrong");
                            throw new Exception("Unexpected error");
                        }
                    }catch (Exception ex){
                        Log.e("SyronixMapFragment", ex.toString());
                        if (mapListener != null)
                            mapListener.onVenueError(ex.toString());
                        if(syronixError != null && Utils.showDebugInfo)
                            syronixError.OnError(ex);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, venueId, authToken);
        } catch(Exception e){
            Log.e("SyronixMapFragment", e.toString());
            if (syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(e);
        }
    }

    /**
     * Initialize the map overlay for each floor
     */
    private void initializeMapOverlay(){
        // Draws the displayed floor and its labels, then moves the camera to the venue's initial
        // position and zoom. It is called by both completion paths.
        try {
            // Map type "google" renders the Google indoor floor. Any other type renders the tile
            // overlay and level outlines when online, and the floor's MBTiles when offline (a venue
            // that came before the map has no floor drawn yet). The previous overlay and outlines
            // are passed in so the helper can replace them.
            if(venueInfo != null && venueInfo.getMapType().equalsIgnoreCase("google")){
                renderGoogleMapFloor(googleMap.getFocusedBuilding());
            }else if(!venueInfo.getMapType().equalsIgnoreCase("google") && !loadOfflineMap) {
                //Render the map overlay
                floorOverlay = MapHelper.renderMapOverlay(displayedFloor, venueInfo, googleMap, floorOverlay, getActivity());

                //Outline the actual size for each level so that the user can see the outline of that level onside the selected level
                floorOutlines = MapHelper.renderLevelOutline(displayedFloor, venueInfo, googleMap, floorOutlines);
            }else {
                floorOverlay = MapHelper.renderOfflineMap(displayedFloor, venueInfo, googleMap, floorOverlay, getActivity());
            }

            //display labels for map areas
            if (labelInfoHashMap != null && venueInfo != null) {
                MapHelper.startRenderingLabels(getActivity(), googleMap, labelInfoHashMap, googleMap.getCameraPosition().zoom, displayedFloor, venueInfo.getMapAreas(), uiSettings, getSelectedMarkerTag());
            }

            // Each call moves the camera to the venue's initial position and zoom without
            // animation.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(venueInfo.getInitialPosition(), venueInfo.getInitialZoom()));

        }catch (Exception ex) {
            Log.e("SyronixMapFragment", ex.toString());
            if (syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(ex);
        }
    }

    /**
     * Initialize floor selector with floor tiles.
     *
     * @param displayedFloorsList
     */
    private void initializeMapFloorSelector(ArrayList<FloorInfo> displayedFloorsList){
        // Floor list for the focused Google indoor building. The list is cloned before it is
        // reversed, so the caller's list keeps its order, and the row order is the reverse of the
        // given list.
        try {

            floorList = (ListView) customMapView.findViewById(R.id.syronix_floor_list);
            floorList.setVisibility(View.VISIBLE);

            ArrayList<FloorInfo> clonedFloorList = (ArrayList<FloorInfo>) displayedFloorsList.clone();
            Collections.reverse(clonedFloorList);

            if (clonedFloorList != null) {
                // The adapter receives both floors so that it can mark the displayed floor and the
                // user's floor.
                SyronixFloorListAddapter syronixFloorListAddapter = new SyronixFloorListAddapter(getActivity(), R.layout.syronix_floor_list_item_layout, clonedFloorList, displayedFloor, userFloor);
                floorList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    SyronixFloorListAddapter.ViewHolder viewHolder;

                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                        // viewData is the floor number stored in the row's ViewHolder. The
                        // listener is told about the tap before the floor switches.
                        viewHolder = (SyronixFloorListAddapter.ViewHolder) view.getTag();

                        if (mapListener != null)
                            mapListener.onFloorListItemClick(viewHolder.viewData);

                        if (viewHolder.viewData != displayedFloor)
                            changeFloor(viewHolder.viewData, true);
                    }
                });

                floorList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    SyronixFloorListAddapter.ViewHolder viewHolder;
                    @Override
                    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
                        viewHolder = (SyronixFloorListAddapter.ViewHolder) view.getTag();

                        if (mapListener != null)
                            mapListener.onFloorListItemLongClick(viewHolder.viewData);

                        if (viewHolder.viewData != displayedFloor)
                            changeFloor(viewHolder.viewData, true);
                        return false;
                    }
                });

                floorList.setAdapter(syronixFloorListAddapter);
                syronixFloorListAddapter.notifyDataSetChanged();

            } else
                floorList.setVisibility(View.INVISIBLE);
        }catch (Exception ex) {
            Log.e("SyronixMapFragment", ex.toString());
            if (syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(ex);
        }
    }

    /**
     * Initialize floor selector with floor tiles.
     */
    private void initializeMapFloorSelector() {
        // Builds the floor list from all venue floors, in reverse order. It runs once the venue
        // has loaded and only when the floor selector is enabled.
        try {

            if (customMapView != null) {
                floorList = (ListView) customMapView.findViewById(R.id.syronix_floor_list);
                floorList.setVisibility(View.VISIBLE);

                ArrayList<FloorInfo> clonedFloorList = (ArrayList<FloorInfo>) venueInfo.getFloors().clone();
                Collections.reverse(clonedFloorList);

                if (clonedFloorList != null) {
                    SyronixFloorListAddapter syronixFloorListAddapter = new SyronixFloorListAddapter(getActivity(), R.layout.syronix_floor_list_item_layout, clonedFloorList, displayedFloor, userFloor);
                    floorList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        SyronixFloorListAddapter.ViewHolder viewHolder;

                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                            viewHolder = (SyronixFloorListAddapter.ViewHolder) view.getTag();

                            if (mapListener != null)
                                mapListener.onFloorListItemClick(viewHolder.viewData);

                            // Tapping the floor already shown only notifies the listener.
                            if (viewHolder.viewData != displayedFloor)
                                changeFloor(viewHolder.viewData, true);
                        }
                    });

                    floorList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                        SyronixFloorListAddapter.ViewHolder viewHolder;

                        @Override
                        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
                            viewHolder = (SyronixFloorListAddapter.ViewHolder) view.getTag();

                            if (mapListener != null)
                                mapListener.onFloorListItemLongClick(viewHolder.viewData);

                            if (viewHolder.viewData != displayedFloor)
                                changeFloor(viewHolder.viewData, true);
                            return false;
                        }
                    });

                    floorList.setAdapter(syronixFloorListAddapter);
                    syronixFloorListAddapter.notifyDataSetChanged();

                } else
                    floorList.setVisibility(View.INVISIBLE);
            } else
                floorList.setVisibility(View.INVISIBLE);
        }catch (Exception ex) {
            Log.e("SyronixMapFragment", ex.toString());
            if (syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(ex);
        }
    }

    /**
     * Highlight the user's floor and the displayed floor in the floor list.
     */
    private void changeUserPositionFloorUi() {
        // Restyles only the rows currently attached to the list. The user's floor gets blue text
        // and the other floors orange, and the displayed floor gets a 45 dp box while the others
        // get 40 dp.
        try {
            if (floorList != null) {
                ArrayList<FloorInfo> clonedFloorList = (ArrayList<FloorInfo>) venueInfo.getFloors().clone();
                int childCount = floorList.getChildCount();
                for (int x = 0; x < childCount; x++) {
                    SyronixFloorListAddapter.ViewHolder viewHolder = (SyronixFloorListAddapter.ViewHolder) floorList.getChildAt(x).getTag();
                    // viewData serves both as a floor number and as an index into getFloors().
                    // This relies on floor numbers matching list positions starting from 0.
                    String floorName = clonedFloorList.get(viewHolder.viewData).getName();
                    if (viewHolder.viewData == userFloor) {
                        viewHolder.floorNumber.setText(floorName);
                        viewHolder.floorNumber.setTextColor(getResources().getColor(R.color.syronix_blue_color));
                    } else {
                        viewHolder.floorNumber.setText(floorName);
                        viewHolder.floorNumber.setTextColor(getResources().getColor(R.color.syronix_orange_text_color));
                    }
                    if (viewHolder.viewData == displayedFloor) {
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams
                                (Utils.dpToPx( getActivity(), 45), Utils.dpToPx( getActivity(), 45));
                        viewHolder.innerFloorContainer.setLayoutParams(layoutParams);
                    } else {
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams
                                (Utils.dpToPx( getActivity(), 40), Utils.dpToPx( getActivity(), 40));
                        viewHolder.innerFloorContainer.setLayoutParams(layoutParams);
                    }
                }
            }
        }catch (Exception ex) {
            Log.e("SyronixMapFragment", ex.toString());
            if (syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(ex);
        }
    }

    /**
     * Redraws the displayed floor, its labels, the blue-dot visibility and the floor list. The
     * recentre flag also moves the camera to the floor centre after 250 ms.
     */
    private void renderSelectedFloor(final boolean recentreFloor) {
        try {
            if (venueInfo != null && venueInfo.getMapType().equalsIgnoreCase("google")) {
                // Google indoor floors can be activated only once Google reports a focused
                // building.
                if (googleMap != null && googleMap.getFocusedBuilding() != null) {
                    // rendering google map floor
                    renderGoogleMapFloor(googleMap.getFocusedBuilding());
                }
            } else if (venueInfo != null && !venueInfo.getMapType().equalsIgnoreCase("google") && !loadOfflineMap) {

                floorOverlay = MapHelper.renderMapOverlay(
                        displayedFloor, venueInfo, googleMap, floorOverlay, getActivity());

                floorOutlines = MapHelper.renderLevelOutline(displayedFloor, venueInfo, googleMap, floorOutlines);
            }

            // Labels of the old floor are removed first, then labels for the new floor are
            // rendered at the current zoom with the current search selection.
            if (labelInfoHashMap != null && venueInfo != null && googleMap != null) {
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
                // Runtime exceptions from the offline renderer go on to the outer catch. Checked
                // exceptions are dropped here.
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
                if (!isPathplotted) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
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
     * Moves the camera to the "centre" [latitude, longitude] of the floor's first building and
     * keeps the bearing, zoom and tilt. Heading-follow is turned off so that the next bearing
     * update does not pull the camera back.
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
     * A floor with no outlines counts as visible, and an error also returns true. Otherwise the
     * floor is visible when any vertex of a type-0 outline lies in the visible bounds. For
     * example, zooming into the middle of a large outline, with all its corners off screen,
     * returns false.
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

    /**
     * Fetches offer zones and travelators on the thread pool. Both fields stay null until this
     * finishes, and the zone and travelator checks do nothing while they are null.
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
                        int venueID = Integer.parseInt(String.valueOf(params[0]));
                        zoneList = MapHelper.getZoneList(venueID, authToken, activity);

                        // The last argument, from isApiDataChanged, is passed through to MapHelper
                        // for the travelator request.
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
     * Returns the first area whose id matches ignoring case. It returns null when none matches or
     * the venue is not loaded.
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
     * wins where areas overlap. The inner catch lets one malformed area fail without ending the
     * search.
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

    /**
     * The circle follows the marker's visibility. The marker is touched only when its current
     * state differs from the target.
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
            // Does nothing until the marker, the map and the venue all exist.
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
     * Shows the user's floor if needed, then animates the camera onto the marker after 250 ms at
     * the given zoom, keeping the current tilt.
     */
    private void centerBlueDot2D(final float zoomLevel, boolean considerBearing) {
        try {
            // if displayed floor is not same as user floor, current displayed floor and user floor needs to be in sync
            if (displayedFloor != userFloor) {
                // changeFloor may refuse while a POI is being located or a preview runs. The
                // camera still moves.
                changeFloor(userFloor, false);
            }

            // setting bearing to map camera as last bearing value (if exist) else we are not changing bearing value of map
            float bearing = considerBearing && currentBearing != -999 ? (float) (360 - (-1 * currentBearing)) : googleMap.getCameraPosition().bearing;

            // The marker is turned to the same angle as the camera, so arrow and map agree. For
            // example, a bearing of -90 gives 270 for both.
            if (considerBearing && currentBearing != -999) {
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
        // Sensor bearings are ignored unless the venue takes its heading from the device sensor.
        // The listener hears about them only in that case.
        if (venueInfo.useDeviceSensorForHeading()) {
            this.currentBearing = bearing;
            rotateMapAsPerBearing(currentBearing);
            if (mapListener != null) {
                mapListener.onUserBearingChanged(bearing, headingAccuracy);
            }
        }
    }

    /**
     * Rotates the marker, and in heading-follow mode also the camera. Negative bearings are turned
     * positive in follow mode, for example -30 becomes 330. The camera turns in 100 ms and only
     * outside navigation, where PathOptions handles rotation.
     */
    private void rotateMapAsPerBearing(double bearing) {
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
                if (bearing < 0) {
                    userPositionMarker.setRotation((float) (360 - (-1 * bearing)));
                } else {
                    userPositionMarker.setRotation((float) bearing);
                }
                int delayInMs = 100;
                if (googleMap != null && !isNavigationStarted) {
                    // Small heading changes are skipped so that the camera does not jitter. The
                    // threshold is in isArrowHeadRotateTimeSaturate.
                    if (rotateMapWithArrowHead && isArrowHeadRotateTimeSaturate(bearing)) {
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
                                // The time is recorded whether the animation finishes or is
                                // cancelled.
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
     * The first rotation is allowed. Later ones need a change of more than 1.5 degrees from the
     * last rotated bearing, and elapsed time is not compared. For example, after 10, a bearing of
     * 11 is skipped and 12 rotates. The raw values are subtracted, so 359 after 1 counts as a
     * change of 358.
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
            // The heading sensor restarts on resume only for venues that use it, and the network
            // monitor needs API level 21 or later.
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
            // Unregisters the callback registered in onResume, so the next resume can register a
            // fresh one.
            stopConnectivityMonitorService();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The icon receiver is registered here and unregistered in onStop. The barometer listener
        // is registered again only if update already created the sensor manager.
        registerReceiver();
        if (mSensorManager != null)
            startSensorManager();
    }

    @Override
    public void onStop() {
        // Releases the receiver, the barometer listener and the heading sensor before the fragment
        // stops.
        unregisterReceiver();
        stopSensorManager();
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
        // Runs on the thread pool. The listener hears about the start on the main thread in
        // onPreExecute and about the result in onPostExecute.
        try {
            AsyncTask<Void, Void, ArrayList<List<LatLng>>> getPathTaskDev = new AsyncTask<Void, Void, ArrayList<List<LatLng>>>() {
                private String failureMessage = null;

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
                        // The current pathOptions field is passed as it stands and may be null
                        // when no route is plotted.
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
                                // GeoJSON lists each coordinate as [longitude, latitude], so the
                                // indices are swapped when the LatLng is built.
                                LatLng route = new LatLng(latLng.getDouble(1), latLng.getDouble(0));
                                pointList.add(route);
                                latLngs.add(route);
                            }
                            // Each feature is simplified on its own with a tolerance of 2, and the
                            // pieces are joined. A bend where two features meet is therefore kept.
                            List<LatLng> simplifiedPath = PolyUtil.simplify(latLngs, 2);
                            simplifiedPointList.addAll(simplifiedPath);

                        }
                        objects.add(pointList);
                        objects.add(simplifiedPointList);

                    } catch (Exception e) {
                        // The message is kept for onPostExecute, which reports it on the main
                        // thread. objects stays empty.
                        failureMessage = e.toString();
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
                        if (failureMessage != null) {
                            if (listener != null)
                                listener.onPathFindingFailed(failureMessage);
                            return;
                        }
                        // listener must be non-null here. A null listener throws, the exception is
                        // caught, and no failure callback follows because the listener is null.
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
        // A request still running is cancelled. A cancelled AsyncTask delivers to onCancelled
        // instead of onPostExecute, so the older route is not drawn over the new one.
        try {

            if (getPathTask != null && getPathTask.isRunning) {
                getPathTask.cancel(true);
            }
            getPathTask = new GetPathTask(start, destination, start_floor, end_floor, pathOptions, cropPathAtEntrance);
            getPathTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }

    }

    /**
     * Returning true consumes the tap, so Google Maps does not centre on the marker or open its
     * info window. Returning false lets that default behaviour run.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        try {
            // Taps on the blue dot, and all taps while a route is plotted, are consumed without a
            // callback.
            if (marker.equals(userPositionMarker)) {
                return true;
            }

            if (isPathplotted) {
                return true;
            }

            unHighlightSelectedMarker();

            if(mapListener != null) {
                MapArea poiMapArea = null;
                //verify if marker is a POI marker or not
                if (marker.getTag() instanceof JSONObject) {
                    JSONObject tjson = (JSONObject) marker.getTag();
                    //get map area info of the marker clicked
                    poiMapArea = getAreaById(tjson.getString("polygonId"));
                } else { //if not POI marker then get map area with given position
                    poiMapArea = getTappedArea(marker.getPosition());
                }

                if(!isInSearchMode()) {
                    //dont trigger callback for single point areas of type 0
                    if (poiMapArea != null && poiMapArea.getAreaBoundslatlng().size() == 1 && poiMapArea.getAreaType() == 0) {
                        return true;
                    }

                    mapListener.onMarkerClicked(marker, poiMapArea);

                    if (uiSettings.getEnableDefaultMarkerClickBehaviour()) {
                        return false;
                    }
                } else {
                    //trigger callback when search filter applied only if POI is showing store logo
                    if(poiMapArea != null) {
                        // When store logos are shown in search mode, the tap is reported and false
                        // is returned whatever the default-behaviour setting.
                        if(uiSettings.getShowStoreLogoWhenFilterApplied()) {
                            mapListener.onMarkerClicked(marker, poiMapArea);

                            if (uiSettings.getEnableDefaultMarkerClickBehaviour()) {
                                return false;
                            }
                            return false;
                        } else {
                            // Without logos, only highlighted results react. The tapped marker
                            // becomes the selection and is highlighted before the listener is
                            // told.
                            if(MapHelper.isLabelHighlighted(poiMapArea.getAreaId())) {
                                if(getDefinedLabelInfoForPOI(poiMapArea.getAreaId()) != null) {
                                    selectedSearchMarkerTag = (JSONObject) marker.getTag();
                                    highlightSelectedMarker();
                                } else {
                                    if(getUndefinedUnLabelInfoForPOI(poiMapArea.getAreaId()) != null) {
                                        selectedSearchMarkerTag = (JSONObject) marker.getTag();
                                        highlightSelectedMarker();
                                    }
                                }

                                mapListener.onSearchedPOISelected(poiMapArea);

                                if (uiSettings.getEnableDefaultMarkerClickBehaviour()) {
                                    return false;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("SyronixMapFragment", ex.toString());
            if (syronixError != null && Utils.showDebugInfo) {
                syronixError.OnError(ex);
            }
        }

        return true;
    }

    /**
     * Redraws one label's icon. labelTag uses the key "polygonid" while the selection tag uses
     * "polygonId". The label counts as selected when both ids match, ignoring case, and the flag
     * passed next says whether the camera is still below the label's start zoom.
     */
    protected void updateLabelIcon(JSONObject labelTag) {
        try {
            boolean isLabelSelected = selectedSearchMarkerTag != null
                    && selectedSearchMarkerTag.getString("polygonId").equalsIgnoreCase(labelTag.getString("polygonid"));
            //Get map area of POI
            MapArea poiMapArea = getAreaById(labelTag.getString("polygonid"));
            //Get label info of poi
            LabelInfo labelInfo = getDefinedLabelInfoForPOI(poiMapArea.getAreaId());
            if(labelInfo != null) {
                //create POI marker bitmap to replace it with matching label marker object which is rendered
                Bitmap bitmap = MapHelper.getBitmapForLabel(labelInfo, getContext(), uiSettings,
                        labelInfo.getStartZoom() > googleMap.getCameraPosition().zoom, isLabelSelected);
                if(bitmap != null) {
                    Label label = MapHelper.getRenderedLabel(labelInfo.getRefNo());
                    if(label != null) {
                        label.getLabel().setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
                    } else {
                        Log.d("SyronixMapFragment", "label not found for " + poiMapArea.getName());
                    }
                }else {
                    Log.d("SyronixMapFragment", "icon not found for " + poiMapArea.getName());
                }
            }
        } catch (Exception x) {
            Log.e("SyronixMapFragment", x.toString());
            if (syronixError != null && Utils.showDebugInfo) {
                syronixError.OnError(x);
            }
        }
    }

    /**
     * Gives the selected search result a highlighted icon and z-index 0.5, above labels at 0. A
     * defined label gets its own bitmap, and an area without one gets the generic un-label icon. A
     * label that is not rendered throws, and the exception is logged.
     */
    private void highlightSelectedMarker() {
        try {
            if(selectedSearchMarkerTag != null) {
                MapArea selectedArea = getAreaById(selectedSearchMarkerTag.getString("polygonId"));
                //highlight defined marker
                LabelInfo labelInfo = getDefinedLabelInfoForPOI(selectedArea.getAreaId());
                if(labelInfo != null) {
                    Bitmap bitmap = MapHelper.getBitmapForLabel(labelInfo, getContext(), uiSettings,
                            !(labelInfo.getStartZoom() <= googleMap.getCameraPosition().zoom), true);
                    if(bitmap != null) {
                        Label labelObject = MapHelper.getRenderedLabel(labelInfo.getRefNo());
                        labelObject.getLabel().setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
                        labelObject.getLabel().setZIndex(.5f);
                    } else {
                        Log.d("SyronixMapFragment", "bitmap is null");
                    }
                } else {
                    UnLabelInfo unLabelInfo = getUndefinedUnLabelInfoForPOI(selectedArea.getAreaId());
                    //higlight un defined marker
                    if(unLabelInfo != null) {
                        Bitmap bitmap = MapHelper.getCustomIconUnLabelBitmap(getContext(), true);
                        if(bitmap != null) {
                            Label unLabel = MapHelper.getRenderedUnLabel(unLabelInfo.getPolygonId());
                            unLabel.getLabel().setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
                            unLabel.getLabel().setZIndex(.5f);
                        } else {
                            Log.d("SyronixMapFragment", "bitmap is null");
                        }
                    }
                }
            }
        } catch (Exception x) {
            Log.e("SyronixMapFragment", x.toString());
            if (syronixError != null && Utils.showDebugInfo) {
                syronixError.OnError(x);
            }
        }
    }

    /**
     * Puts the selected label back to its normal icon and z-index 0, then clears the selection and
     * removes the POI marker. The last two steps run even with nothing selected.
     */
    protected void unHighlightSelectedMarker() {
        try {
            //unhighlight already selected marker
            if(selectedSearchMarkerTag != null) {
                MapArea selectedArea = getAreaById(selectedSearchMarkerTag.getString("polygonId"));

                LabelInfo labelInfo = getDefinedLabelInfoForPOI(selectedArea.getAreaId());
                if(labelInfo != null) {
                    Bitmap bitmap = MapHelper.getBitmapForLabel(labelInfo, getContext(), uiSettings,
                            !(labelInfo.getStartZoom() <= googleMap.getCameraPosition().zoom), false);
                    if(bitmap != null) {
                        Label labelObject = MapHelper.getRenderedLabel(labelInfo.getRefNo());
                        labelObject.getLabel().setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
                        labelObject.getLabel().setZIndex(0f);
                    }
                } else {
                    UnLabelInfo unLabelInfo = getUndefinedUnLabelInfoForPOI(selectedArea.getAreaId());
                    if (unLabelInfo != null) {
                        Bitmap bitmap = MapHelper.getCustomIconUnLabelBitmap(getContext(), false);
                        if(bitmap != null) {
                            Label unLabel = MapHelper.getRenderedUnLabel(unLabelInfo.getPolygonId());
                            unLabel.getLabel().setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
                            unLabel.getLabel().setZIndex(0f);
                        } else {
                            Log.d("SyronixMapFragment", "bitmap is null");
                        }
                    }

                }
            }

            selectedSearchMarkerTag = null;
            removePOIMarker();
        } catch (Exception x) {
            Log.e("SyronixMapFragment", x.toString());
            if (syronixError != null && Utils.showDebugInfo) {
                syronixError.OnError(x);
            }
        }
    }

    /**
     * Starts navigation. Triggers turning point checks and highlights the heading area for the coming turn
     * while navigation is not interrupted; in route preview it shows the first path segment.
     */
    public void startNavigation() {
        try {
            // With the flag set, the following fixes run the navigation steps in update. A preview
            // shows its first segment instead.
            isNavigationStarted = true;
            if (pathOptions != null && !isNavigationInterrupted && !isRoutePreview) {
                pathOptions.highLightUserCoverDistance(userFloor, userPositionMarker, googleMap, displayedFloor);
                pathOptions.checkforTurningPoint(userPositionMarker, true, userFloor, googleMap, displayedFloor);

                pathOptions.rotateMapforNextHeading(userPositionMarker, googleMap, uiSettings, venueInfo, userFloor);

            } else if (pathOptions != null && isRoutePreview) {
                pathOptions.updatePathSegment(0, displayedFloor, googleMap, this, uiSettings, venueInfo);
            }
        } catch (Exception ex) {
            Log.e("SyronixMapFragment", ex.toString());
            if (syronixError != null && Utils.showDebugInfo) {
                syronixError.OnError(ex);
            }
        }
    }

    /**
     * Only drops the references. The drawn route must be removed through PathOptions before this
     * is called, as exitNavigation and removePlottedPath do.
     */
    private void exitNavigationMode() {
        try {
            isNavigationStarted = false;
            isNavigationInterrupted = false;
            pathOptions = null;
            pathRenderingListener = null;
        } catch (Exception ex) {
            Log.e("SyronixMapFragment", ex.toString());
            if (syronixError != null && Utils.showDebugInfo) {
                syronixError.OnError(ex);
            }
        }
    }

    /**
     * Moves navigation to the given path segment.
     * @param pathSegIndex path segment index to show
     */
    public void stepToInstruction(final int pathSegIndex) {
        // With the recenter option on, a step is shown only once PathOptions reports that it
        // interrupts navigation. That also sets the interrupted flag, so update stops following
        // the user until resumeNavigation. Without the option, any step is shown while navigating.
        try {
            if(uiSettings != null && uiSettings.isEnableRecenterOption()) {

                if (pathOptions != null) {
                    if (pathOptions.checkIfNavigationInterrupted(pathSegIndex, isRoutePreview)) {
                        isNavigationInterrupted = true;
                    }
                }

                if (pathOptions != null && isNavigationStarted && isNavigationInterrupted) {

                    pathOptions.updatePathSegment(pathSegIndex, displayedFloor, googleMap, this, uiSettings, venueInfo);
                }
            } else {
                if(pathOptions != null && isNavigationStarted ) {
                    pathOptions.updatePathSegment(pathSegIndex, displayedFloor, googleMap, this, uiSettings, venueInfo);
                }
            }
        } catch (Exception ex) {
            Log.e("SyronixMapFragment", ex.toString());
            if (syronixError != null && Utils.showDebugInfo) {
                syronixError.OnError(ex);
            }
        }
    }

    /**
     * Moves navigation to the given path segment.
     * @param pathSegIndex path segment index of the next path segment
     * @deprecated use {@link #stepToInstruction(int)}.
     */
    @Deprecated
    public void UpdatePathSegment(final int pathSegIndex) {
        // Deprecated twin of stepToInstruction with the same steps.
        try {
            if(uiSettings != null && uiSettings.isEnableRecenterOption()) {
                // Check if navigation is interrupted by user or not
                if (pathOptions != null) {
                    if (pathOptions.checkIfNavigationInterrupted(pathSegIndex, isRoutePreview))
                        isNavigationInterrupted = true;
                }

                if (pathOptions != null && isNavigationStarted && isNavigationInterrupted) {
                    pathOptions.updatePathSegment(pathSegIndex, displayedFloor, googleMap, this, uiSettings, venueInfo);
                }
            } else {
                if(pathOptions != null && isNavigationStarted ) {
                    pathOptions.updatePathSegment(pathSegIndex, displayedFloor, googleMap, this, uiSettings, venueInfo);
                }
            }
        } catch (Exception ex) {
            Log.e("SyronixMapFragment", ex.toString());
            if (syronixError != null && Utils.showDebugInfo) {
                syronixError.OnError(ex);
            }
        }
    }

    /**
     * Resumes interrupted navigation and realigns the path with the user's position.
     */
    public void resumeNavigation() {
        // Clears the interrupted flag first, so the navigation condition below can pass, and then
        // aligns the route with the user's position.
        try {
            if (userPositionMarker == null)
                return;

            isNavigationInterrupted = false;
            if (pathOptions != null && !isNavigationInterrupted && !isRoutePreview) {

                //flag to track Path Change Call
                boolean bisPathChangedOnRotate = false;

                // With the user on another floor, the segment index moves to the user and
                // changeFloor redraws the route on the user's floor.
                if (userFloor != displayedFloor) {

                    pathOptions.setSegmentIndexToUserPosition(userPositionMarker, userFloor);

                    changeFloor(userFloor, false);

                    bisPathChangedOnRotate = true;

                } else {

                    // On the same floor the route is redrawn only when PathOptions says the user
                    // has moved to another segment.
                    if (pathOptions.isAnimatePathCallRequired(userPositionMarker ,userFloor)) {

                        pathOptions.setSegmentIndexToUserPosition(userPositionMarker, userFloor);

                        pathOptions.animatePath(displayedFloor);

                        pathOptions.AddPathMarkers(displayedFloor, googleMap,
                                ((PathSegment) pathOptions.getPathSegmentsInfo().getPathSegmentList().get(0)).getBuildingID(),
                                ((PathSegment) pathOptions.getPathSegmentsInfo().getPathSegmentList().
                                        get(pathOptions.getPathSegmentsInfo().getPathSegmentList().size()-1)).getBuildingID());

                        bisPathChangedOnRotate = true;

                    }
                }

                pathOptions.highLightUserCoverDistance(userFloor, userPositionMarker, googleMap, displayedFloor);
                pathOptions.checkforTurningPoint(userPositionMarker, true, userFloor, googleMap, displayedFloor);

                // The index-changed callback fires once, and only when one of the branches above
                // moved the segment index.
                if(bisPathChangedOnRotate)
                    pathOptions.callOnIndexChanged();

                pathOptions.rotateMapforNextHeading(userPositionMarker, googleMap, uiSettings, venueInfo, userFloor);
            }
        } catch (Exception ex) {
            Log.e("SyronixMapFragment", ex.toString());
            if (syronixError != null && Utils.showDebugInfo) {
                syronixError.OnError(ex);
            }
        }
    }

    /**
     * Enable/Disable re-routing.
     * @param enable enable re-route feature
     */
    public void setReRouteEnable(Boolean enable) {
        // A null Boolean throws when unboxed, the exception is logged, and the old value stays.
        try {
            isReRouteEnable = enable;
        } catch (Exception x) {
            Log.e("SyronixMapFragment", x.toString());
        }
    }

    /**
     * Activates the Google indoor level of the displayed floor. getGoogleSeq is an index into the
     * reversed level list, and an index out of range throws and is logged. The reverse is applied
     * to the list that getLevels returned.
     */
    private void renderGoogleMapFloor(IndoorBuilding indoorBuilding) {
        try {
            if (indoorBuilding != null) {
                List<IndoorLevel> floorLevels = indoorBuilding.getLevels();

                // levels are reversed before being looked up by the floor's google sequence
                Collections.reverse(floorLevels);

                for (FloorInfo traverseFloorInfo : venueInfo.getFloors()) {
                    if (traverseFloorInfo.getFloorNumber() == this.displayedFloor) {
                        floorLevels.get(traverseFloorInfo.getGoogleSeq()).activate();
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("SyronixMapFragment", ex.toString());
            if (syronixError != null && Utils.showDebugInfo) {
                syronixError.OnError(ex);
            }
        }
    }

    /**
     * Each time Google focuses an indoor building, its level is activated and, 50 ms later, the
     * floor list is rebuilt from that building's floors.
     */
    private void initializeIndoorStatechangeListener(final GoogleMap googleMap) {
        try {
            googleMap.setOnIndoorStateChangeListener(new GoogleMap.OnIndoorStateChangeListener() {
                IndoorBuilding indoorBuilding = null;

                @Override
                public void onIndoorLevelActivated(IndoorBuilding indoorBuilding) {

                }

                @Override
                public void onIndoorBuildingFocused() {
                    indoorBuilding = googleMap.getFocusedBuilding();
                    // venue 1001 skips activating the google indoor level
                    if(venueId != 1001) {
                        renderGoogleMapFloor(indoorBuilding);
                    }
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setFocusedBuilding();
                        }
                    }, 50);
                }
            });
        } catch (Exception ex) {
            Log.e("SyronixMapFragment", ex.toString());
            if (syronixError != null && Utils.showDebugInfo) {
                syronixError.OnError(ex);
            }
        }
    }

    /**
     * Returns the user's last known location.
     * @return Returns JSONObject which contains user's last known location, or null
     */
    public JSONObject getUserLastLocation() {
        // Returns null before any fix. After an update with no marker, it returns the empty object
        // that setLastKnownLocation leaves.
        try {
            if (lastKnownLocation != null)
                return lastKnownLocation;
        } catch (Exception ex) {
            Log.e("SyronixMapFragment", ex.toString());
        }
        return null;
    }

    /**
     * This should be called by host to find POI from map.
     * @param refId POI reference id
     */
    public void findPOIOnMap(String refId, final FindPOIListener findPOIListener) {
        // The area is reported even when changeFloor refused to switch, for example while a POI is
        // being located.
        try {
            if (venueInfo != null && googleMap != null) {
                final MapArea mapArea = MapHelper.getMapArea(venueInfo, refId);
                if (mapArea != null) {
                    if (displayedFloor != mapArea.getFloor()) {
                        changeFloor(mapArea.getFloor(), false);
                    }

                    if (findPOIListener != null) {
                        findPOIListener.onPOIFound(mapArea);
                    }

                } else {
                    if (findPOIListener != null) {
                        findPOIListener.onFailed("POI with given id not found.");
                    }
                }
            } else {
                if (findPOIListener != null) {
                    findPOIListener.onFailed("Map or venue is not yet loaded. Please retry after venue info is loaded.");
                }
            }
        } catch (Exception ex) {
            Log.e("SyronixMapFragment", ex.toString());
            if (syronixError != null && Utils.showDebugInfo) {
                syronixError.OnError(ex);
            }
        }
    }

    /**
     * This should be called by host to find POI from map. If showMarker is set, map will animate to POI
     * before the listener is called.
     * @param refId POI reference id
     */
    public void findPOIOnMap(String refId, final FindPOIListener findPOIListener, boolean showMarker) {
        // With showMarker, the camera moves to the area after 500 ms, and the listener is called
        // when the animation finishes or is cancelled, whichever happens. An exception in the
        // runnable is logged and the listener is not called.
        try {
            if (venueInfo != null && googleMap != null) {
                final MapArea mapArea = MapHelper.getMapArea(venueInfo, refId);
                if (mapArea != null) {
                    if (displayedFloor != mapArea.getFloor()) {
                        changeFloor(mapArea.getFloor(), false);
                    }

                    if (showMarker) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    CameraPosition.Builder builder = new CameraPosition.Builder();
                                    builder.tilt(googleMap.getCameraPosition().tilt);
                                    builder.zoom(googleMap.getCameraPosition().zoom);
                                    builder.target(mapArea.getCenter());
                                    builder.bearing(googleMap.getCameraPosition().bearing);

                                    googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()), new GoogleMap.CancelableCallback() {
                                        @Override
                                        public void onFinish() {
                                            if (findPOIListener != null) {
                                                findPOIListener.onPOIFound(mapArea);
                                            }
                                        }

                                        @Override
                                        public void onCancel() {
                                            if (findPOIListener != null) {
                                                findPOIListener.onPOIFound(mapArea);
                                            }
                                        }
                                    });
                                } catch (Exception ex2) {
                                    Log.e("SyronixMapFragment", ex2.toString());
                                }
                            }
                        }, 500);
                    } else {
                        if (findPOIListener != null) {
                            findPOIListener.onPOIFound(mapArea);
                        }
                    }
                } else {
                    if (findPOIListener != null) {
                        findPOIListener.onFailed("POI with given id not found.");
                    }
                }
            } else {
                if (findPOIListener != null) {
                    findPOIListener.onFailed("Map or venue is not yet loaded. Please retry after venue info is loaded.");
                }
            }
        }
        catch (Exception ex) {
            Log.e("SyronixMapFragment", ex.toString());
            if (syronixError != null && Utils.showDebugInfo) {
                syronixError.OnError(ex);
            }
        }
    }

    /**
     * Returns the vertical anchor for the POI marker. Values above 1 put the marker image above
     * its point. One-line names give 1.2, or 1.37 with an icon. Two lines keep 1.3, or 1.47 with
     * an icon. Three lines give 1.42, or 1.59 with an icon. A selected POI adds 0.17, so a
     * selected one-line name without an icon gives 1.37.
     */
    private float getPOIMarkerVerticalOffset(String polygonId) {
        float infoWindowOffsetVert = 1.3f;
        try {
            for (LabelInfo traverseLabelInfoObj : labelInfoHashMap.values()) {
                if (traverseLabelInfoObj.getPolygonId().equalsIgnoreCase(polygonId)) {
                    String[] labelText = traverseLabelInfoObj.getName().split("\\n");
                    if (labelText.length == 1) {
                        infoWindowOffsetVert = 1.2f;
                        if (traverseLabelInfoObj.POIHasIcon()) {
                            infoWindowOffsetVert = 1.37f;
                        }
                        break;
                    } else if (labelText.length == 2) {
                        if (traverseLabelInfoObj.POIHasIcon()) {
                            infoWindowOffsetVert = 1.4699999f;
                        }
                        break;
                    } else if (labelText.length == 3) {
                        infoWindowOffsetVert = 1.42f;
                        if (traverseLabelInfoObj.POIHasIcon()) {
                            infoWindowOffsetVert = 1.5899999f;
                        }
                        break;
                    }
                }
            }

            if (isTapMakerIsSelected(polygonId)) {
                infoWindowOffsetVert = infoWindowOffsetVert + .17f;
            }
        } catch (Exception ex) {
            Log.e("SyronixMapFragment", ex.toString());
            if (syronixError != null && Utils.showDebugInfo) {
                syronixError.OnError(ex);
            }
        }

        return infoWindowOffsetVert;
    }

    /**
     * Zoom at which the POI's label starts to show. It falls back to the venue's minimum zoom when
     * no label matches.
     */
    private float getPOIMarkerZoom(String polygonId) {
        try {
            for (LabelInfo traverseLabelInfoObj : labelInfoHashMap.values()) {
                if (traverseLabelInfoObj.getPolygonId().equalsIgnoreCase(polygonId)) {
                    return traverseLabelInfoObj.getStartZoom();
                }
            }
        } catch (Exception ex) {
            Log.e("SyronixMapFragment", ex.toString());
            if (syronixError != null && Utils.showDebugInfo) {
                syronixError.OnError(ex);
            }
        }

        return venueInfo.getMinZoom();
    }

    /**
     * add marker at default position
     */
    public void showPOIMarker(final MapArea selectedPolygon) {
        // Replaces the POI marker. The area becomes the search selection when highlighted, the
        // floor switches if needed, the camera moves, and the new marker is added when the move
        // ends. While the camera moves, isLocatingPOI blocks other floor changes.
        try {
            if (this.poiMarker != null) {
                this.poiMarker.remove();
                this.poiMarker = null;
            }

            if (selectedPolygon == null) {
                return;
            }

            try {
                if (MapHelper.isLabelHighlighted(selectedPolygon.getAreaId())) {

                    LabelInfo sponsoredLabelFromConfigPage = this.getDefinedLabelInfoForPOI(selectedPolygon.getAreaId());
                    if (sponsoredLabelFromConfigPage != null) {
                        // A highlighted area becomes the selection. Its label's JSON is used when
                        // a label exists, otherwise an object holding just the polygonId.
                        selectedSearchMarkerTag = sponsoredLabelFromConfigPage.toJSON();
                    }

                    if (selectedSearchMarkerTag == null) {
                        selectedSearchMarkerTag = new JSONObject();
                        selectedSearchMarkerTag.put("polygonId", selectedPolygon.getAreaId());
                    }
                }
            } catch (JSONException e) {
                e.toString();
            }
            if (selectedPolygon.getFloor() == this.displayedFloor) {
                CameraPosition.Builder builder = new CameraPosition.Builder();
                float tiltAngle = this.googleMap.getCameraPosition().tilt;
                builder.tilt(tiltAngle);

                // The camera keeps its zoom when that is already closer than the label's start
                // zoom. For example, a camera at 17 with a label at 19 zooms to 19, and a camera
                // at 20 stays at 20.
                if (this.googleMap.getCameraPosition().zoom > this.getPOIMarkerZoom(selectedPolygon.getAreaId())) {
                    builder.zoom(this.googleMap.getCameraPosition().zoom);
                } else {
                    builder.zoom(this.getPOIMarkerZoom(selectedPolygon.getAreaId()));
                }
                builder.target(selectedPolygon.getCenter());
                builder.bearing(googleMap.getCameraPosition().bearing);

                this.rotateMapWithArrowHead = false;
                this.isLocatingPOI = true;
                this.googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()), new GoogleMap.CancelableCallback() {
                    @Override
                    public void onFinish() {
                        try {
                            SyronixMapFragment.this.removePOIMarker();
                            MarkerOptions markerOptions = new MarkerOptions();
                            markerOptions.position(selectedPolygon.getCenter());
                            markerOptions.anchor(0.5f, getPOIMarkerVerticalOffset(selectedPolygon.getAreaId()));
                            // A highlighted POI already stands out through its label, so its
                            // marker is added hidden. It still carries the floor tag.
                            if (MapHelper.isLabelHighlighted(selectedPolygon.getAreaId())) {
                                // if we are highlighting just make marker invisible :)
                                markerOptions.visible(false);
                            }
                            SyronixMapFragment.this.poiMarker = SyronixMapFragment.this.googleMap.addMarker(markerOptions);
                            SyronixMapFragment.this.poiMarker.setTag(selectedPolygon.getFloor());
                            isLocatingPOI = false;
                        } catch (Exception ex) {
                            Log.e("SyronixMapFragment",ex.toString());
                        }
                    }

                    @Override
                    public void onCancel() {
                        try {
                            SyronixMapFragment.this.removePOIMarker();
                            MarkerOptions markerOptions = new MarkerOptions();
                            markerOptions.position(selectedPolygon.getCenter());
                            markerOptions.anchor(0.5f, getPOIMarkerVerticalOffset(selectedPolygon.getAreaId()));
                            if (MapHelper.isLabelHighlighted(selectedPolygon.getAreaId())) {
                                // if we are highlighting just make marker invisible :)
                                markerOptions.visible(false);
                            }
                            SyronixMapFragment.this.poiMarker = SyronixMapFragment.this.googleMap.addMarker(markerOptions);
                            SyronixMapFragment.this.poiMarker.setTag(selectedPolygon.getFloor());
                            isLocatingPOI = false;
                        } catch (Exception ex) {
                            Log.e("SyronixMapFragment",ex.toString());
                        }
                    }
                });
            } else {
                // Switches floors before setting the flag, because changeFloor refuses to run
                // while isLocatingPOI is true.
                this.changeFloor(selectedPolygon.getFloor(), false);
                isLocatingPOI = true;
                // give the floor change time to finish before moving the camera
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        CameraPosition.Builder builder = new CameraPosition.Builder();
                        float tiltAngle = SyronixMapFragment.this.googleMap.getCameraPosition().tilt;
                        builder.tilt(tiltAngle);
                        if (SyronixMapFragment.this.googleMap.getCameraPosition().zoom > getPOIMarkerZoom(selectedPolygon.getAreaId())) {
                            builder.zoom(SyronixMapFragment.this.googleMap.getCameraPosition().zoom);
                        } else {
                            builder.zoom(getPOIMarkerZoom(selectedPolygon.getAreaId()));
                        }
                        builder.target(selectedPolygon.getCenter());
                        builder.bearing(googleMap.getCameraPosition().bearing);

                        SyronixMapFragment.this.rotateMapWithArrowHead = false;
                        SyronixMapFragment.this.googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()), new GoogleMap.CancelableCallback() {
                            @Override
                            public void onFinish() {
                                SyronixMapFragment.this.removePOIMarker();
                                MarkerOptions markerOptions = new MarkerOptions();
                                markerOptions.position(selectedPolygon.getCenter());
                                markerOptions.anchor(0.5f, getPOIMarkerVerticalOffset(selectedPolygon.getAreaId()));
                                if (MapHelper.isLabelHighlighted(selectedPolygon.getAreaId())) {
                                    // if we are highlighting just make marker invisible :)
                                    markerOptions.visible(false);
                                }
                                SyronixMapFragment.this.poiMarker = SyronixMapFragment.this.googleMap.addMarker(markerOptions);
                                SyronixMapFragment.this.poiMarker.setTag(selectedPolygon.getFloor());
                                isLocatingPOI = false;
                            }

                            @Override
                            public void onCancel() {
                                Log.d("SyronixMapFragment", "showPOIMarker: animation canceled");
                                SyronixMapFragment.this.removePOIMarker();
                                MarkerOptions markerOptions = new MarkerOptions();
                                markerOptions.position(selectedPolygon.getCenter());
                                markerOptions.anchor(0.5f,getPOIMarkerVerticalOffset(selectedPolygon.getAreaId()));
                                if (MapHelper.isLabelHighlighted(selectedPolygon.getAreaId())) {
                                    // if we are highlighting just make marker invisible :)
                                    markerOptions.visible(false);
                                }
                                SyronixMapFragment.this.poiMarker = SyronixMapFragment.this.googleMap.addMarker(markerOptions);
                                SyronixMapFragment.this.poiMarker.setTag(selectedPolygon.getFloor());
                                isLocatingPOI = false;
                            }
                        });
                    }
                }, 500);
            }
        } catch (Exception ex) {
            Log.e("SyronixMapFragment",ex.toString());
            // The exception is rethrown to the caller after logging.
            throw (ex);
        }
    }

    /**
     * Zoom that fits the points on screen, computed by Utils from the bounds' corners. With an
     * empty list the bounds builder throws, and the map's maximum zoom is returned.
     */
    private float getZoomForLatLngBound(List<LatLng> latLngList) {
        double zoom;
        this.venueInfo.getMaxZoom();
        try {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            //Loop through all your points and add them to the builder.
            for (LatLng loc : latLngList) {
                builder.include(loc);
            }
            //Build the bounds.
            LatLngBounds bounds = builder.build();
            //Get the north east and south west lat, lng values.
            LatLng northEast = bounds.northeast;
            LatLng southWest = bounds.southwest;

            zoom = Utils.getBoundsZoomLevel(northEast,
                    southWest,
                    Utils.getScreenWidth(),
                    Utils.getScreenHeight());
        } catch (Exception ex) {
            Log.e("SyronixMapFragment",ex.toString());
            zoom = googleMap.getMaxZoomLevel();

        }
        return (float) zoom;
    }


    /**
     * @param selectedPolygon Selected polygon object that contains polygon details
     * @param markerImageResource  Marker image resource
     */
    public void showPOIMarker(final MapArea selectedPolygon, final int markerImageResource) {
        // Same flow as the plain overload, with a drawable resource as the marker icon.
        try {
            if (this.poiMarker != null) {
                this.poiMarker.remove();
                this.poiMarker = null;
            }

            if (selectedPolygon == null) {
                return;
            }
            try {
                if (MapHelper.isLabelHighlighted(selectedPolygon.getAreaId())) {
                    LabelInfo sponsoredLabelFromConfigPage = this.getDefinedLabelInfoForPOI(selectedPolygon.getAreaId());
                    if (sponsoredLabelFromConfigPage != null) {
                        selectedSearchMarkerTag = sponsoredLabelFromConfigPage.toJSON();
                    }
                    if (selectedSearchMarkerTag == null) {
                        selectedSearchMarkerTag = new JSONObject();
                        selectedSearchMarkerTag.put("polygonId", selectedPolygon.getAreaId());
                    }
                }
            } catch (JSONException e) {
                e.toString();
            }

            if (selectedPolygon.getFloor() == this.displayedFloor) {
                CameraPosition.Builder builder = new CameraPosition.Builder();
                float tiltAngle = this.googleMap.getCameraPosition().tilt;
                builder.tilt(tiltAngle);

                if (this.googleMap.getCameraPosition().zoom > this.getPOIMarkerZoom(selectedPolygon.getAreaId())) {
                    builder.zoom(this.googleMap.getCameraPosition().zoom);
                } else {
                    builder.zoom(this.getPOIMarkerZoom(selectedPolygon.getAreaId()));
                }

                builder.target(selectedPolygon.getCenter());

                builder.bearing(googleMap.getCameraPosition().bearing);

                this.rotateMapWithArrowHead = false;
                this.isLocatingPOI = true;
                this.googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()), new GoogleMap.CancelableCallback() {
                    @Override
                    public void onFinish() {

                        try {
                            SyronixMapFragment.this.removePOIMarker();
                            MarkerOptions markerOptions = new MarkerOptions();
                            markerOptions.position(selectedPolygon.getCenter());
                            markerOptions.icon(BitmapDescriptorFactory.fromResource(markerImageResource));
                            markerOptions.anchor(0.5f, getPOIMarkerVerticalOffset(selectedPolygon.getAreaId()));
                            if (MapHelper.isLabelHighlighted(selectedPolygon.getAreaId())) {
                                // if we are highlighting just make marker invisible :)
                                markerOptions.visible(false);
                            }
                            SyronixMapFragment.this.poiMarker = SyronixMapFragment.this.googleMap.addMarker(markerOptions);
                            SyronixMapFragment.this.poiMarker.setTag(selectedPolygon.getFloor());
                        } catch (Exception ex) {
                            Log.e("SyronixMapFragment",ex.toString());
                        }
                        // The flag is cleared outside the try, so a failure to add the marker does
                        // not leave floor changes blocked.
                        isLocatingPOI = false;

                    }

                    @Override
                    public void onCancel() {
                        Log.d("SyronixMapFragment", "showPOIMarker: animation canceled");
                        try {
                            SyronixMapFragment.this.removePOIMarker();
                            MarkerOptions markerOptions = new MarkerOptions();
                            markerOptions.position(selectedPolygon.getCenter());
                            markerOptions.icon(BitmapDescriptorFactory.fromResource(markerImageResource));
                            markerOptions.anchor(0.5f, getPOIMarkerVerticalOffset(selectedPolygon.getAreaId()));
                            if (MapHelper.isLabelHighlighted(selectedPolygon.getAreaId())) {
                                // if we are highlighting just make marker invisible :)
                                markerOptions.visible(false);
                            }
                            SyronixMapFragment.this.poiMarker = SyronixMapFragment.this.googleMap.addMarker(markerOptions);
                            SyronixMapFragment.this.poiMarker.setTag(selectedPolygon.getFloor());
                        } catch (Exception ex) {
                            Log.e("SyronixMapFragment",ex.toString());
                        }
                        isLocatingPOI = false;

                    }
                });
            } else {
                this.changeFloor(selectedPolygon.getFloor(), false);
                isLocatingPOI = true;
                // give the floor change time to finish before moving the camera
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        CameraPosition.Builder builder = new CameraPosition.Builder();
                        float tiltAngle = SyronixMapFragment.this.googleMap.getCameraPosition().tilt;
                        builder.tilt(tiltAngle);
                        if (SyronixMapFragment.this.googleMap.getCameraPosition().zoom > getPOIMarkerZoom(selectedPolygon.getAreaId())) {
                            builder.zoom(SyronixMapFragment.this.googleMap.getCameraPosition().zoom);
                        } else {
                            builder.zoom(getPOIMarkerZoom(selectedPolygon.getAreaId()));
                        }
                        builder.target(selectedPolygon.getCenter());
                        builder.bearing(googleMap.getCameraPosition().bearing);
                        SyronixMapFragment.this.rotateMapWithArrowHead = false;
                        SyronixMapFragment.this.googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()), new GoogleMap.CancelableCallback() {
                            @Override
                            public void onFinish() {
                                SyronixMapFragment.this.removePOIMarker();
                                MarkerOptions markerOptions = new MarkerOptions();
                                markerOptions.position(selectedPolygon.getCenter());
                                markerOptions.icon(BitmapDescriptorFactory.fromResource(markerImageResource));
                                markerOptions.anchor(0.5f, getPOIMarkerVerticalOffset(selectedPolygon.getAreaId()));
                                if (MapHelper.isLabelHighlighted(selectedPolygon.getAreaId())) {
                                    // if we are highlighting just make marker invisible :)
                                    markerOptions.visible(false);
                                }
                                SyronixMapFragment.this.poiMarker = SyronixMapFragment.this.googleMap.addMarker(markerOptions);
                                SyronixMapFragment.this.poiMarker.setTag(selectedPolygon.getFloor());
                                isLocatingPOI = false;
                            }

                            @Override
                            public void onCancel() {
                                Log.d("SyronixMapFragment", "showPOIMarker: animation canceled");
                                SyronixMapFragment.this.removePOIMarker();
                                MarkerOptions markerOptions = new MarkerOptions();
                                markerOptions.position(selectedPolygon.getCenter());
                                markerOptions.icon(BitmapDescriptorFactory.fromResource(markerImageResource));
                                markerOptions.anchor(0.5f, getPOIMarkerVerticalOffset(selectedPolygon.getAreaId()));
                                if (MapHelper.isLabelHighlighted(selectedPolygon.getAreaId())) {
                                    // if we are highlighting just make marker invisible :)
                                    markerOptions.visible(false);
                                }
                                SyronixMapFragment.this.poiMarker = SyronixMapFragment.this.googleMap.addMarker(markerOptions);
                                SyronixMapFragment.this.poiMarker.setTag(selectedPolygon.getFloor());
                                isLocatingPOI = false;
                            }
                        });
                    }
                }, 500);
            }
        } catch (Exception ex) {
            Log.e("SyronixMapFragment",ex.toString());
            if (syronixError != null && Utils.showDebugInfo) {
                syronixError.OnError(ex);
            }
            throw (ex);
        }
    }

    /**
     * @param selectedPolygon Selected polygon object that contains polygon details
     * @param markerImage  Marker image bitmap
     */
    public void showPOIMarker(final MapArea selectedPolygon, final Bitmap markerImage) {
        // Same flow as the plain overload, with a bitmap as the marker icon.
        try {
            if (this.poiMarker != null) {
                this.poiMarker.remove();
                this.poiMarker = null;
            }
            if (selectedPolygon == null) {
                return;
            }
            try {
                if (MapHelper.isLabelHighlighted(selectedPolygon.getAreaId())) {
                    LabelInfo sponsoredLabelFromConfigPage = this.getDefinedLabelInfoForPOI(selectedPolygon.getAreaId());
                    if (sponsoredLabelFromConfigPage != null) {
                        selectedSearchMarkerTag = sponsoredLabelFromConfigPage.toJSON();
                    }
                    if (selectedSearchMarkerTag == null) {
                        selectedSearchMarkerTag = new JSONObject();
                        selectedSearchMarkerTag.put("polygonId", selectedPolygon.getAreaId());
                    }
                }
            } catch (JSONException e) {
                e.toString();
            }

            if (selectedPolygon.getFloor() == this.displayedFloor) {

                CameraPosition.Builder builder = new CameraPosition.Builder();
                float tiltAngle = this.googleMap.getCameraPosition().tilt;
                builder.tilt(tiltAngle);

                if (this.googleMap.getCameraPosition().zoom > this.getPOIMarkerZoom(selectedPolygon.getAreaId())) {
                    builder.zoom(this.googleMap.getCameraPosition().zoom);
                } else {
                    builder.zoom(this.getPOIMarkerZoom(selectedPolygon.getAreaId()));
                }

                builder.target(selectedPolygon.getCenter());
                builder.bearing(googleMap.getCameraPosition().bearing);

                this.rotateMapWithArrowHead = false;
                this.isLocatingPOI = true;
                this.googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()), new GoogleMap.CancelableCallback() {
                    @Override
                    public void onFinish() {
                        SyronixMapFragment.this.removePOIMarker();
                        MarkerOptions markerOptions = new MarkerOptions();
                        markerOptions.position(selectedPolygon.getCenter());
                        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(markerImage));
                        markerOptions.anchor(0.5f, getPOIMarkerVerticalOffset(selectedPolygon.getAreaId()));
                        if (MapHelper.isLabelHighlighted(selectedPolygon.getAreaId())) {
                            // if we are highlighting just make marker invisible :)
                            markerOptions.visible(false);
                        }
                        SyronixMapFragment.this.poiMarker = SyronixMapFragment.this.googleMap.addMarker(markerOptions);
                        SyronixMapFragment.this.poiMarker.setTag(selectedPolygon.getFloor());
                        isLocatingPOI = false;

                    }

                    @Override
                    public void onCancel() {
                        Log.d("SyronixMapFragment", "showPOIMarker: animation canceled");
                        SyronixMapFragment.this.removePOIMarker();
                        MarkerOptions markerOptions = new MarkerOptions();
                        markerOptions.position(selectedPolygon.getCenter());
                        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(markerImage));
                        markerOptions.anchor(0.5f, getPOIMarkerVerticalOffset(selectedPolygon.getAreaId()));
                        if (MapHelper.isLabelHighlighted(selectedPolygon.getAreaId())) {
                            // if we are highlighting just make marker invisible :)
                            markerOptions.visible(false);
                        }
                        SyronixMapFragment.this.poiMarker = SyronixMapFragment.this.googleMap.addMarker(markerOptions);
                        SyronixMapFragment.this.poiMarker.setTag(selectedPolygon.getFloor());
                        isLocatingPOI = false;

                    }
                });
            } else {

                this.changeFloor(selectedPolygon.getFloor(), false);
                isLocatingPOI = true;
                // give the floor change time to finish before moving the camera
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        CameraPosition.Builder builder = new CameraPosition.Builder();
                        float tiltAngle = SyronixMapFragment.this.googleMap.getCameraPosition().tilt;
                        builder.tilt(tiltAngle);

                        if (SyronixMapFragment.this.googleMap.getCameraPosition().zoom > getPOIMarkerZoom(selectedPolygon.getAreaId())) {
                            builder.zoom(SyronixMapFragment.this.googleMap.getCameraPosition().zoom);
                        } else {
                            builder.zoom(getPOIMarkerZoom(selectedPolygon.getAreaId()));
                        }
                        builder.target(selectedPolygon.getCenter());
                        builder.bearing(googleMap.getCameraPosition().bearing);
                        SyronixMapFragment.this.rotateMapWithArrowHead = false;
                        SyronixMapFragment.this.googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()), new GoogleMap.CancelableCallback() {
                            @Override
                            public void onFinish() {

                                SyronixMapFragment.this.removePOIMarker();
                                MarkerOptions markerOptions = new MarkerOptions();
                                markerOptions.position(selectedPolygon.getCenter());
                                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(markerImage));
                                markerOptions.anchor(0.5f, getPOIMarkerVerticalOffset(selectedPolygon.getAreaId()));
                                if (MapHelper.isLabelHighlighted(selectedPolygon.getAreaId())) {
                                    // if we are highlighting just make marker invisible :)
                                    markerOptions.visible(false);
                                }
                                SyronixMapFragment.this.poiMarker = SyronixMapFragment.this.googleMap.addMarker(markerOptions);
                                SyronixMapFragment.this.poiMarker.setTag(selectedPolygon.getFloor());
                                isLocatingPOI = false;


                            }

                            @Override
                            public void onCancel() {
                                Log.d("SyronixMapFragment", "showPOIMarker: animation canceled");
                                SyronixMapFragment.this.removePOIMarker();
                                MarkerOptions markerOptions = new MarkerOptions();
                                markerOptions.position(selectedPolygon.getCenter());
                                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(markerImage));
                                markerOptions.anchor(0.5f, getPOIMarkerVerticalOffset(selectedPolygon.getAreaId()));
                                if (MapHelper.isLabelHighlighted(selectedPolygon.getAreaId())) {
                                    // if we are highlighting just make marker invisible :)
                                    markerOptions.visible(false);
                                }
                                SyronixMapFragment.this.poiMarker = SyronixMapFragment.this.googleMap.addMarker(markerOptions);
                                SyronixMapFragment.this.poiMarker.setTag(selectedPolygon.getFloor());
                                isLocatingPOI = false;

                            }
                        });
                    }
                }, 500);
            }
        } catch (Exception ex) {
            Log.e("SyronixMapFragment",ex.toString());
            if (syronixError != null && Utils.showDebugInfo) {
                syronixError.OnError(ex);
            }
            throw (ex);
        }
    }

/**
 * Same flow, but the caller's MarkerOptions are reused. Their position is set to the area centre
 * on each callback, which changes the caller's object, and visibility is switched off after adding
 * for highlighted areas.
 */
public void showPOIMarker(final MapArea mapArea, final MarkerOptions markerOptions) {
    try {
        if (poiMarker != null) {
            poiMarker.remove();
            poiMarker = null;
        }

        if (mapArea == null) {
            return;
        }
        try {
            if(MapHelper.isLabelHighlighted(mapArea.getAreaId())) {
                LabelInfo labelInfo = getDefinedLabelInfoForPOI(mapArea.getAreaId());

                if(labelInfo != null) {
                    selectedSearchMarkerTag = labelInfo.toJSON();
                }

                if(selectedSearchMarkerTag == null) {
                    selectedSearchMarkerTag = new JSONObject();
                    selectedSearchMarkerTag.put("polygonId", mapArea.getAreaId());
                }
            }
        } catch (JSONException e){
            e.toString();
        }

        if (mapArea.getFloor() == displayedFloor) {
            CameraPosition.Builder builder = new CameraPosition.Builder();
            builder.tilt(googleMap.getCameraPosition().tilt);

            if(googleMap.getCameraPosition().zoom > getPOIMarkerZoom(mapArea.getAreaId())) {
                builder.zoom(googleMap.getCameraPosition().zoom);
            } else {
                builder.zoom(getPOIMarkerZoom(mapArea.getAreaId()));
            }
            builder.target(mapArea.getCenter());
            builder.bearing(googleMap.getCameraPosition().bearing);
            rotateMapWithArrowHead = false;
            isLocatingPOI = true;
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()), new GoogleMap.CancelableCallback() {

                @Override
                public void onFinish() {
                    removePOIMarker();
                    markerOptions.position(mapArea.getCenter());

                    poiMarker = googleMap.addMarker(markerOptions);
                    if(MapHelper.isLabelHighlighted(mapArea.getAreaId())) {
                        poiMarker.setVisible(false);
                    }
                    poiMarker.setTag(mapArea.getFloor());
                    isLocatingPOI = false;
                }

                @Override
                public void onCancel() {
                    Log.d("SyronixMapFragment", "showPOIMarker: animation canceled");
                    removePOIMarker();

                    markerOptions.position(mapArea.getCenter());

                    poiMarker = googleMap.addMarker(markerOptions);
                    if(MapHelper.isLabelHighlighted(mapArea.getAreaId())) {
                        poiMarker.setVisible(false);
                    }
                    poiMarker.setTag(mapArea.getFloor());
                    isLocatingPOI = false;
                }
            });

        } else {
            changeFloor(mapArea.getFloor(), false);
            isLocatingPOI = true;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    CameraPosition.Builder builder = new CameraPosition.Builder();
                    builder.tilt(googleMap.getCameraPosition().tilt);

                    if(googleMap.getCameraPosition().zoom > getPOIMarkerZoom(mapArea.getAreaId())) {
                        builder.zoom(googleMap.getCameraPosition().zoom);
                    } else {
                        builder.zoom(getPOIMarkerZoom(mapArea.getAreaId()));
                    }
                    builder.target(mapArea.getCenter());
                    builder.bearing(googleMap.getCameraPosition().bearing);
                    rotateMapWithArrowHead = false;

                    googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()), new GoogleMap.CancelableCallback() {

                        @Override
                        public void onFinish() {
                            removePOIMarker();
                            markerOptions.position(mapArea.getCenter());

                            poiMarker = googleMap.addMarker(markerOptions);
                            if(MapHelper.isLabelHighlighted(mapArea.getAreaId())) {
                                poiMarker.setVisible(false);
                            }
                            poiMarker.setTag(mapArea.getFloor());

                            isLocatingPOI = false;
                        }

                        @Override
                        public void onCancel() {
                            Log.d("SyronixMapFragment", "showPOIMarker: animation canceled");
                            removePOIMarker();
                            markerOptions.position(mapArea.getCenter());

                            poiMarker = googleMap.addMarker(markerOptions);
                            if(MapHelper.isLabelHighlighted(mapArea.getAreaId())) {
                                poiMarker.setVisible(false);
                            }
                            poiMarker.setTag(mapArea.getFloor());
                            isLocatingPOI = false;
                        }
                    });
                }
            }, 500);
        }
    } catch(Exception ex) {
        Log.e("SyronixMapFragment", ex.toString());
        if(syronixError != null && Utils.showDebugInfo) {
            syronixError.OnError(ex);
        }
        throw ex;
    }
}

public void removePOIMarker() {
    if (poiMarker != null) {
        poiMarker.remove();
        poiMarker = null;
    }
}

@Deprecated
public void locateStore(final String storeName) {
    try {
        if (venueInfo == null ||  googleMap == null) {
            return;
        }

        MapArea mapArea = MapHelper.getMapArea(venueInfo, storeName);
        if (mapArea != null) {
            changeFloor(mapArea.getFloor(), false);

            if (mapListener != null) {
                mapListener.onLocateStore(mapArea);
            }
        } else {
            Toast.makeText(getActivity(), getActivity().getString(R.string.syronix_sdk_store_not_found), Toast.LENGTH_SHORT).show();
        }
    } catch(Exception ex) {
        Log.e("SyronixMapFragment", ex.toString());
        if(syronixError != null && Utils.showDebugInfo) {
            syronixError.OnError(ex);
        }
    }
}

/**
 * Matches the focused Google building to a venue building through its hashCode and the venue's
 * GoogleBuildingNo entries, then rebuilds the floor list from that building's floors and tells the
 * listener.
 */
private void setFocusedBuilding() {
    try {
        if(venueInfo != null && venueInfo.getMapType().equalsIgnoreCase("google")) {
            IndoorBuilding indoorBuilding = googleMap.getFocusedBuilding();
            if (indoorBuilding != null) {
                focusedBuilding = getFocusedBuildingId(indoorBuilding.hashCode());

                ArrayList<FloorInfo> buildingFloors = getFocusedBuildingLevels(focusedBuilding);

                initializeMapFloorSelector(buildingFloors);

                if (mapListener != null) {
                    mapListener.onFocusBuildingChanged(focusedBuilding);
                }
            }
        }
    } catch (Exception ex) {
        Log.e("SyronixMapFragment", ex.toString());
        if(syronixError != null && Utils.showDebugInfo) {
            syronixError.OnError(ex);
        }
    }
}

/**
 * Returns the venue floors that list the building, matched through the building entry's "name"
 * read as an integer. Matching floors are changed in place to take that building's googleseq,
 * floorName and iafloorplan, which renderGoogleMapFloor reads later. Building id 0 gives an empty
 * list.
 */
private ArrayList<FloorInfo> getFocusedBuildingLevels(int buildingId) {
    ArrayList<FloorInfo> floorInfoList = new ArrayList<>();

    if (buildingId != 0) {
        try {
            // Add all floors in the selected building
            for (int i = 0; i < venueInfo.getFloors().size(); i++) {
                FloorInfo floor = venueInfo.getFloors().get(i);

                JSONArray array = floor.getBuildings();

                for (int j = 0; j < array.length(); j++) {
                    JSONObject buildingObject = array.getJSONObject(j);
                    if (Integer.valueOf(buildingObject.getString("name")) == buildingId) {
                        floor = venueInfo.getFloors().get(i);
                        floor.setGoogleSeq(buildingObject.getInt("googleseq"));
                        floor.setName(buildingObject.getString("floorName"));
                        floor.setFloorPlanId(buildingObject.getString("iafloorplan"));
                        floorInfoList.add(floor);
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("SyronixMapFragment", ex.toString());
            if (syronixError != null && Utils.showDebugInfo) {
                syronixError.OnError(ex);
            }
        }
    }
    return floorInfoList;
}

/**
 * Returns the venue building id whose GoogleBuildingNo equals the given number, or 0 when none
 * matches.
 */
private int getFocusedBuildingId(int googleBuildingNumber) {
    int buildingId = 0;

    try {
        JSONArray buildings = null;
        if (venueInfo.getVenueObject().has("buildings")) {
            buildings = venueInfo.getVenueObject().getJSONArray("buildings");
        }

        if (buildings != null && buildings.length() > 0) {
            for (int j = 0; j < buildings.length(); j++) {
                if (buildings.getJSONObject(j).has("GoogleBuildingNo")) {
                    if (googleBuildingNumber == buildings.getJSONObject(j).getInt("GoogleBuildingNo")) {
                        buildingId = Integer.valueOf(buildings.getJSONObject(j).getString("id"));
                        break;
                    }
                }
            }
        }
    } catch (Exception ex) {
        Log.e("SyronixMapFragment", ex.toString());
        if (syronixError != null && Utils.showDebugInfo) {
            syronixError.OnError(ex);
        }
    }

    return buildingId;
}

/**
 * Broadcasts the fix as a JSON string limited to this app's package. Latitude goes under pos_x,
 * longitude under pos_y, and the floor and icon are sent as strings.
 */
private void logLocation(LatLng latLng, int floorNo, double accuracy, int icon, int color) {
    try {
        if (latLng != null) {
            JSONObject lastKnownLocation = new JSONObject();
            lastKnownLocation.put("pos_x", String.valueOf(latLng.latitude));
            lastKnownLocation.put("pos_y", String.valueOf(latLng.longitude));
            lastKnownLocation.put("floor", String.valueOf(floorNo));
            lastKnownLocation.put("accuracy", accuracy);
            lastKnownLocation.put("icon", String.valueOf(icon));
            lastKnownLocation.put("color", color);

            Intent i = new Intent("com.syronix.location.receive");
            i.setPackage(getActivity().getPackageName());
            i.putExtra("lastKnownLocation", lastKnownLocation.toString());
            getActivity().sendBroadcast(i);
        }
    } catch (Exception ex) {
        Log.e("SyronixMapFragment", ex.toString());
        if(syronixError != null && Utils.showDebugInfo) {
            syronixError.OnError(ex);
        }
    }
}

/**
 * Fetches the offers of one zone on the thread pool. The request posts method, mapid, ids and lng
 * to the endpoint, and the JSON array in the response becomes a PromoZone that is handed to the
 * listener.
 */
private void getPromoZones(JSONObject promoZone) {
    try {
        PromoZoneTask = new AsyncTask<JSONObject, JSONArray, JSONArray>() {
            private JSONObject promoZoneobject = null;

            @Override
            protected JSONArray doInBackground(JSONObject... objects) {
                try {
                    promoZoneobject = objects[0];
                    String url = MapHelper.getBaseUrl(getActivity()) + "endpoint.php";
                    HashMap<String, String> params = new HashMap<>();
                    params.put("method", "offerondevice");
                    params.put("mapid", String.valueOf(venueId));
                    params.put("ids", promoZoneobject.getString("id"));
                    params.put("lng",  Utils.getLanguageParamValueForAPICalls());
                    String promoZonetResponse = MapHelper.performPostSecure(url, params, authToken, getContext());
                    // An empty response gives null, and onPostExecute then does nothing.
                    if (!promoZonetResponse.isEmpty()) {
                        return new JSONArray(promoZonetResponse);
                    }
                } catch (Exception ex) {
                    Log.e("SyronixMapFragment", ex.toString());
                    if (syronixError != null && Utils.showDebugInfo) {
                        syronixError.OnError(ex);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(JSONArray result) {
                super.onPostExecute(result);
                ArrayList<Offer> offerList = new ArrayList<>();

                if (result != null) {
                    try {
                        if (result.length() > 0) {
                            for (int i = 0; i < result.length(); i++) {
                                Offer offer;
                                JSONObject offerObject = result.getJSONObject(i);

                                // Four constructor forms cover whether formap and cardicon are
                                // present. A missing formap becomes -99 and a missing cardicon an
                                // empty string. When both are missing, cardname also becomes empty
                                // and offercatid -99.
                                if(offerObject.has("formap") && offerObject.has("cardicon")) {
                                    offer = new Offer(offerObject.getString("id"), offerObject.getString("offertext"), offerObject.getString("desc"),
                                            offerObject.getString("offerimage"), offerObject.getString("SectionName"), offerObject.getString("OfferNumber"),
                                            offerObject.getLong("expire"), offerObject.getString("claim"), offerObject.getInt("floor"), offerObject.getString("term"), offerObject.getString("externalid"),
                                            offerObject.getString("catid"), Integer.valueOf(offerObject.getString("formap")), offerObject.getString("cardicon"), offerObject.getString("groupname"),
                                            offerObject.getString("cardname"), offerObject.getInt("offercatid"));
                                } else if (offerObject.has("formap")) {
                                    offer = new Offer(offerObject.getString("id"), offerObject.getString("offertext"), offerObject.getString("desc"),
                                            offerObject.getString("offerimage"), offerObject.getString("SectionName"), offerObject.getString("OfferNumber"),
                                            offerObject.getLong("expire"), offerObject.getString("claim"), offerObject.getInt("floor"), offerObject.getString("term"), offerObject.getString("externalid"),
                                            offerObject.getString("catid"), Integer.valueOf(offerObject.getString("formap")), "", offerObject.getString("groupname"),
                                            offerObject.getString("cardname"), offerObject.getInt("offercatid"));
                                } else if (offerObject.has("cardicon")) {
                                    offer = new Offer(offerObject.getString("id"), offerObject.getString("offertext"), offerObject.getString("desc"),
                                            offerObject.getString("offerimage"), offerObject.getString("SectionName"), offerObject.getString("OfferNumber"),
                                            offerObject.getLong("expire"), offerObject.getString("claim"), offerObject.getInt("floor"), offerObject.getString("term"), offerObject.getString("externalid"),
                                            offerObject.getString("catid"), -99, offerObject.getString("cardicon"), offerObject.getString("groupname"),
                                            offerObject.getString("cardname"), offerObject.getInt("offercatid"));
                                } else {
                                    offer = new Offer(offerObject.getString("id"), offerObject.getString("offertext"), offerObject.getString("desc"),
                                            offerObject.getString("offerimage"), offerObject.getString("SectionName"), offerObject.getString("OfferNumber"),
                                            offerObject.getLong("expire"), offerObject.getString("claim"), offerObject.getInt("floor"), offerObject.getString("term"), offerObject.getString("externalid"),
                                            offerObject.getString("catid"), -99, "", offerObject.getString("groupname"),
                                            "", -99);
                                }

                                // An offer counts as time bound only when istimebound equals 1.
                                if(offerObject.has("istimebound") && offerObject.getInt("istimebound") == 1) {
                                    offer.setTimeBound(true);
                                } else {
                                    offer.setTimeBound(false);
                                }

                                offerList.add(offer);
                            }

                            // The zone id, its "f" floor and its polygon points are kept with the
                            // offers. The listener is called only when the response held at least
                            // one offer.
                            ArrayList<LatLng> points = MapHelper.getLatLngFromJSON(promoZoneobject);
                            SyronixMapFragment.this.promoZone = new PromoZone(
                                    promoZoneobject.getString("id"),
                                    Integer.parseInt(promoZoneobject.getString("f")),
                                    points,
                                    offerList);

                            if (SyronixMapFragment.this.promoZone != null && mapListener != null) {
                                mapListener.onPromoZoneEntered(SyronixMapFragment.this.promoZone);
                            }
                        }

                    } catch(Exception ex) {
                        Log.e("SyronixMapFragment", ex.toString());
                        if(syronixError != null && Utils.showDebugInfo) {
                            syronixError.OnError(ex);
                        }
                    }
                }
            }
        };
        PromoZoneTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, promoZone);
    } catch (Exception ex) {
        Log.e("SyronixMapFragment", ex.toString());
        if (syronixError != null && Utils.showDebugInfo) {
            syronixError.OnError(ex);
        }
    }
}

/**
 * Labels are rendered again once the camera rests, at the final zoom. Clearing the flag lets the
 * icon receiver refresh labels again.
 */
@Override
public void onCameraIdle() {
    if(mapListener != null) {
        mapListener.onCameraIdle();
    }

    isCameraAnimating = false;

    try {
        if(googleMap != null && labelInfoHashMap != null && uiSettings != null) {
            MapHelper.startRenderingLabels(getActivity(), googleMap, labelInfoHashMap, googleMap.getCameraPosition().zoom, displayedFloor, venueInfo.getMapAreas(), uiSettings, getSelectedMarkerTag());
        }
    } catch (Exception ex) {
        Log.e("SyronixMapFragment", ex.toString());
        if (syronixError != null && Utils.showDebugInfo) {
            syronixError.OnError(ex);
        }
    }
}

@Override
public void onCameraMoveCanceled() {
    if(mapListener != null) {
        mapListener.onCameraMoveCanceled();
    }
}

@Override
public void onCameraMove() {
    if(mapListener != null) {
        mapListener.onCameraMove();
    }

    isCameraAnimating = true;
}

@Override
public void onCameraMoveStarted(int reason) {
    // User gestures and API moves stop heading-follow. Developer animations, which include this
    // fragment's own animateCamera calls, keep it running.
    switch (reason) {
        //The user gestured on the map.
        case GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE:{
            rotateMapWithArrowHead = false;
            break;
        }
        //The user tapped something on the map.
        case GoogleMap.OnCameraMoveStartedListener.REASON_API_ANIMATION:{
            rotateMapWithArrowHead = false;
            break;
        }
        //The app moved the camera.
        case GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION:{
            break;
        }
    }

    if(mapListener != null) {
        mapListener.onCameraMoveStarted(reason);
    }
}

/**
 * The dot counts as centred when the camera target is within 2.5 m of the marker on the same
 * floor. For example, 1.8 m counts as centred and 3 m does not.
 */
public boolean isBlueDotCentered() {
    try {
        if(userPositionMarker != null &&  googleMap != null && displayedFloor == userFloor) {
            double distance = SphericalUtil.computeDistanceBetween(googleMap.getCameraPosition().target,
                userPositionMarker.getPosition());

            return distance < 2.5;
        }
    } catch(Exception ex) {
        Log.e("SyronixMapFragment", ex.toString());
        if(syronixError != null && Utils.showDebugInfo) {
            syronixError.OnError(ex);
        }
    }

    return false;
}

public boolean isMapRotatingWithUserHeading() {
    return this.rotateMapWithArrowHead;
}

/**
 * Failures while stopping the sensors are only logged here, never forwarded to syronixError.
 */
@Override
public void onDestroy() {
    super.onDestroy();

    try {
        stopSensorManager();
    } catch(Exception ex) {
        Log.e("SyronixMapFragment", ex.toString());
    }
}

/**
 * getDefaultSensor returns null on a device without a barometer. update creates the manager only
 * after Utils.isBaroPresent confirms one.
 */
private void initializeSensorManager() {
    try {
        mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        mPressure = mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
    } catch(Exception ex) {
        Log.e("SyronixMapFragment", ex.toString());
        if(syronixError != null && Utils.showDebugInfo) {
            syronixError.OnError(ex);
        }
    }
}
    /**
     * Registers a new pressure listener, asking for a sampling period of 1000 microseconds. Each
     * event goes to detectSensorBasedFloorRegion.
     */
    private void startSensorManager() {
        try {
            // A listener left registered by an earlier start is released first.
            stopSensorManager();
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
    /**
     * Unregisters the listener created by the last start.
     */
    private void stopSensorManager() {
        try {
            if (mSensorManager != null)
                mSensorManager.unregisterListener(listener);
        } catch (Exception e) {
            Log.e("SyronixMapFragment", e.toString());
        }
    }

    /**
     * Works in 2.5 second windows. The first reading opens a window and later readings are added.
     * The first reading after the window compares its altitude with the window's first reading,
     * then the window is discarded. A rise or drop above 0.52 m reports an entry. Two later
     * windows within 0.52 m report the exit, and a window above 0.52 m again resets that count.
     * For example, 12.0 m against 11.3 m gives 0.7 and an entry, and then differences of 0.1 and
     * 0.2 give the exit.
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
                    // Every window end is reported to the listener with the pressure, the altitude
                    // and the difference from the window's first reading.
                    mapListener.sensorReading(pressure, getSensorHeight(event), sensorEventList.get(0) - getSensorHeight(event), 1010);
                }
                if (Math.abs(sensorEventList.get(0) - getSensorHeight(event)) > 0.52f && !sensorFCRegionDetected) {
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
                if (sensorStabilizedCount >= 2 && mapListener != null) {
                    sensorFCRegionDetected = false;
                    sensorStabilizedCount = 0;
                    mapListener.onFloorChangeRegionExited();
                }

                sensorEventList = null;
            }
        } catch (Exception e) {
            Log.e("SyronixMapFragment", e.toString());
            if (syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(e);
        }
    }
    /**
     * SensorManager.getAltitude with 1010 as the sea-level reference argument. Only differences
     * between readings are compared. Returns 0 on error.
     */
    private float getSensorHeight(SensorEvent event) {
        try {
            float pressure = event.values[0];
            return (SensorManager.getAltitude(1010, pressure));
        } catch (Exception e) {
            Log.e("SyronixMapFragment", e.toString());
        }
        return 0;
    }
    /**
     * Snaps the fix to the nearest route point when that point is within the venue's leash
     * distance, otherwise returns the fix. For example, with a leash of 3, a fix 2 away from the
     * route moves onto it and a fix 5 away stays.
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
     * Smooths jumps. A fix within stabilizeDistance of the last accepted one, or arriving
     * readingValidTimeInterval seconds after it, is accepted. Farther fixes are queued as rejected
     * and the last accepted fix is returned instead, until invalidStabilizeCount are queued. A new
     * far fix is then accepted if its mean distance to the queued fixes is at most
     * invalidStabilizeDistance. Otherwise it replaces the oldest queued fix.
     */
    private PositionDetail getFilterPosition(LatLng position, double accuracy, long positionTime) {
        try {
            PositionDetail currentPosition = new PositionDetail(position, positionTime, accuracy);
            if (venueInfo != null && venueInfo.isApplyPositionSmoothingLogic()) {
                JSONObject positionPameters = venueInfo.getPositionSmoothingParameters();
                // The first fix and the first fix after a floor change are accepted without
                // checks.
                if(lastValidPosition == null || isFloorChangeDetected) {
                    lastValidPosition = currentPosition;
                    inValidPositions = new LinkedList<>();
                    if (positionDebugListener != null) {
                        positionDebugListener.onValidPosition(position, accuracy, positionTime);
                    }
                    return lastValidPosition;
                }

                // With no parameters object the method ends by returning null, and setUserPosition
                // then keeps the raw fix. With any of the four keys missing, the raw fix is
                // returned.
                if(positionPameters != null) {
                    if (positionPameters.has( "stabilizeDistance") && positionPameters.has("readingValidTimeInterval") &&
                            positionPameters.has("invalidStabilizeDistance") && positionPameters.has("invalidStabilizeCount")) {
                        int stabilizeDistance = positionPameters.getInt("stabilizeDistance");
                        int readingValidTimeInterval = positionPameters.getInt("readingValidTimeInterval");
                        int invalidStabilizeDistance = positionPameters.getInt("invalidStabilizeDistance");
                        int invalidStabilizeCount = positionPameters.getInt("invalidStabilizeCount");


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
                                // For example, with a count of 3, a distance limit of 4 and three
                                // queued fixes lying 2, 3 and 4 from the new fix, the mean is 3,
                                // so the user is taken to have really moved and the new fix is
                                // accepted.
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
    /**
     * Mean distance from the queued fixes to the position, dividing by invalidStabilizeCount. It
     * gives 0 while fewer fixes than that are queued.
     */
    private float getAverageOfInvalidPositions(int invalidStabilizeCount, LatLng position) {
        float average = 0;
        try {
            if (inValidPositions != null && (inValidPositions.size() >= invalidStabilizeCount)) {
                float sum = 0;
                for (PositionDetail invalidPosition : inValidPositions) {
                    sum = sum + Utils.getDistanceBetweenTwoPoint(invalidPosition.getPosition(), position);
                }
                average = sum / invalidStabilizeCount;
            }
        } catch (Exception e) {
            Log.e("SyronixMapFragment", e.toString());
            if (syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(e);
        }
        return average;
    }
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
     * After the delay, turns the camera to the current bearing, centres it on the dot at the
     * initial zoom, and turns the marker the same way. This happens only for venues that consider
     * bearing and while the user's floor is shown.
     */
    private void orientUserPosition(long delay) {
        try {
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    try {
                        if (venueInfo.considerBearingWhileCenteringBlueDot()) {
                            if (userPositionMarker != null && userFloor == displayedFloor) {
                                // This equals 360 + currentBearing. For example, a bearing of 30
                                // gives 390, the same heading one full turn further. With no
                                // bearing yet, the camera keeps its current bearing.
                                float rotation = currentBearing == -999 ? googleMap.getCameraPosition().bearing : (float) (360.0f - currentBearing * -1);

                                CameraPosition.Builder builder = new CameraPosition.Builder();
                                builder.bearing(rotation);
                                builder.zoom(venueInfo.getInitialZoom());
                                LatLng latLng = new LatLng(userPositionMarker.getPosition().latitude, userPositionMarker.getPosition().longitude);
                                builder.target(latLng);

                                CameraPosition newCamPosition = builder.build();
                                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(newCamPosition));
                                if (currentBearing != -999)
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
    /**
     * Unregisters the callback from onResume. Below API level 21 nothing was registered.
     */
    private void stopConnectivityMonitorService() {
        try {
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
     * Tells the listener the current connectivity state at once, then registers a callback that
     * forwards each later change. Every resume creates a new callback object.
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
        if (Utils.isNetworkAvailable(getContext())) {
            if (networkListener != null)
                networkListener.onAvailable(Utils.getNetworkInfo(getContext()));
        } else {
            if (networkListener != null)
                networkListener.onUnavailable();
        }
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
     * Returns (true, floor of the first segment) when the route starts on another floor than
     * requested, otherwise (false, requested floor). For example, a request from floor 2 whose
     * first segment lies on 1 gives (true, 1). An empty segment list throws, and the method
     * returns (false, requested floor).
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
     * Same check for the last segment against the requested end floor.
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
     * Clears the static search state in MapHelper, the selection and the un-labelled markers. The
     * flag chooses whether labels are redrawn at once. showSearchedPOIsOnMap passes false because
     * it renders the labels itself afterwards.
     */
    private void clearSearchedPOIs(boolean needToRemoveUnLabel) {
        try {
            if (MapHelper.highlightedPOIs != null) {
                MapHelper.highlightedPOIs.clear();
            }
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
     * Highlights the given POI ids and returns the ones that exist. An id counts when it has a
     * label, or when an area id equals it or starts with it, and in that case a plain marker is
     * added for it. For example, ["A1", "Z9"] where A1 has a label and Z9 matches nothing returns
     * ["A1"]. It returns null before the map, venue and labels are loaded.
     */
    public String[] showSearchedPOIsOnMap(String[] poiName) {
        ArrayList<String> availablePois = new ArrayList<>();
        String[] pois = new String[0];
        try {
            if (googleMap == null || venueInfo == null || labelInfoHashMap == null) {
                return null;
            }
            if (isInSearchMode()) {
                clearSearchedPOIs(false);
            }
            if (MapHelper.highlightedPOIs == null)
                MapHelper.highlightedPOIs = new HashMap<>();
            if (MapHelper.unLabelInfoHashMap == null)
                MapHelper.unLabelInfoHashMap = new HashMap<>();
            // Add New POI to search
            for (int counter = 0; counter < poiName.length; counter++) {
                // Every requested id is put into the highlight map, including ids that turn out to
                // be absent.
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
     * Removes the un-labelled search markers from the map and drops their static map.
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

    /**
     * Queues a plain marker for an area without a label, shown from the venue's minimum zoom. The
     * first entry for an area id is kept.
     */
    private void addUnLabelPOIs(MapArea area)
    {
        try
        {
            if(MapHelper.unLabelInfoHashMap != null)
            {
                UnLabelInfo unLabelInfo=new UnLabelInfo(area.getName(),area.getFloor(),venueInfo.getMinZoom(),area.getCenter(),area.getAreaId());
                if(!MapHelper.unLabelInfoHashMap.containsKey(area.getAreaId()))
                    MapHelper.unLabelInfoHashMap.put(area.getAreaId(),unLabelInfo);
            }
        } catch (Exception e)
        {
            Log.e("SyronixMapFragment", e.getMessage());
            if (syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(e);
        }
    }

    /**
     * Returns the first area, in list order, whose id equals the given id ignoring case or starts
     * with it. For example, "S10" also matches "S101".
     */
    private MapArea isPOIInDatabase(String polygonId)
    {
        MapArea res=null;
        try
        {
            for(MapArea a : venueInfo.getMapAreas())
            {
                if(a.getAreaId().equalsIgnoreCase(polygonId)||a.getAreaId().startsWith(polygonId))
                {
                    res=a;
                    break;
                }
            }

        } catch (Exception e)
        {
            Log.e("SyronixMapFragment",e.toString());
            if (syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(e);
        }
        return res;
    }

    /**
     * Returns the first entry, in HashMap iteration order, that matches the id exactly or by
     * prefix. An earlier prefix match can therefore be returned before a later exact match.
     */
    private UnLabelInfo getUndefinedUnLabelInfoForPOI(String polygonId)
    {
        UnLabelInfo res=null;
        try
        {
            if(MapHelper.unLabelInfoHashMap!= null)
            {

                for(UnLabelInfo i : MapHelper.unLabelInfoHashMap.values())
                {
                    if(i.getPolygonId().equalsIgnoreCase(polygonId))
                    {
                        res=i;
                        break;
                    }else if(i.getPolygonId().startsWith(polygonId))
                    {
                        res=i;
                        break;
                    }
                }
            }

        } catch (Exception e)
        {
            Log.e("SyronixMapFragment",e.toString());
            if (syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(e);
        }
        return res;
    }

    /**
     * Same matching rule over the label map. A null label map throws, the exception is logged, and
     * null is returned.
     */
    private LabelInfo getDefinedLabelInfoForPOI(String polygonId)
    {
        LabelInfo res=null;
        try
        {
            for(LabelInfo i : labelInfoHashMap.values())
            {
                if(i.getPolygonId().equalsIgnoreCase(polygonId))
                {
                    res=i;
                    break;
                }else if(i.getPolygonId().startsWith(polygonId))
                {
                    res=i;
                    break;
                }
            }

        } catch (Exception e)
        {
            Log.e("SyronixMapFragment",e.toString());
            if (syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(e);
        }
        return res;
    }

    private boolean isInSearchMode()
    {
        return MapHelper.isHighlightingPOIs();
    }

    private JSONObject getSelectedMarkerTag()
    {
        return selectedSearchMarkerTag;
    }

    @Override
    public void onMapLoaded()
    {
    }

    private void unregisterReceiver()
    {
        try
        {
            if (iconDownloadReceiver != null)
                getContext().unregisterReceiver(iconDownloadReceiver);
        } catch (Exception e)
        {
            Log.e("SyronixMapFragment", e.toString());
        }
    }

    /**
     * The receiver is registered as not exported, so only broadcasts from this app reach it.
     */
    private void registerReceiver()
    {
        try
        {
            IntentFilter i = new IntentFilter();
            i.addAction("com.syronix.map.LABEL_ICON_DOWNLOADED");
            iconDownloadReceiver = new IconDownloadReceiver();
            ContextCompat.registerReceiver(getContext(), iconDownloadReceiver, i, ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch (Exception e)
        {
            Log.e("SyronixMapFragment", e.toString());
        }
    }

    /**
     * When a label icon finishes downloading, the labels are rendered again on the handler. This
     * is skipped while the camera moves, because onCameraIdle renders them after the move. The
     * intent must carry a "data" extra that parses as JSON.
     */
    class IconDownloadReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                if (intent.hasExtra("data"))
                {
                    JSONObject outletInfo = new JSONObject(intent.getStringExtra("data"));
                    String area = outletInfo.toString();
                    if(!isCameraAnimating)
                    {
                        mHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    MapHelper.startRenderingLabels(getActivity(),googleMap, labelInfoHashMap, googleMap.getCameraPosition().zoom, displayedFloor, venueInfo.getMapAreas(), uiSettings, getSelectedMarkerTag());
                                } catch (Exception e)
                                {
                                    Log.e("SyronixMapFragment", e.toString());
                                }
                            }
                        });
                    }
                }
            } catch (Exception e)
            {
                Log.e("SyronixMapFragment", e.toString());
            }

        }
    }

    /**
     * True when the selection's area id equals the given polygon id exactly, which is case
     * sensitive here.
     */
    private boolean isTapMakerIsSelected(String polygonId)
    {
        try
        {
            if(selectedSearchMarkerTag != null && getAreaById(selectedSearchMarkerTag.getString("polygonId")).getAreaId().equals(polygonId))
                return true;
        } catch (Exception e) {
            Log.e("SyronixMapFragment", e.getMessage());
            if (syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(e);
        }
        return false;
    }

    /**
     * True when the position lies inside the venue's bound polygon. It is false when the position
     * or the venue is missing, or on error.
     */
    private boolean isUserWithInVenuePerimeter(LatLng position)
    {
        try
        {
            if(position != null && venueInfo != null)
            {
                return MapHelper.contains(position.latitude,position.longitude,venueInfo.getBoundLatLngs());
            }
        } catch (Exception e)
        {
            Log.e("SyronixMapFragment", e.getMessage());
        }
        return false;
    }

    /**
     * Converts distance to time as distance divided by average walking speed, times 60, truncated.
     * For example, 300 with a speed of 1.2 gives 250, then 15000.
     */
    private long calculateTimeToDestination(double distanceToTravel) {
        long timeToDestination = 0;

        try {
            double distance = distanceToTravel /venueInfo.getAverageWalkingSpeed();
            timeToDestination = new Double((distance * 60)).longValue();
        }catch (Exception e){
            Log.e("SyronixMapFragment", e.toString());
        }
        return timeToDestination;
    }

    /**
     * Total route length as the sum of the segment distances. It is 0 for an empty list or on
     * error.
     */
    private double calculatePathDistance(PathSegments pathSegmentsInfo){
        double distance = 0;
        ArrayList<LatLng> intermediatePoint = new ArrayList<>();
        try
        {
            for(PathSegment segment : pathSegmentsInfo.getPathSegmentList()){
                intermediatePoint.addAll(segment.getCoordinates());

                // Collect distance from each segment;
                distance = distance + segment.getDistance();
            }
        } catch (Exception e) {
            Log.e("SyronixMapFragment", e.toString());
        }
        return distance;
    }

    public static void isInsideVenue(final double latitude, final double longitude, int venueId, Context context,
                                     final SyronixHitTestListener syronixHitTestListener) throws Exception {
        isInsideVenue(new LatLng(latitude, longitude), venueId, context, syronixHitTestListener);
    }

    /**
     * Reads the auth token from the manifest, loads the venue on the thread pool and reports the
     * hit test on the main thread. A load failure reports false.
     */
    public static void isInsideVenue(final LatLng latLng, int venueId, Context context,
                                     final SyronixHitTestListener syronixHitTestListener) throws Exception {
        // 1. load all venue API data
        // 2. check whether venue API data has locationTriggerBounds key in the response
        // 3. if above key not found do nothing or throw exception;
        // if found create JSONArray from the string
        // 4.Create list of LatLng from JSONArray.
        // 5. validate given latlng coordinates lie in the region using above list or not.
        try
        {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            boolean containsAuthToken = bundle.containsKey("com.syronix.AUTH_TOKEN");
            if (!containsAuthToken)
                throw new RuntimeException("authToken is not set");
            final String authToken = bundle.getString("com.syronix.AUTH_TOKEN");
            final Context finalContext = context;
            final int finalVenueId = venueId;

            AsyncTask<Void, Void,Exception> getVenueInfo = new AsyncTask<Void, Void, Exception>()
            {
                VenueInfo venueInfo;
                @Override
                protected Exception doInBackground(Void... params)
                {
                    try {
                        venueInfo=MapHelper.getVenueInfo(finalVenueId,authToken, finalContext, MapHelper.isApiDataChanged(finalContext, finalVenueId));
                        return null;
                    }catch (Exception e){
                        return e;
                    }

                }

                @Override
                protected void onPostExecute(Exception e) {
                    try{
                        if (e != null){
                            syronixHitTestListener.onHitTestComplete(false);
                        }
                        else{
                            boolean isInsideVenue = SyronixMapFragment.isInsideVenue(latLng,venueInfo);
                            syronixHitTestListener.onHitTestComplete(isInsideVenue);
                        }
                    }catch (Exception ex){
                        Log.e("SyronixMapFragment", ex.toString());
                    }
                }


            };
           getVenueInfo.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } catch (Exception e) {
            throw e;
        }
    }

    public static boolean isInsideVenue(final double latitude, final double longitude, VenueInfo venueInfo){
        return isInsideVenue(new LatLng(latitude,longitude),venueInfo);
    }

    /**
     * locationTriggerBounds is a JSON array of [latitude, longitude] pairs forming the trigger
     * polygon, and the test treats its edges as geodesic. A venue without the key, or with
     * unreadable data, returns false.
     */
    public static boolean isInsideVenue(final LatLng latLng,VenueInfo venueInfo){
        boolean isInsideVenue = false;
        try {
            if(venueInfo.getExtras().containsKey("locationTriggerBounds")){
                JSONArray regionLatLngListJsonArray = new JSONArray(venueInfo.getExtras().getString("locationTriggerBounds"));
                ArrayList<LatLng> regionLatLngList = new ArrayList<>();
                for (int a = 0; a < regionLatLngListJsonArray.length(); a++){
                    regionLatLngList.add(new LatLng(regionLatLngListJsonArray.getJSONArray(a).getDouble(0),
                            regionLatLngListJsonArray.getJSONArray(a).getDouble(1)));
                }
                isInsideVenue = PolyUtil.containsLocation(latLng, regionLatLngList, true);


            }

        }catch (Exception e){
            Log.e("SyronixMapFragment", e.toString());
        }
        return isInsideVenue;
    }

    /**
     * Route request created by getPath. It keeps its own copy of the options, and isRunning is
     * true from onPreExecute until the task finishes or is cancelled.
     */
    private class GetPathTask extends AsyncTask<Void, Void, JSONObject> {

        public boolean isRunning=false;
        LatLng start;
        LatLng destn;
        int startFloor;
        int endFloor;
        PathOptions pathOptions;
        boolean cropAtEntrance=false;
        String failureMessage = null;

        public GetPathTask(LatLng startdata, LatLng destndata, int f1, int f2,PathOptions pathOptions,boolean cropAtEntrance)
        {
            start = startdata;
            destn = destndata;
            startFloor = f1;
            endFloor = f2;
            this.pathOptions=pathOptions;
            this.cropAtEntrance=cropAtEntrance;
        }

        @Override
        protected void onPreExecute() {
            isRunning=true;
            if (pathRenderingListener != null)
                pathRenderingListener.onPathFindingStarted();
        }

        @Override
        protected JSONObject doInBackground(Void... params)
        {
            JSONObject pathfindingData = null;
            try
            {
                pathfindingData = MapHelper.getDirectionPath(getContext(), venueId, authToken, start, destn, startFloor, endFloor,cropAtEntrance,pathOptions);
                // A task cancelled during the request returns null. AsyncTask then calls
                // onCancelled instead of onPostExecute.
                if(isCancelled())
                    return null;

            } catch (Exception e)
            {
                // Runs on the background thread, so only the message is kept here. onPostExecute
                // resets the route state and reports the failure.
                failureMessage = e.toString();

                Log.e("SyronixMapFragment", e.toString());
                if (syronixError != null && Utils.showDebugInfo)
                    syronixError.OnError(e);
            }
            return pathfindingData;
        }

        @Override
        protected void onPostExecute(JSONObject result)
        {
            try
            {
                // Any POI marker is removed before the route is drawn or the failure is reported.
                removePOIMarker();
                if (googleMap != null && pathOptions != null)
                {
                    // No response or no features resets the route flags, clears the outer options
                    // and reports the failure. The message from doInBackground is preferred over
                    // "path not found".
                    if (result == null || result.getJSONArray("features").length() <= 0)
                    {
                        isPathplotted = false;
                        isRoutePreview = false;
                        // The outer field is named explicitly, because this task has its own
                        // pathOptions field.
                        SyronixMapFragment.this.pathOptions = null;
                        if (pathRenderingListener != null)
                            pathRenderingListener.onPathFindingFailed(failureMessage != null ? failureMessage : "path not found");
                    } else
                    {
                        // Draws the route, keeps the GeoJSON, and stores the total distance and
                        // walking time on the segment info before the listener is told.
                        pathOptions.renderPath(result.getJSONArray("features"), googleMap, startFloor, endFloor, pathRenderingListener,start, destn);
                        pathOptions.getPathSegmentsInfo().setPathGeoJSON(result);
                        pathOptions.getPathSegmentsInfo().setDistanceToDestination(calculatePathDistance(pathOptions.getPathSegmentsInfo()));
                        pathOptions.getPathSegmentsInfo().setTimeToDestination(calculateTimeToDestination(pathOptions.getPathSegmentsInfo().getDistanceToDestination()));
                        if (pathRenderingListener != null) {
                            pathRenderingListener.onPathFindingCompleted(pathOptions.getPathSegmentsInfo());
                        }

                        // When the route actually starts on another floor, that floor is shown and
                        // recorded as the start. Otherwise the requested start floor is shown if
                        // needed.
                        if (isStartFloorDifferInPathSegment(pathOptions.getPathSegmentsInfo(),startFloor).first)
                        {
                            int newStartFloor= isStartFloorDifferInPathSegment(pathOptions.getPathSegmentsInfo(), startFloor).second;
                            if (newStartFloor != displayedFloor)
                                changeFloor(newStartFloor, false);
                            pathOptions.updateStartFloor(newStartFloor);
                        }else
                        {
                            if(startFloor != displayedFloor)
                            {
                                changeFloor(startFloor,false);
                            }
                        }
                        if(isEndFloorDifferInPathSegment(pathOptions.getPathSegmentsInfo(),endFloor).first)
                        {
                            int newEndFloor= isEndFloorDifferInPathSegment(pathOptions.getPathSegmentsInfo(), endFloor).second;
                            pathOptions.updateEndFloor(newEndFloor);
                        }
                        // The preview uses the building ids of the first and last segments for the
                        // start and end markers.
                        pathOptions.pathPreview(googleMap,displayedFloor,pathOptions.getPathSegmentsInfo().getPathSegmentList().get(0).getBuildingID(),
                                pathOptions.getPathSegmentsInfo().getPathSegmentList().get(pathOptions.getPathSegmentsInfo().getPathSegmentList().size() -1).getBuildingID());
                    }
                }
            } catch (Exception e)
            {
                Log.e("SyronixMapFragment", e.toString());
                isPathplotted = false;
                isRoutePreview = false;
                SyronixMapFragment.this.pathOptions = null;
                if (pathRenderingListener != null)
                    pathRenderingListener.onPathFindingFailed(e.toString());
                if (syronixError != null && Utils.showDebugInfo)
                    syronixError.OnError(e);
            }
            // Cleared after success or failure alike, so the next getPath does not cancel a
            // finished task.
            isRunning=false;

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            isRunning =false;

        }

        @Override
        protected void onCancelled(JSONObject jsonObject) {
            super.onCancelled(jsonObject);
            isRunning =false;

        }
    }
}
