package com.syronix.ui;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.TileOverlay;
import com.syronix.R;
import com.syronix.adapters.SyronixFloorListAddapter;
import com.syronix.common.BearingToNorthProvider;
import com.syronix.common.Utils;
import com.syronix.listeners.SyronixError;
import com.syronix.listeners.SyronixMapListener;
import com.syronix.models.FloorInfo;
import com.syronix.models.LabelInfo;
import com.syronix.models.MapArea;
import com.syronix.models.VenueConstant;
import com.syronix.models.VenueInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;

public class SyronixMapFragment extends SupportMapFragment implements OnMapReadyCallback, GoogleMap.OnMapClickListener, GoogleMap.OnMapLongClickListener ,GoogleMap.OnMapLoadedCallback,BearingToNorthProvider.ChangeEventListener,GoogleMap.OnMarkerClickListener,GoogleMap.OnCameraIdleListener,GoogleMap.OnCameraChangeListener ,GoogleMap.OnCameraMoveCanceledListener,GoogleMap.OnCameraMoveListener,GoogleMap.OnCameraMoveStartedListener
{
    // Events Interfaces
    /**
     * Receive Venue Information and floor list events.
     */
    private SyronixMapListener mapListener;

    /**
     * Receive Syronix Errors
     */
    private SyronixError syronixError;

    // Attributes
    /**
     * GoogleMap object Once Map is loaded.
     */
    private GoogleMap googleMap = null;

    /**
     * Current displayed level index
     */
    private int displayedFloor = -99;

    /**
     * Current User Detected Level index
     */
    private int userFloor = -99;

    /**
     * VenueId
     */
    private int venueId;

    /**
     * VenueCode - gets checked if venueId is not set
     */
    private static String selectedVenueCode = "";

    /**
     * VenueId - gets priority if set, else venueCode
     */
    private static int selectedVenueId = -1;

    /**
     * The API authorization token.
     */
    private String authToken;

    /**
     * The UI Manager
     */
    private UiSettings uiSettings;

    /**
     * Venu Information
     */
    private VenueInfo venueInfo;

    /**
     * List Of floors to be shown for users to change between floors
     */
    private ListView floorList;

    /**
     * Sensor to provide compass with true north azimuth.
     */
    private BearingToNorthProvider mBearingProvider;

    /**
     * A flag to whether if venuID or venueCode used
     */
    private boolean isVenueIDSet = false;

    /**
     * A flag to tell the SDK to load offline map
     */
     private static boolean loadOfflineMap = false;

    /**
     * Collection of labels to be rendered on the base map.
     */
     private HashMap<String, LabelInfo> labelInfoHashMap;

    /**
     * Collection of Polygons currently on map, used to get invalidate old polygons before creating new one
     */
     private ArrayList<Polygon> floorOutlines;

    /**
     * TileOverlay Object Collection.
     */
     private TileOverlay floorOverlay;

    /**
     * Custom view that holds the floor selector.
     */
     private View customMapView;
    /**
     * Metadata initial settings, also start loading venue data.
     * @throws PackageManager.NameNotFoundException if the application info cannot be read
     */
    private void initializeMetadataValues() throws IllegalStateException, PackageManager.NameNotFoundException {
        ApplicationInfo applicationInfo = getActivity().getPackageManager().getApplicationInfo(getActivity().getPackageName(), PackageManager.GET_META_DATA);
        Bundle bundle = applicationInfo.metaData;

        // Venue selection order is the static venue id, then the static venue code, then the
        // manifest VENUE_ID, then the manifest VENUE_CODE. If none of them is set, this throws.
        // The statics belong to the class, so a value set once applies to every later instance of
        // this fragment.
        if(selectedVenueId != -1) {
            this.isVenueIDSet = true;
            this.venueId = selectedVenueId;
            VenueConstant.getInstance().setVenueID(this.venueId);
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
            // An empty VENUE_CODE in the manifest counts as not set and throws. It is also stored
            // in the static field, so later instances see it too.
            this.selectedVenueCode = bundle.getString("com.syronix.VENUE_CODE", "");
            if(this.selectedVenueCode.isEmpty())
                throw new RuntimeException("Venue ID or Venue Code is not set");
            VenueConstant.getInstance().setVenueCode(this.selectedVenueCode);
        }else {
            throw new RuntimeException("venueID or VenueCode is not set");
        }
        // The auth token can come only from the manifest. Without it this throws, and the venue
        // fetch never starts.
        if(bundle.containsKey("com.syronix.AUTH_TOKEN")) {
            this.authToken = bundle.getString("com.syronix.AUTH_TOKEN");
            VenueConstant.getInstance().setAuthToke(this.authToken);
        }else{
            throw new RuntimeException("authToken is not set");
        }
        // FLAVOR is matched ignoring case: "dev" gives 1, "stage" gives 2, "prod" gives 3, and any
        // other value gives 1. A missing key gives 3.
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
        // Offline mode is on only when OFFLINE_MAP is present and true.
        if (bundle.containsKey("com.syronix.OFFLINE_MAP")) {
            if(bundle.getBoolean("com.syronix.OFFLINE_MAP"))
                loadOfflineMap = true;
            else
                loadOfflineMap = false;
        } else {
            loadOfflineMap = false;
        }

        // uiSettings must exist before the fetch starts, because onPostExecute reads it.
        uiSettings = new UiSettings(getActivity());
        // The fetch starts before the map is requested, so either one may finish first.
        // onPostExecute applies the map settings only when googleMap is already set.
        startFetchingVenueInfo();
        getMapAsync(this);

        // onPostExecute runs on the main thread after this method returns, so the provider is
        // always created before the fetch result can use it.
        mBearingProvider = new BearingToNorthProvider(getActivity());
        mBearingProvider.setChangeEventListener(this);
    }

    /**
     * set the labels x and y information for both labels in the base map that come from server.
     *
     * @param mapAreas that contains the labels.
     */
    private ArrayList<MapArea> setLabelLocationForVenueMapAreas(ArrayList<MapArea> mapAreas) {
        // Gives each map area the centroid of the label whose polygon id matches its area id,
        // ignoring case. If several labels match, the last one wins. The list is updated in place
        // and the same list is returned. On an exception, the areas keep any locations set before
        // the failure. This is called from the background fetch.
        try {
            ArrayList<LabelInfo> labelInfos = new ArrayList<>();
            labelInfos.addAll(labelInfoHashMap.values());

            // x follows the for-each position, so mapAreas.get(x) is the current mapArea.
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
            new AsyncTask<Object, Void, Pair<Integer, VenueInfo>>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                }

                @Override
                protected Pair<Integer, VenueInfo> doInBackground(Object... params) {
                    // Status codes: 1 means venue info was loaded, 2 means no venue matches the
                    // code, and 3 is the default. Code 3 stays when the code list is null or
                    // empty, or when an exception is thrown.
                    Pair<Integer, VenueInfo> response = new Pair<Integer, VenueInfo>(3, null);
                    String authTokenKey = "";
                    int tempVanueId = -1;
                    try {
                        if(isVenueIDSet) {
                            // params[0] is venueId and params[1] is authToken, in the order passed
                            // to executeOnExecutor.
                            tempVanueId = Integer.parseInt(String.valueOf(params[0]));
                            authTokenKey = String.valueOf(params[1]);
                            VenueInfo venueInfo = MapHelper.getVenueInfo(tempVanueId, authTokenKey, getActivity(), MapHelper.isApiDataChanged(getContext(),tempVanueId));
                            MapHelper.getLabel(getActivity(), tempVanueId, authTokenKey,  MapHelper.isApiDataChanged(getContext(),tempVanueId));
                            // Labels must be loaded into labelInfoHashMap before the map areas get
                            // their label locations.
                            labelInfoHashMap = MapHelper.getPopulatedLabelHashMap(getActivity(), tempVanueId);
                            venueInfo.setMapAreas(setLabelLocationForVenueMapAreas(venueInfo.getMapAreas()));
                            response = new Pair<Integer, VenueInfo>(1, venueInfo);
                        }else {
                            if(!selectedVenueCode.isEmpty()) {
                                authTokenKey = String.valueOf(params[1]);
                                JSONArray venueCodeJson = MapHelper.getVenueCodeJson(authTokenKey, getActivity());
                                if (venueCodeJson != null && venueCodeJson.length() > 0) {
                                    // A result of -1 means no venue matched the code.
                                    tempVanueId = MapHelper.getVenueIDFromCode(venueCodeJson, selectedVenueCode);
                                    if (tempVanueId != -1) {
                                        // For a venue code, the resolved id is written back to the
                                        // field and to VenueConstant. onPostExecute later copies
                                        // it into the venue info.
                                        venueId = tempVanueId;
                                        VenueConstant.getInstance().setVenueID(tempVanueId);
                                        VenueInfo venueInfo = MapHelper.getVenueInfo(tempVanueId, authTokenKey, getActivity(), MapHelper.isApiDataChanged(getContext(),tempVanueId));
                                        MapHelper.getLabel(getActivity(), tempVanueId, authTokenKey, MapHelper.isApiDataChanged(getContext(), tempVanueId));
                                        labelInfoHashMap = MapHelper.getPopulatedLabelHashMap(getActivity(), tempVanueId);
                                        venueInfo.setMapAreas(setLabelLocationForVenueMapAreas(venueInfo.getMapAreas()));
                                        response = new Pair<Integer, VenueInfo>(1, venueInfo);
                                    } else {
                                        //no venue matches the venue code, reported as an error after execution
                                        response = new Pair<Integer, VenueInfo>(2, null);
                                    }
                                }
                            }
                        }
                        // This runs after both branches whenever no exception was thrown. That
                        // includes the case where no venue was found, when tempVanueId is still
                        // -1.
                        MapHelper.startDataUpdater(getContext(), tempVanueId, authTokenKey);
                    } catch (Exception ex) {
                        Log.e("SyronixMapFragment", ex.toString());
                    }
                    return response;
                }

                @Override
                protected void onPostExecute(Pair<Integer, VenueInfo> integer) {

                    try {
                        // Codes 2 and 3 are thrown here, so every failure goes through the same
                        // catch. There it reaches onVenueError, and it reaches syronixError only
                        // when debug info is on.
                        if (integer.first == 1) {
                            VenueInfo venueInfoData = integer.second;

                            // Without a mapListener the result is not stored and no map or floor
                            // setup happens. Promo zones and offers are still fetched.
                            if (mapListener != null && venueInfoData != null) {
                                venueInfo = venueInfoData;

                                // The venue id and code come from VenueConstant, so a venue chosen
                                // by code still ends up with its resolved id.
                                venueInfo.setVenueID(VenueConstant.getInstance().getVenueID());
                                venueInfo.setVenueCode(VenueConstant.getInstance().getVenueCode());

                                // displayedFloor must be set before the floor selector and the
                                // overlay are built, because both render this floor.
                                displayedFloor = venueInfoData.getDefaultFloor();
                                mapListener.onVenueInfoReady(venueInfoData);
                                //initialize floor list interactions
                                if (uiSettings.isFloorSelectorEnabled()) {
                                    initializeMapFloorSelector();
                                    renderSelectedFloor(false);
                                }

                                if (googleMap != null) {
                                    // Zoom limits and camera bounds are applied before the
                                    // overlay, so the initial camera move is kept within them.
                                    googleMap.setMaxZoomPreference(venueInfoData.getMaxZoom());
                                    googleMap.setMinZoomPreference(venueInfoData.getMinZoom());

                                    googleMap.setLatLngBoundsForCameraTarget(venueInfoData.getLatLngBounds());

                                    initializeMapOverlay();

                                    // Map type "google" uses Google indoor maps for the focused
                                    // building. Otherwise, loadGoogleBaseMap shows the styled
                                    // normal base map with indoor turned off. Otherwise, no base
                                    // map is drawn. In offline mode, buildings and indoor are also
                                    // turned off.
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

                                // The compass sensor starts only when the venue asks for the
                                // device heading.
                                if (venueInfoData.useDeviceSensorForHeading()) {
                                    if (mBearingProvider != null) {
                                        mBearingProvider.start();
                                    }
                                }
                            }

                                startFetchingPromoZoneAndOffers();

                        } else if(integer.first == 2){
                            Log.e("SyronixMapFragment", "Unknown venue code");
                            throw new Exception("Venue code not found");
                        }else if(integer.first == 3) {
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
        try {
            // Map type "google" renders the Google indoor floor. Any other type renders the tile
            // overlay and level outlines, but only when not offline. The previous overlay and
            // outlines are passed in so the helper can replace them.
            if(venueInfo != null && venueInfo.getMapType().equalsIgnoreCase("google")){
                renderGoogleMapFloor(googleMap.getFocusedBuilding());
            }else if(!venueInfo.getMapType().equalsIgnoreCase("google") && !loadOfflineMap) {
                //Render the map overlay
                floorOverlay = MapHelper.renderMapOverlay(displayedFloor, venueInfo, googleMap, floorOverlay, getActivity());

                //Outline the actual size for each level so that the user can see the outline of that level onside the selected level
                floorOutlines = MapHelper.renderLevelOutline(displayedFloor, venueInfo, googleMap, floorOutlines);
            }

            //display labels for map areas
            if (labelInfoHashMap != null && venueInfo != null) {
                // Labels are placed using the current camera zoom and the displayed floor.
                MapHelper.startRenderingLabels(getActivity(), googleMap, labelInfoHashMap, googleMap.getCameraPosition().zoom, displayedFloor, venueInfo.getMapAreas(), uiSettings, getSelectedMarkerTag());
            }

            // Every call resets the camera to the venue's initial position and zoom.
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
        try {

            floorList = (ListView) customMapView.findViewById(R.id.syronix_floor_list);
            floorList.setVisibility(View.VISIBLE);

            // The shallow copy is reversed for display, so the venue's own floor list keeps its
            // order.
            ArrayList<FloorInfo> clonedFloorList = (ArrayList<FloorInfo>) displayedFloorsList.clone();
            Collections.reverse(clonedFloorList);

            if (clonedFloorList != null) {
                SyronixFloorListAddapter syronixFloorListAddapter = new SyronixFloorListAddapter(getActivity(), R.layout.syronix_floor_list_item_layout, clonedFloorList, displayedFloor, userFloor);
                floorList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    SyronixFloorListAddapter.ViewHolder viewHolder;

                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                        // viewData is the row's floor index. The floor changes only when a
                        // different floor is picked, but the listener is told on every click.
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
                        // Returning false reports the long press as not consumed.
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
        try {

            if (customMapView != null) {
                floorList = (ListView) customMapView.findViewById(R.id.syronix_floor_list);
                floorList.setVisibility(View.VISIBLE);

                // Same setup as the overload that takes a list, but it uses all floors of the
                // loaded venue and needs customMapView to be set.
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
        try {
            if (floorList != null) {
                // This copy is not reversed, so viewData indexes floors in the venue's original
                // order.
                ArrayList<FloorInfo> clonedFloorList = (ArrayList<FloorInfo>) venueInfo.getFloors().clone();
                // Only the rows currently laid out are updated. getChildCount counts visible
                // children, not all adapter items.
                int childCount = floorList.getChildCount();
                for (int x = 0; x < childCount; x++) {
                    SyronixFloorListAddapter.ViewHolder viewHolder = (SyronixFloorListAddapter.ViewHolder) floorList.getChildAt(x).getTag();
                    String floorName = clonedFloorList.get(viewHolder.viewData).getName();
                    // The user's floor is shown in blue and the others in orange. The displayed
                    // floor gets a 45dp container and the others 40dp.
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

}
