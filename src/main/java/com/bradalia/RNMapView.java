/*
 * Embeds an indoor venue map in a React Native view and reports map, route and position events
 * back to JavaScript. setToVenue does the setup: it inflates the layout, finds or adds a
 * SyronixMapFragment in the current FragmentActivity, reads the venue and airside assets and
 * starts the AlriRex location manager. The fragment then drives the rest through the
 * SyronixMapListener and PathRenderingListener callbacks implemented here, and sendEvent emits the
 * results as device events such as onReceiveLevels, onReceivedStores, onReceiveInstructions and
 * onReceiveCurrentLocation. The methods share state in fields: currentFloor is the floor on
 * screen, positioningFloor the user's floor, userPosition the last fix and pathInfos the route
 * that the step methods index. Because most methods look up views in mContainer or use
 * mapFragment, setToVenue has to run before anything else.
 */
package com.bradalia;

import android.Manifest;
import android.animation.FloatEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.Gson;
import com.google.maps.android.PolyUtil;
import com.alrirex.android.sdk.IALocation;
import com.alrirex.android.sdk.IALocationListener;
import com.alrirex.android.sdk.IALocationManager;
import com.alrirex.android.sdk.IALocationRequest;
import com.alrirex.android.sdk.IARegion;
import com.syronix.listeners.FindPOIListener;
import com.syronix.listeners.SyronixMapListener;
import com.syronix.listeners.PathRenderingListener;
import com.syronix.models.FloorInfo;
import com.syronix.models.MapArea;
import com.syronix.models.Offer;
import com.syronix.models.PathSegment;
import com.syronix.models.PathSegments;
import com.syronix.models.PromoZone;
import com.syronix.models.SearchPOI;
import com.syronix.models.VenueInfo;
import com.syronix.ui.SyronixMapFragment;
import com.syronix.ui.NavigationStatusUpdate;
import com.syronix.ui.PathOptions;
import com.syronix.ui.UiSettings;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.syronix.adapters.SyronixFloorListAddapter;
import com.jalmerex.syronix.libraryproject.adapters.MapSearchAutoSuggestAdapterV2;
import com.jalmerex.syronix.libraryproject.common.CommonEnvironment;
import com.jalmerex.syronix.libraryproject.common.CommonMethods;
import com.jalmerex.syronix.libraryproject.components.CustomViewpager;
import com.jalmerex.syronix.libraryproject.components.FloorListView;
import com.jalmerex.syronix.libraryproject.components.MaterialRippleLayout;
import com.jalmerex.syronix.libraryproject.controls.ShimmerFrameLayout;
import com.jalmerex.syronix.libraryproject.interfaces.NavigationPagerHandler;
import com.jalmerex.syronix.libraryproject.ui.SearchScreen;

import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.location.LocationListener;
import es.zaltaren.sdk.model.cartography.Building;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A LinearLayout built from a ThemedReactContext, so it sits in a React Native view tree. It adds
 * the inflated map layout to itself only at the end of setToVenue, so it shows nothing until that
 * call succeeds. It also receives AlriRex location and region callbacks and navigation pager
 * callbacks.
 */
public class RNMapView extends LinearLayout
        implements SyronixMapListener, NavigationPagerHandler, PathRenderingListener,IALocationListener,IARegion.Listener {

	// =========== REACT-NATIVE related variables ================
	private String REACT_CLASS = "RCTSyronixMap";
	/**
	 * Holds the same object as mReactContext. This one is used for system services, resources,
	 * dialogs and toasts, and mReactContext for the current activity and for emitting JS events.
	 */
	private Context mContext;
	private ThemedReactContext mReactContext;

    /**
     * Requested through the map fragment in setToVenue on API 23 and above with request code 111.
     * Only the fine and coarse location entries are checked again elsewhere, as the gate before
     * positioning starts.
     */
    private String[] permissions = {
			Manifest.permission.CHANGE_WIFI_STATE,
			Manifest.permission.ACCESS_WIFI_STATE,
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.INTERNET,
			Manifest.permission.VIBRATE,
			Manifest.permission.BLUETOOTH,
			Manifest.permission.BLUETOOTH_ADMIN,

	};

    /**
     * Non-null only while the loader is up. showLoader creates it only when it is null and
     * hideLoader dismisses and clears it, so repeated showLoader calls never stack spinners.
     */
    private ProgressDialog progressDialog;

	// =========== MAP RELATED VARIABLES ================
	public SyronixMapFragment mapFragment;
	public FragmentTransaction fragmentTransaction;
	/**
	 * The host activity, cast from the React context in initializeMapData. serviceInitialize shows
	 * the calibration dialog only while this activity is not finishing.
	 */
	FragmentActivity fragmentActivity;
	/**
	 * Set only in onMapReady, which the fragment calls some time after it is attached. Code that
	 * can run earlier either checks for null or runs inside a try.
	 */
	private GoogleMap googleMap;
	private AutoCompleteTextView sourceLocation = null;
	private AutoCompleteTextView destinationLocation = null;
	private UiSettings uiSettings;
	private ImageView startMapAreaBandImage, startNavigationImage,
			stopNavigationImage;
	private ImageView navigationVolumeButton;

	private TextView locationMessageTextView;
	/**
	 * Per-level camera centers from the venue list asset. Each element holds an int level and a
	 * two-element coordinates array, read as latitude then longitude. setToVenue replaces it only
	 * when an entry matches both the map id and the search zone, so otherwise it keeps its
	 * previous value, which starts as null.
	 */
	private JSONArray floorCenters;
	/**
	 * The floor being displayed. It is compared with positioningFloor to decide whether the user
	 * is on the shown floor for recentering, the compass and the blue anchor icon.
	 */
	private int currentFloor = 0;
	private MapArea currentMapArea;
	private RelativeLayout userPositionIcon, navigationIcon;
	private LinearLayout navigationBackImageContainer;
	private View mContainer;
	private RelativeLayout mapAreaBand,topNavigationDetailContainer;
	private RelativeLayout FloorlistContainer;
	private Activity mActivity;
	private List<MapArea> mapAreas;
	/**
	 * Set by onVenueInfoReady. Floor labels, the route fields and the vicinity checks read it, so
	 * anything that runs before the venue loads finds it null and fails inside its try.
	 */
	private VenueInfo venueInfo;
	private MapArea sourceArea, destinationArea;
	ArrayList<MapArea> sourceAreas, destinationAreas;
	/**
	 * Route segments in travel order, replaced by updateNavigationPager. Index 0 is the first
	 * instruction, and the floor of the last element is the destination floor that
	 * updateNavigationFloor compares against.
	 */
	private ArrayList<PathSegment> pathInfos;
	private ImageView search_icon, needleIcon;
	private ImageView mapRotationIndicator;
	private TextView cameraPositionStatus;
	private TextToSpeech textToSpeech;
	/**
	 * Marker of the area shown in the detail band. It is replaced when a searched area is shown,
	 * and when the band closes its info window is only hidden, so the marker stays on the map.
	 */
	private Marker mapAreaMarker;
	private FloorListView customDropDownFloorlist;

	// === alerts===
	private Dialog calibrationDialog, arrivalDialog;
	private AlertDialog reRouteDialogBox;
	/**
	 * Main-looper handler for all delayed UI work, including the serviceInitialize loop.
	 * removeCallbacks on it cancels only pending posts of that same Runnable instance.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private View calibrationDialogView;
	/**
	 * Texts for the calibration dialog. While searching, serviceInitialize shows indices 0 to 3.
	 * Index 4, the last one, appears only in changeLocationFoundMessage once a fix arrives.
	 */
	private String[] location_messages = { "Trying to locate you.",
			"Still trying to find you!", "Are you hiding from us?",
			"You seem close by!", "Yay! We found you!" };
	/**
	 * Flipped by the muteUnmuteVoiceInstructions target of showStoreMarkerMapView and reset to
	 * false by setToVenue. speakOut stays silent while it is true.
	 */
	private Boolean isVoiceMuted = false;
	// ======== P O I ============
	private SearchPOI searchPOI;
	private Marker POIMarker = null;
	/**
	 * Keeps reroute dialogs from stacking. It is set when the dialog shows and cleared by the
	 * dialog's dismiss listener or the Exit button.
	 */
	private boolean isRerouteMessageVisible = false;

	// ===========Start or Stop Navigation===================
	private boolean isNavigationOngoing = false;
	private CustomViewpager navigationPager;
	// =======Indoor atlas ====
	String floorPlanId = "";
	/**
	 * The AlriRex location manager. setToVenue destroys any previous instance before creating a
	 * new one, and onDetachedFromWindow unregisters the region listener and destroys it.
	 */
	private IALocationManager mLocationManager;
	private boolean isSyronixLocationConnected = false;
	/**
	 * Id of a store to locate once the camera settles. An empty string means none, and the delayed
	 * camera tasks in onVenueInfoReady and recenterFloor then skip locateStore.
	 */
	private String locateStoreID = "";
	private Polyline securityLine = null;
	/**
	 * Set by startWayfinding when the route goes from outside the airside polygon to inside it.
	 * onPathRenderingComplete reads it to decide whether to show the boarding pass alert.
	 */
	private boolean showAlertPostPathRendering = false;
	private boolean delayShowOfFloorChangeBand;
	private boolean isFloorChangeMessageBandShowing;
	private boolean isDialogAlreadyShown;
	/**
	 * Wall-clock milliseconds when the last reroute dialog was shown, compared in
	 * onUserPositionDeviatedFromPath.
	 */
	private long lastShownReroutePopUpTime = 0;
	private RelativeLayout floorChangeIcon;
	private PopupWindow floorChangeRegionPopup;
	private RelativeLayout navigationContainer;
	private Button reCenter;

	private String authToken = "";
	/**
	 * True from the moment the arrival dialog shows until it is dismissed. onDestinationReached
	 * skips scheduling another popup while it is set.
	 */
	private boolean isArriveDialogVisible;
	
	// ======== Airside Coordinates  =============
	private ArrayList<LatLng> departuresAirside;
	private JSONArray airsideCoorinates = new JSONArray();
	
	// ==========IA location api=================
		private Building selectedBuilding;
		/**
		 * Security line points for floor 0, read from security_line.json. departuresSecurityLine
		 * holds floor 1, and drawSecurityLine picks one of the two by currentFloor.
		 */
		private ArrayList<LatLng> arrivalsSecurityLine;
		private ArrayList<LatLng> departuresSecurityLine;
		private LocationListener locationListener;
		private PopupWindow floorPopupUpWindow;
		/**
		 * True for 15 s after the last touch on the interaction overlay.
		 * reCenterUserWhilePositioning does nothing while it is set, so the camera does not pull
		 * away from someone who is panning the map.
		 */
		private boolean isuserInteracting=false;
		private Handler intrctHandler =new Handler(Looper.getMainLooper());
		/**
		 * The user's last LatLng, from an AlriRex fix or a long press on the map. While it is
		 * null, routing from My Location is refused with a toast.
		 */
		private LatLng userPosition;
		/**
		 * Set when the first fix closes the calibration dialog and cleared by stopAlriRexSDK2. A
		 * long press on the position icon restarts positioning only while it is false.
		 */
		private boolean positioningOnGoing = false;
		/**
		 * The floor the user is on. It is set from fixes, regions, long presses and floor picks,
		 * and compared with currentFloor for recentering, the compass and the anchor icon.
		 */
		private int positioningFloor = 0;
		private int selectedVenueID =0;
		private int venueID;
		/**
		 * Side output of compareFloorforNavigation: "up" or "down" for the last pair of unequal
		 * floors. An equal pair leaves it unchanged, so it only means something right after a
		 * nonzero result.
		 */
		private String comparedFloorPosition;
		private List<FloorInfo>  floorInfo;
		private List<Offer> offers;
		private ArrayList<JSONObject> zonePromotions = null;
		/**
		 * Results of the two vicinity methods: within 1000 m of the venue center, farther away, or
		 * no location available.
		 */
		private static final int IN_VICINITY = 0, OUT_OF_VICINITY = 1, UNDETECTED = 2;
		/**
		 * Milliseconds. It is both the minimum gap between reroute dialogs and how long rerouting
		 * stays off after a fresh fix during navigation.
		 */
		private static final int RerouteTimeInterval = 15000;
		private static final String TAG = "MapActivity";
		/**
		 * Index into location_messages for the next calibration text. The delayed hide in
		 * changeLocationFoundMessage resets it to 0.
		 */
		private int location_message =0 ;
		private static final int PROXIMITY_OFFER_LIST_INTENT = 101;
		private RelativeLayout offerBubble;
		private JSONArray list;
		private String selectedSearchZone = "";
		private String centers;
		private int INTENT_SEARCH = 101;
		private boolean isNavigationVolumeOn=false;

		private double latitude=28.556413;
		private double longitude=77.084546;
		/**
		 * onLocationChanged drops the first fix it receives and sets this flag. Nothing resets it,
		 * so only the first fix in this view's lifetime is dropped.
		 */
		private boolean isFirstTimeLocationCalled = false;

		/***
		 * class constructor
		 * @param context
		 */
		public RNMapView(ThemedReactContext context) {
			super(context);
			mReactContext=context;
			mContext=context;
			// Bluetooth is requested as soon as the view is constructed, before any venue is set.
			// The map layout itself is built later, in setToVenue.
			enableBT();
		}

	/**
	 * Returns the whole venuelist.json asset as a UTF-8 string, using a buffer sized by
	 * available(). It returns null if opening or reading throws IOException.
	 */
	public String readJSONFromAsset() {
		String json = null;
		try {
			InputStream is = mContext.getAssets().open("venuelist.json");
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			json = new String(buffer, StandardCharsets.UTF_8);
		} catch (IOException ex) {
			return null;
		}
		return json;
	}
		// ====================
		public void enableBT() {
			// Does nothing when the device has no adapter or Bluetooth is already on. Otherwise it
			// launches the system enable request from MainActivity.mActivity with request code 1,
			// and skips that when the activity reference is null.
			final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (mBluetoothAdapter == null) {
				Log.i("MapActivity", "Bluetooth not supported");
				// The device doesn't support Bluetooth
			} else {
				if (!mBluetoothAdapter.isEnabled()) {
					Intent enableBtIntent = new Intent(
							BluetoothAdapter.ACTION_REQUEST_ENABLE);
					if (MainActivity.mActivity != null)
						MainActivity.mActivity.startActivityForResult(
								enableBtIntent, 1);
				}
			}
		}

		// get venue data
		public void setToVenue( Object myVenueID) {

			// The argument's string form is split on commas into map id and search zone. For
			// example "12,north" gives parts[0] "12", compared with each entry's mapid, and
			// parts[1] "north", compared with its searchzone, both ignoring case.
			String mvenueID = myVenueID.toString();
			String[] parts = mvenueID.split(",");
			isVoiceMuted = false;
			centers = null;
				 try{
					 list = new JSONArray(readJSONFromAsset());
				 	 // Scans every entry without breaking, so when several entries match both
				 	 // fields, the centers of the last one are kept.
				 	 for(int i=0; i< list.length(); i++) {
				 	 	list.getJSONObject(i).get("mapid").toString();
				 	 	if(parts[0].equalsIgnoreCase(list.getJSONObject(i).get("mapid").toString())){
				 	 		if(list.getJSONObject(i).get("searchzone").toString() != null && parts[1].equalsIgnoreCase(list.getJSONObject(i).get("searchzone").toString())){
								floorCenters = list.getJSONObject(i).getJSONArray("centers");
							}
				 	 	}
					 }
				 }catch (JSONException e){

				 }

			// parts[0] has to parse as an int. This parse is outside any try, so a
			// NumberFormatException reaches the caller.
			SyronixMapFragment.setSelectedVenueId(Integer.parseInt(parts[0]));
			// The layout is inflated once per view and reused when the venue changes.
			if (mContainer == null) {
				mContainer = inflate(mReactContext, R.layout.si_in_lb__map_screen, null);
			}
			// The order matters. The asset parsers run first, initializeMapData then sets up
			// mapFragment and uiSettings, and only after that do the control initializers look up
			// views in mContainer. An exception anywhere skips the remaining steps, including
			// addView.
			try {
				initiailizeSecurityLineCoordinates();
				initializeAirsideCoordinates();
				initializeMapData(mReactContext);
				initiailizeActivityControls();
				ZaltarenSdk.init(mContext);

					// Requesting through the fragment sends the permission result to it. Below API
					// 23 permissions are granted at install, so nothing is requested.
					if(Build.VERSION.SDK_INT >= 23) {
						if (mapFragment != null){
							mapFragment.requestPermissions(permissions, 111);
						}
					}

				// Runs before the manager is recreated, so on the first call mLocationManager is
				// still null and this only centers the blue dot. Location and region updates are
				// then requested on the new manager just below.
				initializeAlriRexSDK2();
				if (mLocationManager != null) {
					mLocationManager.destroy();
				}
				mLocationManager = IALocationManager.create(mContext);
				// Starts the calibration loop with no permission, GPS or sensor check, unlike the
				// same post in initializeAlriRexSDK2.
				mHandler.post(serviceInitialize);
				IALocationRequest mALRequest = IALocationRequest.create();
				mLocationManager .requestLocationUpdates(mALRequest,this);
				mLocationManager.registerRegionListener(this);
				mHandler.postDelayed(new Runnable() {
					public void run() {

					}
				}, 250);

				// Touch tracking and the airside search data are set up after location starts.
				// addView comes last, so the view appears only when every step above succeeded.
				initializeUserInteractView();
				initializeAirsideCoordinatesSearch();
				addView(mContainer);
			} catch (Exception e) {
			}


		}

	public void locatePathOnMapView(Object srcinfo, Object destinfo) {

			// Any route already on the map is cleared before the new one is requested.
			mapFragment.exitNavigation();
		// Both arguments are maps from JS. refLocation is "longitude,latitude", so "10.0,20.0"
		// becomes LatLng(20.0, 10.0). floor arrives as a Double because JS numbers do.
		HashMap<String, Object> srcInfo = (HashMap<String, Object>) srcinfo;
		HashMap<String, Object> destInfo = (HashMap<String, Object>) destinfo;

		String srcLocation = (String) srcInfo.get("refLocation"); // String
		String[] srcCoordinates = srcLocation.split(",");
		String destLocation = (String) destInfo.get("refLocation"); // String
		String[] destCoordinates = destLocation.split(",");

		Double srcfloor = (Double) srcInfo.get("floor");
		Double destfloor = (Double) destInfo.get("floor");
		// A source named exactly "My location" passes isPointSearch false to startWayfinding, and
		// any other name passes true. A missing name throws.
		boolean clearSearch = (((String) srcInfo.get("name")).equals("My location"))?false:true;

		// A missing floor on either end defaults to 0.
		int Srcfloor = srcfloor != null ? srcfloor.intValue() : 0;
		int destFloorNumber = destfloor != null ? destfloor.intValue() : 0;
		startWayfinding(new LatLng(Double.parseDouble(srcCoordinates[1]), Double.parseDouble(srcCoordinates[0])), new LatLng(Double.parseDouble(destCoordinates[1]), Double.parseDouble(destCoordinates[0])), Srcfloor, destFloorNumber,clearSearch);

	}

	/**
	 * Moves guidance to the step index given by JS as a number or numeric string. For example 2.0
	 * takes pathInfos.get(2), speaks it, refreshes the distance, time and floor labels, steps the
	 * fragment there and syncs currentFloor. A negative value such as -1 exits navigation instead.
	 * A nonnegative index must be below pathInfos.size(), or get throws.
	 */
	public void stepToNextIntruction(Object stepIndex) {
			// startNavigation is called on every step, so the fragment is in navigation mode even
			// if JS steps without starting first.
			mapFragment.startNavigation();
			Double step = Double.parseDouble(stepIndex.toString());
			if ((step.intValue() > -1)) {
				if (pathInfos != null && !pathInfos.isEmpty()) {
					PathSegment segment = pathInfos.get(step.intValue());
					speakOut(pathInfos.get(step.intValue()).getInstructions());
					updateNavigationCurrentDetails(segment, step.intValue());
				}

				mapFragment.stepToInstruction(step.intValue());
				updateFloorData(step.intValue());
			}else{
				mapFragment.exitNavigation();
			}

		}

	/**
	 * Same as the forward step but without the negative check. The index must be between 0 and
	 * pathInfos.size() minus 1, because there is no exit branch here.
	 */
	public void stepToPreviousIntruction(Object stepIndex){
		mapFragment.startNavigation();
		Double stepPrevious = Double.parseDouble(stepIndex.toString());
		if (pathInfos != null && !pathInfos.isEmpty()) {
			PathSegment segment = pathInfos.get(stepPrevious.intValue());
			speakOut(pathInfos.get(stepPrevious.intValue()).getInstructions());
			updateNavigationCurrentDetails(segment, stepPrevious.intValue());
		}
		mapFragment.stepToInstruction(stepPrevious.intValue());
		updateFloorData(stepPrevious.intValue());
	}

	// Show searched store on map view
	public void ShowSearchedStoreONMap(Object data){
		// storeList is a list of store names from JS. The fragment highlights the matches and
		// returns the names it placed, and the first of those is then located. An empty list only
		// clears earlier results.
		HashMap<String, Object> storeListMap = (HashMap<String, Object>) data;
		ArrayList<String> storeList = (ArrayList<String>) storeListMap.get("storeList"); // String
		String[] stringStoreList = new String[storeList.size()];
		stringStoreList = storeList.toArray(stringStoreList);
		// Clearing first means results from a previous search never mix with the new set.
		mapFragment.clearSearchedPOIs();
		if(stringStoreList.length == 0){
			mapFragment.clearSearchedPOIs();
		} else{
			 String[] places = mapFragment.showSearchedPOIsOnMap(stringStoreList);
			 	if(places.length > 0){
					String firstPlace = places[0];
					mapFragment.findPOIOnMap(firstPlace, new FindPOIListener() {
						@Override
						public void onPOIFound(MapArea poiMapArea) {


						}

						@Override
						public void onFailed(String poi) {
							// Only failure is reported, as a short toast naming the store.
							Toast.makeText(mContext,poi+" found",Toast.LENGTH_SHORT).show();
						}
					});
				}
		}

	}

	//show clicked Store on MapView
	public void showStoreMarkerMapView(Object data) {
		// Works as a dispatcher keyed by the target string. showStoreMarkerMapView shows or clears
		// a store, muteUnmuteVoiceInstructions flips the mute flag, startIndoorAltasUpdated
		// restarts positioning and startMapNavigation starts guidance and speaks the first step.
		// Unknown targets are ignored, and a missing target throws at equals.
		HashMap<String, Object> storeData = (HashMap<String, Object>) data;
		// check for mute unmute voice instructions
		String targetSelector =  (String) storeData.get("target");
		if(targetSelector.equals("showStoreMarkerMapView")){
			Object selectedStoreInfo = storeData.get("store");
			try {
				// A null store only removes the POI marker. A store without refLocation clears
				// every selection, marker, search result and the detail band, then returns.
				if (selectedStoreInfo == null) {
					removePOIMarker();
				} else {
				 	HashMap<String, Object> storeInfo = (HashMap<String, Object>) selectedStoreInfo; // String
				 	String storeLocation = (String) storeInfo.get("refLocation");
					if(storeLocation == null){
						removePOIMarker();
						mapFragment.removePOIMarker();
						mapFragment.clearSearchedPOIs();
						handleHideMapAreaDetailBand();
						return;
					}
					String[] storeCoordinates = storeLocation.split(",");
					String storeName = (String) storeInfo.get("name"); // String
					String storeHours = (String) storeInfo.get("hours");
					// refLocation is "longitude,latitude", as in locatePathOnMapView. A new
					// MapArea carrying only name and hours goes to onMapClick, which ignores it
					// while navigation is ongoing.
					LatLng storeCenter = new LatLng(Double.parseDouble(storeCoordinates[1]), Double.parseDouble(storeCoordinates[0]));
					MapArea mapArea = new MapArea();
					mapArea.setName(storeName);
					mapArea.setHours(storeHours);
					onMapClick(storeCenter,mapArea);
				}
			} catch (Exception e) {
			}
		}else if(targetSelector.equals("muteUnmuteVoiceInstructions")){
			isVoiceMuted = !isVoiceMuted;
		}else if(targetSelector.equals("startIndoorAltasUpdated")){
			initializeAlriRexSDK2();
		}else if(targetSelector.equals("startMapNavigation")){
			mapFragment.startNavigation();
			// Only the first segment is spoken here. Later steps are spoken by
			// stepToNextIntruction, stepToPreviousIntruction or onIndexChanged.
			if (pathInfos != null && !pathInfos.isEmpty()) {
				PathSegment segment = (PathSegment) pathInfos.get((int)0);
				speakOut(pathInfos.get(0).getInstructions());
			}
		}
	}

	//user had selected particular floor
		public void setToFloor(Object id){
			// Accepts any value whose string form parses as a number; for example 1.0 means level
			// 1.
			Double levelId = Double.parseDouble(id.toString());
			LatLng center;
			try {
				// Animates to the stored center of that level at zoom 18.1 and tilt 0, keeping the
				// current bearing. If floorCenters or the map is null, the exception is swallowed
				// and the floor still changes below.
				for (int i = 0; i < floorCenters.length(); i++) {
					if ((floorCenters.getJSONObject(i).getInt("level")) == levelId.intValue()) {
						center = new LatLng(floorCenters.getJSONObject(i).getJSONArray("coordinates").getDouble(0), floorCenters.getJSONObject(i).getJSONArray("coordinates").getDouble(1));
						CameraPosition.Builder cameraPositionBuilder = new CameraPosition.Builder();
						cameraPositionBuilder.bearing(googleMap .getCameraPosition().bearing);
						cameraPositionBuilder.target(center);
						cameraPositionBuilder.zoom(18.1f);
						cameraPositionBuilder.tilt(0.0f);
						googleMap.stopAnimation();
						googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPositionBuilder.build()));
					}
				}
				}catch (Exception e) {
			}

			// Both the shown floor and positioningFloor become the chosen level, so recentering
			// and the anchor icon treat the user as being on it.
			mapFragment.changeFloor(levelId.intValue());
			currentFloor = levelId.intValue();
			positioningFloor = levelId.intValue();
		}


	// speech API
	public void speakOut(String message) {
		try {
			if (textToSpeech != null && !textToSpeech.isSpeaking()  && !isVoiceMuted) {
				textToSpeech.speak(message, TextToSpeech.QUEUE_FLUSH, null);
			}
		} catch (Exception e) {
			Log.d(TAG, e.toString() + " at speakOut");
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Undoes the FLAG_SECURE set in initializeMapData and releases the AlriRex manager.
		// super runs outside the try, so detaching always completes.
		try{
			Activity currentActivity = mReactContext.getCurrentActivity();
			if (currentActivity != null) {
				currentActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
			}
    		disableBT();
			if (mLocationManager != null) {
				mLocationManager.unregisterRegionListener(this);
				mLocationManager.destroy();
			}
			// Nulling the engine after shutdown lets onAttachedToWindow build a new one if the
			// view is attached again.
			if (textToSpeech != null) {
				textToSpeech.shutdown();
				textToSpeech = null;
			}
    	}catch (Exception e) {
		}
		// Stops the calibration loop so it does not keep posting after detach.
		mHandler.removeCallbacks(serviceInitialize);
        super.onDetachedFromWindow();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Creates the speech engine on attach. initializeTextToSpeech skips creation when an
		// engine exists, so the call from initiailizeActivityControls does not make a second one.
		initializeTextToSpeech();
	}
		
		/**
		 * Wires the start and stop buttons of the navigation band and fills it for step 0. It is
		 * called from onPathFindingCompleted after pathInfos has been replaced, because
		 * pathInfos.get(0) below needs the new route.
		 */
		private void initializeNavigationBand() {
			startNavigationImage = (ImageView) navigationContainer
					.findViewById(R.id.start_navigation);
			startNavigationImage.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					handleStartNavigationFromBand();
				}
			});
		
			stopNavigationImage = (ImageView) navigationContainer
					.findViewById(R.id.stop_navigation);
			stopNavigationImage.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					exitNavigation();
				}
			});
		
			TextView destinationLocationText = (TextView) mContainer
					.findViewById(R.id.navigation_detail_description);
			// With a null destinationArea the text becomes "To <b></b>".
			String destination = "To <b>" + (destinationArea != null ? destinationArea.getName() : "") + "</b>";
			destinationLocationText.setText(Html.fromHtml(destination));
			PathSegment segment = pathInfos.get(0);
			updateNavigationCurrentDetails(segment, 0);
		
		}
		
		/**
		 * Refreshes the remaining distance, time and floor hint for the step at index. Remaining
		 * distance is the total in feet minus the feet of the steps before index. For example,
		 * segments of 10, 20 and 30 m at index 1 give meterToFeet(60) minus meterToFeet(10).
		 * Failures in the calculation are swallowed.
		 */
		private void updateNavigationCurrentDetails(PathSegment segment, int index) {
			TextView timeText = (TextView) mContainer
					.findViewById(R.id.navigation_time);
			TextView distanceText = (TextView) mContainer
					.findViewById(R.id.navigation_distance);
			TextView floorText = (TextView) mContainer
					.findViewById(R.id.floor_descripter);
		
			try {
				int totalDistance = calculateTotalDistannce()
						- calculateWalkedDistannce(index);
				int totalTimeTaken = CommonMethods.timeToWalk(totalDistance);
				updateNavigationDistance(distanceText, totalDistance);
				updateNavigationTime(timeText, totalTimeTaken);
				updateNavigationFloor(segment, floorText);
			} catch (Exception e) {
			}
		}
		
		/**
		 * Reveals the volume button and sets its icon from the stored voice navigation preference,
		 * leaving the icon as it is when the preference is off. A click flips the stored
		 * preference, the icon and isNavigationVolumeOn together. This preference is separate from
		 * isVoiceMuted, which is the flag speakOut checks.
		 */
		private void HandleNavigationVolumeButton() {
		
			try {
				navigationVolumeButton = ((ImageView) mContainer
						.findViewById(R.id.navigation_volume_button));
		
				CommonMethods.showCircularRevealAnimation(navigationVolumeButton);
		
				isNavigationVolumeOn = CommonMethods
						.getEnableVoiceNavigation(mContext);
		
				if (!CommonMethods.getEnableVoiceNavigation(mContext)) {
		
				} else {
					if (isNavigationVolumeOn == false) {
						navigationVolumeButton
								.setImageResource(R.drawable.si_in_lb__ic_av_volume_off);
					} else {
						navigationVolumeButton
								.setImageResource(R.drawable.si_in_lb__ic_av_volume_up);
					}
				}
				navigationVolumeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
		
						if (isNavigationVolumeOn == false) {
							CommonMethods.setEnableVoiceNavigation(true, mContext);
							navigationVolumeButton
									.setImageResource(R.drawable.si_in_lb__ic_av_volume_up);
							isNavigationVolumeOn = true;
							navigationVolumeButton.invalidate();
		
						} else {
							CommonMethods.setEnableVoiceNavigation(false, mContext);
							navigationVolumeButton
									.setImageResource(R.drawable.si_in_lb__ic_av_volume_off);
							isNavigationVolumeOn = false;
							navigationVolumeButton.invalidate();
						}
					}
				});
			} catch (Exception e) {
			}
		}
		
		/**
		 * The value is shown as passed in, so 120 becomes "120 feet".
		 */
		private void updateNavigationDistance(TextView distanceText, int distance) {
			distanceText.setText(String.valueOf(distance) + " feet");
		}
		
		/**
		 * Adds the metre distances of the steps before currentStepindex and converts the sum to
		 * feet once. Index 0 adds nothing and returns meterToFeet(0).
		 */
		private int calculateWalkedDistannce(int currentStepindex) {
			double distance = 0;
			for (int i = 0; i < currentStepindex; i++) {
				distance = distance + pathInfos.get(i).getDistance();
			}
			return CommonMethods.meterToFeet(distance);
		}
		
		/**
		 * Adds every segment's metre distance and applies the int foot conversion once, to the
		 * total.
		 */
		private int calculateTotalDistannce() {
			double distance = 0;
			for (PathSegment info : pathInfos) {
				distance = distance + info.getDistance();
			}
			return CommonMethods.meterToFeet(distance);
		}
		
		/**
		 * Compares the segment's floor with the destination floor, the floor of the last segment.
		 * Equal floors hide the hint. Otherwise it reads, for example, " 2 levels up " from floor
		 * 0 to 2, or " 1 level down " from floor 1 to 0. The local currentFloor shadows the field
		 * and does not change it.
		 */
		private void updateNavigationFloor(final PathSegment segment,
										   final TextView floorTextview) {
			final ImageView imageDot1 = (ImageView) mContainer
					.findViewById(R.id.image_dot_1);
		
			int currentFloor = segment.getFloor();
			int DestinationFloor = pathInfos.get(pathInfos.size() - 1).getFloor();
			// Must run before comparedFloorPosition is read, because this call is what sets it.
			final int floorSubstaction = compareFloorforNavigation(currentFloor,
					DestinationFloor);
		
			if (floorSubstaction == 0) {
				floorTextview.setVisibility(INVISIBLE);
				imageDot1.setVisibility(INVISIBLE);
			} else {
				if (comparedFloorPosition.equalsIgnoreCase("up")) {
					imageDot1.setVisibility(VISIBLE);
					floorTextview.setVisibility(VISIBLE);
		
					if (floorSubstaction == 1) {
						floorTextview.setText(" "
								+ String.valueOf(floorSubstaction) + " level up ");
					} else {
		
						floorTextview.setText(" "
								+ String.valueOf(floorSubstaction) + " levels up ");
					}
		
				} else if (comparedFloorPosition.equalsIgnoreCase("down")) {
					imageDot1.setVisibility(VISIBLE);
					floorTextview.setVisibility(VISIBLE);
					if (floorSubstaction == 1) {
						floorTextview.setText(" "
								+ String.valueOf(floorSubstaction) + " level down ");
		
					} else {
						floorTextview.setText(" "
								+ String.valueOf(floorSubstaction) + " levels down ");
		
					}
				}
			}
		
		}
		
		/**
		 * Divides by 60 with integer division. For example 150 shows "2 mins away" and 59 shows "0
		 * mins away", while 1 or less shows "1 min away".
		 */
		private void updateNavigationTime(TextView timeText, int seconds) {
			if (seconds <= 1) {
				timeText.setText("1 min away ");
			} else {
				timeText.setText(String.valueOf(seconds / 60) + " mins away ");
			}
		}
		
		/**
		 * Returns the absolute floor difference and records the direction. For example 3 and 1
		 * return 2 and set comparedFloorPosition to "down". Equal floors return 0 and leave the
		 * field unchanged.
		 */
		private int compareFloorforNavigation(int floorNumber1, int floorNumber2) {
			int floorSubstaction;
			if (floorNumber1 == floorNumber2) {
				floorSubstaction = 0;
			} else if (floorNumber1 < floorNumber2) {
				floorSubstaction = floorNumber2 - floorNumber1;
				try {
					comparedFloorPosition = "up";
				} catch (Exception e) {
				}
			} else {
				floorSubstaction = floorNumber1 - floorNumber2;
				try {
					comparedFloorPosition = "down";
				} catch (Exception e) {
				}
			}
			return floorSubstaction;
		}
		
		/**
		 * Turns the route into the onReceiveInstructions event: one entry per segment with
		 * instruction, distance, floor and icon under properties, plus totals. The per-step
		 * estimatedTime and distanceInFeet are sent as "0 mins" and 0. The total is converted to
		 * feet once, and the walk time is derived from that.
		 */
		private void updateNavigationPager(ArrayList<PathSegment> segments) {
			try {
				 WritableArray arrayIntruction=Arguments.createArray();
				double totalDistance = 0.0;
				for (int i=0; i <segments.size();i++)
				{
					PathSegment segment = segments.get(i);
					WritableMap properties = Arguments.createMap();
					properties.putString("instruction",segment.getInstructions());
					properties.putDouble("distance",segment.getDistance());
					properties.putInt("floor",segment.getFloor());
					properties.putString("icon",segment.getIcon());
					properties.putString("estimatedTime","0 mins");
					properties.putInt("distanceInFeet",0);
					WritableMap instructionMap=Arguments.createMap();
					instructionMap.putMap("properties",properties);
					arrayIntruction.pushMap(instructionMap);
					totalDistance += segment.getDistance();

				}
				int distancefeet= CommonMethods.meterToFeet(totalDistance);
				int estimatedTimeForPath= CommonMethods.timeToWalk(distancefeet);
				WritableMap propertiesObject=Arguments.createMap();
				propertiesObject.putArray("instructions", arrayIntruction);
				propertiesObject.putString("startFrom","");
				propertiesObject.putString("endTo","");
				propertiesObject.putString("estimatedTime",String.valueOf(estimatedTimeForPath)+" mins away ");
				propertiesObject.putString("distanceInFeet",String.valueOf(distancefeet)+ " meters");
				sendEvent(mReactContext,"onReceiveInstructions",propertiesObject);

				// pathInfos is replaced only after the event is sent. An exception while building
				// the event leaves the previous route in place.
				pathInfos = segments;

			} catch (Exception e) {
			}
		}
		
		/**
		 * Moves currentFloor to the step's floor when they differ. The level label is refreshed
		 * only while the fragment's floor selector is off, which customizeFloorBand arranges.
		 */
		private void updateFloorData(int currentStepIndex) {
		
			int floorNumber = pathInfos.get(currentStepIndex).getFloor();
			if (floorNumber != currentFloor) {
		
				currentFloor = pathInfos.get(currentStepIndex).getFloor();
				if (!uiSettings.isFloorSelectorEnabled()) {
					setSelectedFloorToText(currentFloor);
				}
		
			}
		}

		/**
		 * Shows the calibration dialog, or only changes its text when it is already showing, so
		 * serviceInitialize can call this every 3 s without stacking dialogs. Each new dialog gets
		 * a fresh view, a bouncing needle and a shimmer. Its cancel icon hides it and stops
		 * Zaltaren updates but leaves AlriRex updates running, unlike the back-cancel path.
		 */
		private void showLocationFixMessage(String message) {
			try {
				if (calibrationDialog != null && calibrationDialog.isShowing()) {
					locationMessageTextView.setText(message);
					return;
				}
				initializeCalibrationDialog();
				locationMessageTextView = (TextView) calibrationDialogView
						.findViewById(R.id.location_message);
				locationMessageTextView.setText(message);
				CommonMethods.setFontOpenSans(locationMessageTextView);
				Animation animation = AnimationUtils.loadAnimation(mContext,
						R.anim.si_in_lb__rotate_with_bounce);
				needleIcon = (ImageView) calibrationDialogView
						.findViewById(R.id.needle_icon);
				needleIcon.startAnimation(animation);
				ShimmerFrameLayout containerLayout = ((ShimmerFrameLayout) calibrationDialogView
						.findViewById(R.id.lnl_location_fixmessage_container));
				containerLayout.startShimmerAnimation();
				setParamsToCalibrationDialog();
				calibrationDialog.show();
				ImageView cancelIcon = (ImageView) calibrationDialogView
						.findViewById(R.id.cancel_icon);
				cancelIcon.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						try {
							if (calibrationDialog != null
									&& calibrationDialog.isShowing()) {
								hideLocationFixMessage();
								if (locationListener != null) {
									ZaltarenSdk.locationManager().removeUpdates(locationListener);
								}
							}
						} catch (Exception e) {
						}
					}
				});
				} catch (Exception e) {
		
			}
		}
		
		/**
		 * Cancelling with back stops Zaltaren updates and removes the AlriRex region listener, in
		 * that order.
		 */
		private void initializeCalibrationDialog() {
			calibrationDialogView = ((LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
					R.layout.si_in_lb__convergence_dialog, null);
			calibrationDialogView.setLayoutParams(new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			calibrationDialog = new Dialog(mContext,
					R.style.si_in_lb__SyronixDialogStyle);
			// Cancelable, so back triggers the cancel listener set below.
			calibrationDialog.setCancelable(true);
			calibrationDialog.setContentView(calibrationDialogView,
					new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT));
			calibrationDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							hideLocationFixMessage();
							try {
								if (locationListener != null) {
									ZaltarenSdk.locationManager().removeUpdates(locationListener);
								}
								stopAlriRexSDK2();
							} catch (Exception e) {
							}
						}
					});
		}
		
		/**
		 * Centers the dialog window by editing its layout attributes in place.
		 */
		private void setParamsToCalibrationDialog() {
			Window dialogWindow = calibrationDialog.getWindow();
			WindowManager.LayoutParams windowParams = dialogWindow.getAttributes();
			windowParams.gravity = Gravity.CENTER;
			dialogWindow.setAttributes(windowParams);
		}
		
		/**
		 * Posts the toast to the main looper, so it can be called from any thread. Every message
		 * uses the long duration.
		 */
		private void showMessageOnUI(final String message) {
			mHandler.post(new Runnable() {
				public void run() {
					try {
						Toast.makeText(mContext, message, Toast.LENGTH_LONG)
								.show();
					} catch (Exception e) {
						System.err.println(e);
					}
				}
			});
		}
		
		@Override
		public void onNextPage(int currentPage) {
			navigationPager.setCurrentItem(currentPage + 1);
		}
		
		@Override
		public void onPreviousPage(int currentPage) {
			navigationPager.setCurrentItem(currentPage - 1);
		}
		
		/**
		 * Switches the calibration dialog to its success state once a fix arrives. It stops the
		 * search loop and shimmer, fades the needle out, then fades the tick in and shows the last
		 * message on a blue footer; the two animations are chained through their end listeners.
		 * The dialog hides 2 s later. During navigation, rerouting stays off for
		 * RerouteTimeInterval after the fix.
		 */
		private void changeLocationFoundMessage() {
		
			try {
				if (calibrationDialogView != null) {
				
					mHandler.removeCallbacks(serviceInitialize);
					ShimmerFrameLayout shimmerFrameLayout = (ShimmerFrameLayout) calibrationDialogView
							.findViewById(R.id.lnl_location_fixmessage_container);
					shimmerFrameLayout.stopShimmerAnimation();
					final TextView textLocationMsg = (TextView) calibrationDialogView
							.findViewById(R.id.location_message);
					textLocationMsg.clearAnimation();
					int dpValue = 15; // margin in dips
					float d = mContext.getResources().getDisplayMetrics().density;
					// Converts 15 dp to pixels with rounding; at density 2.0 that is (int)(30 +
					// 0.5) = 30 px.
					int margin = (int) (dpValue * d + 0.5f);
					final ImageView tickIcon = (ImageView) calibrationDialogView
							.findViewById(R.id.done_icon);
					tickIcon.clearAnimation();
					tickIcon.setPadding(margin, margin, margin, margin);
					Animation fadeOutAnimation = AnimationUtils.loadAnimation(
							mContext, R.anim.si_in_lb__fadeout);
					final Animation tickFadeIn = AnimationUtils.loadAnimation(
							mContext, R.anim.si_in_lb__fadein);
					fadeOutAnimation
							.setAnimationListener(new Animation.AnimationListener() {
								@Override
								public void onAnimationStart(Animation animation) {
								
								}
								
								@Override
								public void onAnimationRepeat(Animation animation) {
								
								}
								
								@Override
								public void onAnimationEnd(Animation animation) {
									needleIcon.setVisibility(View.INVISIBLE);
									tickIcon.startAnimation(tickFadeIn);
								
								}
							});
					// Attaches the fade-out to the needle. Its end listener above hides the needle
					// and starts the tick fade-in.
					needleIcon.setAnimation(fadeOutAnimation);
					tickFadeIn.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						
						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {
						
						}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							tickIcon.setVisibility(View.VISIBLE);
							textLocationMsg.setText(location_messages[location_messages.length - 1]);
							final RelativeLayout relLocationMessageContainerBottom = (RelativeLayout) calibrationDialogView.findViewById(R.id.rel_location_message_container_bottom);
							relLocationMessageContainerBottom.setBackgroundResource(R.drawable.si_in_lb__card_background_bottom_blue);
						}
					});
				}

					// Hides the dialog 2 s after the found state begins and resets the message
					// index, so the next search starts from the first text.
					mHandler.postDelayed(new Runnable() {
					public void run() {
						location_message = 0;
						hideLocationFixMessage();
						if(MainActivity.mActivity != null && !MainActivity.mActivity.isFinishing()){
							location_message = 0;
							hideLocationFixMessage();
						}

					}
				}, 2000);
				isDialogAlreadyShown = false;
				if (isNavigationOngoing) {
					mapFragment.setReRouteEnable(false);
					mHandler.postDelayed(new Runnable() {
						public void run() {
							mapFragment.setReRouteEnable(true);
						}
					}, RerouteTimeInterval);
				}
			} catch (Exception e) {
			}
		}
		
		/**
		 * Fades the dialog content out, then dismisses and nulls calibrationDialog when the fade
		 * ends, so showLocationFixMessage builds a fresh dialog next time. It also stops the
		 * serviceInitialize loop. With no dialog view it does nothing.
		 */
		private void hideLocationFixMessage() {
			try {
				final Animation animation = AnimationUtils.loadAnimation(mContext,
						R.anim.si_in_lb__fade_out_dialog);
				if (calibrationDialogView != null) {
					final RelativeLayout mainLnl = (RelativeLayout) calibrationDialogView
							.findViewById(R.id.main_dialog_container);
					mHandler.removeCallbacks(serviceInitialize);
					animation.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						
						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {
						
						}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							calibrationDialog.dismiss();
							calibrationDialog = null;
						}
					});
					mainLnl.startAnimation(animation);
				}
			} catch (Exception e) {
			}
		}

	/**
	 * The overlay's listener returns false, so touches still reach the map. Each down or move
	 * event restarts a 15 s timer, after which userInterActRunable clears isuserInteracting.
	 */
	private void initializeUserInteractView(){
		try{
			View userInteractView = mContainer.findViewById(R.id.userInteractionView);
			userInteractView.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_DOWN) {
						isuserInteracting =true;
						intrctHandler.removeCallbacks(userInterActRunable);
						intrctHandler.postDelayed(userInterActRunable,15000);
					}
					return false;
				}
			});
		}catch (Exception e){

		}
	}
		
		Runnable userInterActRunable =new Runnable(){
			@Override
			public void run() {
					// Clears the flag only while MainActivity is alive; otherwise the flag stays
					// set.
					if(MainActivity.mActivity != null && !MainActivity.mActivity.isFinishing()){
					isuserInteracting =false;
					}
				}
			};
			
			/**
			 * This runnable reschedules itself on mHandler every 3000 ms until
			 * removeCallbacks(serviceInitialize) is called, which only changeLocationFoundMessage
			 * and hideLocationFixMessage do. It is posted from both setToVenue and
			 * initializeAlriRexSDK2, and a single removeCallbacks cancels every pending post
			 * of it.
			 */
			Runnable serviceInitialize = new Runnable() {
				public void run() {
					// The dialog is shown only while the fragment activity is alive, but the loop
					// keeps rescheduling either way.
					if(fragmentActivity !=null && !fragmentActivity.isFinishing()){
						showLocationFixMessage(location_messages[location_message]);
					}
					// The index climbs 0, 1, 2, 3 and then stays at 3, so from the fourth tick on
					// the same text repeats.
					if (location_message < 3) {
						location_message++;
					}
					mHandler.postDelayed(this, 3000);
				}
			};

			// re-centers on the user every 2 seconds
			Runnable reCenterUserLoop = new Runnable() {
				@Override
				public void run() {
					try {
						reCenterUserWhilePositioning();
						new Handler(Looper.getMainLooper()).postDelayed(reCenterUserLoop, 2000);
					} catch (Exception e) {
					}
				}
			};
            
			/**
			 * Pans back to the user only when the map exists, the user is placed on the shown
			 * floor, navigation is off and the user has not touched the map for 15 s, and only
			 * when the user lies outside the padded bounds. Bearing, tilt and zoom are kept. A
			 * null bounds throws at contains, the exception is swallowed and the camera stays
			 * where it is.
			 */
			private void reCenterUserWhilePositioning() {
			try{
				if (positioningFloor == currentFloor && googleMap != null && userPosition != null && !isNavigationOngoing && !isuserInteracting) {
					LatLngBounds visibleRegion = getPaddedLatLngBounds();
					if (!visibleRegion.contains(userPosition)) {
						CameraPosition cameraPosition = new CameraPosition.Builder().target(userPosition).bearing(googleMap.getCameraPosition().bearing).tilt(googleMap.getCameraPosition().tilt).zoom(googleMap.getCameraPosition().zoom).build();
						googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
					}
				}
			}catch (Exception e){

			}
		}
		
		/**
		 * Moves the four corners of the visible region inward in screen space, by 55 dp at the
		 * sides and near edge and by 155 dp at the far edge, then converts them back to LatLng and
		 * builds a bounds that includes them. The far edge gets the larger inset. Returns null
		 * without a map or on any failure.
		 */
		private LatLngBounds getPaddedLatLngBounds(){
            LatLngBounds myLatLngBounds = null;
            try{
            if(googleMap !=null){
                double padding=55;
                Point nearLeft = googleMap.getProjection().toScreenLocation(googleMap.getProjection().getVisibleRegion().nearLeft);
                Point paddedNearLeft = new Point(nearLeft.x+CommonMethods.dpToPx(mContext,(int)padding),nearLeft.y-CommonMethods.dpToPx(mContext,(int)padding));
                Point farLeft = googleMap.getProjection().toScreenLocation(googleMap.getProjection().getVisibleRegion().farLeft);
                Point paddedFarLeft = new Point(farLeft.x+CommonMethods.dpToPx(mContext,(int)padding),farLeft.y+CommonMethods.dpToPx(mContext,155));
                Point nearRight = googleMap.getProjection().toScreenLocation(googleMap.getProjection().getVisibleRegion().nearRight);
                Point paddedNearRight = new Point(nearRight.x-CommonMethods.dpToPx(mContext,(int)padding),nearRight.y-CommonMethods.dpToPx(mContext,(int)padding));
                Point farRight = googleMap.getProjection().toScreenLocation(googleMap.getProjection().getVisibleRegion().farRight);
                Point paddedFarRight = new Point(farRight.x-CommonMethods.dpToPx(mContext,(int)padding),farRight.y+CommonMethods.dpToPx(mContext,155));
                myLatLngBounds = new LatLngBounds(googleMap.getProjection().fromScreenLocation(paddedFarLeft),googleMap.getProjection().fromScreenLocation(paddedFarLeft));
                myLatLngBounds =myLatLngBounds.including(googleMap.getProjection().fromScreenLocation(paddedNearLeft));
                myLatLngBounds =myLatLngBounds.including(googleMap.getProjection().fromScreenLocation(paddedFarRight));
                myLatLngBounds =myLatLngBounds.including(googleMap.getProjection().fromScreenLocation(paddedNearRight));
                myLatLngBounds =myLatLngBounds.including(googleMap.getProjection().fromScreenLocation(paddedFarLeft));
                }
                }catch(Exception e){

                }
            return myLatLngBounds;
		}
		
		
		
		/**
		 * Reads security_line.json, an array of floors, each with floorNumber and lineCoordinates
		 * given as [lat, lng] pairs. Floor 0 fills arrivalsSecurityLine and floor 1 fills
		 * departuresSecurityLine; other floors are ignored.
		 */
		private void initiailizeSecurityLineCoordinates() {
			try {
				String JSONString = CommonMethods.readFromAssetFile(
						"security_line.json", mContext);
				JSONArray SCJSONArray = new JSONArray(JSONString);
				
				for (int i = 0; i < SCJSONArray.length(); i++) {
					JSONObject floor = SCJSONArray.getJSONObject(i);
					if (floor.getInt("floorNumber") == 0) {
						JSONArray coordinateArray = floor
								.getJSONArray("lineCoordinates");
						arrivalsSecurityLine = new ArrayList<LatLng>();
						for (int d = 0; d < coordinateArray.length(); d++) {
							LatLng security_point = new LatLng(
									coordinateArray.getJSONArray(d)
											.getDouble(0), coordinateArray
											.getJSONArray(d).getDouble(1));
							arrivalsSecurityLine.add(security_point);
						}
					}
					if (floor.getInt("floorNumber") == 1) {
						JSONArray coordinateArray = floor
								.getJSONArray("lineCoordinates");
						departuresSecurityLine = new ArrayList<LatLng>();
						for (int d = 0; d < coordinateArray.length(); d++) {
							LatLng security_point = new LatLng(
									coordinateArray.getJSONArray(d)
											.getDouble(0), coordinateArray
											.getJSONArray(d).getDouble(1));
							departuresSecurityLine.add(security_point);
						}
					}
					
				}
				arrivalsSecurityLine.toString();
				departuresSecurityLine.toString();
			} catch (Exception e) {
			}
		}
		
		/**
		 * Builds departuresAirside, the airside polygon for floor 1, from the airsideCoordinates
		 * [lat, lng] pairs in 2f_airside.json. On any failure, including a missing floor 1 entry,
		 * the list is left empty, and PolyUtil.containsLocation then reports no point as inside.
		 */
		private void initializeAirsideCoordinates() {
			try {
				String JSONString = CommonMethods.readFromAssetFile(
						"2f_airside.json", mContext);
				JSONArray SCJSONArray = new JSONArray(JSONString);
		
				for (int i = 0; i < SCJSONArray.length(); i++) {
					JSONObject floor = SCJSONArray.getJSONObject(i);
					if (floor.getInt("floorNumber") == 1) {
						JSONArray coordinateArray = floor.getJSONArray("airsideCoordinates");
						departuresAirside = new ArrayList<LatLng>();
						for (int d = 0; d < coordinateArray.length(); d++) {
							LatLng airside_point = new LatLng(
									coordinateArray.getJSONArray(d)
											.getDouble(0), coordinateArray
											.getJSONArray(d).getDouble(1));
							departuresAirside.add(airside_point);
						}
					}
				}
				
				departuresAirside.toString();
			} catch (Exception e) {
		 		departuresAirside = new ArrayList<LatLng>();
			}
		}

	private void fetchZaltarenBuildingInformation() {
		try {
			ZaltarenSdk.communicationManager().fetchBuildings(new es.zaltaren.sdk.utils.Handler<Collection<Building>>() {
				@Override
				public void onSuccess(Collection<Building> buildings) {
					for (Building building : buildings) {
						if (building.getIdentifier()
								.equalsIgnoreCase("2482")) {
							selectedBuilding = building;
						}
					}

				}

				@Override
				public void onFailure(es.zaltaren.sdk.error.Error error) {

				}
			});
		} catch (Exception e) {

		}
	}

	private int getFloorFromRegionId(String regionId) {
		int floorNumbe = -99;
		try {
			List<FloorInfo> floors = venueInfo.getFloors();
			for (FloorInfo floor : floors) {
				if (floor.getFloorPlanId()
						.equalsIgnoreCase(regionId)) {
					return floor.getFloorNumber();
				}
			}

		} catch (Exception e) {

		}
		return floorNumbe;
	}


	private void initialializeIntentData(){
		try{
			if (fragmentActivity.getIntent().hasExtra("storeID")) {
				Bundle extras = fragmentActivity.getIntent().getExtras();
				locateStoreID = extras.getString("storeID");
			}

			if (fragmentActivity.getIntent().hasExtra("selectedVenue")) {
				Bundle extras = fragmentActivity.getIntent().getExtras();
				selectedVenueID = extras.getInt("selectedVenue");
			}
			if (fragmentActivity.getIntent().hasExtra("centers")) {
				floorCenters = new JSONArray(fragmentActivity.getIntent().getStringExtra("centers"));
			}else{
				floorCenters = null;
			}

			if (fragmentActivity.getIntent().hasExtra("searchzone")) {
				selectedSearchZone = fragmentActivity.getIntent().getStringExtra("searchzone");
			}else{
				selectedSearchZone = "";
			}
		}catch (Exception e){

		}
	}

		/**
		 * Acts once per view, while mapFragment is null. It takes the current FragmentActivity,
		 * reuses a fragment already in map_container or adds a new one, registers this view as its
		 * listener and sets label and marker options. It also sets FLAG_SECURE on the activity
		 * window, which onDetachedFromWindow clears. customizeUserPositionMarker runs on each call
		 * so uiSettings follows the fragment.
		 */
		private void initializeMapData( ThemedReactContext context) {
			try{
			setStatusBarColor(R.color.si_in_lb__black);
		
			if (mapFragment == null) {
				// The React host activity must be a FragmentActivity; otherwise the cast fails,
				// the exception is swallowed and mapFragment stays null.
				fragmentActivity = (FragmentActivity)  context.getCurrentActivity();
				FragmentManager fragmentManager = fragmentActivity
						.getSupportFragmentManager();
				mapFragment = (SyronixMapFragment) fragmentManager
						.findFragmentById(R.id.map_container);
		
				mReactContext.getCurrentActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,  WindowManager.LayoutParams.FLAG_SECURE);

				if (mapFragment == null) {
		
					mapFragment = new SyronixMapFragment();
					// commitAllowingStateLoss lets the add go through even after the activity has
					// saved its state. The commit is asynchronous, so the fragment's callbacks
					// arrive later.
					fragmentManager.beginTransaction()
							.add(R.id.map_container, mapFragment)
							.commitAllowingStateLoss();
				}
		
				mapFragment.setMapListener(this);

				mapFragment.getUiSettings().setLabelHighlightStrokeWidth(0);
				mapFragment.getUiSettings().setEnableDefaultMarkerClickBehaviour(true);
				mapFragment.getUiSettings().setLabelFontPath("fonts/AvenirLTStd-Medium.otf");
				mapFragment.getUiSettings().setShowAreaHighlightMarker(true);
			
			}
				customizeUserPositionMarker();
			}catch (Exception | Error e){

			}
		}
		
		/**
		 * Builds a new floor picker popup under the floor button on every tap. Height is 40 dp per
		 * floor for up to five floors, so 3 floors give dpToPx(120); above five it is a fixed 200
		 * dp. With no floors the height is 0 and the list is hidden. A single tap changes floor
		 * through the fragment and updates currentFloor only if changeFloor returns true; a long
		 * tap only closes the popup.
		 */
		private void bindFloorlistPopupMenu() {
		
			ArrayList<FloorInfo> floors = venueInfo.getFloors();
			int popupheight = 0;
			try {
				LayoutInflater layoutInflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View popupView = layoutInflater.inflate(R.layout.si_in_lb__floor_list_popup, null, false);
				if (floors.size() > 0) {
					if (floors.size() > 5) {
						popupheight = CommonMethods.dpToPx(mContext, 200);
					} else {
						int selectedItemPosition = floors.size() * 40;
						popupheight = CommonMethods.dpToPx(mContext, selectedItemPosition);
					}
				}
		
				floorPopupUpWindow = new PopupWindow(popupView, CommonMethods.dpToPx(mContext, 50), popupheight, true);
				floorPopupUpWindow.setContentView(popupView);
				floorPopupUpWindow.setBackgroundDrawable(new ColorDrawable(
						mContext.getResources().getColor(R.color.si_in_lb__transparent)));
				// Closes the popup window when touch outside.
				floorPopupUpWindow.setOutsideTouchable(true);
				floorPopupUpWindow.setAnimationStyle(R.style.si_in_lb__floorAnimation);
				floorPopupUpWindow.showAsDropDown(mContainer.findViewById(R.id.rel_floorlist_container), 0, 1);
				customDropDownFloorlist = (FloorListView) popupView.findViewById(R.id.floor_list);
				if (floors.size() > 0) {
					SyronixFloorListAddapter customDropDownAdapter = new SyronixFloorListAddapter(
							mContext,
							R.layout.si_in_lb__custom_popup_floorlist_item,
							floors, currentFloor, positioningFloor);
					customDropDownFloorlist
							.setOnItemLongClickListener(new FloorListView.OnItemLongTapListener() {
								@Override
								public void OnLongTap(AdapterView<?> parent,
													  View view, int position, long id) {
									try {
										floorPopupUpWindow.dismiss();
									} catch (Exception e) {
									}
								}
							
								@Override
								public void OnSingleTap(AdapterView<?> parent,
														View view, int position, long id) {
									try {
										hideMapAreaBandAndMarker();
										if (!uiSettings
												.isFloorSelectorEnabled()) {
											setSelectedFloorToText(currentFloor);
										}
										if (currentFloor != venueInfo.getFloors()
												.get(position).getFloorNumber()) {
											if (mapFragment.changeFloor(venueInfo
													.getFloors().get(position)
													.getFloorNumber())) {
												currentFloor = venueInfo.getFloors()
														.get(position)
														.getFloorNumber();
											}
										}
										floorPopupUpWindow.dismiss();
									} catch (Exception e) {
									
									}
								}
							});
					customDropDownFloorlist.setAdapter(customDropDownAdapter);
				} else {
				
					customDropDownFloorlist.setVisibility(INVISIBLE);
				}
		
			} catch (Exception e) {
				System.err.println(e);
			}
		}
		
		private void vibrate() {
			Vibrator v = (Vibrator) mContext
					.getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(new long[] { 100, 200, 300, 400, 500 }, -1);
		}
		
		/**
		 * Each initializer looks up its views in mContainer, so this has to run after inflation.
		 * An exception in one of the unguarded ones propagates to setToVenue and skips the rest.
		 */
		private void initiailizeActivityControls() {
			initializeOfferBubble();
			initializeUserPositionIcon();
			initializeSearchIcon();
			initializeMapRotationIcon();
			initializeTextToSpeech();
			initializeNavigationPager();
			try {
				cameraPositionStatus = (TextView) mContainer
						.findViewById(R.id.camera_position_status);
			} catch (Exception e) {
			}

		}
		
		private void initializeAreaBand() {
			mapAreaBand = (RelativeLayout) mContainer
					.findViewById(R.id.map_area_info_container);
			startMapAreaBandImage = (ImageView) mContainer
					.findViewById(R.id.start_map_area_icon);
			startMapAreaBandImage.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					handleNavigateToStore();
				}
			});
		}

		private void initializeOfferBubble(){
			offerBubble = (RelativeLayout) mContainer
					.findViewById(R.id.offerBubble);

		}
		
		/**
		 * A tap centers the blue dot at zoom 18.1. A long press restarts positioning through
		 * initializeAlriRexSDK2 when it is not already running. Returning false from the long
		 * press lets the tap listener fire as well when the finger lifts.
		 */
		private void initializeUserPositionIcon() {
			userPositionIcon = (RelativeLayout) mContainer
					.findViewById(R.id.user_position_anchor);
			userPositionIcon.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
						mapFragment.centerBlueDot(18.1f);
				}
			});
			userPositionIcon.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					if(!positioningOnGoing) {
						Runnable myLocations = new Runnable() {
							public void run() {
								try {
									initializeAlriRexSDK2();
								} catch (Exception e) {

								}
							}
						};
						mHandler.post(myLocations);
					}
					return false;
				}
			});
		}
		
		/**
		 * Search first clears the detail band and any navigation, which also emits
		 * onReceiveExitNavigation, and then opens SearchScreen with empty text.
		 */
		private void initializeSearchIcon() {
			search_icon = (ImageView) mContainer.findViewById(R.id.search_icon);
			search_icon.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					hideMapAreaBandAndMarker();
					exitNavigation();
					openSearchScreen("");
				}
			});
		
		}
		
		/**
		 * Tapping the compass shows north, resets its rotation and fades it out after 2 s. When
		 * the user is placed, it also turns the map back to bearing 0 around the user.
		 */
		private void initializeMapRotationIcon() {
			mapRotationIndicator = (ImageView) mContainer
					.findViewById(R.id.map_rotation_indicator);
			mapRotationIndicator.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mapRotationIndicator
							.setImageResource(R.drawable.si_in_lb__ic_compass_north);
					mapRotationIndicator.setRotation(0);
					Handler fadeoutHandler = new Handler(Looper.getMainLooper());
					fadeoutHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							CommonMethods.hideView(mapRotationIndicator,
									R.anim.si_in_lb__fadeout, mContext);
						}
					}, 2000);
					if (userPosition != null) {
						unRotateMap();
					}
				}
			});
		}

	/**
	 * Creates the engine only when none exists. The language is set to US English in onInit, but
	 * only when the status is not ERROR.
	 */
	private void initializeTextToSpeech() {
		try {
			if (textToSpeech == null) {
				textToSpeech = new TextToSpeech(mContext,
						new TextToSpeech.OnInitListener() {
							@Override
							public void onInit(int status) {
								if (status != TextToSpeech.ERROR) {
									try {
										textToSpeech.setLanguage(Locale.US);
									} catch (Exception e) {
									}
								}
							}
						});
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Finds the navigation container and wires the recenter button. The button resumes navigation
	 * in the fragment, runs one recenter check and reveals the navigation band again, undoing what
	 * onNavigationInterrupted did.
	 */
	private void initializeNavigationPager() {
		navigationContainer = (RelativeLayout) mContainer
				.findViewById(R.id.navigation_detail_container);
			reCenter = (Button) mContainer
					.findViewById(R.id.recenter);
		
			reCenter.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mapFragment.resumeNavigation();
					reCenterUserWhilePositioning();
		
					CommonMethods.showCircularRevealAnimation(navigationContainer);
				}
			});
	}

		
		/**
		 * Hides the top route bar, restores the icons it covered and slides the floor button back
		 * to a 10 dp top margin.
		 */
		private void handleHideTopNavigationDetailLayout() {
			setStatusBarColor(R.color.si_in_lb__black);
			CommonMethods.hideCircularRevealAnimation(topNavigationDetailContainer);
			CommonMethods.showCircularRevealAnimation(navigationIcon);
			CommonMethods.showCircularRevealAnimation(search_icon);
			CommonMethods.showCircularRevealAnimation(userPositionIcon);
			animateViewHeightFromTop(
					floorChangeIcon,
					((RelativeLayout.LayoutParams) floorChangeIcon.getLayoutParams()).topMargin,
					CommonMethods.dpToPx(mContext, 10));
		}
		
		/**
		 * Restores the browsing UI, emits onReceiveExitNavigation, stops navigation in the
		 * fragment and moves the floor button up. isNavigationOngoing and the source and
		 * destination are reset only 250 ms later, so map clicks stay ignored for that time. A
		 * caller that still needs destinationArea must copy it first, as the Reroute button does.
		 */
		private void exitNavigation() {
			CommonMethods.hideCircularRevealAnimation(navigationVolumeButton);
			CommonMethods.hideView(navigationContainer,
					R.anim.si_in_lb__fadeout_bottom, mContext);
			CommonMethods.showCircularRevealAnimation(userPositionIcon);
			CommonMethods.showCircularRevealAnimation(navigationIcon);
			CommonMethods.showCircularRevealAnimation(search_icon);
			CommonMethods.hideCircularRevealAnimation(reCenter);
			hideFloorChangeMessageBand();
			setStatusBarColor(R.color.si_in_lb__black);
            WritableMap propertiesObject=Arguments.createMap();
            propertiesObject.putString("Exit","true");
            sendEvent(mReactContext,"onReceiveExitNavigation",propertiesObject);
			mapFragment.exitNavigation();
			animateViewHeightFromTop(
					floorChangeIcon,
					((RelativeLayout.LayoutParams) floorChangeIcon.getLayoutParams()).topMargin,
					CommonMethods.dpToPx(mContext, 10));
			
			mHandler.postDelayed(new Runnable() {
				public void run() {
					try {
						resetSourceDestinationArea();
						startNavigationImage.setVisibility(View.VISIBLE);
						stopNavigationImage.setVisibility(View.GONE);
						isNavigationOngoing = false;
					} catch (Exception e) {
					}
				}
			}, 250);
			
		}
		
		/**
		 * Animates the view's topMargin from currentHeight toward newHeight over 200 ms, with the
		 * margin linear in the interpolated time. For example, 10 to 110 px gives 60 px at
		 * interpolated time 0.5. A null view does nothing.
		 */
		private void animateViewHeightFromTop(final View view, int currentHeight,
											  final int newHeight) {
			if (view != null) {
				try {
					Animation a = new Animation() {
						@Override
						protected void applyTransformation(float interpolatedTime,
														   Transformation t) {
							RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view
									.getLayoutParams();
							layoutParams.topMargin = (int) (currentHeight + (newHeight - currentHeight)
									* interpolatedTime);
							view.setLayoutParams(layoutParams);
						}
					};
		
					a.setDuration(200);
					a.setInterpolator(new AccelerateDecelerateInterpolator());
					view.startAnimation(a);
		
				} catch (Exception e) {
				}
			}
		}
		
		/**
		 * Clears the destination. The source goes back to the My Location entry when the user is
		 * placed, and to nothing otherwise. The adapter is detached while the source text is set
		 * and then reattached, so setting the text does not open the suggestion list.
		 */
		private void resetSourceDestinationArea() {
			try {
				destinationArea = null;
				destinationLocation.setText("");
		
				if (userPosition != null) {
					sourceArea = sourceAreas.get(0);
					MapSearchAutoSuggestAdapterV2 adapterMapSearchAutoSuggestAdapter =  (MapSearchAutoSuggestAdapterV2) sourceLocation.getAdapter();
					sourceLocation.setAdapter(null);
					sourceLocation.setText(sourceArea.getName());
					sourceLocation.setAdapter(adapterMapSearchAutoSuggestAdapter);
				} else {
					sourceArea = null;
					sourceLocation.setText("");
				}
			} catch (Exception e) {
			}
		}
		
		/**
		 * Hides the info window before removing the marker, then nulls the field, so a repeated
		 * call does nothing.
		 */
		private void removePOIMarker() {
            if (POIMarker != null) {
                if(POIMarker.isInfoWindowShown()){
                    POIMarker.hideInfoWindow();
                }
                POIMarker.remove();
                POIMarker = null;
            }
		}
		
		/**
		 * Ignored during navigation. A tapped area opens its detail band with a new marker at the
		 * tapped point; a tap on empty space clears the POI marker and the band.
		 */
		@Override
		public void onMapClick(LatLng latLng, MapArea mapArea) {
			try {
				if (isNavigationOngoing) {
					return;
				}
				if (mapArea != null) {
					handleAreaDetailBand(mapArea, true, latLng);
				} else {
					removePOIMarker();
				   handleHideMapAreaDetailBand();
				}
			} catch (Exception e) {
			
			}
		}
		
		/**
		 * A long press places the user by hand. The point becomes userPosition on the shown floor
		 * and is sent to JS as onReceiveCurrentLocation with string coordinates, the same way a
		 * real fix is. The blue dot itself is not moved here.
		 */
		@Override
		public void onMapLongClick(LatLng latLng, MapArea mapArea) {
		
			try {
				userPosition = latLng;
				positioningFloor = currentFloor;
				String latitude = String.valueOf(latLng.latitude);
				String longitude = String.valueOf(latLng.longitude);
                WritableMap updateLocation=Arguments.createMap();
                updateLocation.putString("lat",latitude);
                updateLocation.putString("long",longitude);
                updateLocation.putString("myLocationOnMap","true");
                sendEvent(mReactContext,"onReceiveCurrentLocation",updateLocation);
			} catch (Exception e) {
			
			}
		
		}
		
		@Override
		public void onNavigationStatusUpdated(NavigationStatusUpdate update) {
            // Remaining distance is rounded to a long and then printed through Double.toString, so
            // 41.6 m is sent as "42.0". The remaining time is sent unrounded.
            WritableMap updateNavigation=Arguments.createMap();
            updateNavigation.putString("totalDistance",Double.toString(Math.round(update.getDistanceToDestination())));
            updateNavigation.putString("totalTimeTaken",Double.toString(update.getTimeToDestination()));
            sendEvent(mReactContext,"onNavigationStatusUpdated",updateNavigation);
		}

		/**
		 * Animates to bearing 0 centered on the user, keeping the zoom. Tilt is not set, so it
		 * returns to the builder default of 0.
		 */
		private void unRotateMap() {
		
			try {
				CameraPosition cameraPosition = new CameraPosition.Builder()
						.target(userPosition).bearing(0).zoom(googleMap.getCameraPosition().zoom).build();
				googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
			}catch (Exception e){

			}
		}
		
		/**
		 * Fragment callback after a floor switch. The POI marker is removed before the camera is
		 * recentered for the new floor.
		 */
		@Override
		public void onFloorChanged(int newFloor) {
				removePOIMarker();
				recenterFloor(newFloor);
		}
		
		/**
		 * After a delay, locates the pending store if any, redraws the security line, animates to
		 * zoom 18.1 and tilt 0 and hides the loader. The target is the stored center of level when
		 * floorCenters has one. When the array is empty, the current target is kept. When it has
		 * entries but none for level, nothing is scheduled at all. A null floorCenters takes the
		 * catch path, which behaves like the empty case after 2 s instead of 300 ms.
		 */
		private void recenterFloor(final int level) {
			try {
				if (floorCenters.length() > 0) {
					for (int i = 0; i < floorCenters.length(); i++) {
						if ((floorCenters.getJSONObject(i).getInt("level")) == level) {
							final LatLng center = new LatLng(
									floorCenters.getJSONObject(i)
											.getJSONArray("coordinates")
											.getDouble(0),
									floorCenters.getJSONObject(i)
											.getJSONArray("coordinates")
											.getDouble(1));

							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (mapFragment != null) {
										if(!locateStoreID.isEmpty()){
											mapFragment.locateStore(locateStoreID);
										}
										if (googleMap != null) {

											drawSecurityLine();
											CameraPosition.Builder cameraPositionBuilder = new CameraPosition.Builder();
											cameraPositionBuilder.bearing(googleMap
													.getCameraPosition().bearing);
											cameraPositionBuilder.target(center);
											cameraPositionBuilder.zoom(18.1f);
											cameraPositionBuilder.tilt(0.0f);
											googleMap.stopAnimation();
											googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPositionBuilder
																		.build()));
										}
									}
									hideLoader();
								}
							}, 300);

							break;
						}
					}

					} else {
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (mapFragment != null) {
									if(!locateStoreID.isEmpty()){
										mapFragment.locateStore(locateStoreID);
									}
									if (googleMap != null) {
										
										drawSecurityLine();
										CameraPosition.Builder cameraPositionBuilder = new CameraPosition.Builder();
										cameraPositionBuilder
												.bearing(googleMap
														.getCameraPosition()
														.bearing);
										cameraPositionBuilder
												.target(googleMap
														.getCameraPosition()
														.target);
										cameraPositionBuilder
												.zoom(18.1f);
										cameraPositionBuilder.tilt(0.0f);
										googleMap.stopAnimation();
										googleMap.animateCamera(CameraUpdateFactory
												.newCameraPosition(cameraPositionBuilder
														.build()));
									}
								}
								hideLoader();
							}
						}, 300);


				}
			} catch (Exception e) {
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (mapFragment != null) {
							if(!locateStoreID.isEmpty()){
								mapFragment.locateStore(locateStoreID);
							}
							if (googleMap != null) {
								
								drawSecurityLine();
								CameraPosition.Builder cameraPositionBuilder = new CameraPosition.Builder();
								cameraPositionBuilder
										.bearing(googleMap
												.getCameraPosition()
												.bearing);
								cameraPositionBuilder
										.target(googleMap
												.getCameraPosition()
												.target);
								cameraPositionBuilder.zoom(18.1f);
								cameraPositionBuilder.tilt(0.0f);
								googleMap.stopAnimation();
								googleMap.animateCamera(CameraUpdateFactory
										.newCameraPosition(cameraPositionBuilder
												.build()));
							}
						}
						hideLoader();
					}
				}, 2000);
			}
		}
		
		/**
		 * Replaces the red dashed security line with the one for currentFloor: floor 0 uses the
		 * arrivals points and floor 1 the departures points. For any other floor the options have
		 * no points, and an empty polyline is still added. The line starts hidden below zoom 17.5,
		 * the same threshold onCameraMove applies while the zoom changes. The pattern begins with
		 * a 4 px gap followed by an 8 px dash.
		 */
		private void drawSecurityLine() {
			try {
				removeSecurityLine();
				PolylineOptions airsidePolyOptions = new PolylineOptions();
				airsidePolyOptions.jointType(JointType.ROUND);
				airsidePolyOptions.color(mContext.getResources().getColor(
						android.R.color.holo_red_light));
				airsidePolyOptions.geodesic(true);
				airsidePolyOptions.width(10);
				if (googleMap.getCameraPosition().zoom < 17.5) {
					airsidePolyOptions.visible(false);
				} else {
					airsidePolyOptions.visible(true);
				}

				List<PatternItem> pattern = Arrays.<PatternItem>asList(
						new Gap(4f), new Dash(8f));
				airsidePolyOptions.pattern(pattern);

				switch (currentFloor) {
					case 0:
						airsidePolyOptions.addAll(arrivalsSecurityLine);
						break;

					case 1:
						airsidePolyOptions.addAll(departuresSecurityLine);
						break;
				}
				securityLine = googleMap.addPolyline(airsidePolyOptions);
			} catch (Exception e) {

			}
		}
		
		private void removeSecurityLine() {
			try {
				// Nulling the field after removal means drawSecurityLine can call this before
				// every redraw.
				if (securityLine != null) {
					securityLine.remove();
					securityLine = null;
				}
			} catch (Exception e) {
			
			}
		}
		
		/**
		 * Records the floor picked in the fragment's own list as the shown floor; positioningFloor
		 * is left as it is.
		 */
		@Override
		public void onFloorListItemClick(int newFloor) {
			currentFloor = newFloor;
	 	}
		
		private void handleNavigateToStore() {
			destinationArea = currentMapArea;
			if (sourceArea  == null) {
				if(userPosition != null){
					sourceArea =sourceAreas.get(0);
				} else {
					showMessageOnUI("Oops! Looks like you are invisible on the map.");
					return;
				}
			}
			if(navigateSourceToDestination(sourceArea, destinationArea)){
				return;
			}
			hideMapAreaBandAndMarker();
		
		}
		
		@Override
		public void onFloorListItemLongClick(int newFloor) {
				// A long press on a floor tells the view the user is on that floor, so both the
				// shown floor and the positioning floor change.
				positioningFloor = newFloor;
				currentFloor = newFloor;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
					}
				});
		
			}
		
		// ---------------------Navigation Related Methods ----------------------
		private void handleStartNavigationFromBand() {
			// The flag is set first, so map and marker taps are ignored from here on. The start
			// button is then swapped for stop, search and compass are hidden and fragment
			// navigation starts.
			isNavigationOngoing = true;
			CommonMethods.hideCircularRevealAnimation(startNavigationImage);
			CommonMethods.hideCircularRevealAnimation(mapRotationIndicator);
			CommonMethods.hideCircularRevealAnimation(search_icon);
			CommonMethods.showCircularRevealAnimation(stopNavigationImage);
			setStatusBarColor(R.color.pager_status_color);
			HandleNavigationVolumeButton();
			mapFragment.startNavigation();
		
		}
		
		private void handleShowTopNavigationDetailLayout() {
			try {
				resetSourceDestinationArea();
				setStatusBarColor(R.color.dark_navy_blue_color_navigation);
				CommonMethods.showCircularRevealAnimation(topNavigationDetailContainer);
				CommonMethods.hideCircularRevealAnimation(navigationIcon);
				CommonMethods.hideCircularRevealAnimation(userPositionIcon);
				int newTopMarginDP = topNavigationDetailContainer.getHeight()
						+ CommonMethods.dpToPx(mContext, 10);
				animateViewHeightFromTop(floorChangeIcon,
						((RelativeLayout.LayoutParams) floorChangeIcon
								.getLayoutParams()).topMargin, newTopMarginDP);
			} catch (Exception e) {
			}
		}
		
		@Override
		public void onMapReady(GoogleMap googleMap) {
			// Stores the map and installs an info window that shows only the marker's title.
			// getInfoContents returns null because getInfoWindow already supplies the whole
			// window.
			this.googleMap = googleMap;
			googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
				@Override
				public View getInfoWindow(Marker marker) {
				  View v = fragmentActivity.getLayoutInflater().inflate(R.layout.si_in_lb__info_window, null);
				  TextView mapAreaNameTextView = (TextView) v.findViewById(R.id.map_area_name);
		
				  mapAreaNameTextView.setText(marker.getTitle());
		
				  return v;
				}
		
				@Override
				public View getInfoContents(Marker marker) {
				  return null;
				}
			});
		
			googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
				@Override
				public void onInfoWindowClick(Marker marker) {
					// Only the POI marker's window starts a route, from userPosition on
					// positioningFloor to the marker. Without a user position it shows a toast
					// instead.
					if (POIMarker != null && marker.equals(POIMarker)) {
						if (userPosition == null) {
							showMessageOnUI("Oops! Looks like you are invisible on the map.");
						} else {
							destinationArea = searchPOI.getArea();
							destinationArea.setName(POIMarker.getTitle());
							startWayfinding(userPosition, POIMarker.getPosition(), positioningFloor, destinationArea.getFloor(),false);
						}
					}
				}
			});
		}
		
		/**
		 * Starts SearchScreen from MainActivity with request code INTENT_SEARCH and no transition
		 * animation. The result is delivered to that activity, not to this view.
		 */
		private void openSearchScreen(String searchText) {
			try {
				//Intent is used to switch from one activity to another.
				Intent intent = new Intent(mContext, SearchScreen.class);
				intent.putExtra("searchedText", searchText);
				MainActivity.mActivity.startActivityForResult(intent,INTENT_SEARCH);
				MainActivity.mActivity.overridePendingTransition(0, 0);

			} catch (Exception e) {
			}
		}

		/**
		 * Runs once the fragment has loaded the venue. It stores the venue, resets the shown floor
		 * to the default and records whether the device's last location is within 1000 m of the
		 * venue center. It then sends the floors as onReceiveLevels and the stores as
		 * onReceivedStores, builds the floor button and route bar and caches the venue in
		 * preferences. After 300 ms the camera snaps to zoom 18.1 and tilt 0 and the loader hides;
		 * after 2 s positioning starts, but only if the user was found nearby.
		 */
		@Override
		public void onVenueInfoReady(VenueInfo venueInfo) {
			try {

				this.venueInfo = venueInfo;
				WritableMap propertiesObject = Arguments.createMap();
				this.currentFloor = venueInfo.getDefaultFloor();
				floorInfo = venueInfo.getFloors();
				CommonEnvironment.userVicinity = getUserVicinity(venueInfo.getCenter());

				WritableArray levels = new WritableNativeArray();
				Gson gson = new Gson();
				for (FloorInfo level : floorInfo) {
					// Each FloorInfo goes through Gson to JSON and then convertJsonToMap, so JS
					// sees the field names Gson writes.
					JSONObject jsonObject = new JSONObject(gson.toJson(level));
					WritableMap map = convertJsonToMap(jsonObject);
					levels.pushMap(map);
				}

				propertiesObject.putArray("levels", levels);
				sendEvent(mReactContext, "onReceiveLevels", propertiesObject);

				customizeFloorBand();
				initializeTopNavigationDetailBand();
				CommonMethods.saveClassObjectPreferences(mContext, "venueData", this.venueInfo);

				getVenueDataFromCache();

				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (mapFragment != null) {
							if (!locateStoreID.isEmpty()) {
								mapFragment.locateStore(locateStoreID);
							}
							if (googleMap != null) {

								drawSecurityLine();
								CameraPosition.Builder cameraPositionBuilder = new CameraPosition.Builder();
								cameraPositionBuilder.zoom(18.1f);
								cameraPositionBuilder.tilt(0.0f);
								cameraPositionBuilder.target(googleMap.getCameraPosition().target);
								googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPositionBuilder.build()));
							}
						}
						hideLoader();
					}
				}, 300);

				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						isUserWithInVicinity();
					}
				}, 2000);
			} catch (Exception e){

			}
		}

	/**
	 * Reads the vicinity stored by onVenueInfoReady. OUT_OF_VICINITY or UNDETECTED leaves
	 * positioning off until JS or a long press on the position icon starts it.
	 */
	private void isUserWithInVicinity(){
			try{
				if(CommonEnvironment.userVicinity == IN_VICINITY){
					initializeAlriRexSDK2();
				}
			}catch (Exception e){

			}
		}

		/**
		 * Also caches uiSettings, which updateFloorData, initializeCustomFloorBand and the floor
		 * popup read, so it has to run before them.
		 */
		private void customizeUserPositionMarker() {
			// customize user marker
			uiSettings = mapFragment.getUiSettings();
			uiSettings.setBlueDotImageResource(R.drawable.user_location_1);
		}
		
		/**
		 * Turns off the fragment's floor selector, so this view's own floor button and level label
		 * are used instead.
		 */
		private void customizeFloorBand() {
		
			if (venueInfo != null) {
				mapFragment.getUiSettings().setEnableFloorSelector(false);
				this.currentFloor = venueInfo.getDefaultFloor();
					initializeCustomFloorBand();
			}
	 	}
		
		/**
		 * Wires the route bar's back button and then the source and destination fields. It runs on
		 * each venue load.
		 */
		private void initializeTopNavigationDetailBand() {
			navigationIcon = (RelativeLayout) mContainer
					.findViewById(R.id.rel_get_directions);
			navigationBackImageContainer =  (LinearLayout) mContainer
		 			.findViewById(R.id.navigation_image_container);
			navigationBackImageContainer.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					handleHideTopNavigationDetailLayout();
				}
			});

			initializeTopNavigationBarControls();
		}
		
		/**
		 * Shows the level label and the floor button; each tap on the button builds a new floor
		 * popup.
		 */
		private void initializeCustomFloorBand() {
			FloorlistContainer = (RelativeLayout)  mContainer .findViewById(R.id.rel_floorlist_container);
			FloorlistContainer.setVisibility(View.VISIBLE);

			if (!uiSettings.isFloorSelectorEnabled()) {
				setSelectedFloorToText(currentFloor);
			}
		
			floorChangeIcon = (RelativeLayout) mContainer.findViewById(R.id.rel_outer_floorList_container);
		    floorChangeIcon.setVisibility(VISIBLE);
			floorChangeIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					bindFloorlistPopupMenu();
				}
			});

		}
		
		/**
		 * Sets up the route fields. sourceAreas is a clone of the venue's areas with a synthetic
		 * My Location entry, id -99, at index 0, and destinationAreas is a plain clone, so editing
		 * these lists leaves venueInfo's list unchanged. Picking an item in either field starts a
		 * route when both ends are set. Clearing a field's text nulls its end.
		 */
		private void initializeTopNavigationBarControls() {
			try {
				destinationArea = new MapArea();
				sourceArea = new MapArea();
				sourceArea.setName("My Location");
				sourceArea.setAreaId("-99");
				sourceAreas = (ArrayList<MapArea>) venueInfo.getMapAreas().clone();
				sourceAreas.add(0, sourceArea);
				destinationAreas = (ArrayList<MapArea>) venueInfo.getMapAreas().clone();
		
				sourceLocation = (AutoCompleteTextView) mContainer.findViewById(R.id.source_location);
				// Suggestions appear after two typed characters.
				sourceLocation.setThreshold(2);
				sourceLocation.setText(sourceAreas.get(0).getName());
				CommonMethods.setFontOpenSans(sourceLocation);
				CommonMethods.hideKeyboard(mContext, sourceLocation);
				MapSearchAutoSuggestAdapterV2 adapterMapSearchAutoSuggestAdapter =new MapSearchAutoSuggestAdapterV2(mContext,
								R.layout.si_in_lb__search_list_item, sourceAreas, venueInfo,departuresAirside);
				sourceLocation.setAdapter(adapterMapSearchAutoSuggestAdapter);
				sourceLocation.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
											int position, long id) {
						try {
						MapArea selectedLocation =	((MapSearchAutoSuggestAdapterV2.ViewHolder) view.getTag()).viewData;
							sourceLocation.setText(selectedLocation.getName());
							sourceArea = selectedLocation;
							CommonMethods.hideKeyboard(mContext, sourceLocation);
							if(navigateSourceToDestination(sourceArea,destinationArea)){
								return;
							}
						} catch (Exception e) {
							System.err.println(e);
						}
					}
		
				});
		
				sourceLocation.addTextChangedListener(new TextWatcher() {
		
					@Override
					public void onTextChanged(CharSequence s, int start, int before,
											  int count) {
		
					}
		
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count,
												  int after) {
		
					}
		
					@Override
					public void afterTextChanged(Editable s) {
						if (s.toString().equalsIgnoreCase("")) {
							sourceArea = null;
						}
					}
				});
		
				destinationLocation = (AutoCompleteTextView) mContainer
						.findViewById(R.id.destination_location);
				destinationLocation.setThreshold(2);
				CommonMethods.setFontOpenSans(destinationLocation);
				if (destinationArea != null) {
					destinationLocation.setText(destinationArea.getName());
				}
				MapSearchAutoSuggestAdapterV2 adapterDestinationSourceAutoSuggestAdapter = new MapSearchAutoSuggestAdapterV2(
						mContext, R.layout.si_in_lb__search_list_item,
						destinationAreas, venueInfo,departuresAirside);
				destinationLocation.setAdapter(adapterDestinationSourceAutoSuggestAdapter);
				destinationLocation
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view,
													int position, long id) {
								try {
									MapArea selectedLocation = ((MapSearchAutoSuggestAdapterV2.ViewHolder) view.getTag()).viewData;
									// The destination field shows a grey "to" prefix rendered from
									// HTML, for example "to  Cafe".
									String toText = "<font color=#A6A6A6>to</font>  "
											+ (selectedLocation.getName()).trim();
									destinationLocation.setText(Html
											.fromHtml(toText));
									destinationArea = selectedLocation;
									CommonMethods.hideKeyboard(mContext,
											destinationLocation);
									if(navigateSourceToDestination(sourceArea,destinationArea)){
										return;
									}
								} catch (Exception e) {
									System.err.println(e);
								}
							}
						});
		
				destinationLocation
						.addTextChangedListener(new TextWatcher() {
		
							@Override
							public void onTextChanged(CharSequence s, int start,
													  int before, int count) {
							
							}
		
							@Override
							public void beforeTextChanged(CharSequence s, int start,
														  int count, int after) {
							
							}
		
							@Override
							public void afterTextChanged(Editable s) {
								if (s.toString().equalsIgnoreCase("")) {
									destinationArea = null;
								}
							}
						});
			} catch (Exception e) {
				System.err.println(e);
			}
		
		}
		
		/**
		 * Shows "LEVEL " plus the matching floor's name, so a floor named 2 gives "LEVEL 2". With
		 * no matching floor the previous text stays.
		 */
		private void setSelectedFloorToText(int newFloor) {
			try {
				TextView selectedFloor = (TextView) mContainer.findViewById(R.id.selected_level);
				if (selectedFloor.getVisibility() == GONE) {
					selectedFloor.setVisibility(View.VISIBLE);
				}
				for (FloorInfo floor : venueInfo.getFloors()) {
					if (floor.getFloorNumber() == newFloor) {
						selectedFloor.setText("LEVEL " +floor.getName());
					}
				}
				selectedFloor.setShadowLayer(1, 3, 3, mContainer
						.getResources().getColor(R.color.si_in_lb__white));
		
				} catch (Exception e) {
					try {
						System.err.println(e);
					} catch (Exception e2) {
						System.err.println(e2);
					}
				}
		}
		
		/**
		 * Routes between the bounds centers of two picked areas on their own floors. A source
		 * named "My Location" uses userPosition and positioningFloor instead, and returns true
		 * with a toast when the user is not placed. Every other case returns false, including when
		 * either end is null; callers return early only on true.
		 */
		private boolean navigateSourceToDestination(MapArea source,
													MapArea destination) {
	
			if (source != null && destination != null) {
				if(source.getName().equals("My Location")){
					if(userPosition == null){
						showMessageOnUI("Oops! Looks like you are invisible on the map.");
						return true;
					} else{
						startWayfinding(userPosition, destination.getBounds().getCenter(), positioningFloor, destination.getFloor(),false);
					}

				} else{
					startWayfinding(source.getBounds().getCenter(), destination
							.getBounds().getCenter(), source.getFloor(), destination.getFloor(),true);
				}

			}
			return false;
		}
		
		/**
		 * Shows the compass and turns it to the camera bearing whenever the map is rotated while
		 * the user is placed on the shown floor outside navigation. A zero bearing leaves the
		 * compass as it is, which lets the north tap fade it out.
		 */
		@Override
		public void onCameraChanged(CameraPosition cameraPosition) {
			if (userPosition != null) {
				try {
					float bearing = cameraPosition.bearing;
					if (bearing != 0
							&& currentFloor == positioningFloor
							&& !isNavigationOngoing) {
						mapRotationIndicator
								.setImageResource(R.drawable.si_in_lb__ic_compass_needle);
						mapRotationIndicator.setVisibility(VISIBLE);
						animateCompass(mapRotationIndicator, bearing, 500);
					}
		
				} catch (Exception e) {
				}
			}
		}
		
		/**
		 * Animates the view's rotation property from its current value to rotation degrees; for
		 * example 0 to 90 over 500 ms.
		 */
		private void animateCompass(ImageView compass, float rotation, int duration) {
			try {
				ValueAnimator rotateAnimation = ObjectAnimator.ofFloat(compass,
						"rotation", rotation);
		
				rotateAnimation.setDuration(duration);
				rotateAnimation.setEvaluator(new FloatEvaluator());
				rotateAnimation.start();
			} catch (Exception e) {
				System.err.println(e);
			}
		}
		
		/**
		 * Ignored during navigation. A tap on the POI marker opens its info window. An area marker
		 * sends the area to JS as onReceiveAreaInfo, opens the detail band without adding a marker
		 * and titles the tapped marker. A marker with no area sends null and hides the band.
		 */
		@Override
		public void onMarkerClicked(Marker marker, MapArea mapArea) {
			try {
				if (isNavigationOngoing) {
					return;
				}
				if (POIMarker != null && marker.equals(POIMarker)) {
					hideMapAreaBandAndMarker();
					POIMarker.showInfoWindow();
				} else if (mapArea != null) {
					WritableMap myAreaInfo = Arguments.createMap();
					Gson gson = new Gson();
					JSONObject jsonObject = new JSONObject(gson.toJson(mapArea));
					myAreaInfo = convertJsonToMap(jsonObject);
					sendEvent(mReactContext, "onReceiveAreaInfo", myAreaInfo);
					handleAreaDetailBand(mapArea,false);
					mapAreaMarker = marker;
					// currentMapArea was just set by handleAreaDetailBand, so the title matches
					// the tapped area.
					mapAreaMarker.setTitle(currentMapArea.getName());
				} else {
					sendEvent(mReactContext, "onReceiveAreaInfo", null);
					handleHideMapAreaDetailBand();
				}
		
			} catch (Exception e) {
			}
		}
		
		@Override
		public void onFloorChangeRegionEntered(String text) {
			showFloorChangeRegionUI(text);
		}
		
	   /**
	    * Replaces any open floor change popup with a full-screen one whose icon depends on the
	    * region name. Names containing escalator, elevator or stairs, checked in that order and
	    * ignoring case, get that icon, and any other name gets none. onFloorChangeRegionExited
	    * dismisses the popup.
	    */
	   private void showFloorChangeRegionUI(String regionName) {
		   
		   
			try {
			 LayoutInflater layoutInflater = (LayoutInflater) mContext
			 .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			 View popupView = layoutInflater.inflate( R.layout.floor_change_region_layout, null);
			 if (floorChangeRegionPopup != null && floorChangeRegionPopup.isShowing()) {
			 	floorChangeRegionPopup.dismiss();
			 }
			 floorChangeRegionPopup  = new PopupWindow(popupView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
			 ImageView mImageView = (ImageView) popupView.findViewById(R.id.travel_mode_image);

			 if(regionName.toLowerCase().contains("escalator")){
			 	mImageView.setBackgroundResource(R.drawable.baro_escalator);
			 }else if(regionName.toLowerCase().contains("elevator")){
			   mImageView.setBackgroundResource(R.drawable.baro_elevator);
			 }else if(regionName.toLowerCase().contains("stairs")){
			 	mImageView.setBackgroundResource(R.drawable.baro_stairs);
			 }
			   
			 Animation rotate = AnimationUtils.loadAnimation(mContext, R.anim.repeate_scale_animation);
			 mImageView.setAnimation(rotate);
			 CommonMethods.setFontHelvetica((TextView) popupView
			 .findViewById(R.id.change_floor_text));
			 if (!floorChangeRegionPopup.isShowing()) {
			 floorChangeRegionPopup.showAtLocation((View) mContainer .findViewById(R.id.root_container), Gravity.CENTER, 0, 0);
			 }

			 floorChangeRegionPopup.setOutsideTouchable(true);
			 } catch (Exception e) {
		
			 }
			  
		}
		
		/**
		 * Hides the detail band but leaves the area marker on the map, only closing its info
		 * window.
		 */
		private void hideMapAreaBandAndMarker() {
			try {
				if (mapAreaMarker != null) {
					mapAreaMarker.hideInfoWindow();
				}
				CommonMethods.hideView(mapAreaBand, R.anim.si_in_lb__fadeout_bottom, mContext);
			} catch (Exception e) {
			}
		}
		
		@Override
		public void onFloorChangeRegionExited() {
		
			try {
				if (floorChangeRegionPopup != null
						&& floorChangeRegionPopup.isShowing()) {
					floorChangeRegionPopup.dismiss();
	 		}
			} catch (Exception e) {
		
			}
			}


		/**
		 * Sends the zone's offers to JS as onReceiveOffers, one map per offer converted through
		 * Gson. The array is stored under the same key as the event name.
		 */
		@Override
		public void onPromoZoneEntered(PromoZone promoZone) {
			try{
				offers = promoZone.getOffers();
				WritableMap myOffer = Arguments.createMap();
				WritableArray offerlist = new WritableNativeArray();
				Gson mgson = new Gson();
				for(Offer offer :offers ){
					JSONObject jsonObject = new JSONObject(mgson.toJson(offer));
					WritableMap map = convertJsonToMap(jsonObject);
					offerlist.pushMap(map);
				}
				myOffer.putArray("onReceiveOffers", offerlist);
				sendEvent(mReactContext,"onReceiveOffers",myOffer);
			}catch (Exception e){

			}

		}

	private void initializeOfferLAyout(PromoZone promoZone,final ArrayList<Offer> offerList) {
		try {
			ImageView mImageView = (ImageView) mContainer.findViewById(R.id.offer_bubble_container);
			mImageView.setImageResource(getOfferResourceID());
			TextView mTextView = ((TextView) mContainer .findViewById(R.id.offer_bubble_text));
			String message = null;
			message = String.valueOf(promoZone.getOffers().size()) + " " + getOfferMessage(promoZone);
			mTextView.setText(message);
			offerBubble.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					offerBubble.setVisibility(INVISIBLE);
						}
				});


		} catch (Exception e) {
				}

			}

	private void hideOfferNotificationBubble(){
		try {
			final RelativeLayout layout =  (RelativeLayout) mContainer.findViewById(R.id.offerBubble);
			if(layout.getVisibility() == VISIBLE){
				layout.clearAnimation();
				layout.setVisibility(INVISIBLE);
			}
		}catch (Exception e){
			System.err.println(e);
		}
	}

			private int getOfferResourceID() {

				int resourceId = 0;
				try {
					Random rand = new Random();
					int n = rand.nextInt(5);
					resourceId = R.drawable.offer_band_blue;
					switch (n) {
						case 0:
							resourceId = R.drawable.offer_band_blue;
							break;

						case 1:
							resourceId = R.drawable.offer_band_green;
							break;

						case 2:
							resourceId = R.drawable.offer_band_orange;
							break;

						case 3:
							resourceId = R.drawable.offer_band_pink;
							break;

						case 4:
							resourceId = R.drawable.offer_band_purple;
							break;

					}
				} catch (Exception e) {
				}
				return resourceId;
			}

			private String getOfferMessage(PromoZone promoZone) {

				String message = null;
				try {
					Random rand = new Random();
					int n = rand.nextInt(6);
					message = "exciting deals nearby";
					switch (n) {
						case 0:
							message = (promoZone.getOffers().size() > 1) ? "awesome offers nearby"
									: "awesome offer nearby";
							break;

						case 1:
							message = (promoZone.getOffers().size() > 1) ? "awesome deals nearby"
									: "awesome deal nearby";
							break;

						case 2:
							message = (promoZone.getOffers().size() > 1) ? "great offers nearby"
									: "great offer nearby";
							break;

						case 3:
							message = (promoZone.getOffers().size() > 1) ? "exciting offers nearby"
									: "exciting offer nearby";
							break;

						case 4:
							message = (promoZone.getOffers().size() > 1) ? "great deals nearby"
									: "great deal nearby";
							break;

						case 5:
							if (promoZone.getOffers().size() > 1) {
								message = "exciting deals nearby";
							} else {
								message = "exciting deal nearby";
							}

							break;
					}
				} catch (Exception e) {
					message = "";
				}
				return message;
			}



			private void updateOfferData(final ArrayList<Offer> offerList) {
				offerBubble.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showMessageOnUI(offerList.size() + " offers near you!");
						}
					});
				}

			private void startOfferBlinkingAnimation() {
				try {
					RelativeLayout offerImageBubble = (RelativeLayout) mContainer .findViewById(R.id.offer_notification_bubble);
					ValueAnimator blinkAnimation = ObjectAnimator.ofFloat( offerImageBubble, "alpha", 1, 0.1f);
					blinkAnimation.setDuration(600);
					blinkAnimation.setEvaluator(new FloatEvaluator());
					blinkAnimation.setRepeatCount(ValueAnimator.INFINITE);
					blinkAnimation.setRepeatMode(ValueAnimator.REVERSE);
					blinkAnimation.start();

				} catch (Exception e) {
					System.err.println(e);
				}
			}


			/**
			 * Leaving a zone fades the offer bubble out to the left; onPromoZoneEntered does not
			 * show it.
			 */
			@Override
			public void onPromoZoneExited(PromoZone promoZone) {
					CommonMethods.hideView(offerBubble, R.anim.si_in_lb__fadeout_left, mContext);
			}

			/**
			 * Opens the detail band for a located store with a marker at the area's bounds center.
			 */
			@Override
			public void onLocateStore(MapArea mapArea) {
					if(mapArea != null){
						try{
							handleAreaDetailBand(mapArea,true);
						}catch (Exception e){

						}
					}

			}


			/**
			 * Runs on every camera move. It updates the zoom, bearing and tilt text, hides the
			 * security line below zoom 17.5 and shows it at or above, recolors the user anchor and
			 * shows the zoom label. The 17.5 threshold matches the one in drawSecurityLine.
			 */
			@Override
	 	public void onCameraMove() {
			try {

				if (googleMap != null && cameraPositionStatus != null) {
					String cameraStatus = "Z: "
							+ googleMap.getCameraPosition().zoom + "\n" + "R: "
							+ googleMap.getCameraPosition().bearing + "\n" + "T: "
							+ googleMap.getCameraPosition().tilt;
					cameraPositionStatus.setText(cameraStatus);
		
				}
		
				if(securityLine!= null){
					if (googleMap.getCameraPosition().zoom < 17.5) {
						securityLine.setVisible(false);
					} else {
						securityLine.setVisible(true);
					}
				}
		
				updateUserAnchorDrawable();
				
				//zoom enabled
				if(googleMap!= null){
					zoomTest(googleMap.getCameraPosition().zoom);
				}
			} catch (Exception e) {
			}
		}
		

	@Override
	public void onCameraMoveCanceled() {

	}

	@Override
	public void onCameraMoveStarted(int i) {

	}

	@Override
	public void onCameraIdle() {

	}

	/**
	 * Sends the chosen search result to JS as onReceiveAreaInfo, the same way onMarkerClicked
	 * sends an area.
	 */
	@Override
	public void onSearchedPOISelected(MapArea  selectedPlace) {
		try {
			WritableMap myAreaInfo = Arguments.createMap();
			Gson gson = new Gson();
			JSONObject jsonObject = new JSONObject(gson.toJson(selectedPlace));
			myAreaInfo = convertJsonToMap(jsonObject);
			sendEvent(mReactContext, "onReceiveAreaInfo", myAreaInfo);
		} catch (Exception e) {
		}
	}

	@Override
	public void onFocusBuildingChanged(int buildingId) {

	}


			/**
			 * Forwards the fragment's message to JS under the data key of onReceiveVenueError.
			 */
			@Override
	public void onVenueError(String message) {
				WritableMap venueErrorObject=Arguments.createMap();
				venueErrorObject.putString("data",message);
				sendEvent(mReactContext,"onReceiveVenueError",venueErrorObject);
			}

		       private void showFloorChangeMessageBand(){
				try{
				final RelativeLayout floorBand = (RelativeLayout) mContainer
						.findViewById(R.id.floor_change_band);
				ImageView floorbandIcon = (ImageView) mContainer
						.findViewById(R.id.floor_change_band_close);
				floorbandIcon.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						hideFloorChangeMessageBand();
						delayShowOfFloorChangeBand = true;
						mHandler.postDelayed(new Runnable() {
							public void run() {
								delayShowOfFloorChangeBand = false;
							}
						}, 20000);

					}
				});

				if (navigationContainer.getVisibility() == View.VISIBLE|| mapAreaBand.getVisibility() == View.VISIBLE) {

                    RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) floorBand
							.getLayoutParams();
					int newBottomMarginDP = CommonMethods.dpToPx(mContext, 70);
					p.bottomMargin = newBottomMarginDP;
					floorBand.setLayoutParams(p);
				}

				if (floorBand.getVisibility() != VISIBLE) {
					isFloorChangeMessageBandShowing = true;
					CommonMethods.showCircularRevealAnimation(floorBand);
				}
				}catch (Exception e){

			}
		}

		/**
		 * Uses this view's own findViewById, which finds zoom_text once mContainer has been added.
		 */
		private void zoomTest(float zoom){
			try{
				TextView textView= (TextView) findViewById(R.id.zoom_text);
				textView.setVisibility(VISIBLE);
				String zoomtext= "Z: "+String.valueOf(zoom);
				textView.setText(zoomtext);
			}catch ( Exception e){
				Log.e(TAG,e.toString());
			}
		}
		
		/**
		 * Hides the band only when it is visible, so exitNavigation can call this every time.
		 */
		private void hideFloorChangeMessageBand() {
			try {
				View floorBand = mContainer
						.findViewById(R.id.floor_change_band);
				if (floorBand.getVisibility() == View.VISIBLE) {
					CommonMethods.hideCircularRevealAnimation(floorBand);
					isFloorChangeMessageBandShowing = false;
				}
			} catch (Exception e) {
			}
		}
		// Map Area Detail Band
		private void handleAreaDetailBand(MapArea mapArea, boolean isSearched, LatLng latLng) {

			// Records the area as currentMapArea, which the marker title and later routing read,
			// fills in its name and hours and then shows it at latLng.
			try {
				currentMapArea = mapArea;
				TextView storeName = (TextView) findViewById(R.id.map_area_name);
				TextView storeTiming = (TextView) findViewById(R.id.map_area_timing);
				storeName.setText(mapArea.getName());
				storeTiming.setText(mapArea.getHours());
				showMapArea(isSearched, latLng);
			} catch (Exception e) {
			}
		}

	/**
	 * Same as the overload above, but centers on the area's bounds center instead of a given
	 * point.
	 */
	private void handleAreaDetailBand(MapArea mapArea, boolean isSearched) {

		try {
			currentMapArea = mapArea;
			TextView storeName = (TextView) findViewById(R.id.map_area_name);
			TextView storeTiming = (TextView) findViewById(R.id.map_area_timing);
			storeName.setText(mapArea.getName());
			storeTiming.setText(mapArea.getHours());
			showMapArea(isSearched);
		} catch (Exception e) {
		}
	}


		/**
		 * With isSearched, replaces the previous area marker with a titled marker at latLng, using
		 * a blank text icon, and opens its info window. Either way the camera zooms to the map's
		 * maximum level on the point.
		 */
		private void showMapArea(boolean isSearched, LatLng latLng) {
			// initalize user related 
			CommonMethods.hideCircularRevealAnimation(userPositionIcon);
			CommonMethods.hideCircularRevealAnimation(navigationIcon);
			// show mapArea related 
			CommonMethods.showView(mapAreaBand,
					R.anim.si_in_lb__fadein_bottom, mContext);
			if (isSearched) {
				if (mapAreaMarker != null) {
					mapAreaMarker.remove();
				}
				MarkerOptions markerOptions = new MarkerOptions().position(latLng).icon(
						BitmapDescriptorFactory.fromBitmap(CommonMethods
								.textAsBitmap(mContext, "", 12,
										Color.BLACK)));
				markerOptions.title(currentMapArea.getName());
				mapAreaMarker = googleMap.addMarker(markerOptions);
				mapAreaMarker.showInfoWindow();
			}
			CameraPosition cameraPosition = new CameraPosition.Builder()
					.target(latLng).zoom(googleMap.getMaxZoomLevel())
					.build();
			googleMap.animateCamera(CameraUpdateFactory
					.newCameraPosition(cameraPosition));
		}

	/**
	 * Same as the overload above, but uses the bounds center of currentMapArea as the point.
	 */
	private void showMapArea(boolean isSearched) {
		// initalize user related
		CommonMethods.hideCircularRevealAnimation(userPositionIcon);
		CommonMethods.hideCircularRevealAnimation(navigationIcon);
		// show mapArea related
		CommonMethods.showView(mapAreaBand,
				R.anim.si_in_lb__fadein_bottom, mContext);
		if (isSearched) {
			if (mapAreaMarker != null) {
				mapAreaMarker.remove();
			}
			MarkerOptions markerOptions = new MarkerOptions().position(currentMapArea.getBounds().getCenter()).icon(
					BitmapDescriptorFactory.fromBitmap(CommonMethods
							.textAsBitmap(mContext, "", 12,
									Color.BLACK)));
			markerOptions.title(currentMapArea.getName());
			mapAreaMarker = googleMap.addMarker(markerOptions);
			mapAreaMarker.showInfoWindow();
		}
		CameraPosition cameraPosition = new CameraPosition.Builder()
				.target(currentMapArea.getBounds().getCenter()).zoom(googleMap.getMaxZoomLevel())
				.build();
		googleMap.animateCamera(CameraUpdateFactory
				.newCameraPosition(cameraPosition));
	}
		
		/**
		 * Restores the icons that showMapArea hid. Every caller runs this inside a try, because
		 * mapAreaMarker is null until an area has been shown.
		 */
		private void handleHideMapAreaDetailBand() {
			CommonMethods.hideView(mapAreaBand,
					R.anim.si_in_lb__fadeout_bottom, mContext);
			CommonMethods.showCircularRevealAnimation(userPositionIcon);
			CommonMethods.showCircularRevealAnimation(navigationIcon);
			CommonMethods.showCircularRevealAnimation(search_icon);
			mapAreaMarker.hideInfoWindow();
		}
		
		/**
		 * Shows a spinner that neither back nor an outside touch can cancel; hideLoader is the
		 * only way to remove it.
		 */
		private void showLoader() {
			try {
				if (progressDialog == null) {

					progressDialog = new ProgressDialog(mContext,
							R.style.si_in_lb__MyDialogStyle);
					progressDialog.show();
					progressDialog
							.setContentView(R.layout.si_in_lb__loader_layout_black);
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog.setCancelable(false);
				}
			} catch (Exception e) {
			}
		}
		
		private void hideLoader() {
			try {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			} catch (Exception e) {
			}
		}

	@Override
	public void onPathFindingStarted() {
			showLoader();
	}

	/**
	 * The order matters: updateNavigationPager stores pathInfos before initializeNavigationBand
	 * reads pathInfos.get(0).
	 */
	@Override
	public void onPathFindingCompleted(PathSegments pathSegments) {
			updateNavigationPager(pathSegments.getPathSegmentList());
			initializeNavigationBand();
			hideLoader();
	}

	/**
	 * Sends onReceiveInstructions with an empty instruction list, so JS receives the same event on
	 * failure as on success, only empty.
	 */
	@Override
	public void onPathFindingFailed(String reason) {
			hideLoader();
			WritableMap updateInstruction = Arguments.createMap();
			WritableArray array = new WritableNativeArray();
			updateInstruction.putArray("instructions",array );
			sendEvent(mReactContext,"onReceiveInstructions",updateInstruction);
	}

	@Override
	public void onPathFindingCompletedForDev(ArrayList<List<LatLng>> paths) {

	}

	@Override
	public void onPathRenderingStarted() {
			removePOIMarker();
	}

	/**
	 * The boarding pass alert appears 1 s after the route is shown, and only for routes that enter
	 * the airside from outside.
	 */
	@Override
	public void onPathRenderingComplete() {
		CommonMethods.showView(navigationContainer,
				R.anim.si_in_lb__fadein_bottom, mContext);
		if(showAlertPostPathRendering){
			showAlert("Your destination requires you to have a valid boarding pass. Please make sure you have all the required documents.",1000);
		}
	}

	/**
	 * Toasts and tears down the navigation UI, which also emits onReceiveExitNavigation.
	 */
	@Override
	public void onPathRenderingFailed(String reason) {
			showMessageOnUI("something went wrong !");
			exitNavigation();
	}

	/**
	 * Waits 1 s before showing the arrival popup. showArrivalAtDestinationPopup also returns early
	 * when a popup is already showing, which covers repeat calls within that second.
	 */
	@Override
	public void onDestinationReached() {
			if (!isArriveDialogVisible){
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						showArrivalAtDestinationPopup();
					}
				}, 1000);
			}

	}

	/**
	 * A dialog pinned to the bottom with an OK button that exits navigation. Back and an outside
	 * touch dismiss it, and any dismissal clears isArriveDialogVisible.
	 */
	private void showArrivalAtDestinationPopup() {
			try {
				if (arrivalDialog != null && arrivalDialog.isShowing()) {
					return;
				}
				arrivalDialog = new Dialog(mContext,R.style.si_in_lb__SyronixDialogStyle);
				arrivalDialog.setCanceledOnTouchOutside(true);
				arrivalDialog.setCancelable(true);
				View arrivalDialogView = ((LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
						R.layout.si_in_lb__arrived_at_destn_dialog, null);
				arrivalDialogView.setLayoutParams(new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				CommonMethods.setFontHelvetica((TextView) arrivalDialogView
						.findViewById(R.id.notification_message));
				CommonMethods.setFontHelvetica((TextView) arrivalDialogView
						.findViewById(R.id.txtExitNavigation));
		
				MaterialRippleLayout okButton = (MaterialRippleLayout) arrivalDialogView
						.findViewById(R.id.ok_button);
				okButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						try {
							exitNavigation();
							arrivalDialog.dismiss();
						} catch (Exception e) {
						}
					}
				});
				arrivalDialog
						.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								isArriveDialogVisible = false;
							}
						});
		
				arrivalDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						arrivalDialog.dismiss();
					}
				});
		
				setLayoutParamsToArriveDialog(arrivalDialogView);
				arrivalDialog.show();
				isArriveDialogVisible = true;
		
			} catch (Exception e) {
			}
		}
		
		/**
		 * Sets the content view here, before show, and pins the window to the bottom.
		 */
		private void setLayoutParamsToArriveDialog(View arrivalDialogView) {
			arrivalDialog.setContentView(arrivalDialogView, new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			Window dialogWindow = arrivalDialog.getWindow();
			WindowManager.LayoutParams windowParams = dialogWindow.getAttributes();
			windowParams.gravity = Gravity.BOTTOM;
		 	dialogWindow.setAttributes(windowParams);
		}
		
		/**
		 * Fragment callback as the user moves along the route. It sends the new step index to JS
		 * as onReceivePathIndex and speaks that segment.
		 */
		@Override
		public void onIndexChanged(int currentIndex, PathSegment segment) {
		    WritableMap pathMap= Arguments.createMap();
		    pathMap.putInt("path",currentIndex);
		    sendEvent(mReactContext,"onReceivePathIndex",pathMap);
            speakOut(segment.getInstructions());
		}
		
		@Override
		public void onUserPositionDeviatedFromPath() {
			// While no reroute dialog is up, the throttled call shows at most one dialog per
			// RerouteTimeInterval (15000 ms); a timestamp of 0 means none has been shown yet.
			if (!isRerouteMessageVisible) {
				if (lastShownReroutePopUpTime == 0
						|| (System.currentTimeMillis()
						- lastShownReroutePopUpTime > RerouteTimeInterval)) {
					ShowRerouteMessage();
					lastShownReroutePopUpTime = System.currentTimeMillis();
				}
			}
	 	}
		
		/**
		 * Builds a dialog pinned to the bottom with two choices. Exit ends navigation. Reroute
		 * copies destinationArea before calling exitNavigation, whose reset 250 ms later nulls the
		 * field. After 500 ms it restores the field and routes from userPosition on
		 * positioningFloor to the area's center. Without a user position it only toasts.
		 */
		private void ShowRerouteMessage() {
			try {
				AlertDialog.Builder dialog = new AlertDialog.Builder(mContext,R.style.si_in_lb__RerouteDialogStyle);
				dialog.setMessage("Oops! Looks like you are heading some place else!");
				dialog.setPositiveButton("Exit Navigation",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								exitNavigation();
								dialog.dismiss();
								isRerouteMessageVisible = false;
							}
						});
				dialog.setNegativeButton("Reroute",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								try {
									final MapArea dest = destinationArea;
									exitNavigation();
									if(userPosition == null){
										Toast.makeText(mContext,"Oops! Looks like you are invisible on the map.", Toast.LENGTH_SHORT).show();
									}else{
										isRerouteMessageVisible = true;
										mHandler.postDelayed(new Runnable() {
											public void run() {
												destinationArea = dest;
												startWayfinding(userPosition, dest.getBounds().getCenter(), positioningFloor, dest.getFloor(),false);
											}
										}, 500);
									}
								} catch (Exception e) {
								}
							}
						});
				reRouteDialogBox = dialog.create();
				setLayoutParamsToRerouteDialog();
				reRouteDialogBox
						.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								isRerouteMessageVisible = false;
							}
						});
		
				if (!isRerouteMessageVisible) {
					reRouteDialogBox.show();
					isRerouteMessageVisible = true;
				}
		
			} catch (Exception e) {
		
			}
		}
		
		/**
		 * Needs reRouteDialogBox to exist already; it pins the window to the bottom.
		 */
		private void setLayoutParamsToRerouteDialog() {
			Window dialogWindow = reRouteDialogBox.getWindow();
			WindowManager.LayoutParams windowParams = dialogWindow.getAttributes();
			windowParams.gravity = Gravity.BOTTOM;
		 	dialogWindow.setAttributes(windowParams);
		}
		
		/**
		 * When the fragment interrupts navigation, swaps the navigation band for the recenter
		 * button. A recenter button that is already visible means the swap has happened, so
		 * nothing is done again.
		 */
		@Override
		public void onNavigationInterrupted() {
			if (reCenter.getVisibility() != View.VISIBLE) {
		 	CommonMethods.showCircularRevealAnimation(reCenter);
		 	CommonMethods.hideCircularRevealAnimation(navigationContainer);
			}
		}
		
		@Override
		public void removeAllViews() {
			super.removeAllViews();
		}
		// ------------------------------ Common methods ----------------------------------
		
	private int getUserVicinity(LatLng center){
			// Measures the straight-line distance from the device's last known location to center.
			// Above 1000 m is OUT_OF_VICINITY and 1000 m or less is IN_VICINITY, so 250 m gives
			// IN_VICINITY; no location gives UNDETECTED.
			int ReturnCode = UNDETECTED;
			try{
				Location MapCenterLocation = new Location("gps");
				MapCenterLocation.setLatitude(center.latitude);
				MapCenterLocation.setLongitude(center.longitude);
				Location user_position = getUserPosition();
				if (user_position != null) {
			 	float distanceFromCenter = user_position.distanceTo(MapCenterLocation);
					if (distanceFromCenter > 1000) {
					ReturnCode = OUT_OF_VICINITY;
					} else {
					   ReturnCode = IN_VICINITY;

					}
				}
			} catch (Exception e) {
				System.err.println(e);
			}
			return ReturnCode;
		}
		
		private int getUserVicinityFromCenter(LatLng center, LatLng USerposition){
			// Same 1000 m test between two given points. distanceTo is symmetric, so swapping the
			// arguments does not change the result.
			int ReturnCode = UNDETECTED;
			try{
				Location MapCenterLocation = new Location("gps");
				MapCenterLocation.setLatitude(center.latitude);
				MapCenterLocation.setLongitude(center.longitude);
				Location user_position = new Location("");
				user_position.setLatitude(USerposition.latitude);
				user_position.setLongitude(USerposition.longitude);
		 	if (user_position != null) {
					float distanceFromCenter = user_position
							.distanceTo(MapCenterLocation);
					if (distanceFromCenter > 1000) {
						ReturnCode = OUT_OF_VICINITY;
					} else {
						ReturnCode = IN_VICINITY;
					
					}
				}
			} catch (Exception e) {
				System.err.println(e);
			}
			return ReturnCode;
		}
		
		/**
		 * Returns null unless fine or coarse location permission is granted. Otherwise it prefers
		 * the GPS provider's last fix when GPS is enabled and falls back to the network
		 * provider's. No new fix is requested, so a device with no cached fix gives null.
		 */
		private Location getUserPosition() {
			Location user_position = null;
		
			try {
		
				if (ActivityCompat.checkSelfPermission(mContext,
						Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
						&& ActivityCompat
						.checkSelfPermission(
								mContext,
								Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					return null;
				}
		
				LocationManager locationManager = (LocationManager) mContext
						.getSystemService(Context.LOCATION_SERVICE);
				if (locationManager
						.isProviderEnabled(LocationManager.GPS_PROVIDER))
					user_position = locationManager
							.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (user_position == null) {
					user_position = locationManager
							.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				}
			} catch (Exception e) {
				System.err.println(e);
			}
			return user_position;
		}
		
		/**
		 * Checks both ends against the airside polygon, where level 0 never counts as airside.
		 * Airside to landside is refused with an alert after 500 ms and no route. Landside to
		 * airside routes but flags the boarding pass alert, and same-side pairs route with no
		 * alert. The fragment is then asked for a route of width 10 with descriptive floor change
		 * markers, and results arrive through the onPathFinding callbacks.
		 */
		private void startWayfinding(LatLng source, LatLng destination, int startLevel,int endLevel, boolean isPointSearch) {
			try {


				final boolean isSrcAirSide = doesLocationBelongToAirside(source, startLevel);
				final boolean IsDestAirSide = doesLocationBelongToAirside(destination, endLevel);
				// Reset before the check, so a flag left by an earlier route cannot carry over
				// into this one.
				showAlertPostPathRendering = false;
				if (isSrcAirSide && !IsDestAirSide) {
					showAlert("You cannot navigate to this location due to security reasons", 500);
					return;
				} else if (!isSrcAirSide && IsDestAirSide) {
					showAlertPostPathRendering = true;
				}

				clearSearchResultsFromMap();

				PathOptions pathOptions = new PathOptions(mContext);
				pathOptions.setShowDescriptiveFloorChangeMarker(true);
				pathOptions.setFloorChangeMarkerLayoutResourceId(R.layout.af_floor_change_callout);
				pathOptions.setPathWidth(10);

				mapFragment.findRoute(source, destination, startLevel, endLevel, pathOptions, this, isPointSearch,true);
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}

		}
		
		private void clearSearchResultsFromMap() {
			try {
				mapFragment.clearSearchedPOIs();
				hideClearSearchBand();
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
		}
		
		private void hideClearSearchBand() {
			try {
				CommonMethods
						.hideCircularRevealAnimation(findViewById(R.id.clear_search_container));
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
		}
		
		/**
		 * Posts a one-button dialog titled with the app name after milliSeconds. The toast
		 * fallback covers only a failure to post, not a failure inside the runnable.
		 */
		private void showAlert(final String message,int milliSeconds) {
			try {
				mHandler.postDelayed(new Runnable() {
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.MyAlertDialogStyle);
						builder.setTitle(mContext.getString(R.string.app_name));
						builder.setMessage(message);
						builder.setPositiveButton("OK", null);
						builder.show();
					}
				}, milliSeconds);
			} catch (Exception e) {
				Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
			}
		}
		
		/**
		 * True only for a point on a nonzero floor that lies inside the departures airside
		 * polygon, tested geodesically; every nonzero floor is tested against that same polygon.
		 * An empty or null polygon gives false.
		 */
		private boolean doesLocationBelongToAirside(LatLng point, int floorId) {
			if (floorId == 0) {
				return false;
			}
			try {
				if (PolyUtil.containsLocation(point, departuresAirside, true)) {
					return true;
				}
			} catch (Exception e) {
			}
			return false;
		}
		
		private void putDatainParse( float accuracy, long timeStamp, ParseGeoPoint location,
				String activity, String well_defined, String region_id) {
			try {
				ParseObject venue = new ParseObject("PositioningLog_2F_Zaltaren");
				venue.put("Platform", "android");
				venue.put("DeviceID", CommonMethods.getWifiMACAddress(mContext));
				venue.put("Session", CommonMethods.getRandomUniqueID());
				venue.put("Venue", "55");
				venue.put("IAKey", "N/A");
				venue.put("Accuracy", accuracy);
				venue.put("TimeStamp", timeStamp);
				venue.put("Location", location);
				venue.put("Floor", positioningFloor);
				venue.put("ActivityType", activity);
				venue.put("App", mContext.getPackageName());
				venue.put("DeviceTime", CommonMethods.getDate(timeStamp));
				venue.put("ReturnedFloorPlan", "N/A");
				venue.put("Device", CommonMethods.getDeviceName());
				venue.saveInBackground();
			} catch (Exception e) {
			}
		}
		
		/**
		 * Uses the blue anchor when the user is placed on the shown floor and lies inside the
		 * visible region, and the plain icon in every other case.
		 */
		private void updateUserAnchorDrawable() {
			try {
				ImageView anchorIcon = (ImageView)  mContainer
						.findViewById(R.id.user_postion_anchor_point);
				if (userPosition != null && googleMap != null) {
					if (googleMap.getProjection().getVisibleRegion().latLngBounds
							.contains(userPosition)
							&& currentFloor == positioningFloor) {
						anchorIcon.setImageDrawable(mContext.getResources().getDrawable(
								R.drawable.si_in_lb__ic_user_position_blue, null));
					} else {
						anchorIcon.setImageDrawable(mContext.getResources().getDrawable(
								R.drawable.si_in_lb__ic_user_position_icon, null));
					}
				} else {
					anchorIcon.setImageDrawable(mContext.getResources().getDrawable(
							R.drawable.si_in_lb__ic_user_position_icon, null));
				}
		
			} catch (Exception e) {
		
			}
		}
		
		/**
		 * Starts positioning only when location permission, GPS and the needed sensors are all
		 * available; if any is missing it returns before doing anything. With a manager present it
		 * restarts the calibration loop and requests location and region updates, then centers the
		 * blue dot at zoom 18.1.
		 */
		private void initializeAlriRexSDK2() {
			try {
				// Below API 23 permissions are granted at install, so only newer versions check
				// them here.
				if(Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission(mContext,Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
					return;
		}
			if(!CommonMethods.isGpsEnable(mContext)){
				return;
			}

			if(!CommonMethods.isSensorPresent(mContext)){
				return;
			}


				if(mLocationManager !=null){
					mHandler.post(serviceInitialize);
					IALocationRequest mALRequest = IALocationRequest.create();
					mLocationManager .requestLocationUpdates(mALRequest,this);
					mLocationManager.registerRegionListener(this);
				}

				mapFragment.centerBlueDot(18.1f);
			} catch (Exception e) {
				System.err.println(e);
		}
		}

		/**
		 * Stops AlriRex location and region updates and marks positioning off, so the next long
		 * press on the position icon can start it again.
		 */
		private void stopAlriRexSDK2() {
			try {
				if (mLocationManager != null) {
					mLocationManager.removeLocationUpdates(this);
					mLocationManager.unregisterRegionListener(this);
				}
				positioningOnGoing = false;
			} catch (Exception e) {
				System.err.println(e);
			}
		}
    
        /**
         * Handles each AlriRex fix on the main looper, dropping the first one received. If the
         * calibration dialog is up, it switches to the found state, marks positioning on and
         * recenters the dot after 4 s. The fix becomes userPosition. Only when it is within 1000 m
         * of the venue center is it sent to JS, drawn as the blue dot with its accuracy and used
         * to recenter.
         */
        @Override
		public void onLocationChanged(final IALocation iaLocation) {
			try {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						try {
							if (!isFirstTimeLocationCalled) {
								isFirstTimeLocationCalled = true;
								return;
							}
							if (calibrationDialog != null
									&& calibrationDialog.isShowing()) {

								changeLocationFoundMessage();
								positioningOnGoing = true;
								mHandler.postDelayed(new Runnable() {
									public void run() {
										mapFragment.centerBlueDot(18.1f);
									}
								}, 4000);
							}

							userPosition = new LatLng(iaLocation.getLatitude(),iaLocation.getLongitude());

							// The fix is taken as being on the shown floor; onEnterRegion keeps
							// currentFloor in step with the floor plan region.
							positioningFloor = currentFloor;

							String latitude = String.valueOf(iaLocation.getLatitude());
                            String longitude = String.valueOf(iaLocation.getLongitude());

							int vicinity = getUserVicinityFromCenter(userPosition,venueInfo.getCenter());
							if (vicinity == IN_VICINITY) {
								WritableMap myLocationupdate=Arguments.createMap();
								myLocationupdate.putString("lat",latitude);
								myLocationupdate.putString("long",longitude);
								myLocationupdate.putString("myLocationOnMap","true");
								sendEvent(mReactContext,"onReceiveCurrentLocation",myLocationupdate);
								mapFragment.setBlueDot(userPosition, positioningFloor,iaLocation.getAccuracy());
								reCenterUserWhilePositioning();
							}
						} catch (Exception e) {

						}
					}
				});

			} catch (Exception e) {

			}
		}


	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}


	/**
	 * A floor plan region is mapped through the venue's floors to a floor number, where -99 means
	 * unknown and is ignored. A known floor is sent to JS as onRecieveFloorChange, shown through
	 * changeFloor with 0 as the second argument, and set as both the shown and the positioning
	 * floor.
	 */
	@Override
	public void onEnterRegion(final IARegion iaRegion) {
		try{
			if(iaRegion !=null && iaRegion.getType() == IARegion.TYPE_FLOOR_PLAN){

				if(venueInfo.getFloors() != null){
                    int currentfloor =  CommonMethods.getFloorNumberFromFlooplanId(venueInfo.getFloors(),iaRegion.getId());
                    if(currentfloor == -99){return;}
                    WritableMap onChangeFloor=Arguments.createMap();
                    onChangeFloor.putString("Floor",String.valueOf(currentfloor));
                    sendEvent(mReactContext,"onRecieveFloorChange",onChangeFloor);
					mapFragment.changeFloor(currentfloor, 0);
                    positioningFloor = currentfloor;
					currentFloor = currentfloor;
				}

			}
		}catch (Exception e){
			System.err.println(e);
		}
	}

	@Override
	public void onExitRegion(IARegion region) {

	}

    @Override
	public void onUserBearingChanged(double deg, int bias){

    }
		  
	private void showMapZoom(float zoom){
				  try{
					  TextView tvZoom = (TextView) mContainer
							  .findViewById(R.id.zoom_text);
					  if(tvZoom.getVisibility() != View.VISIBLE){
						  tvZoom.setVisibility(View.VISIBLE);
					  }
					  tvZoom.setText(String.valueOf(zoom));

				  }catch (Exception e){

				  }
	}

	@Override
	public void sensorReading(float pressure, float altitude, float altitudeChange, float referencePressure){

	}


		  
		// -----------------To get the Venue details----------------
		private void getVenueDataFromCache() {
			// Sends every map area of the current venue to JS as onReceivedStores, each converted
			// through Gson and convertJsonToMap, and keeps the list in mapAreas.
			try {
				this.mapAreas = venueInfo.getMapAreas();
				WritableMap dataObject = Arguments.createMap();
				WritableArray myArray = new WritableNativeArray();
				Gson gson = new Gson();
				for (MapArea mapArea : mapAreas) {
					JSONObject jsonObject = new JSONObject(gson.toJson(mapArea));
					WritableMap map = convertJsonToMap(jsonObject);
					myArray.pushMap(map);
				}
				dataObject.putArray("stores", myArray);
				sendEvent(mReactContext, "onReceivedStores", dataObject);
			} catch (Exception e) {

			}
		}
		  
		private void initializeMetadataValues(int venueIDPassed)
				throws IllegalStateException, PackageManager.NameNotFoundException {

			ApplicationInfo appInfo = mContext.getPackageManager()
					.getApplicationInfo(mContext.getPackageName(),
							PackageManager.GET_META_DATA);
			Bundle metaData = appInfo.metaData;
		  
			if(metaData.containsKey("com.syronix.VENUE_ID")) {
		 				int id = metaData.getInt("com.syronix.VENUE_ID");
				if(venueIDPassed == id){
					venueID = metaData.getInt("com.syronix.VENUE_ID");
				}else{

					venueID = venueIDPassed;
				}
			}
		else{
		 		throw new RuntimeException("venueID is not set");
			}
		  
			if(metaData.containsKey("com.syronix.AUTH_TOKEN")) {
		 authToken = metaData.getString("com.syronix.AUTH_TOKEN");
			}
		else{
				throw new RuntimeException("authToken is not set");
			}
		 	}
	
		private void initializeAirsideCoordinatesSearch() {
			try {
				String JSONString = CommonMethods.readFromAssetFile("2f_airside.json", mContext);
				airsideCoorinates = new JSONArray(JSONString);
			} catch (Exception e) {

			}
		}

  	/**
  	 * Emits through RCTDeviceEventEmitter, so JS subscribes by eventName. params may be null, as
  	 * onMarkerClicked passes.
  	 */
  	private void sendEvent(ReactContext reactContext, String eventName, WritableMap params) {
    reactContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
        .emit(eventName, params);
	 }
	/**
	 * Recursively copies a JSONObject into a bridge map. Nested objects and arrays recurse;
	 * Boolean, Integer, Double and String keep their types; anything else, such as a Long or
	 * JSONObject.NULL, is sent as its toString. For example {"a":1,"b":[true]} becomes a map with
	 * int a and an array holding true.
	 */
	private static WritableMap convertJsonToMap(JSONObject jsonObject)
			throws JSONException {
		WritableMap map = new WritableNativeMap();
		Iterator<String> iterator = jsonObject.keys();
		while (iterator.hasNext()) {
			String key = iterator.next();
			Object value = jsonObject.get(key);
			if (value instanceof JSONObject) {
				map.putMap(key, convertJsonToMap((JSONObject) value));
			} else if (value instanceof JSONArray) {
				map.putArray(key, convertJsonToArray((JSONArray) value));
			} else if (value instanceof Boolean) {
				map.putBoolean(key, (Boolean) value);
			} else if (value instanceof Integer) {
				map.putInt(key, (Integer) value);
			} else if (value instanceof Double) {
				map.putDouble(key, (Double) value);
			} else if (value instanceof String) {
				map.putString(key, (String) value);
			} else {
				map.putString(key, value.toString());
			}
		}
		return map;
	}
	/**
	 * Array counterpart of convertJsonToMap with the same type rules, keeping element order.
	 */
	private static WritableArray convertJsonToArray(JSONArray jsonArray)
			throws JSONException {
		WritableArray array = new WritableNativeArray();

		for (int i = 0; i < jsonArray.length(); i++) {
			Object value = jsonArray.get(i);
			if (value instanceof JSONObject) {
				array.pushMap(convertJsonToMap((JSONObject) value));
			} else if (value instanceof JSONArray) {
				array.pushArray(convertJsonToArray((JSONArray) value));
			} else if (value instanceof Boolean) {
				array.pushBoolean((Boolean) value);
			} else if (value instanceof Integer) {
				array.pushInt((Integer) value);
			} else if (value instanceof Double) {
				array.pushDouble((Double) value);
			} else if (value instanceof String) {
				array.pushString((String) value);
			} else {
				array.pushString(value.toString());
			}
		}
		return array;
	}
	private void setStatusBarColor(int color){}
	public void disableBT(){}

		public void getPOIinfo(Object POIInfo){}
		public void muteUnmuteVoiceInstructions(){}
		@ReactProp(name = "isComponentUnMount")
		public void isComponentUnMounted(final View view, boolean isComponentUnMount){}

		@Override
		public View getFloorChangeView(LayoutInflater layoutInflater, int changeFloorMarkerType, int changeFloorImageIndex, int pinType){
			return null;
		}



}
