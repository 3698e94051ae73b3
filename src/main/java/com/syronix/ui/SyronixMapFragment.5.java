package com.syronix.ui;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.IndoorBuilding;
import com.google.android.gms.maps.model.IndoorLevel;
import com.google.android.gms.maps.model.Marker;
import com.syronix.common.BearingToNorthProvider;
import com.syronix.common.Utils;
import com.syronix.listeners.FindPOIListener;
import com.syronix.listeners.SyronixError;
import com.syronix.listeners.SyronixMapListener;
import com.syronix.listeners.PathRenderingListener;
import com.syronix.models.FloorInfo;
import com.syronix.models.Label;
import com.syronix.models.LabelInfo;
import com.syronix.models.MapArea;
import com.syronix.models.PathSegment;
import com.syronix.models.UnLabelInfo;
import com.syronix.models.VenueInfo;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import org.json.JSONObject;

public class SyronixMapFragment extends SupportMapFragment
        implements  OnMapReadyCallback,
                    GoogleMap.OnMapClickListener,
                    GoogleMap.OnMapLongClickListener,
                    GoogleMap.OnMapLoadedCallback,
                    BearingToNorthProvider.ChangeEventListener,
                    GoogleMap.OnMarkerClickListener,
                    GoogleMap.OnCameraIdleListener,
                    GoogleMap.OnCameraChangeListener,
                    GoogleMap.OnCameraMoveCanceledListener,
                    GoogleMap.OnCameraMoveListener,
                    GoogleMap.OnCameraMoveStartedListener
{
    private GoogleMap googleMap = null;
    /**
     * Both floors start at the same value, so userFloor != displayedFloor is false until either is
     * set.
     */
    private int displayedFloor = -99;
    private int userFloor = -99;

    private int venueId;
    private Marker userPositionMarker;
    private VenueInfo venueInfo;
    private PathOptions pathOptions;
    private boolean isRoutePreview = false;
    private boolean isNavigationStarted;
    private boolean isNavigationInterrupted;
    private boolean isReRouteEnable = true;
    private HashMap<String, LabelInfo> labelInfoHashMap;

    private SyronixMapListener mapListener;
    private PathRenderingListener pathRenderingListener;

    private SyronixError syronixError;

    private UiSettings uiSettings;
    private JSONObject lastKnownLocation = null;
    private boolean isPathplotted = false;
    private Handler mHandler = new Handler();
    private JSONObject selectedSearchMarkerTag = null;

    /**
     * Returning true consumes the tap, so Google Maps skips its default marker behaviour of moving
     * the camera and opening the info window. Returning false lets it run. Every path not
     * returning false ends in true, including after an exception.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        try {
            if (marker.equals(userPositionMarker)) {
                return true;
            }

            // While a path is plotted, marker taps do nothing and the current selection is kept.
            if (isPathplotted) {
                return true;
            }

            // The previous search highlight is cleared on every tap that gets this far, even if
            // the tap is then swallowed or no listener is set.
            unHighlightSelectedMarker();

            if(mapListener != null) {
                MapArea poiMapArea = null;
                //verify if marker is a POI marker or not
                if (marker.getTag() != null) {
                    // The tag must be a JSONObject with a "polygonId" key. A missing key throws,
                    // is caught below, and the click is consumed. JSON keys are case-sensitive,
                    // and label tags in updateLabelIcon use "polygonid" instead.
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
                        if(uiSettings.getShowStoreLogoWhenFilterApplied()) {
                            mapListener.onMarkerClicked(marker, poiMapArea);

                            if (uiSettings.getEnableDefaultMarkerClickBehaviour()) {
                                return false;
                            }
                            return false;
                        } else {
                            // With store logos off in search mode, only POIs whose label is
                            // currently highlighted respond. A defined label takes priority over
                            // an undefined one.
                            if(MapHelper.isLabelHighlighted(poiMapArea.getAreaId())) {
                                if(getDefinedLabelInfoForPOI(poiMapArea.getAreaId()) != null) {
                                    // Stored so unHighlightSelectedMarker can restore this icon
                                    // later. A marker without a tag leaves it null, and nothing
                                    // gets highlighted.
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

    protected void updateLabelIcon(JSONObject labelTag) {
        try {
            // selectedSearchMarkerTag is read with "polygonId" but labelTag with "polygonid". Only
            // the id values are compared ignoring case.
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

    private void highlightSelectedMarker() {
        try {
            // With no current selection there is nothing to highlight.
            if(selectedSearchMarkerTag != null) {
                MapArea label = getAreaById(selectedSearchMarkerTag.getString("polygonId"));
                //highlight defined marker
                LabelInfo labelInfo = getDefinedLabelInfoForPOI(label.getAreaId());
                if(labelInfo != null) {
                    Bitmap bitmap = MapHelper.getBitmapForLabel(labelInfo, getContext(), uiSettings,
                            !(labelInfo.getStartZoom() <= googleMap.getCameraPosition().zoom), true);
                    if(bitmap != null) {
                        Label labelObject = MapHelper.getRenderedLabel(labelInfo.getRefNo());
                        labelObject.getLabel().setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
                        // 0.5 lifts the selected label above the others. unHighlightSelectedMarker
                        // puts it back to 0.
                        labelObject.getLabel().setZIndex(.5f);
                    } else {
                        Log.d("SyronixMapFragment", "bitmap is null");
                    }
                } else {
                    UnLabelInfo unLabelInfo = getUndefinedUnLabelInfoForPOI(label.getAreaId());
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

    protected void unHighlightSelectedMarker() {
        try {
            //unhighlight already selected marker
            if(selectedSearchMarkerTag != null) {
                MapArea label = getAreaById(selectedSearchMarkerTag.getString("polygonId"));

                LabelInfo labelInfo = getDefinedLabelInfoForPOI(label.getAreaId());
                if(labelInfo != null) {
                    Bitmap bitmap = MapHelper.getBitmapForLabel(labelInfo, getContext(), uiSettings,
                            !(labelInfo.getStartZoom() <= googleMap.getCameraPosition().zoom), false);
                    if(bitmap != null) {
                        Label labelObject = MapHelper.getRenderedLabel(labelInfo.getRefNo());
                        labelObject.getLabel().setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
                        labelObject.getLabel().setZIndex(0f);
                    }
                } else {
                    UnLabelInfo unLabelInfo = getUndefinedUnLabelInfoForPOI(label.getAreaId());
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

            // Cleared even when no rendered label was found, so a second call only runs
            // removePOIMarker.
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
            // Set even when no path exists, so later segment updates run once pathOptions is
            // assigned.
            isNavigationStarted = true;
            if (pathOptions != null && !isNavigationInterrupted && !isRoutePreview) {
                pathOptions.highLightUserCoverDistance(userFloor, userPositionMarker, googleMap, displayedFloor);
                pathOptions.checkforTurningPoint(userPositionMarker, true, userFloor, googleMap, displayedFloor);

                pathOptions.rotateMapforNextHeading(userPositionMarker, googleMap, uiSettings, venueInfo, userFloor);

            } else if (pathOptions != null && isRoutePreview) {
                // Route preview always starts from segment 0, whatever the user's position.
                pathOptions.updatePathSegment(0, displayedFloor, googleMap, this, uiSettings, venueInfo);
            }
        } catch (Exception ex) {
            Log.e("SyronixMapFragment", ex.toString());
            if (syronixError != null && Utils.showDebugInfo) {
                syronixError.OnError(ex);
            }
        }
    }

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
        try {
            if(uiSettings != null && uiSettings.isEnableRecenterOption()) {

                if (pathOptions != null) {
                    // Once set here, the interrupted flag stays until resumeNavigation or
                    // exitNavigationMode clears it.
                    if (pathOptions.checkIfNavigationInterrupted(pathSegIndex, isRoutePreview)) {
                        isNavigationInterrupted = true;
                    }
                }

                // With recenter enabled, segments move only while navigation is interrupted.
                // Otherwise any started navigation follows the index.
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
        try {
            // Without a user marker nothing is resumed, and the interrupted flag is left as it is.
            if (userPositionMarker == null)
                return;

            isNavigationInterrupted = false;
            if (pathOptions != null && !isNavigationInterrupted && !isRoutePreview) {

                //flag to track Path Change Call
                boolean bisPathChangedOnRotate = false;

                if (userFloor != displayedFloor) {

                    // The segment index is moved to the user's position before changeFloor runs.
                    pathOptions.setSegmentIndexToUserPosition(userPositionMarker, userFloor);

                    changeFloor(userFloor, false);

                    bisPathChangedOnRotate = true;

                } else {

                    if (pathOptions.isAnimatePathCallRequired(userPositionMarker ,userFloor)) {

                        pathOptions.setSegmentIndexToUserPosition(userPositionMarker, userFloor);

                        pathOptions.animatePath(displayedFloor);

                        // Path markers get the building ids of the first and last segments. An
                        // empty segment list throws on get(0) and is caught below.
                        pathOptions.AddPathMarkers(displayedFloor, googleMap,
                                ((PathSegment) pathOptions.getPathSegmentsInfo().getPathSegmentList().get(0)).getBuildingID(),
                                ((PathSegment) pathOptions.getPathSegmentsInfo().getPathSegmentList().
                                        get(pathOptions.getPathSegmentsInfo().getPathSegmentList().size()-1)).getBuildingID());

                        bisPathChangedOnRotate = true;

                    }
                }

                pathOptions.highLightUserCoverDistance(userFloor, userPositionMarker, googleMap, displayedFloor);
                pathOptions.checkforTurningPoint(userPositionMarker, true, userFloor, googleMap, displayedFloor);

                // onIndexChanged fires only when the segment index was realigned above.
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
        try {
            // A null Boolean throws on unboxing. The exception is caught and the previous value
            // stays.
            isReRouteEnable = enable;
        } catch (Exception x) {
            Log.e("SyronixMapFragment", x.toString());
        }
    }

    private void renderGoogleMapFloor(IndoorBuilding indoorBuilding) {
        try {
            if (indoorBuilding != null) {
                List<IndoorLevel> floorLevels = indoorBuilding.getLevels();

                // levels are reversed before being looked up by the floor's google sequence
                Collections.reverse(floorLevels);

                for (FloorInfo traverseFloorInfo : venueInfo.getFloors()) {
                    if (traverseFloorInfo.getFloorNumber() == this.displayedFloor) {
                        // googleSeq indexes the reversed list. With three levels, googleSeq 0
                        // activates the level that getLevels listed last. An index outside the
                        // list throws and is caught below.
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
                    // setFocusedBuilding runs 50 ms later on mHandler's looper, which belongs to
                    // the thread that created the fragment.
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
        try {
            // Stays null until a location has been stored.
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
        try {
            if (venueInfo != null && googleMap != null) {
                final MapArea mapArea = MapHelper.getMapArea(venueInfo, refId);
                if (mapArea != null) {
                    // The floor switch is requested before the listener is told.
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
        try {
            if (venueInfo != null && googleMap != null) {
                final MapArea mapArea = MapHelper.getMapArea(venueInfo, refId);
                if (mapArea != null) {
                    if (displayedFloor != mapArea.getFloor()) {
                        changeFloor(mapArea.getFloor(), false);
                    }

                    if (showMarker) {
                        // The camera move waits 500 ms and runs after any floor change above has
                        // been requested.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    CameraPosition.Builder builder = new CameraPosition.Builder();
                                    // Only the target changes; tilt, zoom and bearing are taken
                                    // from the current camera.
                                    builder.tilt(googleMap.getCameraPosition().tilt);
                                    builder.zoom(googleMap.getCameraPosition().zoom);
                                    builder.target(mapArea.getCenter());
                                    builder.bearing(googleMap.getCameraPosition().bearing);

                                    // onFinish and onCancel both report the POI, so the listener
                                    // gets one onPOIFound whichever way the animation ends. An
                                    // exception before animateCamera means no callback at all.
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

            // A selected tap marker sits higher, e.g. 1.37 + 0.17 = 1.54 for a one-line label with
            // icon.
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
     * Returns the start zoom of the first label whose polygon id matches ignoring case. With no
     * match, or after an error, it returns the venue's minimum zoom, which needs venueInfo to be
     * set.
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

}
