/*
 * Turns a JSON array of path segments into per-floor polylines on a Google Map, then drives the
 * navigation display over them: direction arrows, the walked-part highlight, floor-change pins,
 * camera moves, remaining distance and time, arrival and off-route detection. renderPath parses
 * the segments into pathSegmentsInfo, a run table pathFloorsIndex (floor,start,end) and a numbered
 * point map. It then adds one outer and one inner polyline per floor run at zero width, keyed
 * building,floor,runStart. animatePath, AddPathMarkers and pathPreview look up the run for the
 * shown floor and the current segmentIndex, widen only that run and pin its ends. During
 * navigation the caller passes the user marker to checkforTurningPoint,
 * highLightUserCoverDistance, rotateMapforNextHeading and the reroute checks; these share
 * segmentIndex, the densified point list of the shown run and static reroute counters. Delayed
 * steps post through a Handler bound to the thread that built the object.
 */
package com.syronix.ui;

import android.animation.Animator;
import android.animation.FloatEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.Dot;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;
import com.syronix.R;
import com.google.maps.android.SphericalUtil;
import com.syronix.common.Utils;
import com.syronix.listeners.SyronixError;
import com.syronix.listeners.PathRenderingListener;
import com.syronix.models.FloorInfo;
import com.syronix.models.MapArea;
import com.syronix.models.PathDetails;
import com.syronix.models.PathPolyline;
import com.syronix.models.PathPolylineOptions;
import com.syronix.models.PathSegment;
import com.syronix.models.PathSegments;
import com.syronix.models.VenueInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds one rendered path at a time. renderPath rebuilds every parsed table and the polyline map
 * but leaves polylines from an earlier path on the map, so removePlottedPath and removePathMarker
 * belong before a new renderPath. Most methods catch and log their own exceptions, so a failure
 * leaves the map partly updated instead of reaching the caller; getFloorChangeMarkerIcon is the
 * only method that rethrows.
 */
public class PathOptions {

    private static final String TAG = "PathOptions";
    private final static PatternItem DOT = new Dot();
    private final static PatternItem GAP = new Gap(7);
    private final static List<PatternItem> PATTERN_POLYLINE_DOTTED = Arrays.asList(GAP, DOT);

    private float bearingBetweenpoints;
    private final static String GOING_UP = "GoingUp";
    private final static String GOING_Down = "GoingDown";
    /**
     * Created on the first updateRemainingPathStatus call and then reused, so the listener
     * receives the same object, refilled, on every status update.
     */
    private NavigationStatusUpdate navigationStatusUpdate;
    /**
     * Direction codes for floor-change icons: FLOOR_DIRECTION_UP selects the up images and
     * FLOOR_DIRECTION_DOWN the down images in getFloorChangeMarkerIcon, and both are also passed
     * to the listener's getFloorChangeView.
     */
    public static final int FLOOR_DIRECTION_UP = 1;
    public static final int FLOOR_DIRECTION_DOWN = 0;
    /**
     * Set by renderPath; receives rendering, index-change, arrival, deviation and interruption
     * events. Each notification checks it for null, except updateRemainingPathStatus, which uses
     * its own listener parameter instead.
     */
    private PathRenderingListener pathRenderingListener;
    /**
     * Floors of the path's start and end as given to renderPath, changeable through
     * updateStartFloor and updateEndFloor; they decide where the start and end images replace
     * floor-change pins and which floor arrival is checked on.
     */
    private int startFloor, endFloor;
    /**
     * User start and destination as given to renderPath, cleared by removePlottedPath; only the
     * heading-based reroute check reads them, passing both to MapHelper.getMapAreaName.
     */
    private LatLng startPosition;
    private LatLng endPosition;
    /**
     * Pin types for getFloorChangeMarkerIcon: FLOOR_END inflates
     * floorChangeEndMarkerLayoutResourceId, while FLOOR_START and any other value inflate
     * floorChangeMarkerLayoutResourceId.
     */
    public static final int FLOOR_START  = 1;
    public static final int FLOOR_END = 2;
    /**
     * Marker kinds passed to the listener's getFloorChangeView; getFloorChangeMarkerIcon maps the
     * route types Staircase, Escalator and Elevator, in any case, to the matching value and
     * everything else to GENERAL.
     */
    public static final int GENERAL =1;
    public static final int STAIRCASE=2;
    public static final int ESCALATOR=3;
    public static final int ELEVATOR=4;
    /**
     * Receives exceptions caught anywhere in the class, but only while Utils.showDebugInfo is
     * true; otherwise errors are only logged.
     */
    private SyronixError syronixError;

    //Configurable Options
    private int pathWidth;
    private int outerPathWidth;
    /**
     * Inner line color and border color. plotPath reads both when it builds the polylines, so a
     * change after renderPath shows only on the next path.
     */
    private int pathColor, pathBorderColor;
    /**
     * Direction arrow for the current segment; checkforTurningPoint and updatePathTurningPoint
     * replace it, and animatePath removes it whenever it hides a run.
     */
    private Polyline pathArrow;
    /**
     * Line over the part of the shown run already walked; rebuilt on every
     * highLightUserCoverDistance call and removed when a run is hidden or the path is removed.
     */
    private Polyline highlightedPolyline;
    /**
     * Points of the run shown for the user's floor, spaced at most about 2 m apart, rebuilt by
     * highLightUserCoverDistance. findClosetPointFromPath, rotateMapforNextHeading and both
     * reroute checks read it, so they return early until highLightUserCoverDistance has run for
     * the current floor.
     */
    private ArrayList<LatLng> userFloorIntermediateLatlngs;
    private ArrayList<LatLng> displayFloorPathCoordinates;
    /**
     * Floors in path order with consecutive repeats collapsed: segments on floors 0,0,1,1,0 give
     * [0, 1, 0].
     */
    private List<Integer> pathFloorSequence;
    private int startMarkerImageResource, endMarkerImageResource, changeFloorMarkerImageResource;
    /**
     * Chooses between 500 ms width animations and immediate width changes when runs are shown or
     * hidden.
     */
    private boolean animatePathRendering = false;
    /**
     * When true, pathPreview fits the camera to the run and then turns it along the run; when
     * false it only places pins after fixed delays.
     */
    private boolean zoomToFit = true;
    /**
     * Adds a 55 degree tilt to the camera move that follows the zoom-to-fit step, so it has no
     * effect while zoomToFit is false.
     */
    private boolean tiltMapWhenRendered = true;
    /**
     * Color of the direction arrow and its head icon, written by setSelectedPathColor.
     */
    private int pathArrowColor;
    private int pathHighLightColor;
    /**
     * Time in milliseconds of the last onDestinationReached; arrival is reported at most once per
     * 4000 ms. initializeRerouteCheckCount resets it to 0, so the first arrival on a new path
     * always reports.
     */
    private long lastDestinationReachedTime ;
    /**
     * Arrow width in dp, converted with Utils.dpToPx each time an arrow is drawn.
     */
    private int highlightedPathArrowWidth;
    /**
     * Selected segment, used both as a position in pathSegmentsInfo and as a value compared with
     * each segment's index property, so the two must agree. It stays -1 until a segment is chosen;
     * run lookups treat -1 as 0, while methods that call pathSegmentsInfo.get(segmentIndex)
     * directly throw and fall into their catch.
     */
    private int segmentIndex = -1;
    /**
     * Set when pathPreview starts a zoom-to-fit camera move and cleared by the completion step
     * that pathPreview schedules.
     */
    protected boolean isPathPreviewRunning;
    /**
     * Layouts inflated for start and end floor-change callouts when the listener supplies no view
     * of its own; both default to the same layout.
     */
    private int floorChangeMarkerLayoutResourceId;
    private int floorChangeEndMarkerLayoutResourceId;
    private View StartFloorView = null;
    /**
     * Read only by plotPath, so it must be set before renderPath.
     */
    private boolean showDottedPath = false;
    /**
     * With hideEndMarker below, hides the start or end pin while the viewed floor is the start or
     * end floor; AddPathMarkers shows a pin again whenever it draws a floor-change pin in its
     * place.
     */
    private boolean hideStartMarker = false;
    private boolean hideEndMarker = false;
    /**
     * Enables the up/down callouts in AddPathMarkers; without it floor-change ends keep the plain
     * changeFloorMarkerImageResource pin. highlightEndFloorMarker draws callouts regardless of
     * this flag.
     */
    private boolean showDescriptiveFloorChangeMarker = false;
    private boolean considerWall = false;

    // Services or Helpers
    private HashMap<String,ArrayList<PathSegment>> pathSegmentListHashMap = new HashMap<>();
    /**
     * Every path point in path order, keyed 1..N, each tagged with floor, building and the start
     * index of its run; populatePathPolylineHashMap regroups these into one polyline per run.
     */
    private LinkedHashMap<Integer, PathDetails> pathDetailsHashMap;
    /**
     * Drawn outer and inner polylines keyed building,floor,runStart, the same keys as
     * totalPathFloors and the options map.
     */
    private LinkedHashMap<String, PathPolyline> pathPolylineHashMap;
    /**
     * Polyline options per run under the same keys, built by populatePathPolylineHashMap and
     * consumed by plotPath.
     */
    private LinkedHashMap<String, PathPolylineOptions> pathPloylineOptionHashMap;
    /**
     * Parsed segments in input order. Code throughout uses a segment's index property as its
     * position in this list, so the input indices are expected to run 0, 1, 2 and so on.
     */
    private ArrayList<PathSegment> pathSegmentsInfo;
    private PathSegments pathSegments;
    /**
     * One entry per floor run, key building,floor,startIndex and value the floor; being a HashMap,
     * its iteration order is not path order.
     */
    private HashMap<String,Integer> totalPathFloors;
    /**
     * One string floor,startIndex,endIndex per floor run, in path order; every run lookup in the
     * class scans this list. Example: segments 0..4 on floors 0,0,1,1,0 give 0,0,1 then 1,2,3 then
     * 0,4,4.
     */
    private List<String> pathFloorsIndex;
    /**
     * Static, so every instance shares one reroute counter and one last-reroute time.
     */
    private static int rerouteCheckCount=0;
    private static long lastRerouteOccurrenceTime=0;

    // Markers or Polygon
    private Marker startMarker;
    /**
     * Together with startMarker, the pins at the first and last point of the shown run;
     * AddPathMarkers recreates both and highlightEndFloorMarker swaps the end pin for a callout.
     */
    private Marker endMarker;
    /**
     * Polygon filling the anchor area of the current segment; colorMapArea replaces it.
     */
    private Polygon areaHighlightedPoly;
    /**
     * Marker whose info window shows the anchor area name, placed on the area vertex nearest the
     * segment's first point.
     */
    private Marker highlightedMarker;

    // Temp Markers
    private Marker bearingTestStartMarker;
    private Marker bearingTestEndMarker;
    /**
     * Arrow head icon at the end of pathArrow, rotated to the bearing of the arrow's last leg.
     */
    private Marker pathArrowHeadMarker;
    private Context context;


    /**
     * While true, both reroute checks return at once; set through
     * updateUserFloorChangeRegionStatus.
     */
    private boolean isUserOnFloorChangeRegion=false;
    /**
     * True after highlightEndFloorMarker has put the enlarged callout on the end pin, so it is not
     * redrawn on every update; highlightedMarkerFloor records the floor it was drawn on, -99 for
     * none.
     */
    private boolean isEndMarkerHighlighted = false;
    private int highlightedMarkerFloor = -99;


    /**
     * Reads colors and defaults from resources and creates the Handler, so it must run on a thread
     * with a Looper; the delayed steps of pathPreview and updatePathSegment post back to that
     * thread.
     */
    public PathOptions(Context context) {
        this.context = context;
        initialize(context);
    }

    public int getPathColor() {
        return pathColor;
    }

    /**
     * Inner line color; applied when plotPath runs, not to polylines already drawn.
     */
    public void setPathColor(int pathColor) {
        this.pathColor = pathColor;
    }
    public int getPathBorderColor() {
        return pathBorderColor;
    }

    /**
     * Color of the wider outer polyline drawn as the border; applied at the next plotPath.
     */
    public void setPathBorderColor(int pathBorderColor) {
        this.pathBorderColor = pathBorderColor;
    }

    public int getPathWidth() {
        return pathWidth;
    }

    /**
     * Inner line width in dp; the border is drawn 3 dp wider. Read each time a run is widened and
     * when the walked highlight is drawn.
     */
    public void setPathWidth(int pathWidth) {
        this.pathWidth = pathWidth;
    }

    public int getStartMarkerImageResource() {
        return startMarkerImageResource;
    }

    /**
     * Drawable for the start pin, used only on the accepted run of the start floor inside the
     * start building.
     */
    public void setStartMarkerImageResource(int startMarkerImageResource) {
        this.startMarkerImageResource = startMarkerImageResource;
    }

    public int getChangeFloorMarkerImageResource() {
        return changeFloorMarkerImageResource;
    }

    /**
     * Default drawable of both pins until a start, end or callout icon replaces it.
     */
    public void setChangeFloorMarkerImageResource(int changeFloorMarkerImageResource) {
        this.changeFloorMarkerImageResource = changeFloorMarkerImageResource;
    }

    public int getEndMarkerImageResource() {
        return endMarkerImageResource;
    }

    /**
     * Drawable for the end pin, used on the end floor inside the end building when
     * isIndexForEndFloor accepts the run.
     */
    public void setEndMarkerImageResource(int endMarkerImageResource) {
        this.endMarkerImageResource = endMarkerImageResource;
    }


    public boolean getAnimatePathRendering() {
        return animatePathRendering;
    }

    public void setAnimatePathRendering(boolean animatePathRendering) {
        this.animatePathRendering = animatePathRendering;
    }
    public boolean getZoomToFit() {
        return zoomToFit;
    }

    public void setZoomToFit(boolean zoomToFit) {
        this.zoomToFit = zoomToFit;
    }
    public boolean getTiltMapWhenRendered() {
        return tiltMapWhenRendered;
    }

    public void setTiltMapWhenRendered(boolean tiltMapWhenRendered) {
        this.tiltMapWhenRendered = tiltMapWhenRendered;
    }

    public int getPathHighLightColor() {
        return pathHighLightColor;
    }

    /**
     * Color of the walked-path highlight drawn by highLightUserCoverDistance.
     */
    public void setPathHighLightColor(int pathHighLightColor) {
        this.pathHighLightColor = pathHighLightColor;
    }

    public boolean getShowDottedPath() {
        return showDottedPath;
    }

    /**
     * With the dotted style the border is made transparent and both lines get a pattern of dots
     * separated by 7 px gaps.
     */
    public void setShowDottedPath(boolean showDottedPath) {
        this.showDottedPath = showDottedPath;
    }

    public boolean getHideStartMarker() {
        return hideStartMarker;
    }

    public void setHideStartMarker(boolean hideStartMarker) {
        this.hideStartMarker = hideStartMarker;
    }

    public boolean getHideEndMarker() {
        return hideEndMarker;
    }

    public void setHideEndMarker(boolean hideEndMarker) {
        this.hideEndMarker = hideEndMarker;
    }

    public boolean getShowDescriptiveFloorChangeMarker() {
        return showDescriptiveFloorChangeMarker;
    }

    public void setShowDescriptiveFloorChangeMarker(boolean showDescriptiveFloorChangeMarker) {
        this.showDescriptiveFloorChangeMarker = showDescriptiveFloorChangeMarker;
    }

    public int getFloorChangeMarkerLayoutResourceId() {
        return floorChangeMarkerLayoutResourceId;
    }

    /**
     * Layout for start callouts; a TextView with id call_out_text receives the label and an
     * ImageView with id image receives the direction icon, and either view may be absent.
     */
    public void setFloorChangeMarkerLayoutResourceId(int floorChangeMarkerLayoutResourceId) {
        this.floorChangeMarkerLayoutResourceId = floorChangeMarkerLayoutResourceId;
    }

    public int getFloorChangeEndMarkerLayoutResourceId() {
        return floorChangeEndMarkerLayoutResourceId;
    }

    /**
     * Layout for end callouts, with the same optional call_out_text and image views.
     */
    public void setFloorChangeEndMarkerLayoutResourceId(int floorChangeEndMarkerLayoutResourceId) {
        this.floorChangeEndMarkerLayoutResourceId = floorChangeEndMarkerLayoutResourceId;
    }

    public boolean isConsiderWall() {
        return considerWall;
    }

    public void ConsiderWall(boolean considerWall) {
        this.considerWall = considerWall;
    }
    public int getSelectedPathColor() {
        return pathArrowColor;
    }

    /**
     * Sets the color of the direction arrow and its head icon (pathArrowColor).
     */
    public void setSelectedPathColor(int pathArrowColor) {
        this.pathArrowColor = pathArrowColor;
    }


    /**
     * Sets the direction arrow width in dp.
     */
    public void setSelectedPathWidth(int width) {
        this.highlightedPathArrowWidth = width;
    }

    public int getSelectedPathWidth() {
        return highlightedPathArrowWidth;
    }

    protected void setSyronixErrorListener(SyronixError listener){
        this.syronixError = listener;
    }
    private void initialize(Context context){
        try {
        this.context = context;
        pathArrowColor = context.getResources().getColor(R.color.syronix_path_arrow_color);
        pathColor = context.getResources().getColor(R.color.syronix_path_blue_inner);
        pathBorderColor = context.getResources().getColor(R.color.syronix_path_blue_outer);
        startMarkerImageResource = R.drawable.syronix_pathstart_pin;
        endMarkerImageResource = R.drawable.syronix_pathend_pin;
        changeFloorMarkerImageResource = R.drawable.syronix_changefloor_pin;
        pathHighLightColor = context.getResources().getColor(R.color.syronix_path_highlight_color);
        floorChangeMarkerLayoutResourceId = R.layout.syronix_floor_callout_drawable;
        floorChangeEndMarkerLayoutResourceId = R.layout.syronix_floor_callout_drawable;
        // Widths are in dp and are converted with Utils.dpToPx at draw time.
        pathWidth = 5;
        highlightedPathArrowWidth= 5;
            // new Handler() binds to the calling thread's Looper; on a thread without one it
            // throws, the catch logs it and mHandler stays null, so the later delayed steps fail
            // inside their own catch blocks.
            mHandler=new Handler();
        }catch (Exception ex){
            Log.e(TAG,ex.toString());
            if(syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(ex);

        }
    }
    //Main Entry Point for the Public properties to render the path on the map
    protected void renderPath(JSONArray pathSegments, GoogleMap map, int currentFloor, int endFloor, PathRenderingListener pathRenderingListener, LatLng startPosition, LatLng endPosition) {
        // Stores the request, then parses, then draws: plotPath reads the options map that parsing
        // builds, so this order is required. The polylines are added at zero width and stay
        // invisible until animatePath widens a run, which pathPreview and updatePathSegment
        // trigger.
        try {
            // The current floor passed in is stored as the start floor.
            this.startFloor = currentFloor;
            this.endFloor = endFloor;
            this.pathRenderingListener = pathRenderingListener;
            this.startPosition = startPosition;
            this.endPosition = endPosition;
            initializePathSegment(pathSegments);
            plotPath(context, map);
            // Resets the shared reroute counters and the arrival timer so state from an earlier
            // path cannot fire events on this one.
            initializeRerouteCheckCount();
        }catch (Exception ex){
            Log.e(TAG,ex.toString());
            if(syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(ex);
        }
    }
    /**
     * Parses GeoJSON-like features: properties level, distance, instruction, index and direction,
     * optional building, rt, ac, acref, landmark, icon and intervenue, and a geometry coordinates
     * array of [longitude, latitude] pairs. It fills pathSegmentsInfo, pathFloorSequence,
     * pathFloorsIndex, totalPathFloors and the numbered point map, then builds the polyline
     * options. A missing required property throws JSONException; the catch stops parsing there,
     * leaving tables with only the segments read so far and the options map not rebuilt.
     */
    private void initializePathSegment(JSONArray pathSegmentsJSONArray) {
        ArrayList<PathSegment> segments= new ArrayList<>();
        int start = -1;
        int end = -1;
        int levelchangeIndex = -1;
        pathDetailsHashMap = new LinkedHashMap<>();
        // Building id -99 means none seen yet; once a segment has a building, later segments
        // without one keep that id in their keys and points.
        int building=-99;
        // next is i+1 except on the last segment, where it keeps the value i from the previous
        // pass, so the last segment is compared with itself and i == next marks it. prev is i-1,
        // and 0 on the first segment, which is therefore also compared with itself.
        int next=0;
        int prev=0;
        int prevFloor ;
        totalPathFloors = new HashMap<>();
        pathFloorsIndex= new ArrayList<>();
        // Running key for pathDetailsHashMap, so points are numbered 1..N across the whole path.
        int last = 0;
        pathSegmentsInfo = new ArrayList<>();
        pathSegments = new PathSegments();
        // Kind of change that ended the previous segment: 0 none, 1 floor, 2 building; used to
        // mark the first segment after a change.
        int lastSegment=0;
        final HashMap<String,Integer> pathMapArea = new HashMap<>();

        try {
            pathFloorSequence = new ArrayList<>();

            for (int i = 0; i < pathSegmentsJSONArray.length(); i++) {
                ArrayList<LatLng> coordinateList = new ArrayList<>();

                List<LatLng> secondCoordsList = new ArrayList<>();
                if (i < pathSegmentsJSONArray.length()-1)
                    next=i+1;
                if (i >0)
                    prev = i-1;

                JSONObject nextJsonDetails = pathSegmentsJSONArray.getJSONObject(next).getJSONObject("properties");
                JSONObject prevJsonDetails = pathSegmentsJSONArray.getJSONObject(prev).getJSONObject("properties");


                final ArrayList<LatLng> coordsList = new ArrayList<>();
                JSONObject pathJSONObject = pathSegmentsJSONArray.getJSONObject(i);
                JSONObject pathPropertiesJSONObject = pathJSONObject.getJSONObject("properties");
                JSONObject geomertyJSONObject = pathJSONObject.getJSONObject("geometry");
                JSONArray coordinatesJSONArray = geomertyJSONObject.getJSONArray("coordinates");
                // level is required on this and both neighbouring segments; a missing one throws
                // and ends parsing.
                int currentFloor = pathPropertiesJSONObject.getInt("level");
                int nextFloor = nextJsonDetails.getInt("level");
                prevFloor=prevJsonDetails.getInt("level");
                Boolean elevationChanged;
                Boolean startNewSubPathIndex;

                // True when the following segment is on another floor, meaning this segment ends a
                // floor run.
                if(currentFloor!=nextFloor){
                    elevationChanged=true;
                }else{
                    elevationChanged=false;
                }

                // True when this segment starts a new floor run; its first coordinate is then
                // skipped below.
                if(currentFloor!=prevFloor){
                    startNewSubPathIndex=true;
                }else{
                    startNewSubPathIndex=false;
                }

                PathSegment segment = new PathSegment();
                segment.setFloor(currentFloor);
                // Overwritten below with the length computed from the kept coordinates.
                segment.setDistance(pathPropertiesJSONObject.getDouble("distance"));
                segment.setInstructions(pathPropertiesJSONObject.getString("instruction"));
                // The index property is later used as the segment's list position and as run start
                // and end in pathFloorsIndex.
                segment.setIndex(pathPropertiesJSONObject.getInt("index"));
                if (pathPropertiesJSONObject.has("ac")){
                    segment.setAnchorPoint(pathPropertiesJSONObject.getString("ac"));
                }
                if (pathPropertiesJSONObject.has("landmark")){
                    segment.setLandMark(pathPropertiesJSONObject.getString("landmark"));
                }

                if (pathPropertiesJSONObject.has("building")){
                    segment.setBuildingID(pathPropertiesJSONObject.getInt("building"));
                    building = pathPropertiesJSONObject.getInt("building");
                }

                if (pathPropertiesJSONObject.has("intervenue")){
                    if(pathPropertiesJSONObject.getInt("intervenue")==1){
                        segment.setIsInterVenue(true);
                    }

                }
                if (pathPropertiesJSONObject.has("icon")){
                    segment.setIcon(pathPropertiesJSONObject.getString("icon"));
                }
                if (pathPropertiesJSONObject.has("acref")){
                    segment.setAnchorRef(pathPropertiesJSONObject.getString("acref"));

                }
                segment.setWalkingDirection(getWalkingDirection(pathPropertiesJSONObject.getString("direction")));

                if (pathPropertiesJSONObject.has("rt")){
                       segment.setRouteType(pathPropertiesJSONObject.getString("rt"));

                }

                    // The first point of a segment that starts a new floor is skipped
                    for (int j = 0; j < coordinatesJSONArray.length(); j++) {
                        if (startNewSubPathIndex && j==0) {
                            continue;
                        }
                        JSONArray currentCoordinatesJSONArray = coordinatesJSONArray.getJSONArray(j);
                        // Coordinates are [longitude, latitude], so element 1 is the latitude.
                        LatLng point = new LatLng(currentCoordinatesJSONArray.getDouble(1), currentCoordinatesJSONArray.getDouble(0));
                        secondCoordsList.add(point);
                    }

                // The last segment of a floor run takes the next segment's rt, so it carries the
                // route type of the floor change that follows it.
                if (elevationChanged && nextJsonDetails!=null) {
                    if (nextJsonDetails.has("rt")) {
                        segment.setRouteType(nextJsonDetails.getString("rt"));
                    }
                }


                // Appends the floor only when it differs from the last one appended, which
                // collapses consecutive repeats.
                if(pathFloorSequence.size()>0){
                    if(pathFloorSequence.get(pathFloorSequence.size()-1)!=currentFloor){
                        pathFloorSequence.add(currentFloor);
                    }
                }else{
                    pathFloorSequence.add(currentFloor);
                }

                String key;
                // One key per floor run: the first segment, and each segment whose floor differs
                // from the previous one, adds building,floor,index, and levelchangeIndex keeps
                // that start index for the rest of the run. Example: floors 0,0,1 with indices
                // 0,1,2 and building 7 give keys 7,0,0 and 7,1,2.
                if(totalPathFloors.isEmpty()){
                    levelchangeIndex = pathPropertiesJSONObject.getInt("index");
                    key = building+","+currentFloor+","+levelchangeIndex;
                    totalPathFloors.put(key,currentFloor);
                }else if(currentFloor != prevFloor){
                    levelchangeIndex = pathPropertiesJSONObject.getInt("index");
                    key =building+","+currentFloor+","+levelchangeIndex;
                    totalPathFloors.put(key,currentFloor);
                }

                // Builds pathFloorsIndex by tracking start and end of the current run and closing
                // it on a floor change. A one-segment path adds its single run here; longer paths
                // close runs on a floor change or at the last segment.
                if(i==0) {
                    start = pathPropertiesJSONObject.getInt("index");
                    end = pathPropertiesJSONObject.getInt("index");
                    if(pathSegmentsJSONArray.length()==1) {
                        pathFloorsIndex.add(currentFloor +","+ start + "," + end);
                    }
                }else if (i>=1){
                    if(i!=pathSegmentsJSONArray.length()-1) {
                        if (currentFloor != prevFloor) {
                            pathFloorsIndex.add(prevFloor + "," + start + "," + end);
                            start = pathPropertiesJSONObject.getInt("index");
                            end = pathPropertiesJSONObject.getInt("index");
                        } else {
                            end = pathPropertiesJSONObject.getInt("index");
                        }
                    }else{
                        if (prevFloor == currentFloor) {
                            end = pathPropertiesJSONObject.getInt("index");
                            pathFloorsIndex.add(currentFloor + "," + start + "," + end);
                        }else {
                            pathFloorsIndex.add(prevFloor + "," + start + "," + end);
                            start = pathPropertiesJSONObject.getInt("index");
                            end = pathPropertiesJSONObject.getInt("index");
                            pathFloorsIndex.add(currentFloor + "," + start + "," + end);
                        }
                    }
                }

                // Repeated points inside a segment are kept once; each new point also goes into
                // the numbered point map, tagged with this run's floor, building and start index.
                for (LatLng recommandedLatLng : secondCoordsList) {
                    if (!coordsList.contains(recommandedLatLng)) {
                        coordsList.add(recommandedLatLng);
                        //Store the path details in Path Instructions class. This can be use to find closest point from way point.
                        PathDetails pathdetails = new PathDetails(recommandedLatLng, currentFloor,building, levelchangeIndex);
                        last++;
                        pathDetailsHashMap.put(last, pathdetails);
                    }
                    //create coordinateList for the segment
                    if (!coordinateList.contains(recommandedLatLng)) {
                        coordinateList.add(recommandedLatLng);
                    }
                }
                segment.setCoordinates(coordinateList);
                // Distance becomes the geodesic length of the kept points in meters, replacing the
                // value read from the JSON.
                segment.setDistance(SphericalUtil.computeLength(coordinateList));

                // Start/end status: 0 for the first segment and 1 for the last; the building and
                // floor checks below may override these.
                if(i == 0) {
                    segment.setPathSegmentStartAndEndStatus(0);
                } else if (i == next) {
                    segment.setPathSegmentStartAndEndStatus(1);
                }

                // The building change is checked before the level change, so a segment that
                // changes both building and floor gets status 2 and 5. If this segment has
                // "building" and the next one does not, the next one counts as the same building.
                if(pathPropertiesJSONObject.has("building") && (nextJsonDetails.optInt("building", pathPropertiesJSONObject.getInt("building")) != pathPropertiesJSONObject.getInt("building"))){
                    segment.setPathSegmentStatus(2);
                    segment.setPathSegmentStartAndEndStatus(5);
                    segment.setNextPathSegmentBuildingID(nextJsonDetails.getInt("building"));
                    lastSegment = 2;
                }else if (nextJsonDetails.getInt("level") != pathPropertiesJSONObject.getInt("level")) {
                    // Floor change to the next segment: status 1, start/end status 3 and the next
                    // floor recorded; on the first segment this replaces the 0 set above.
                    segment.setPathSegmentStatus(1);
                    segment.setPathSegmentStartAndEndStatus(3);
                    segment.setNextPathSegmentFloor(nextJsonDetails.getInt("level"));
                    lastSegment = 1;
                }else {
                    // First same-floor segment after a change gets start/end status 2 after a
                    // floor change or 4 after a building change. The first and last segments keep
                    // 0 and 1, and lastSegment is reset only when this marking happens.
                    if(i != 0 && i != next && lastSegment !=  0){
                        if(lastSegment == 1) {
                            segment.setPathSegmentStartAndEndStatus(2);
                        }else if(lastSegment == 2){
                            segment.setPathSegmentStartAndEndStatus(4);
                        }

                        lastSegment = 0;
                    }
                    segment.setPathSegmentStatus(0);
                }
                segment.setLevelChangeIndex(levelchangeIndex);

                pathSegmentsInfo.add(segment);

                // Segments are grouped until one that ends with a change, or the last one; the
                // group is stored under building,floor only when that key is new, so a later visit
                // to the same floor keeps the earlier group.
                if(segment.getPathSegmentStatus() ==0 && i != next){
                    segments.add(segment);
                }else{
                    segments.add(segment);
                    String buildingKey = building +","+currentFloor;
                    if(!pathSegmentListHashMap.containsKey(buildingKey)){
                        pathSegmentListHashMap.put(buildingKey,segments);
                    }
                    segments = new ArrayList<>();
                }
            }
            pathSegments.setPathSegmentList(pathSegmentsInfo);

        // Runs after the loop so every point is already tagged with its run.
        populatePathPolylineHashMap();
        }catch (Exception ex){
            Log.e(TAG,ex.toString());
            if(syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(ex);
        }
    }

    /**
     * For each run in totalPathFloors, collects the numbered points whose floor, building and run
     * start match the key, in path order, into identical outer and inner options. Runs are visited
     * in HashMap order, so the resulting map is keyed but not ordered along the path, and lookups
     * match keys rather than positions.
     */
    private void populatePathPolylineHashMap() {
        try {
            pathPloylineOptionHashMap = new LinkedHashMap<>();
            if (totalPathFloors != null) {
                for (Map.Entry<String, Integer> mapArea : totalPathFloors.entrySet()) {
                    PolylineOptions polylineOptionsOuterPath = new PolylineOptions();
                    PolylineOptions polylineOptionsInnerPath = new PolylineOptions();
                    String key = String.valueOf(mapArea.getKey());
                    int building = Integer.parseInt(key.split(",")[0]);
                    int floor = mapArea.getValue();
                    int index = Integer.parseInt(key.split(",")[2]);

                    for (Map.Entry<Integer, PathDetails> pathdetailsInfo : pathDetailsHashMap.entrySet()) {
                        PathDetails pathdetails = pathdetailsInfo.getValue();
                        if (floor == pathdetails.getFloor() && building == pathdetails.getBuilding() && index == pathdetails.getLevelChangeIndex()) {
                            LatLng latLng = pathdetails.getPathLatlng();
                            polylineOptionsOuterPath.add(latLng);
                            polylineOptionsInnerPath.add(latLng);
                        }
                    }

                    PathPolylineOptions pathPolylineOptions = new PathPolylineOptions(polylineOptionsOuterPath, polylineOptionsInnerPath, floor, building, index);
                    // Skips an options object equal to one already stored, as decided by
                    // PathPolylineOptions equality.
                    if (!pathPloylineOptionHashMap.containsValue(pathPolylineOptions)) {
                        pathPloylineOptionHashMap.put(building + "," + floor + "," + index, pathPolylineOptions);
                    }
                }
            }
            pathPloylineOptionHashMap.toString();
        }catch (Exception ex){
            Log.e(TAG,ex.toString());
            if(syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(ex);
        }
    }
    /**
     * Adds an outer and an inner polyline for every run, both at width 0, so nothing shows until
     * animatePath widens the run the user should see.
     */
    private void plotPath(Context context, GoogleMap map) {
        try {
        pathPolylineHashMap = new LinkedHashMap<>();

        int last = 0;
        for(Map.Entry<String, PathPolylineOptions> pathPolylineOptionsIfo : pathPloylineOptionHashMap.entrySet())
        {
            PathPolylineOptions pathPolylineOptions = pathPolylineOptionsIfo.getValue();
            PolylineOptions polyOptionOuterPath = pathPolylineOptions.getOuterPathOptions();
            polyOptionOuterPath.width(0);
            polyOptionOuterPath.color(pathBorderColor);
            polyOptionOuterPath.geodesic(true);
            polyOptionOuterPath.jointType(JointType.ROUND);
            polyOptionOuterPath.endCap(new RoundCap());
            polyOptionOuterPath.startCap(new RoundCap());

            // The dotted style hides the border by making it transparent and draws the inner line
            // as dots separated by 7 px gaps.
            if(showDottedPath) {
                Dot dot = new Dot();
                polyOptionOuterPath.pattern(Arrays.asList(new Gap(7), dot));
                polyOptionOuterPath.color(context.getResources().getColor(android.R.color.transparent));
            }

            PolylineOptions polyOptionInnerPath = pathPolylineOptions.getInnerPathOptions();
            polyOptionInnerPath.width(0);
            polyOptionInnerPath.color(pathColor);
            polyOptionInnerPath.geodesic(true);
            polyOptionInnerPath.jointType(JointType.ROUND);
            polyOptionInnerPath.endCap(new RoundCap());
            polyOptionInnerPath.startCap(new RoundCap());

            if (showDottedPath) {
                Dot dot = new Dot();
                polyOptionInnerPath.pattern(Arrays.asList(new Gap(7), dot));
            }

            // The key is building,floor,startIndex; floor and index are parsed back out for the
            // PathPolyline.
            String key = pathPolylineOptionsIfo.getKey();
            int building = Integer.parseInt(key.split(",")[0]);
            int floor = Integer.parseInt(key.split(",")[1]);
            int index = Integer.parseInt(key.split(",")[2]);
            int sNo = pathPloylineOptionHashMap.size()-1;
            PathPolyline pathPolyline = new PathPolyline(map.addPolyline(polyOptionOuterPath), map.addPolyline(polyOptionInnerPath), floor, building,index);
            // The drawn polylines keep the options key, so later lookups by floor and run start
            // find them.
            if(!pathPolylineHashMap.containsValue(pathPolyline)){
                pathPolylineHashMap.put(pathPolylineOptionsIfo.getKey(), pathPolyline);
            }
            last++;
        }
       }catch (Exception ex){
            Log.e(TAG,ex.toString());
            if(syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(ex);
        }
    }
    /**
     * Maps the direction code case-insensitively: s to 0, l to 1, r to 2, sl to 3, sr to 4; any
     * other code gives -1, and so does a null code through the catch.
     */
    private int getWalkingDirection(String walkingDirection){
        int intWalkingDirection=-1;
        try {
            if (walkingDirection.equalsIgnoreCase("s")) {
                intWalkingDirection = 0;
            } else if (walkingDirection.equalsIgnoreCase("sr")) {
                intWalkingDirection = 4;
            } else if (walkingDirection.equalsIgnoreCase("sl")) {
                intWalkingDirection = 3;
            } else if (walkingDirection.equalsIgnoreCase("l")) {
                intWalkingDirection = 1;
            } else if (walkingDirection.equalsIgnoreCase("r")) {
                intWalkingDirection = 2;
            }
        }catch (Exception ex){
            Log.e(TAG,ex.toString());
            if(syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(ex);
        }
        return intWalkingDirection;
    }
    /**
     * Returns the wrapper built by the last parse, or null before renderPath.
     */
    protected PathSegments getPathSegmentsInfo(){
        if (pathSegments != null) {
            return pathSegments;
        }
        return null;
    }
    /**
     * Removes the path polylines, the walked highlight, the area polygon and the area marker, and
     * clears the stored positions. The parsed tables stay, and the pins and arrow are left to
     * removePathMarker.
     */
    protected void removePlottedPath(){
        try {
            if (pathPolylineHashMap != null) {
                for (Map.Entry<String, PathPolyline> pathPolylines : pathPolylineHashMap.entrySet()) {
                    PathPolyline pathPolyline = pathPolylines.getValue();
                    if (pathPolyline != null) {
                        if (pathPolyline.getInnerPathPolyline() != null) {
                            pathPolyline.getInnerPathPolyline().remove();
                        }
                        if (pathPolyline.getOuterPathPolyline() != null) {
                            pathPolyline.getOuterPathPolyline().remove();
                        }
                    }
                }
            }
            if (highlightedPolyline != null)
                highlightedPolyline.remove();
            removeHighlightedPolygon();
            removeHighlightedMarker();
            startPosition = null;
            endPosition = null;
        }catch (Exception ex){
            Log.e(TAG,ex.toString());
            if(syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(ex);
        }
    }
    /**
     * True when the user's nearest segment is on the same floor as the selected one but in a
     * different floor run, meaning another run of this floor has to be shown. With no segment
     * selected yet, get(-1) throws and the result is false.
     */
    protected boolean isAnimatePathCallRequired(Marker userMarker,int userFloor){
        boolean isAnimatePathRequired = false;
        try {
            final int updatedSegmentIndex = getClosestPathIndex(userMarker,userFloor);
            PathSegment currentSegmentInfo = pathSegmentsInfo.get(segmentIndex);
            PathSegment newSegmentInfo = pathSegmentsInfo.get(updatedSegmentIndex);

            if(currentSegmentInfo.getFloor() == newSegmentInfo.getFloor() && currentSegmentInfo.getLevelChangeIndex()!=newSegmentInfo.getLevelChangeIndex()){
                isAnimatePathRequired= true;
            }else{
                isAnimatePathRequired= false;
            }
        }catch (Exception ex){
            Log.e(TAG,ex.toString());
            if(syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(ex);
        }
        return isAnimatePathRequired;
    }
    //[Start]Decorating polyline on scroll(floor changed)
    protected void animatePath(int currentFloor){
            // Shows the run of currentFloor that the user is on or heading to and hides every
            // other polyline. userIndex is the selected segment, or 0 before selection. With one
            // run on the floor that run is chosen; with several, the first run containing
            // userIndex or starting after it wins. Example with runs 0,0,1 / 1,2,3 / 0,4,4: floor
            // 0 and segment 3 picks the run starting at 4. When no run matches, every polyline is
            // left as it is.
            try {
                int userIndex;
            if (segmentIndex == -1) {
                userIndex = 0;
            }  else {
                userIndex = segmentIndex;
            }
            int start = 0;

            if (pathFloorsIndex != null && pathFloorsIndex.size() > 0) {
                int count = 0;
                for (int i = 0; i < pathFloorsIndex.size(); i++) {
                    if (currentFloor == Integer.parseInt(pathFloorsIndex.get(i).split(",")[0])) {
                        count += 1;
                    }
                }

                if (count == 1) {
                    for (int i = 0; i < pathFloorsIndex.size(); i++) {
                        String floor = pathFloorsIndex.get(i);
                        int nFloor = Integer.parseInt(floor.split(",")[0]);
                        start = Integer.parseInt(floor.split(",")[1]);
                        if (currentFloor == nFloor) {
                            break;
                        }
                    }
                } else if (count > 1) {
                    boolean found = false;
                    for (int i = 0; i < pathFloorsIndex.size(); i++) {
                        String floor = pathFloorsIndex.get(i);
                        int nFloor = Integer.parseInt(floor.split(",")[0]);
                        start = Integer.parseInt(floor.split(",")[1]);
                        int end = Integer.parseInt(floor.split(",")[2]);
                        if ((currentFloor == nFloor && userIndex >= start && userIndex <= end)  || (currentFloor == nFloor && userIndex < start)){
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        start = -1;
                    }
                }
            } else {
                start = -1;
            }
            if(pathPolylineHashMap!=null && start != -1) {
                for (Map.Entry<String, PathPolyline> pathPolylines : pathPolylineHashMap.entrySet()) {
                    String key = pathPolylines.getKey();
                    if (currentFloor == Integer.parseInt(key.split(",")[1])) {
                        PathPolyline pathPolyline = pathPolylines.getValue();
                        // Same floor but another run: hidden, together with the arrow and walked
                        // highlight drawn for the previous run.
                        if (pathPolyline.getFloor() == currentFloor && start != Integer.parseInt(key.split(",")[2])) {
                            if(animatePathRendering) {
                                fadeOutOuterPath(pathPolyline.getOuterPathPolyline(), pathPolyline.getInnerPathPolyline());
                            }else{
                                pathPolyline.getOuterPathPolyline().setWidth(0);
                                pathPolyline.getInnerPathPolyline().setWidth(0);
                            }

                            if(pathArrow!=null){
                                pathArrow.remove();
                            }

                            if(highlightedPolyline!=null) {
                                highlightedPolyline.remove();
                            }
                            continue;
                        }
                        if(animatePathRendering) {
                            animateOuterPath(pathPolyline.getOuterPathPolyline(), pathPolyline.getInnerPathPolyline());
                        }else{
                            // The border is drawn 3 dp wider than the inner line so it shows as an
                            // outline.
                            pathPolyline.getOuterPathPolyline().setWidth(Utils.dpToPx(context,getPathWidth()+3));
                            pathPolyline.getInnerPathPolyline().setWidth(Utils.dpToPx(context,getPathWidth()));
                        }
                    } else {
                        {
                            // Polylines on any other floor are hidden, and the arrow and highlight
                            // removed.
                            PathPolyline pathPolyline = pathPolylines.getValue();
                            if(animatePathRendering) {
                                fadeOutOuterPath(pathPolyline.getOuterPathPolyline(), pathPolyline.getInnerPathPolyline());
                            }else{
                                pathPolyline.getOuterPathPolyline().setWidth(0);
                                pathPolyline.getInnerPathPolyline().setWidth(0);
                            }

                            if(pathArrow != null){
                                pathArrow.remove();
                            }
                            if(highlightedPolyline!=null) {
                                highlightedPolyline.remove();
                            }
                        }
                    }
                }
            }
        }catch (Exception ex){
            Log.e(TAG,ex.toString());
            if(syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(ex);

        }
    }
    /**
     * Grows the border from 0 to pathWidth+3 dp over 500 ms and starts the inner line at the same
     * moment. It acts only on a hidden line, so calling it for a run already shown neither
     * restarts the animation nor repeats onPathRenderingStarted.
     */
    private void animateOuterPath(final Polyline outerpath, final Polyline innerpath) {
        try {
        if(outerpath.getWidth()==0) {
            // ObjectAnimator drives Polyline.setWidth through the width property; given one value,
            // it starts from the current getWidth, here 0.
            ValueAnimator valueAnimator = ObjectAnimator.ofFloat(outerpath, "width", Utils.dpToPx(context,getPathWidth()+3));
            valueAnimator.setDuration(500);
            valueAnimator.setEvaluator(new FloatEvaluator());
            valueAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    if(pathRenderingListener!=null){
                        pathRenderingListener.onPathRenderingStarted();
                    }
                    // Starting the inner animation from onAnimationStart runs both lines in
                    // parallel over the same 500 ms.
                    PathOptions.this.animateInnerPath(innerpath);
                }

                @Override
                public void onAnimationEnd(Animator animation) {

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            valueAnimator.start();
        }
       }catch (Exception ex){
        System.err.println(ex);
        // An animation failure is reported to the listener as a rendering failure as well as
        // logged.
        if(pathRenderingListener!=null){
            pathRenderingListener.onPathRenderingFailed(ex.toString());
        }
        if(syronixError != null && Utils.showDebugInfo)
            syronixError.OnError(ex);
         }
    }
    /**
     * Grows the inner line from 0 to pathWidth dp over 500 ms; a line already shown is left alone.
     */
    private void animateInnerPath(Polyline innerPath) {
        try {
        if(innerPath.getWidth()==0) {
            ValueAnimator valueAnimator = ObjectAnimator.ofFloat(innerPath, "width", Utils.dpToPx(context,pathWidth));
            valueAnimator.setDuration(500);
            valueAnimator.setEvaluator(new FloatEvaluator());
            valueAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            valueAnimator.start();
        }
       }catch (Exception ex){
        System.err.println(ex);
        if(pathRenderingListener!=null){
            pathRenderingListener.onPathRenderingFailed(ex.toString());
        }
        if(syronixError != null && Utils.showDebugInfo)
            syronixError.OnError(ex);
         }
    }
    /**
     * Shrinks the border to 0 over 500 ms and starts shrinking the inner line at the same moment;
     * when the border is already 0, neither line is touched.
     */
    private void fadeOutOuterPath(final Polyline outerpath, final Polyline innerPath) {

        try {
            if (outerpath.getWidth() != 0) {
                ValueAnimator valueAnimator = ObjectAnimator.ofFloat(outerpath, "width", 0);
                valueAnimator.setDuration(500);
                valueAnimator.setEvaluator(new FloatEvaluator());
                valueAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        PathOptions.this.fadeOutinnerPath(innerPath);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                valueAnimator.start();
            }
        } catch (Exception ex) {
            System.err.println(ex);
            if(syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(ex);
        }

    }
    /**
     * Shrinks the inner line to 0 over 500 ms when it is visible.
     */
    private void fadeOutinnerPath(final Polyline polyline) {
        try {
        if(polyline.getWidth()!=0) {
            ValueAnimator valueAnimator = ObjectAnimator.ofFloat(polyline, "width", 0);
            valueAnimator.setDuration(500);
            valueAnimator.setEvaluator(new FloatEvaluator());
            valueAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            valueAnimator.start();
        }
       }catch (Exception ex){
        System.err.println(ex);
        if(syronixError != null && Utils.showDebugInfo)
            syronixError.OnError(ex);
         }
    }
    //[End]Decorating polyline on scroll(floor changed)

    //[START] Get Elevation details
    private String getChangeModeForNextFloor(int nextFloor){
        String changeMode="";
        try {

            for (int i = 0; i < pathSegmentsInfo.size(); i++) {
                int pathLevelIndex = pathSegmentsInfo.get(i).getFloor();
                if (pathLevelIndex == nextFloor) {
                    changeMode = pathSegmentsInfo.get(i).getRouteType();
                    break;
                }
            }

            if (changeMode.equalsIgnoreCase("WalkWay")) {
                changeMode = "";
            } else if (changeMode.equalsIgnoreCase("Ramp")) {
                changeMode = "";
            }
        }catch (Exception ex){
            Log.e(TAG,ex.toString());
            if(syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(ex);
        }
        return changeMode;
    }
    private String getChangeModeForPreviousFloor(int prevFloor){
        String changeModeForPreviousFloorPolyline="";
        try {
            for (int i = pathSegmentsInfo.size() - 1; i >= 0; i--) {
                int pathLevelIndex = pathSegmentsInfo.get(i).getFloor();
                if (pathLevelIndex == prevFloor) {
                    changeModeForPreviousFloorPolyline = pathSegmentsInfo.get(i).getRouteType();
                    break;
                }
            }

            if (changeModeForPreviousFloorPolyline.equalsIgnoreCase("WalkWay")) {
                changeModeForPreviousFloorPolyline = "";
            } else if (changeModeForPreviousFloorPolyline.equalsIgnoreCase("Ramp")) {
                changeModeForPreviousFloorPolyline = "";
            }
        }catch (Exception ex){
            Log.e(TAG,ex.toString());
            if(syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(ex);
        }
        return changeModeForPreviousFloorPolyline;
    }
    /**
     * Returns the route type stored on the first segment of the floor run the user is on or
     * heading to, for the start callout icon. The run is found as in animatePath, read back as the
     * same run, and its start index is used as a position in pathSegmentsInfo. Example: runs 0,0,1
     * / 1,2,3 / 0,4,4, floor 1, segment 2 gives the route type of segment 2. No run, or a segment
     * on another floor, gives an empty string.
     */
    private String getChangeModeForCurrentFloor(int currentFloor,int updatedSegmentIndex){
        String changeModeForNextFloorPolyline="";
        try {

            // -1, meaning no segment selected yet, counts as the first segment.
            if (updatedSegmentIndex == -1) {
                updatedSegmentIndex = 0;
            }

            int startIndex = -1;
            if (pathFloorsIndex != null && pathFloorsIndex.size() > 0) {
                int count = 0;
                for (int i = 0; i < pathFloorsIndex.size(); i++) {
                    if (currentFloor == Integer.parseInt(pathFloorsIndex.get(i).split(",")[0])) {
                        count += 1;
                    }
                }

                if (count == 1) {
                    for (int i = 0; i < pathFloorsIndex.size(); i++) {
                        String floor = pathFloorsIndex.get(i);
                        int nFloor = Integer.parseInt(floor.split(",")[0]);
                        startIndex = Integer.parseInt(floor.split(",")[1]);
                        if (currentFloor == nFloor) {
                            break;
                        }
                    }
                } else if (count > 1) {
                    boolean found = false;
                    for (int i = 0; i < pathFloorsIndex.size(); i++) {
                        String floor = pathFloorsIndex.get(i);
                        int nFloor = Integer.parseInt(floor.split(",")[0]);
                        startIndex = Integer.parseInt(floor.split(",")[1]);
                        int endIndex = Integer.parseInt(floor.split(",")[2]);

                        if ((currentFloor == nFloor && updatedSegmentIndex >= startIndex && updatedSegmentIndex <= endIndex) || (currentFloor == nFloor && updatedSegmentIndex < startIndex)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        startIndex = -1;
                    }
                }
            }

            int nextIndex = -1;
            int nextFloorIndex = -1;

            if (pathFloorsIndex != null && pathFloorsIndex.size() > 0 && startIndex != -1) {
                int postion = 0;
                for(int i = 0; i < pathFloorsIndex.size();i++){
                    String floor = pathFloorsIndex.get(i);
                    int nFloor = Integer.parseInt(floor.split(",")[0]);
                    int sIndex = Integer.parseInt(floor.split(",")[1]);
                    if(currentFloor == nFloor && startIndex == sIndex){
                        postion = i;
                        break;
                    }
                }
                int nextPostion = postion;
                if(nextPostion <= pathFloorsIndex.size()){
                    String floor = pathFloorsIndex.get(nextPostion);
                    nextFloorIndex = Integer.parseInt(floor.split(",")[0]);
                    nextIndex = Integer.parseInt(floor.split(",")[1]);
                }
            }

            if (nextIndex != -1 && nextFloorIndex != -1 && pathSegmentsInfo.get(nextIndex).getFloor()==nextFloorIndex) {
                changeModeForNextFloorPolyline = pathSegmentsInfo.get(nextIndex).getRouteType();
            } else {
                changeModeForNextFloorPolyline = "";
            }

            // WalkWay and Ramp, in any case, are blanked, so the callout falls back to the generic
            // up or down icon.
            if (changeModeForNextFloorPolyline.equalsIgnoreCase("WalkWay")) {
                changeModeForNextFloorPolyline = "";
            } else if (changeModeForNextFloorPolyline.equalsIgnoreCase("Ramp")) {
                changeModeForNextFloorPolyline = "";
            }
        }catch (Exception ex){
            Log.e(TAG,ex.toString());
            if(syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(ex);
        }
        return changeModeForNextFloorPolyline;
    }
    /**
     * Returns the route type of the first segment of the run after the user's run, for the end
     * callout icon. Example: runs 0,0,1 / 1,2,3 / 0,4,4, floor 1, segment 2: the next run 0,4,4
     * gives the route type of segment 4 if that segment is on floor 0. When the user's run is the
     * last, or no run is found, the result is empty.
     */
    private String getChangeModeForNextFloor(int currentFloor, int updatedSegmentIndex){
        String changeModeForNextFloorPolyline="";
        try {

            if (updatedSegmentIndex == -1) {
                updatedSegmentIndex = 0;
            }

            int startIndex = -1;
            if (pathFloorsIndex != null && pathFloorsIndex.size() > 0) {
                int count = 0;
                for (int i = 0; i < pathFloorsIndex.size(); i++) {
                    if (currentFloor == Integer.parseInt(pathFloorsIndex.get(i).split(",")[0])) {
                        count += 1;
                    }
                }

                if (count == 1) {
                    for (int i = 0; i < pathFloorsIndex.size(); i++) {
                        String floor = pathFloorsIndex.get(i);
                        int nFloor = Integer.parseInt(floor.split(",")[0]);
                        startIndex = Integer.parseInt(floor.split(",")[1]);
                        if (currentFloor == nFloor) {
                            break;
                        }
                    }
                } else if (count > 1) {
                    boolean found = false;
                    for (int i = 0; i < pathFloorsIndex.size(); i++) {
                        String floor = pathFloorsIndex.get(i);
                        int nFloor = Integer.parseInt(floor.split(",")[0]);
                        startIndex = Integer.parseInt(floor.split(",")[1]);
                        int endIndex = Integer.parseInt(floor.split(",")[2]);
                        if ((currentFloor == nFloor && updatedSegmentIndex >= startIndex && updatedSegmentIndex <= endIndex) || (currentFloor == nFloor && updatedSegmentIndex < startIndex)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        startIndex = -1;
                    }
                }
            }

            int nextIndex = -1;
            int nextFloorIndex = -1;
            if (pathFloorsIndex != null && pathFloorsIndex.size() > 0 && startIndex != -1) {
                int postion = 0;
                for(int i = 0; i < pathFloorsIndex.size();i++){
                    String floor = pathFloorsIndex.get(i);
                    int nFloor = Integer.parseInt(floor.split(",")[0]);
                    int sIndex = Integer.parseInt(floor.split(",")[1]);
                    if(currentFloor == nFloor && startIndex == sIndex){
                        postion = i;
                        break;
                    }
                }
                int nextPostion = postion + 1;
                if(nextPostion < pathFloorsIndex.size()){
                    String floor = pathFloorsIndex.get(nextPostion);
                    nextFloorIndex = Integer.parseInt(floor.split(",")[0]);
                    nextIndex = Integer.parseInt(floor.split(",")[1]);
                }
            }

            if (nextIndex != -1 && nextFloorIndex != -1 && pathSegmentsInfo.get(nextIndex).getFloor()==nextFloorIndex) {
                changeModeForNextFloorPolyline = pathSegmentsInfo.get(nextIndex).getRouteType();
            }  else {
                changeModeForNextFloorPolyline = "";
            }

            if (changeModeForNextFloorPolyline.equalsIgnoreCase("WalkWay")) {
                changeModeForNextFloorPolyline = "";
            } else if (changeModeForNextFloorPolyline.equalsIgnoreCase("Ramp")) {
                changeModeForNextFloorPolyline = "";
            }
        }catch (Exception ex){
            Log.e(TAG,ex.toString());
            if(syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(ex);
        }
        return changeModeForNextFloorPolyline;
    }
    //[END] Get Elevation details

    //[Start]Previous floor index when floor changed
    private int getFloorForPrevoiusPathPolyline(int currentFloor){
        int prevFloor = currentFloor;
        try {
            int postion = pathFloorSequence.indexOf(currentFloor);
            if (postion > 0) {
                postion--;
                prevFloor = pathFloorSequence.get(postion);
            }
        }catch (Exception ex){
            Log.e(TAG,ex.toString());
            if(syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(ex);
        }
        return prevFloor;
    }
    /**
     * Returns the floor of the run before the user's run on currentFloor, or -99 when that run is
     * the first or no run matches; the run is found as in animatePath. Example: runs 0,0,1 / 1,2,3
     * / 0,4,4, floor 0, segment 4: run 0,4,4 sits at position 2, so the result is floor 1.
     */
    private int getFloorForPrevoiusPathPolyline(int currentFloor, int updatedSegmentIndex){
        int prevFloor = currentFloor;
        try {

            if(updatedSegmentIndex==-1) {
                updatedSegmentIndex = 0;
            }

            int startIndex = -1;

            if(pathFloorsIndex!=null && pathFloorsIndex.size()>0){
                int count=0;
                for(int i=0;i<pathFloorsIndex.size();i++) {
                    if(currentFloor==Integer.parseInt(pathFloorsIndex.get(i).split(",")[0])){
                        count+=1;
                    }
                }

                if(count==1){
                    for(int i=0;i<pathFloorsIndex.size();i++) {
                        String floor = pathFloorsIndex.get(i);
                        int nFloor = Integer.parseInt(floor.split(",")[0]);
                        startIndex = Integer.parseInt(floor.split(",")[1]);
                        if(currentFloor==nFloor){
                            break;
                        }
                    }
                }else if(count>1){
                    boolean found = false;
                    for(int i=0;i<pathFloorsIndex.size();i++) {
                        String floor = pathFloorsIndex.get(i);
                        int nFloor = Integer.parseInt(floor.split(",")[0]);
                        startIndex = Integer.parseInt(floor.split(",")[1]);
                        int endIndex = Integer.parseInt(floor.split(",")[2]);
                        if(currentFloor==nFloor && updatedSegmentIndex >= startIndex && updatedSegmentIndex <= endIndex){
                            found = true;
                            break;
                        }else if(currentFloor==nFloor && updatedSegmentIndex < startIndex){
                            found = true;
                            break;
                        }
                    }
                    if(!found){
                        startIndex = -1;
                    }
                }
            }

            if(pathFloorsIndex!=null && pathFloorsIndex.size()>0 && startIndex!=-1){
                int postion =0;
                for(int i = 0; i < pathFloorsIndex.size();i++){
                    String floor = pathFloorsIndex.get(i);
                    int sFloor = Integer.parseInt(floor.split(",")[0]);
                    int sIndex = Integer.parseInt(floor.split(",")[1]);
                    if(currentFloor == sFloor && startIndex == sIndex){
                        postion = i;
                        break;
                    }
                }
                postion =  (postion - 1);
                if(postion >= 0){
                    String floor = pathFloorsIndex.get(postion);
                    prevFloor = Integer.parseInt(floor.split(",")[0]);
                }
                else{
                    prevFloor = -99;
                }
            }
            else{
                prevFloor = -99;
            }
        }catch (Exception ex){
            Log.e(TAG,ex.toString());
            if(syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(ex);
        }
        return prevFloor;
    }
    //[end]Previous floor index when floor changed

    //[START]next floor index when floor changed
    private int getFloorForNextPathPolyline(int currentFloor, int updatedSegmentIndex) {
        // Returns the floor of the run after the user's run on currentFloor, or -99 when that run
        // is the last or no run matches. Example: runs 0,0,1 / 1,2,3 / 0,4,4, floor 0, segment 0:
        // run 0,0,1 is at position 0, so the result is floor 1, while segment 4 gives -99.
        int nextFloor  = currentFloor;
        try {
            if (updatedSegmentIndex == -1) {
                updatedSegmentIndex = 0;
            }

            int startIndex = -1;

            if (pathFloorsIndex != null && pathFloorsIndex.size() > 0) {
                int count = 0;
                for (int i = 0; i < pathFloorsIndex.size(); i++) {
                    if (currentFloor == Integer.parseInt(pathFloorsIndex.get(i).split(",")[0])) {
                        count += 1;
                    }
                }

                if (count == 1) {
                    for (int i = 0; i < pathFloorsIndex.size(); i++) {
                        String floor = pathFloorsIndex.get(i);
                        int nFloor = Integer.parseInt(floor.split(",")[0]);
                        startIndex = Integer.parseInt(floor.split(",")[1]);
                        if (currentFloor == nFloor) {
                            break;
                        }
                    }
                } else if (count > 1) {
                    boolean found = false;
                    for (int i = 0; i < pathFloorsIndex.size(); i++) {
                        String floor = pathFloorsIndex.get(i);
                        int nFloor = Integer.parseInt(floor.split(",")[0]);
                        startIndex = Integer.parseInt(floor.split(",")[1]);
                        int endIndex = Integer.parseInt(floor.split(",")[2]);

                        if ((currentFloor == nFloor && updatedSegmentIndex >= startIndex && updatedSegmentIndex <= endIndex)
                            ||  (currentFloor == nFloor && updatedSegmentIndex < startIndex)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        startIndex = -1;
                    }
                }
            }

            if (pathFloorsIndex != null && pathFloorsIndex.size() > 0 && startIndex != -1) {
                int postion = 0;
                for (int i = 0; i < pathFloorsIndex.size(); i++) {
                    String floor = pathFloorsIndex.get(i);
                    int sFloor = Integer.parseInt(floor.split(",")[0]);
                    int sIndex = Integer.parseInt(floor.split(",")[1]);
                    if (currentFloor == sFloor && sIndex == startIndex) {
                        postion = i;
                        break;
                    }
                }
                postion = (postion + 1);
                if(postion  < pathFloorsIndex.size()) {
                    String floor = pathFloorsIndex.get(postion);
                    nextFloor = Integer.parseInt(floor.split(",")[0]);
                }else{
                    nextFloor = -99;
                }
            } else {
                nextFloor = -99;
            }
        }catch (Exception ex){
            Log.e(TAG,ex.toString());
            if(syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(ex);
        }
        return nextFloor;
    }
    private int getFloorForNextPathPolyline(int currentFloor) {
        int nextFloor  = currentFloor;
        try {
            int postion = pathFloorSequence.indexOf(currentFloor);
            if (postion < pathFloorSequence.size()-1) {
                postion++;
                nextFloor = pathFloorSequence.get(postion);
            }
        }catch (Exception ex){
            Log.e(TAG,ex.toString());
            if(syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(ex);
        }
        return nextFloor;
    }
    //[END]next floor index when floor changed

    //[START] Create and set path stat marker call out and images
    protected void AddPathMarkers(int userFloor, GoogleMap map, int buildingFloorStart, int buildingFloorEnd) {
        // Replaces the pins with new ones at the first and last point of the run shown for
        // userFloor. buildingFloorStart and buildingFloorEnd are the buildings of the path's first
        // and last segments; only runs in those buildings get the start or end image or a
        // descriptive callout, and other runs keep the plain floor-change pin. Both pins start
        // transparent and fade in.
        try {
            // Old pins and arrow are removed first, even when no run is found below.
            removePathMarker();
            PathPolyline pathPolyline = null;
            // Before any selection the run is looked up by floor only.
            if (segmentIndex == -1) {
                pathPolyline = getSelectedPathPolyline(userFloor, segmentIndex);
            } else {
                // Once a segment is selected, the lookup also matches the building of the segment
                // after it, or of the segment itself when it is the last one.
                if (pathSegmentsInfo.get(Math.min(segmentIndex + 1, pathSegmentsInfo.size() - 1)).getBuildingID() != -99) {
                    int buildingID = pathSegmentsInfo.get(Math.min(segmentIndex + 1, pathSegmentsInfo.size() - 1)).getBuildingID();
                    pathPolyline = getSelectedPathPolyline(userFloor, segmentIndex, buildingID);
                }
            }
            // A building id of -99 on the looked-up segment leaves pathPolyline null, so no pins
            // are drawn.
            if (pathPolyline != null) {

                //[Start]Set Path Start Marker
                final LatLng startPosition = pathPolyline.getInnerPathPolyline().getPoints().get(0);
                MarkerOptions startMarkerOptions = new MarkerOptions();
                startMarkerOptions.position(startPosition);
                startMarkerOptions.icon(BitmapDescriptorFactory.fromResource(changeFloorMarkerImageResource));
                // Alpha 0 here, and animatePathMarkers below fades the pin in over 170 ms.
                startMarkerOptions.alpha(0);
                // hideStartMarker applies only while the viewed floor is the start floor.
                if (hideStartMarker && userFloor == startFloor){
                    startMarkerOptions.visible(false);

                }
                // Start building only: the start image goes on the accepted run of the start
                // floor, and every other run there gets a plain or descriptive floor-change pin.
                if (pathPolyline.getBuilding() == buildingFloorStart) {
                        if (pathPolyline.getFloor() == startFloor
                                && isIndexForStartFloor(userFloor, pathPolyline)) {
                            startMarkerOptions.icon(BitmapDescriptorFactory
                                    .fromResource(startMarkerImageResource));
                        } else {
                            if(showDescriptiveFloorChangeMarker ){
                                String startFloorName = "From one level above";
                                String endFloorName = "From one level below";
                                // prevFloor is the floor of the run before this one, -99 when
                                // there is none; with -99 the pin keeps the plain floor-change
                                // icon.
                                int prevFloor = getFloorForPrevoiusPathPolyline(userFloor, segmentIndex);
                                String changeModeImage = getChangeModeForCurrentFloor(userFloor, segmentIndex);
                                if (prevFloor != -99) {
                                    // Example: a run on floor 1 after floor 2 uses
                                    // FLOOR_DIRECTION_UP with the from-above text, and the reverse
                                    // uses the down variant. Equal floors, as after a building
                                    // change on the same level, keep the plain icon.
                                    if (pathPolyline.getFloor() < prevFloor) {
                                        startMarkerOptions.icon(getFloorChangeMarkerIcon(FLOOR_DIRECTION_UP, startFloorName, changeModeImage,FLOOR_START,false,pathRenderingListener));
                                    } else if (pathPolyline.getFloor() > prevFloor) {
                                        startMarkerOptions.icon(getFloorChangeMarkerIcon(FLOOR_DIRECTION_DOWN, endFloorName, changeModeImage,FLOOR_START,false,pathRenderingListener));
                                    }
                                }
                                // Callouts are anchored at their centre instead of the default
                                // bottom-centre pin anchor.
                                startMarkerOptions.anchor(0.5f, 0.5f);
                            }
                            // Visible is forced on here, so hideStartMarker keeps the pin hidden
                            // only where this callout branch does not run.
                            startMarkerOptions.visible(true);
                    }

                }
                startMarker = map.addMarker(startMarkerOptions);
                // Z-index 3 keeps pins above the walked highlight at 2 and the arrow at 1.
                startMarker.setZIndex(3f);
                //[End]Set Path Start Marker

                //[Start]Set Path End Marker
                final LatLng endPosition = pathPolyline.getInnerPathPolyline().getPoints().get(pathPolyline.getInnerPathPolyline().getPoints().size() - 1);
                MarkerOptions endMarkerOptions = new MarkerOptions();
                endMarkerOptions.position(endPosition);
                endMarkerOptions.icon(BitmapDescriptorFactory.fromResource(changeFloorMarkerImageResource));
                endMarkerOptions.alpha(0);
                if (hideEndMarker && userFloor == endFloor)
                    endMarkerOptions.visible(false);

                // End building only: the end image goes on the end floor's accepted run, and other
                // runs get floor-change pins pointing to the next run's floor.
                if (pathPolyline.getBuilding() == buildingFloorEnd) {
                        if (pathPolyline.getFloor() == endFloor
                                && isIndexForEndFloor(userFloor, pathPolyline)) {
                            endMarkerOptions.icon(BitmapDescriptorFactory
                                    .fromResource(endMarkerImageResource));
                        }  else {
                            if(showDescriptiveFloorChangeMarker) {
                                String startFloorName = "One level up";
                                String endFloorName = "One level down";
                                int nextFloor = getFloorForNextPathPolyline(userFloor, segmentIndex);
                                String changeModeImage = getChangeModeForNextFloor(userFloor, segmentIndex);

                                // Next floor above this run gives FLOOR_DIRECTION_UP with the
                                // one-level-up text, below gives the down variant; -99 or an equal
                                // floor keep the plain pin.
                                if (nextFloor != -99) {
                                    if (pathPolyline.getFloor() < nextFloor) {
                                        endMarkerOptions.icon(getFloorChangeMarkerIcon(FLOOR_DIRECTION_UP, startFloorName, changeModeImage,FLOOR_END,false,pathRenderingListener));
                                    } else if (pathPolyline.getFloor() > nextFloor) {
                                        endMarkerOptions.icon(getFloorChangeMarkerIcon(FLOOR_DIRECTION_DOWN, endFloorName, changeModeImage,FLOOR_END,false,pathRenderingListener));
                                    }
                                }
                                endMarkerOptions.anchor(0.5f, 0.5f);
                            }
                            endMarkerOptions.visible(true);

                    }
                }
                endMarker = map.addMarker(endMarkerOptions);
                endMarker.setZIndex(3f);
                //[END]Set Path End Marker
                animatePathMarkers(startMarker, 1);
                // Both pins fade to alpha 1 over 170 ms; pathPreview's completion step fires 170
                // ms after it schedules the pins, when this fade has ended.
                animatePathMarkers(endMarker, 1);
            }
        }catch (Exception ex){
            Log.e(TAG,ex.toString());
            if(syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(ex);
        }
    }
    /**
     * Animates the marker's alpha to requiredAlpha over 170 ms through Marker.setAlpha; nothing
     * runs when it already has that alpha.
     */
    private void animatePathMarkers(final Marker marker, float requiredAlpha) {



        try {
        if(marker.getAlpha()!=requiredAlpha) {
            ValueAnimator valueAnimator = ObjectAnimator.ofFloat(marker, "alpha", requiredAlpha);
            valueAnimator.setDuration(170);
            valueAnimator.setEvaluator(new FloatEvaluator());
            valueAnimator.start();

        }
       }catch (Exception ex){
        System.err.println(ex);
        if(syronixError != null && Utils.showDebugInfo)
            syronixError.OnError(ex);
         }
    }
    /**
     * Finds the polyline of the run the user is on or heading to on userFloor, matched by floor
     * and run start in any building; null when the floor has no run. A segment index of -1 counts
     * as 0. Example: runs 0,0,1 / 1,2,3 / 0,4,4, floor 0, segment 2: 2 is outside 0..1 and not
     * below 0, so the run starting at 4 is returned.
     */
    private PathPolyline getSelectedPathPolyline(int userFloor, int updatedSegmentIndex) {
        if (updatedSegmentIndex == -1) {
            updatedSegmentIndex = 0;
        }
        int start = -1;
        PathPolyline selectedPathPolyline=null;
        try {
            if (pathFloorsIndex != null && pathFloorsIndex.size() > 0) {
                int count = 0;
                for (int i = 0; i < pathFloorsIndex.size(); i++) {
                    if (userFloor == Integer.parseInt(pathFloorsIndex.get(i).split(",")[0])) {
                        count += 1;
                    }
                }

                // A single run on the floor is used whatever the segment index.
                if (count == 1) {
                    for (int i = 0; i < pathFloorsIndex.size(); i++) {
                        String floor = pathFloorsIndex.get(i);
                        int nFloor = Integer.parseInt(floor.split(",")[0]);
                        start = Integer.parseInt(floor.split(",")[1]);
                        if (userFloor == nFloor) {
                            break;
                        }
                    }
                } else if (count > 1) {
                    boolean found = false;
                    for (int i = 0; i < pathFloorsIndex.size(); i++) {
                        String floor = pathFloorsIndex.get(i);
                        int nFloor = Integer.parseInt(floor.split(",")[0]);
                        start = Integer.parseInt(floor.split(",")[1]);
                        int end = Integer.parseInt(floor.split(",")[2]);
                        if ((userFloor == nFloor && updatedSegmentIndex >= start && updatedSegmentIndex <= end) || (userFloor == nFloor && updatedSegmentIndex < start)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        start = -1;
                    }
                }
            }

            if (start != -1) {
                if (pathPolylineHashMap != null) {
                    for (Map.Entry<String, PathPolyline> outerPathPolylines : pathPolylineHashMap.entrySet()) {
                        String key = String.valueOf(outerPathPolylines.getKey());
                        // The first key in map order with this floor and start wins, so two
                        // buildings sharing both values resolve to whichever was added first.
                        if (userFloor == Integer.parseInt(key.split(",")[1]) && start == Integer.parseInt(key.split(",")[2])) {
                            selectedPathPolyline = outerPathPolylines.getValue();
                            break;
                        }
                    }
                }
            }
            }catch (Exception ex){
            Log.e(TAG,ex.toString());
            if(syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(ex);
        }
         return selectedPathPolyline;
    }
    /**
     * Same lookup as the two-argument form, but the key's building must also match, which
     * separates runs of different buildings with equal floor and start.
     */
    private PathPolyline getSelectedPathPolyline(int userFloor,int updatedSegmentIndex,int building) {
        if (updatedSegmentIndex == -1) {
            updatedSegmentIndex = 0;
        }
        int start = -1;
        PathPolyline selectedPathPolyline=null;
        try {
            if (pathFloorsIndex != null && pathFloorsIndex.size() > 0) {
                int count = 0;
                for (int i = 0; i < pathFloorsIndex.size(); i++) {
                    if (userFloor == Integer.parseInt(pathFloorsIndex.get(i).split(",")[0])) {
                        count += 1;
                    }
                }

                if (count == 1) {
                    for (int i = 0; i < pathFloorsIndex.size(); i++) {
                        String floor = pathFloorsIndex.get(i);
                        int nFloor = Integer.parseInt(floor.split(",")[0]);
                        start = Integer.parseInt(floor.split(",")[1]);
                        if (userFloor == nFloor) {
                            break;
                        }
                    }
                } else if (count > 1) {
                    boolean found = false;
                    for (int i = 0; i < pathFloorsIndex.size(); i++) {
                        String floor = pathFloorsIndex.get(i);
                        int nFloor = Integer.parseInt(floor.split(",")[0]);
                        start = Integer.parseInt(floor.split(",")[1]);
                        int end = Integer.parseInt(floor.split(",")[2]);
                        if ((userFloor == nFloor && updatedSegmentIndex >= start && updatedSegmentIndex <= end) || (userFloor == nFloor && updatedSegmentIndex < start)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        start = -1;
                    }
                }
            }

            if (start != -1) {
                if (pathPolylineHashMap != null) {
                    for (Map.Entry<String, PathPolyline> outerPathPolylines : pathPolylineHashMap.entrySet()) {
                        String key = String.valueOf(outerPathPolylines.getKey());
                        if (userFloor == Integer.parseInt(key.split(",")[1]) && building == Integer.parseInt(key.split(",")[0]) && start == Integer.parseInt(key.split(",")[2])) {
                            selectedPathPolyline = outerPathPolylines.getValue();
                            break;
                        }
                    }
                }
            }
        }catch (Exception ex){
            Log.e(TAG,ex.toString());
            if(syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(ex);
        }
        return selectedPathPolyline;
    }
    /**
     * Removes both pins, the arrow and its head; the fields keep their references.
     */
    protected void removePathMarker(){
        try {
        if (startMarker != null)
            startMarker.remove();

        if (endMarker != null)
            endMarker.remove();

        if (pathArrow != null)
            pathArrow.remove();

        if (pathArrowHeadMarker != null)
            pathArrowHeadMarker.remove();
       }catch (Exception ex){
        Log.e(TAG,ex.toString());
        if(syronixError != null && Utils.showDebugInfo)
            syronixError.OnError(ex);
         }
    }
    //[END] Create and set path stat marker call out and images

    //[Start] Path aminimation when path render on the map
    private Handler mHandler;
    /**
     * Reveals the run for userFloor. With zoomToFit the camera first fits that run, then
     * pathPreviewPostAnimation turns it along the run, widens the run and adds pins. Without it,
     * pins are added after 500 ms and completion is reported at 670 ms, once the 170 ms pin fade
     * is done. With zoomToFit and no run found, nothing happens.
     */
    protected void pathPreview(final GoogleMap map, final int userFloor, final int buildingFloorStart, final int buildingFloorEnd) {
        try {
        if (zoomToFit) {
            final PathPolyline pathPolyline = getSelectedPathPolyline(userFloor, segmentIndex);
            if (pathPolyline != null) {

                isPathPreviewRunning = true;
                // Bounds start as the first point alone and grow point by point.
                LatLngBounds bound = new LatLngBounds(pathPolyline.getInnerPathPolyline().getPoints().get(0), pathPolyline.getInnerPathPolyline().getPoints().get(0));
                for (LatLng latLng : pathPolyline.getInnerPathPolyline().getPoints()) {
                    bound = bound.including(latLng);
                }
                // Fits the run with 100 px padding over 500 ms; a cancelled move continues the
                // same way as a finished one.
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(bound, 100), 500, new GoogleMap.CancelableCallback() {
                    @Override
                    public void onFinish() {
                        PathOptions.this.pathPreviewPostAnimation(map, userFloor, buildingFloorStart, buildingFloorEnd, pathPolyline);
                    }

                    @Override
                    public void onCancel() {
                        PathOptions.this.pathPreviewPostAnimation(map, userFloor, buildingFloorStart, buildingFloorEnd, pathPolyline);
                    }
                });

            }
        }else{
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    PathOptions.this.drawPathCircle(map);
                    AddPathMarkers(userFloor, map, buildingFloorStart, buildingFloorEnd);
                }
            }, 500);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(pathRenderingListener !=null) {
                        pathRenderingListener.onPathRenderingComplete();
                        isPathPreviewRunning = false;
                    }
                }
            }, 670);
        }
      }catch (Exception ex){
        Log.e(TAG,ex.toString());
        if(syronixError != null && Utils.showDebugInfo)
            syronixError.OnError(ex);
        }

    }
    /**
     * Waits 250 ms, then turns the camera to face from the run's first point to its last, centred
     * on the run at the current zoom. After that move, the run is widened at 500 ms, pins are
     * added at 1100 ms and completion is reported at 1270 ms, when the 170 ms pin fade has ended.
     * A cancelled move follows the same timeline.
     */
    private void pathPreviewPostAnimation(final GoogleMap map, final int userFloor, final int buildingFloorStart, final int buildingFloorEnd, final PathPolyline pathPolyline) {
        try {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {

                LatLngBounds bound = new LatLngBounds(pathPolyline.getInnerPathPolyline().getPoints().get(0), pathPolyline.getInnerPathPolyline().getPoints().get(0));
                for (LatLng latLng : pathPolyline.getInnerPathPolyline().getPoints()) {
                    bound = bound.including(latLng);

                }
                Location startLoc = new Location("CustomProvider");
                startLoc.setLatitude(pathPolyline.getInnerPathPolyline().getPoints().get(0).latitude);
                startLoc.setLongitude(pathPolyline.getInnerPathPolyline().getPoints().get(0).longitude);

                Location endLoc = new Location("CustomProvider");
                endLoc.setLatitude(pathPolyline.getInnerPathPolyline().getPoints().get(pathPolyline.getInnerPathPolyline().getPoints().size() - 1).latitude);
                endLoc.setLongitude(pathPolyline.getInnerPathPolyline().getPoints().get(pathPolyline.getInnerPathPolyline().getPoints().size() - 1).longitude);

                // Bearing in degrees east of true north from the run's first point to its last,
                // used as the camera bearing.
                float bearing = startLoc.bearingTo(endLoc);

                CameraPosition.Builder cameraBuilder = new CameraPosition.Builder();
                cameraBuilder.target(bound.getCenter());
                cameraBuilder.bearing(bearing);
                cameraBuilder.zoom(map.getCameraPosition().zoom);
                if (PathOptions.this.tiltMapWhenRendered) {
                    cameraBuilder.tilt(55);
                }
                CameraPosition cameraPosition = cameraBuilder.build();

                map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), new GoogleMap.CancelableCallback() {
                    @Override
                    public void onFinish() {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                PathOptions.this.animatePath(userFloor);
                                PathOptions.this.drawPathCircle(map);

                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        AddPathMarkers(userFloor, map, buildingFloorStart, buildingFloorEnd);
                                    }
                                }, 600);
                            }
                        }, 500);

                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(pathRenderingListener !=null) {
                                    pathRenderingListener.onPathRenderingComplete();
                                    isPathPreviewRunning = false;
                                }
                            }
                        }, 1270);
                    }

                    @Override
                    public void onCancel() {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                PathOptions.this.animatePath(userFloor);
                                PathOptions.this.drawPathCircle(map);

                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        AddPathMarkers(userFloor, map, buildingFloorStart, buildingFloorEnd);
                                    }
                                }, 600);
                            }
                        }, 500);

                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(pathRenderingListener !=null) {
                                    pathRenderingListener.onPathRenderingComplete();
                                    isPathPreviewRunning = false;
                                }
                            }
                        }, 1270);
                    }
                });
           }catch (Exception ex){
                Log.e(TAG,ex.toString());
                if(syronixError != null && Utils.showDebugInfo)
                    syronixError.OnError(ex);
            }
            }
        }, 250);
      }catch (Exception ex){
        Log.e(TAG,ex.toString());
        if(syronixError != null && Utils.showDebugInfo)
            syronixError.OnError(ex);
         }
    }
    //[END] Path aminimation when path render on the map

    private void drawPathCircle(GoogleMap map){
        try {
        CircleOptions startCircle = new CircleOptions();
        startCircle.center(getSelectedPathPolyline(startFloor, segmentIndex).getInnerPathPolyline().getPoints().get(0));
        startCircle.fillColor(pathColor);
        startCircle.radius(0.5);
        startCircle.strokeColor(pathBorderColor);
        startCircle.strokeWidth(5);

        CircleOptions endCircle = new CircleOptions();
        endCircle.center(getSelectedPathPolyline(endFloor, segmentIndex).getInnerPathPolyline().getPoints().get(getSelectedPathPolyline(endFloor, segmentIndex).getInnerPathPolyline().getPoints().size()-1));
        endCircle.fillColor(pathColor);
        endCircle.radius(0.5);
        endCircle.strokeColor(pathBorderColor);
        endCircle.strokeWidth(5);
          }catch (Exception ex){
          Log.e(TAG,ex.toString());
          if(syronixError != null && Utils.showDebugInfo)
          syronixError.OnError(ex);
         }

    }
    //[START] Path index changed indicator
    protected void checkforTurningPoint(Marker startMarker, boolean HaveManeueringNotation, int currentFloor, GoogleMap mMap, int UserCurrentFloor) {
        // Redraws the direction arrow for the segment nearest the user, but only when maneuver
        // display is on and the viewed floor is the user's floor; otherwise the arrow is just
        // removed. A changed segment becomes segmentIndex and is sent through onIndexChanged, and
        // then the end pin is checked for the end-of-run callout.
        PolylineOptions polylineOptions = new PolylineOptions();
        try {
            if (pathArrow != null) {
                pathArrow.remove();
            }
            if (pathArrowHeadMarker != null) {
                pathArrowHeadMarker.remove();
            }

            if (startMarker != null && HaveManeueringNotation && UserCurrentFloor==currentFloor) {
                // Nearest segment by point distance; its index property serves as the list
                // position below.
                final int currentIndex = getClosestPathIndex(startMarker, currentFloor);
                // The arrow runs from the last two points of the previous segment on the same
                // floor through this segment.
                ArrayList<LatLng> polylineArrowPoints = getDirectionsPolylinePoints(currentIndex);
                polylineOptions.addAll(polylineArrowPoints);
                polylineOptions.width(Utils.dpToPx(context, highlightedPathArrowWidth));
                polylineOptions.color(pathArrowColor);
                // Z-index 1 puts the arrow above the path and below the walked highlight (2) and
                // the pins (3).
                polylineOptions.zIndex(1f);
                polylineOptions.geodesic(true);
                polylineOptions.startCap(new RoundCap());
                pathArrow = mMap.addPolyline(polylineOptions);

                // Head icon at the arrow's last point, flat so it turns with the map and rotated
                // to the bearing of the last leg.
                pathArrowHeadMarker = mMap.addMarker(new MarkerOptions()
                        .position(polylineArrowPoints.get(polylineArrowPoints.size() - 1))
                        .anchor(0.5f, 0.7f)
                        .rotation(getDirectionsPolylineBearing(currentIndex))
                        .flat(true)
                        .icon(Utils.bitmapDescriptorFromVector(context, R.drawable.ic_navigation_01, pathArrowColor)));

                // segmentIndex is updated only when a listener exists, so without one it keeps its
                // old value.
                if (pathRenderingListener != null && segmentIndex != currentIndex) {
                    segmentIndex = currentIndex;
                    pathRenderingListener.onIndexChanged(currentIndex,pathSegmentsInfo.get(currentIndex));
                }
                highlightEndFloorMarker(currentFloor,mMap);
            } else {
                if (pathArrow != null) {
                    pathArrow.remove();
                }
                if (pathArrowHeadMarker != null) {
                    pathArrowHeadMarker.remove();
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
            if(syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(ex);
        }
    }
    /**
     * Re-sends the current segment to the listener; with no segment selected, get(-1) throws and
     * nothing is sent.
     */
    protected void callOnIndexChanged(){
        try {
            if (pathRenderingListener != null) {
                pathRenderingListener.onIndexChanged(segmentIndex, pathSegmentsInfo.get(segmentIndex));
            }
        }catch (Exception ex){
            Log.e(TAG,ex.toString());
            if(syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(ex);
        }
    }
    /**
     * Returns the index property of the segment on currentFloor holding the path point nearest the
     * marker; ties keep the earlier segment. No segment on the floor, or no parsed path, returns
     * 0.
     */
    private int getClosestPathIndex( Marker startMarker, int currentFloor ){
        float lowestDistance = -1;
        int updatedIndex = 0;
        try {
            if (pathSegmentsInfo == null) {
                return updatedIndex;
            }
            if (pathSegmentsInfo.size() > 0) {
                for (int i = 0; i < pathSegmentsInfo.size(); i++) {
                    if (currentFloor != pathSegmentsInfo.get(i).getFloor()) {
                        continue;
                    }

                    ArrayList<LatLng> latLngs = pathSegmentsInfo.get(i).getCoordinates();
                    for (LatLng latLng : latLngs) {
                        float distance = getDistanceBetweenTwoPoint( startMarker.getPosition(), latLng);
                        // -1 marks that no distance has been measured yet.
                        if(lowestDistance == -1){
                            lowestDistance = distance;
                            updatedIndex = pathSegmentsInfo.get(i).getIndex();
                        }
                        else if(lowestDistance > distance){
                            lowestDistance = distance;
                            updatedIndex = pathSegmentsInfo.get(i).getIndex();
                        }
                    }
                }
            }
        }catch (Exception ex){
            Log.e(TAG,ex.toString());
            if(syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(ex);
        }
        return  updatedIndex;
    }
    private LatLng getOffsetLatlngs(int selectedPolylineIndex) {
        LatLng intermediateLatlng= null;
        try {
            if (pathSegmentsInfo.size() - 1 == selectedPolylineIndex) {
                bearingBetweenpoints = 0;
                intermediateLatlng = pathSegmentsInfo.get(selectedPolylineIndex).getCoordinates().get(pathSegmentsInfo.get(selectedPolylineIndex).getCoordinates().size() - 1);
            } else {
                LatLng start = pathSegmentsInfo.get(selectedPolylineIndex).getCoordinates().get(pathSegmentsInfo.get(selectedPolylineIndex).getCoordinates().size() - 1);
                LatLng end = pathSegmentsInfo.get(selectedPolylineIndex + 1).getCoordinates().get(1);
                bearingBetweenpoints = calcuteBearingBetweenTwoPoint(start, end);
                intermediateLatlng = getintermediateLatlng(start, end, bearingBetweenpoints, 1);
            }
        }catch (Exception ex){
            Log.e(TAG,ex.toString());
            if(syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(ex);
        }
        return intermediateLatlng;
    }
    //[end] Path index changed indicator

    //[start] Destination reached check
    protected boolean checkIfUserReachedDestnation(Marker userpositionMarker,int currentFloor, int type){
        // Reports arrival once the user on the end floor is within type meters of the last point
        // of the end floor's run and isIndexForEndFloor accepts that run. Example: with type 3, a
        // remaining 2.4 m reports and 3.1 m does not. Reports are spaced at least 4000 ms apart,
        // and true is returned only when a report was made.
        try {
            if (userpositionMarker != null && currentFloor == endFloor) {
                PathPolyline pathPolyline = getSelectedPathPolyline(endFloor,segmentIndex);
                if(pathPolyline!=null) {
                    LatLng endPosition = pathPolyline.getInnerPathPolyline().getPoints().get(pathPolyline.getInnerPathPolyline().getPoints().size() - 1);
                    float distnaceToDestination = getDistanceBetweenTwoPoint(userpositionMarker.getPosition(), endPosition);
                    if (distnaceToDestination <= type && isIndexForEndFloor(currentFloor, pathPolyline)) {
                        if (System.currentTimeMillis() - lastDestinationReachedTime > 4000) {
                            if (pathRenderingListener != null) {
                                pathRenderingListener.onDestinationReached();
                                lastDestinationReachedTime = System.currentTimeMillis();
                                return true;
                            }
                        }
                    }
                }
            }
        }catch (Exception ex){
            Log.e(TAG,ex.toString());
            if(syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(ex);
        }
        return false;
    }
    /**
     * Distance in meters on the WGS84 ellipsoid from Location.distanceBetween, whose first result
     * slot holds the distance; a null point gives 0.
     */
    protected float getDistanceBetweenTwoPoint(LatLng from, LatLng to){
        float distance =0;
        if(from == null || to == null)
            return distance;
        try{
            float[] distanceStore = new float[3];
            Location.distanceBetween(from.latitude,from.longitude,to.latitude,to.longitude ,distanceStore);
            distance = distanceStore[0];
        }catch (Exception ex){
            Log.e(TAG,ex.toString());
            if(syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(ex);
        }
        return distance;
    }
    //[end] Destination reached check

    //[start] Heighlight area between the path and the user based on the current position
    private void calculateIntermediateLatlngs(int currentFloor) {
        // Rebuilds userFloorIntermediateLatlngs from the run shown for currentFloor: the first
        // point, then points at most about 2 m apart along each leg, then the last point. A floor
        // without a run leaves the list empty.
        userFloorIntermediateLatlngs = new ArrayList<>();
        ArrayList<LatLng> listOfLatLng = new ArrayList<>();

        try {

            PathPolyline pathPolyline = getSelectedPathPolyline(currentFloor, segmentIndex);
            if(pathPolyline!=null){
                listOfLatLng.addAll(pathPolyline.getInnerPathPolyline().getPoints());
                if (listOfLatLng.size() > 0) {
                    userFloorIntermediateLatlngs.add(listOfLatLng.get(0));
                    for (int i = 0; i < listOfLatLng.size() - 1; i++) {
                        LatLng start = listOfLatLng.get(i);
                        LatLng end = listOfLatLng.get(i + 1);
                        checkDistanceBetweenLatlng(start, end);
                    }
                    // The last point is added only if the leg walk has not already added it.
                    LatLng lastPoint = listOfLatLng.get(listOfLatLng.size() - 1);
                    if(!userFloorIntermediateLatlngs.contains(lastPoint)){
                        userFloorIntermediateLatlngs.add(listOfLatLng.get(listOfLatLng.size() - 1));
                    }
                }

            }
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
            if(syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(ex);

        }
    }
    /**
     * Walks one leg in 2 m steps, recursing once per step. Example: a 5 m leg from A to B adds A,
     * then the point 2 m on, then B; the point 4 m on is only 1 m from B, so that call adds B
     * instead. Points already in the list are not added again, and a 200 m leg recurses about 100
     * calls deep.
     */
    private void checkDistanceBetweenLatlng(LatLng startlatlng, LatLng endlatlng){
        if(startlatlng==null || endlatlng==null)
            return;
        try {
            if (getDistanceBetweenTwoPoint(startlatlng,endlatlng) > 2) {
                if (!userFloorIntermediateLatlngs.contains(startlatlng)) {
                    userFloorIntermediateLatlngs.add(startlatlng);
                }
                float bearings = calcuteBearingBetweenTwoPoint(startlatlng, endlatlng);
                // Steps 2 m along the start-to-end bearing with Utils.computeOffset.
                startlatlng = getintermediateLatlng(startlatlng, endlatlng, bearings, 2);
                checkDistanceBetweenLatlng(startlatlng, endlatlng);
            } else {
                if(!userFloorIntermediateLatlngs.contains(endlatlng))
                    userFloorIntermediateLatlngs.add(endlatlng);
            }
        }catch (Exception ex){
            Log.e(TAG," checkDistanceBetweenLatlng "+ex);
            if(syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(ex);
        }

    }
    /**
     * Returns the segment's points resampled every 2 m, from the one nearest the user to the end;
     * the user's own position is not part of the list.
     */
    private ArrayList<LatLng> getRemainingPointsOnSegment(LatLng currentNavigationPosition, PathSegment segment) {
        ArrayList<LatLng> remainingSegmentPoints = null;
        try {

            remainingSegmentPoints = new ArrayList<>();
            ArrayList<LatLng> pointsOnSegment = splitPathSegmentInPoints(segment,2);
            int closestPointIndex = getClosestPointIndexOnSegment(pointsOnSegment, currentNavigationPosition);
            if(closestPointIndex != 0){
                for(int i=closestPointIndex;i<pointsOnSegment.size();i++){
                    remainingSegmentPoints.add(pointsOnSegment.get(i));
                }
            }else{
                remainingSegmentPoints.addAll(pointsOnSegment);
            }
        }catch (Exception ex){
            Log.e(TAG,ex.toString());
        }
        return remainingSegmentPoints;
    }

    /**
     * Index of the point nearest the position; ties keep the earlier point, and an empty list
     * gives 0 through the catch.
     */
    private int getClosestPointIndexOnSegment(ArrayList<LatLng> pointsOnSegment,LatLng currentNavigationPosition){
        int closestPointIndex= 0;
        try {
            double shortestDist = SphericalUtil.computeDistanceBetween(currentNavigationPosition, pointsOnSegment.get(0));
            for(int i=1;i<pointsOnSegment.size();i++){
                if(shortestDist > SphericalUtil.computeDistanceBetween(currentNavigationPosition, pointsOnSegment.get(i))){
                    closestPointIndex = i;
                    shortestDist = SphericalUtil.computeDistanceBetween(currentNavigationPosition, pointsOnSegment.get(i));
                }
            }
        }catch (Exception ex){
            Log.e(TAG,ex.toString());
        }
        return closestPointIndex;
    }

    /**
     * Keeps every vertex and inserts points every spacingDistance meters along each leg. Example
     * with spacing 2: a 5 m leg from A to B yields A, A+2 m, A+4 m, and then B starts the next
     * leg.
     */
    private ArrayList<LatLng> splitPathSegmentInPoints(PathSegment segment,int spacingDistance){
        ArrayList<LatLng> splittedPoints = new ArrayList<>();
        try {
            ArrayList<LatLng> coordinates = segment.getCoordinates();
            int sOder = 0;
            for (LatLng currentCord : coordinates) {
                LatLng lastCord = currentCord;
                splittedPoints.add(lastCord);

                if(sOder < coordinates.size()-1){
                    LatLng nextCord = coordinates.get(sOder + 1);

                    // Stops once the remaining gap is spacingDistance or less, so the last
                    // inserted point lies up to that far from the next vertex.
                    while(SphericalUtil.computeDistanceBetween(lastCord,nextCord) > spacingDistance){
                        double directionAngle = SphericalUtil.computeHeading(lastCord,nextCord);
                        lastCord = SphericalUtil.computeOffset(lastCord, spacingDistance, directionAngle);
                        splittedPoints.add(lastCord);
                    }
                }
                sOder++;
            }
        }catch (Exception ex){
            Log.e(TAG,ex.toString());
        }

        return splittedPoints;
    }

    /**
     * Initial bearing from Location.bearingTo in degrees east of true north, within -180..180; any
     * failure gives 0.
     */
    private float calcuteBearingBetweenTwoPoint(LatLng startlatlng, LatLng endlatlng){
        float bearings = 0;
        try {
            Location LocationA = new Location("startLocation");
            LocationA.setLatitude(startlatlng.latitude);
            LocationA.setLongitude(startlatlng.longitude);
            Location LocationB = new Location("endLocation");
            LocationB.setLatitude(endlatlng.latitude);
            LocationB.setLongitude(endlatlng.longitude);
            bearings = LocationA.bearingTo(LocationB);
        }catch (Exception ex){
            if(syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(ex);
        }
        return bearings;
    }
    /**
     * Returns the point distance meters from startlatlng along bearings, via Utils.computeOffset,
     * or null if that fails.
     */
    private LatLng getintermediateLatlng(LatLng startlatlng, LatLng endlatlng,float bearings, int distance) {
        LatLng intermediateLatlng = null;
        try {
            //Calculating the distance in meters
            double distanceMeters = distance;
            double headingDegress = bearings;

            intermediateLatlng = Utils.computeOffset(startlatlng, distanceMeters, headingDegress);
        } catch (Exception ex) {
            Log.e(TAG, " getintermediateLatlng " + ex);
            if(syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(ex);
        }
         return intermediateLatlng;
    }
    /**
     * Returns the densified point nearest the position, ties keeping the earlier one, or null
     * before highLightUserCoverDistance has built the list.
     */
    protected LatLng findClosetPointFromPath(LatLng currentPosition) {
        LatLng finalPointOnPath = null;

        try {
            if (userFloorIntermediateLatlngs == null || userFloorIntermediateLatlngs.size() <= 0) {
                return finalPointOnPath;
            }
            float lowestDifferenceTillNow = getDistanceBetweenTwoPoint(currentPosition, userFloorIntermediateLatlngs.get(0));
            finalPointOnPath = userFloorIntermediateLatlngs.get(0);
            //Keep the intermediate point nearest to the current position
            for (int i = 1; i < userFloorIntermediateLatlngs.size(); i++) {
                if (lowestDifferenceTillNow > getDistanceBetweenTwoPoint(currentPosition, userFloorIntermediateLatlngs.get(i))) {
                    lowestDifferenceTillNow = getDistanceBetweenTwoPoint(currentPosition, userFloorIntermediateLatlngs.get(i));
                    finalPointOnPath = userFloorIntermediateLatlngs.get(i);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, " findClosetPointFromPath ");
            if(syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(ex);
        }
        return finalPointOnPath;
    }

    // [end] Heighlight area between the path and the user based on the current position

    // Updates remaining path status
    protected void updateRemainingPathStatus(int currentFloor, Marker startMarker, PathRenderingListener pathRenderingListener, VenueInfo venueInfo){
        // Sums the distance left: the resampled rest of the user's nearest segment plus the stored
        // length of every later segment, then converts it to a time with the venue's walking
        // speed. The listener passed in, not the stored one, receives the update; a null one is
        // only logged.
        double distanceToDestination = 0;
        ArrayList<LatLng> remainingPathPoints = new ArrayList<>();
        long timeToDestination=0;

        try {
            if(navigationStatusUpdate==null){
                navigationStatusUpdate = new NavigationStatusUpdate();
            }

            //[START]Creating list of all points line, from the point on current segment where user is to the destination
            final int updatedSegmentIndex = getClosestPathIndex(startMarker,currentFloor);

            //Adding remaining points on current segment path
            PathSegment currentSegmentInfo = pathSegmentsInfo.get(updatedSegmentIndex);
            // The nearest segment's index property is used as its list position.
            ArrayList<LatLng> remainingPointsOnSegment = getRemainingPointsOnSegment(startMarker.getPosition(),currentSegmentInfo);

            remainingPathPoints.addAll(remainingPointsOnSegment);
            distanceToDestination +=SphericalUtil.computeLength(remainingPointsOnSegment);

            //Adding Points on the remaining segments
            if(updatedSegmentIndex<= pathSegmentsInfo.size()){
                for(int i=updatedSegmentIndex+1;i<pathSegmentsInfo.size();i++){
                    PathSegment segment = pathSegmentsInfo.get(i);
                    remainingPathPoints.addAll(segment.getCoordinates());
                    // Later segments add the length stored at parse time, computed from their own
                    // coordinates.
                    distanceToDestination += segment.getDistance();
                }
            }

            //If nothing is left on the path, fall back to the direct distance to the last point
            if(distanceToDestination==0 && SphericalUtil.computeDistanceBetween(startMarker.getPosition(),remainingPathPoints.get(remainingPathPoints.size()-1))>0){
                distanceToDestination = SphericalUtil.computeDistanceBetween(startMarker.getPosition(),remainingPathPoints.get(remainingPathPoints.size()-1));
            }

            //[END]Creating list of all points line, from the point on current segment where user is to the destination

            timeToDestination = getTimeToDestination(distanceToDestination,venueInfo);

            navigationStatusUpdate.setDistanceToDestination(distanceToDestination);
            navigationStatusUpdate.setTimeToDestination(timeToDestination);
            pathRenderingListener.onNavigationStatusUpdated(navigationStatusUpdate);

        }catch (Exception ex){
            Log.e(TAG,ex.toString());
        }
    }
    /**
     * Divides the distance by getAverageWalkingSpeed, multiplies by 60 and truncates. Example: 150
     * at a speed of 3000 gives 0.05, times 60 is 3. A null venue gives 0 through the catch.
     */
    private long getTimeToDestination(double distanceToDestination, VenueInfo venueProperties) {
        long timeToDestination=0;
        try {
            double hours = distanceToDestination / venueProperties.getAverageWalkingSpeed();
            timeToDestination = new Double((hours * 60)).longValue();
        }
        catch (Exception ex){
            Log.e(TAG,ex.toString());
        }
        return timeToDestination;
    }

    // [Start] Heighlight area between the path and the user based on the current position
    protected void highLightUserCoverDistance(int currentFloor, Marker startMarker, GoogleMap mMap, int UserCurrentFloor) {
        // Draws the walked part of the run on the user's floor: it rebuilds the densified points,
        // finds the one nearest the user and draws from the run's first point up to it. It draws
        // only when the viewed floor is the user's floor and otherwise just removes the old line.
        // The rebuilt points are also what findClosetPointFromPath and the reroute checks read.
        ArrayList<LatLng> listOfLatLng = new ArrayList<>();
        try {
            if (highlightedPolyline != null)
                highlightedPolyline.remove();
            if (startMarker != null && UserCurrentFloor==currentFloor) {
                calculateIntermediateLatlngs(currentFloor);
                LatLng currentFloorLatLng = findClosetPointFromPath(startMarker.getPosition());
                PolylineOptions polylineOptions = new PolylineOptions();
                if(userFloorIntermediateLatlngs!=null && userFloorIntermediateLatlngs.size()>0){
                    // A point not found in the list maps to 0, which gives a one-point line.
                    int index = getIndexOfArraylist(currentFloorLatLng);
                    for(int i=0;i<=index;i++){
                        listOfLatLng.add(userFloorIntermediateLatlngs.get(i));
                    }
                    polylineOptions.addAll(listOfLatLng);
                    polylineOptions.color(pathHighLightColor);
                    // Width is about the border width, pathWidth plus 3 dp.
                    polylineOptions.width(Utils.dpToPx(context, pathWidth)+Utils.dpToPx(context, 3));
                    // Z-index 2, above the arrow (1) and below the pins (3).
                    polylineOptions.zIndex(2f);
                    polylineOptions.geodesic(true);
                    polylineOptions.endCap(new RoundCap());
                    polylineOptions.startCap(new RoundCap());
                    highlightedPolyline = mMap.addPolyline(polylineOptions);
                }

            } else {
                if (highlightedPolyline != null)
                    highlightedPolyline.remove();
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
            if(syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(ex);
        }
    }
    /**
     * Position of the point in the densified list, or 0 when it is absent.
     */
    private int getIndexOfArraylist(LatLng latLng){
        int position=0;
        try {
            if(userFloorIntermediateLatlngs.contains(latLng)){
                position=userFloorIntermediateLatlngs.indexOf(latLng);
            }
        }catch (Exception ex){
            Log.e(TAG,ex.toString());
            if(syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(ex);
        }
        return position;
    }
    // [end] Heighlight area between the path and the user based on the current position


    protected void rotateMapforNextHeading(Marker startMarker, GoogleMap mMap, UiSettings mapSettings, VenueInfo venueProperties, int currentFloor) {
        // Turns the camera toward the path ahead: bearing from the nearest densified point to the
        // point two steps ahead, about 4 m at 2 m spacing, or to the last point near the end. Zoom
        // comes from the floor settings, else 19.5, with tilt 45. The anchor area fill and name
        // marker follow the settings. It needs the densified list from highLightUserCoverDistance
        // and a selected segment.
        List<LatLng> areaCoor = new ArrayList<>();
        try {
        if(startMarker!=null) {
            if (userFloorIntermediateLatlngs != null && userFloorIntermediateLatlngs.size() > 0) {
                LatLng closestPointOnRoute = findClosetPointFromPath(startMarker.getPosition());
                    int intersectionIndex = userFloorIntermediateLatlngs.indexOf(closestPointOnRoute);
                    if (intersectionIndex != -1) {
                        // Example: nearest point at position 10 of 12 points: 11 >= 12 is false,
                        // so the last point, at 11, is used.
                        LatLng bearingPoint = userFloorIntermediateLatlngs.size() - 1 >= intersectionIndex + 2 ? userFloorIntermediateLatlngs.get(intersectionIndex + 2) : userFloorIntermediateLatlngs.get(userFloorIntermediateLatlngs.size() - 1);
                        float bearings = calcuteBearingBetweenTwoPoint(findClosetPointFromPath(startMarker.getPosition()), bearingPoint);

                        // segmentIndex -1 throws here, so nothing after this line runs and the
                        // camera stays put.
                        PathSegment pathSegment = pathSegmentsInfo.get(segmentIndex);
                        if(pathSegment!=null) {
                            if (mapSettings.isEnableHighlightAnchorArea() || mapSettings.isShowAreaHighlightMarker()) {
                                areaCoor.addAll(getDirectionsPolylinePoints(pathSegment.getIndex()));
                                MapArea mapArea = getAnchorMapAreaById(pathSegment.getFloor(), venueProperties.getMapAreas(), pathSegment.getAnchorRef());
                                if (mapArea != null) {
                                    areaCoor.addAll(mapArea.getCoordinates());
                                }
                            }
                        }

                        if(getCurrentFloorNavigationZoom(currentFloor,venueProperties,pathSegment)!=-1) {
                            CameraPosition cameraPosition = new CameraPosition.Builder()
                                    .target(startMarker.getPosition())
                                    .tilt(45)
                                    .zoom(getCurrentFloorNavigationZoom(currentFloor, venueProperties, pathSegment))
                                    .bearing(bearings)
                                    .build();

                            // The move lasts the fragment's USER_POSITION_UPDATE_INTERVAL
                            // milliseconds.
                            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), SyronixMapFragment.USER_POSITION_UPDATE_INTERVAL, new GoogleMap.CancelableCallback() {
                                @Override
                                public void onFinish() {
                                }
                                @Override
                                public void onCancel() {
                                }
                            });
                        }else{
                            CameraPosition cameraPosition = new CameraPosition.Builder()
                                    .target(startMarker.getPosition())
                                    .tilt(45)
                                    .zoom(19.5f)
                                    .bearing(bearings)
                                    .build();

                            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), SyronixMapFragment.USER_POSITION_UPDATE_INTERVAL, new GoogleMap.CancelableCallback() {
                                @Override
                                public void onFinish() {
                                }

                                @Override
                                public void onCancel() {
                                }
                            });
                        }

                        if(pathSegment!=null) {
                            if (mapSettings.isEnableHighlightAnchorArea()) {
                                highlightAnchorMapArea(pathSegment, venueProperties, mMap, mapSettings);
                            }

                            if (mapSettings.isShowAreaHighlightMarker()) {
                                MapArea mapArea = getAnchorMapAreaById(pathSegment.getFloor(), venueProperties.getMapAreas(), pathSegment.getAnchorRef());
                                if (mapArea != null) {
                                    removeHighlightedMarker();
                                    // The name marker sits on the area vertex nearest the
                                    // segment's first point, and its title, the area name, is
                                    // shown in the info window.
                                    LatLng closestPoint = getClosestPointBetPathAndArea(mapArea, pathSegment.getCoordinates().get(0));
                                    highlightedMarker = mMap.addMarker(new MarkerOptions().position(closestPoint)
                                            .icon(BitmapDescriptorFactory.fromBitmap(Utils.textAsBitmap(context, "", 12, Color.BLACK))).title(mapArea.getName()));
                                    highlightedMarker.showInfoWindow();
                                } else {
                                    removeHighlightedMarker();
                                }
                            }
                        }
                    }
        }
      }
    }catch (Exception ex){
            Log.e(TAG,ex.toString());
            if(syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(ex);
         }
    }
    /**
     * Jumps to a chosen segment. On another floor it asks the fragment to change floor and draws
     * the arrow and camera move 750 ms later; on this floor it first reveals the segment's run if
     * that polyline is still hidden, then draws them at once. segmentIndex is set first, so the
     * index handed on equals it and updatePathTurningPoint raises no onIndexChanged here.
     */
    protected void updatePathSegment(int segmentIndex, int currentFloor, final GoogleMap mMap, SyronixMapFragment mapFragment, final UiSettings mapSettings, final VenueInfo venueProperties) {
        try {
            this.segmentIndex = segmentIndex;
            final PathSegment pathSegment = pathSegmentsInfo.get(segmentIndex);
            if (pathSegment.getFloor() != currentFloor) {
                mapFragment.changeFloor(pathSegment.getFloor(), false);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updatePathTurningPoint(pathSegment, mMap, PathOptions.this.segmentIndex);
                        updateRotateMapforNextHeading(mMap, pathSegment, pathSegment.getFloor(), mapSettings, venueProperties);
                    }
                }, 750);
            } else {
                if (pathPolylineHashMap != null) {
                    for (Map.Entry<String, PathPolyline> pathPolylines : pathPolylineHashMap.entrySet()) {
                        String key = pathPolylines.getKey();
                        // A zero-width inner line whose run start equals this segment's run start
                        // means the run is hidden; animatePath then shows the run for the selected
                        // segment and the pins are redrawn.
                        if (pathSegment.getLevelChangeIndex() == Integer.parseInt(key.split(",")[2]) && pathPolylines.getValue().getInnerPathPolyline().getWidth() == 0) {
                            animatePath(currentFloor);
                            // Start and end buildings come from the first and last parsed
                            // segments.
                            AddPathMarkers(currentFloor, mMap,
                                    ((PathSegment) getPathSegmentsInfo().getPathSegmentList().get(0)).getBuildingID(),
                                    ((PathSegment) getPathSegmentsInfo().getPathSegmentList().get(getPathSegmentsInfo().getPathSegmentList().size() - 1)).getBuildingID());
                        }
                    }
                }
                updatePathTurningPoint(pathSegment, mMap, this.segmentIndex);
                updateRotateMapforNextHeading(mMap, pathSegment, pathSegment.getFloor(), mapSettings, venueProperties);
            }
        }catch (Exception ex){
            Log.e(TAG,ex.toString());
            if(syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(ex);
        }
    }
    // Points of the given segment, prefixed with the last two points of the previous segment on the same floor
    private ArrayList<LatLng> getDirectionsPolylinePoints(int index) {
        ArrayList<LatLng> polylinePoints = new ArrayList<>();
        try {
            PathSegment currentSegment = pathSegmentsInfo.get(index);
            // The previous segment supplies at most its last two points; index is used as the list
            // position.
            if (index > 0) {
                PathSegment previousSegment = pathSegmentsInfo.get(index - 1);
                if (previousSegment.getFloor() == currentSegment.getFloor()) {
                    if (previousSegment.getCoordinates().size() > 1) {
                        polylinePoints.add(previousSegment.getCoordinates().get(previousSegment.getCoordinates().size() - 2));
                        polylinePoints.add(previousSegment.getCoordinates().get(previousSegment.getCoordinates().size() - 1));
                    } else {
                        polylinePoints.add(previousSegment.getCoordinates().get(previousSegment.getCoordinates().size() - 1));
                    }
                }
            }
            polylinePoints.addAll(currentSegment.getCoordinates());
        }catch (Exception ex){
            Log.e(TAG,ex.toString());
            if(syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(ex);
        }
        return polylinePoints;
    }
    /**
     * Bearing of the segment's last leg; a one-point segment uses the bearing to the next
     * segment's first point when index < size-2, and 0 otherwise.
     */
    private float getDirectionsPolylineBearing(int index) {
        float bearing = 0;
        try {
            PathSegment segment = pathSegmentsInfo.get(index);
            if (segment != null) {
                if (segment.getCoordinates().size() > 1) {
                    LatLng lastPoint = segment.getCoordinates().get(segment.getCoordinates().size() - 1);
                    bearing = calcuteBearingBetweenTwoPoint(segment.getCoordinates().get(segment.getCoordinates().size() - 2), lastPoint);
                } else if (index < pathSegmentsInfo.size() - 2) {
                    bearing = calcuteBearingBetweenTwoPoint(segment.getCoordinates().get(segment.getCoordinates().size() - 1),
                            pathSegmentsInfo.get(index + 1).getCoordinates().get(0));
                }
            }
        }catch (Exception ex){
            Log.e(TAG,ex.toString());
            if(syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(ex);
        }
        return bearing;
    }
    /**
     * Draws the arrow and head for the given segment as checkforTurningPoint does, without its
     * floor checks, and reports a changed segment to the listener.
     */
    private void updatePathTurningPoint(PathSegment pathSegment, GoogleMap mMap, int updatedSegmentIndex) {
        PolylineOptions polylineOptions = new PolylineOptions();
        try {
            if (pathArrow != null) {
                pathArrow.remove();
            }
            if (pathArrowHeadMarker != null) {
                pathArrowHeadMarker.remove();
            }
            ArrayList<LatLng> polylineArrowPoints = getDirectionsPolylinePoints(updatedSegmentIndex);
            polylineOptions.addAll(polylineArrowPoints);
            polylineOptions.width(Utils.dpToPx(context, highlightedPathArrowWidth));
            polylineOptions.color(pathArrowColor);
            polylineOptions.zIndex(1f);
            polylineOptions.startCap(new RoundCap());
            polylineOptions.geodesic(true);
            pathArrow = mMap.addPolyline(polylineOptions);

            pathArrowHeadMarker = mMap.addMarker(new MarkerOptions()
                    .position(polylineArrowPoints.get(polylineArrowPoints.size() - 1))
                    .anchor(0.5f, 0.7f)
                    .rotation(getDirectionsPolylineBearing(updatedSegmentIndex))
                    .flat(true)
                    .icon(Utils.bitmapDescriptorFromVector(context, R.drawable.ic_navigation_01, pathArrowColor)));

            if (pathRenderingListener != null && segmentIndex != updatedSegmentIndex) {
                segmentIndex = updatedSegmentIndex;
                pathRenderingListener.onIndexChanged(updatedSegmentIndex, pathSegment);
            }
        }catch (Exception ex){
            Log.e(TAG,ex.toString());
            if(syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(ex);
        }
    }
    /**
     * Moves the camera to the segment's first point, facing along the first leg of its arrow,
     * which starts on the previous segment when that one shares the floor; zoom is from the floor
     * settings or 19.5, tilt 45, default animation duration. The anchor fill and name marker
     * follow the settings, and the marker also needs a non-empty landmark.
     */
    private void updateRotateMapforNextHeading(GoogleMap mMap, PathSegment pathSegment, int currentFloor, UiSettings mapSettings, VenueInfo venueProperties) {
        List<LatLng> areaCoor = new ArrayList<>();
        try {
            ArrayList<LatLng> polylinePoints = getDirectionsPolylinePoints(pathSegment.getIndex());
            areaCoor.addAll(polylinePoints);
            float bearings;
            if (polylinePoints.size() > 1) {
                bearings = calcuteBearingBetweenTwoPoint(polylinePoints.get(0), polylinePoints.get(1));
            } else {
                bearings = 0;
            }

            MapArea mapArea;
            if (!mapSettings.isEnableHighlightAnchorArea() && !mapSettings.isShowAreaHighlightMarker()) {
                mapArea = null;
            } else {
                mapArea = getAnchorMapAreaById(pathSegment.getFloor(), venueProperties.getMapAreas(), pathSegment.getAnchorRef());
                if (mapArea != null) {
                    areaCoor.addAll(mapArea.getCoordinates());
                }
            }

            if (getCurrentFloorNavigationZoom(currentFloor, venueProperties, pathSegment) != -1) {
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(pathSegment.getCoordinates().get(0))
                        .tilt(45)
                        .zoom(getCurrentFloorNavigationZoom(currentFloor, venueProperties, pathSegment))
                        .bearing(bearings)
                        .build();
                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            } else {
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(pathSegment.getCoordinates().get(0))
                        .tilt(45)
                        .zoom(19.5f)
                        .bearing(bearings)
                        .build();
                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }

            if (mapSettings.isEnableHighlightAnchorArea()) {
                highlightAnchorMapArea(pathSegment, venueProperties, mMap, mapSettings);
            }

            if (mapSettings.isShowAreaHighlightMarker()) {
                if (mapArea != null && !pathSegment.getLandMark().equalsIgnoreCase("")) {
                    removeHighlightedMarker();
                    LatLng closestPoint = getClosestPointBetPathAndArea(mapArea, pathSegment.getCoordinates().get(0));
                    highlightedMarker = mMap.addMarker(new MarkerOptions().position(closestPoint)
                            .icon(BitmapDescriptorFactory.fromBitmap(Utils.textAsBitmap(context, "", 12, Color.BLACK))).title(mapArea.getName()));
                    highlightedMarker.showInfoWindow();
                } else {
                    removeHighlightedMarker();
                }
            }
        }catch (Exception ex){
            Log.e(TAG,ex.toString());
            if(syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(ex);
        }
    }
    private double getZoomForLatLngBound(List<LatLng> polypoints,GoogleMap mMap){
        double currentZoom=mMap.getMaxZoomLevel();
        try    {

            final LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (LatLng point : polypoints) {
                builder.include(point);
            }
            final LatLngBounds selectedBounds = builder.build();
            int w = Utils.getScreenWidth();
            int h = Utils.getScreenHeight();
            currentZoom=Utils.getBoundsZoomLevel(selectedBounds.northeast,selectedBounds.southwest,w,h);
        }catch (Exception ex){
            Log.e(TAG,ex.toString());
            currentZoom=mMap.getMaxZoomLevel();
            if(syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(ex);
        }
        return currentZoom;
    }
    private float getDesiredZoomLevel(GoogleMap mMap){
        float zoom=mMap.getCameraPosition().zoom;

        try {
            zoom =  mMap.getCameraPosition().zoom == mMap.getMaxZoomLevel() ? mMap.getMaxZoomLevel()-0.001f:mMap.getMaxZoomLevel();
        }catch (Exception ex){
            Log.e(TAG,ex.toString());
            if(syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(ex);
        }
        return zoom;
    }
    private void fitPathAndMarker(PathSegment segmentInfo, GoogleMap mMap, MapArea mapArea) {
        if(segmentInfo == null || mapArea == null)
            return;
        try {
            LatLngBounds bound = new LatLngBounds(mapArea.getCoordinates().get(0), mapArea.getCoordinates().get(0));

            for (LatLng latLng : mapArea.getCoordinates()) {
                bound = bound.including(latLng);
            }

            for (LatLng latLng : segmentInfo.getCoordinates()) {
                bound = bound.including(latLng);
            }

            CameraPosition cameraPosition = new  CameraPosition.Builder()
                    .target(bound.getCenter())
                    .zoom(mMap.getCameraPosition().zoom)
                    .tilt(45)
                    .bearing(mMap.getCameraPosition().bearing)
                    .build();

            mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }catch (Exception ex){
            Log.e(TAG,ex.toString());
            if(syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(ex);
        }
    }

    /**
     * Fills the anchor area of the segment, matched by floor and acref, or removes the old fill
     * when none matches.
     */
    private void highlightAnchorMapArea(PathSegment pathSegment, VenueInfo venueProperties, GoogleMap mMap, UiSettings mapSettings){
        try {
            MapArea mapArea = getAnchorMapAreaById(pathSegment.getFloor(), venueProperties.getMapAreas(), pathSegment.getAnchorRef());
            if (mapArea != null) {
               colorMapArea(mapArea, mMap,mapSettings);
            } else {
                removeHighlightedPolygon();
            }
        }catch (Exception ex){
            Log.e(TAG,ex.toString());
            if(syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(ex);
        }
    }
    /**
     * Returns the area vertex nearest the given point, ties keeping the first, or null for an area
     * without coordinates.
     */
    private LatLng getClosestPointBetPathAndArea(MapArea mapArea, LatLng closestPoint){
        try {

            float closestDistance = getDistanceBetweenTwoPoint(mapArea.getCoordinates().get(0), closestPoint);
            int index = 0;
            for (int i = 0; i < mapArea.getCoordinates().size(); i++) {
                if (getDistanceBetweenTwoPoint(mapArea.getCoordinates().get(i), closestPoint)<closestDistance) {
                    index = i;
                    closestDistance = getDistanceBetweenTwoPoint(mapArea.getCoordinates().get(i), closestPoint);
                }
            }
            return mapArea.getCoordinates().get(index);
        }catch (Exception ex){
            Log.e(TAG,ex.toString());
            if(syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(ex);
        }
        return null;
    }
    private void removeHighlightedPolygon() {
        try {
        if(areaHighlightedPoly!=null){
            areaHighlightedPoly.remove();
        }
        } catch (Exception ex) {
            Log.e(TAG,ex.toString());
            if(syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(ex);
        }
    }
    private void removeHighlightedMarker() {
        try {
            if(highlightedMarker!=null){
                highlightedMarker.remove();
            }
        } catch (Exception ex) {
            Log.e(TAG,ex.toString());
            if(syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(ex);
        }
    }
    /**
     * Replaces the fill with a polygon whose fill and stroke both use the anchor color, a 4 px
     * stroke and z-index 2.
     */
    private void colorMapArea(MapArea mapArea, GoogleMap mMap, UiSettings mapSettings) {
        try {
            removeHighlightedPolygon();
            PolygonOptions polygonOptions = new PolygonOptions();
            polygonOptions.fillColor(mapSettings.getAnchorAreaColor());
            polygonOptions.strokeWidth(4);
            polygonOptions.strokeColor(mapSettings.getAnchorAreaColor());
            polygonOptions.zIndex(2);
            polygonOptions.addAll(mapArea.getCoordinates());
            areaHighlightedPoly = mMap.addPolygon(polygonOptions);
        } catch (Exception ex) {
            Log.e(TAG,ex.toString());
            if(syronixError != null && Utils.showDebugInfo)
            syronixError.OnError(ex);
        }
    }
    /**
     * First area on the floor whose id equals areaId, or null; a null areaId never matches.
     */
    private MapArea getAnchorMapAreaById(int currentFloor,ArrayList<MapArea> mapAreas,String areaId){
        try {
            for (MapArea mapArea : mapAreas) {
                if (mapArea.getFloor() == currentFloor && mapArea.getAreaId().equals(areaId)) {
                    return mapArea;
                }
            }
        }catch (Exception ex){
            Log.e(TAG,ex.toString());
            if(syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(ex);
        }

        return null;
    }
    private MapArea getAnchorMapArea(int currentFloor,ArrayList<MapArea> mapAreas,String areaName){
        try {
            for (MapArea mapArea : mapAreas) {
                if (mapArea.getFloor() == currentFloor && mapArea.getName().equals(areaName)) {
                    return mapArea;
                }
            }
        }catch (Exception ex){
            Log.e(TAG,ex.toString());
            if(syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(ex);
        }

        return null;
    }
    private void calculatePathSegmentCoordinates(int currentFloor) {
        displayFloorPathCoordinates = new ArrayList<>();
        try {
            for (int i = 0; i < pathSegmentsInfo.size(); i++) {
                if(currentFloor==pathSegmentsInfo.get(i).getFloor()){
                    List<LatLng> coordinates = pathSegmentsInfo.get(i).getCoordinates();
                    for(LatLng latLng:coordinates){
                        if(!displayFloorPathCoordinates.contains(latLng)){
                            displayFloorPathCoordinates.add(latLng);
                        }
                    }
                }
            }
        }catch (Exception ex){
            Log.e(TAG,ex.toString());
            if(syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(ex);
        }
    }
    //[start] reroute check while navigation is running
    protected void initializeRerouteCheckCount(){
        // Resets the static reroute counter and time, shared by all instances, and this instance's
        // arrival timer.
        try{
            rerouteCheckCount = 0;
            lastRerouteOccurrenceTime = 0;
            lastDestinationReachedTime=0;
        }catch (Exception ex){
            Log.e(TAG,ex.toString());
            if(syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(ex);
        }
    }
    /**
     * Counts consecutive updates where the user is on another floor or farther from the densified
     * path than getRerouteDistance, resetting on any update near the path. Deviation is reported
     * when the count reaches getReRouteStabilizeCount and no report came within
     * getReRouteDisableInterval seconds. Example: count 3 and interval 10 s: the third off-path
     * update reports, and a fourth within 10 s only counts again from 1.
     */
    protected void checkIsRerouteNedded(Marker startMarker, VenueInfo venueProperties, int currentFloor, int UserCurrentFloor){
        try {
            // Skips while the user is in a floor-change region, and before the densified path
            // exists.
            if(startMarker == null || isUserOnFloorChangeRegion) return;

            LatLng closestPoint = findClosetPointFromPath(startMarker.getPosition());
            if(closestPoint==null){
                return;
            }
            float distanceToUsers = getDistanceBetweenTwoPoint(startMarker.getPosition(), closestPoint);
            if(UserCurrentFloor != currentFloor || distanceToUsers > venueProperties.getRerouteDistance()){
                rerouteCheckCount++;
            }else{
                rerouteCheckCount = 0;
            }

            // A lastRerouteOccurrenceTime of 0 means no report yet, so the interval is not waited
            // for.
            if(rerouteCheckCount >= venueProperties.getReRouteStabilizeCount() && (System.currentTimeMillis() > (lastRerouteOccurrenceTime + (venueProperties.getReRouteDisableInterval() * 1000)) || lastRerouteOccurrenceTime == 0)){
                if(pathRenderingListener != null){
                    pathRenderingListener.onUserPositionDeviatedFromPath();
                }
                rerouteCheckCount = 0;
                lastRerouteOccurrenceTime = System.currentTimeMillis();

            }
        }catch (Exception ex){
            Log.e(TAG,ex.toString());
            if(syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(ex);
        }
    }
    /**
     * Like checkIsRerouteNedded, but also counts while MapHelper returns a non-empty area name for
     * the position, and while the user is near the path but heading 100 degrees or more away from
     * the segment's direction.
     */
    protected void checkIsRerouteNeddedWithHeading(Marker startMarker, VenueInfo venueProperties, int currentFloor, int UserCurrentFloor, double heading){
        try {
            // Also skips before any segment is selected.
            if(startMarker == null || isUserOnFloorChangeRegion || segmentIndex==-1) return;

            LatLng closestPoint = findClosetPointFromPath(startMarker.getPosition());
            if(closestPoint==null){
                return;
            }

            String mapAreaName = MapHelper.getMapAreaName(venueProperties, currentFloor, startMarker.getPosition(),this.startPosition,this.endPosition);
            float distanceToUsers = getDistanceBetweenTwoPoint(startMarker.getPosition(), closestPoint);

            if(currentFloor == UserCurrentFloor && mapAreaName.equalsIgnoreCase("")){
                if(distanceToUsers > venueProperties.getRerouteDistance()){
                    rerouteCheckCount++;
                }else{
                    if(this.isUserMovingOppositeDirection(heading)){
                        rerouteCheckCount++;
                    }else{
                        rerouteCheckCount = 0;
                    }
                }
            }else{
                rerouteCheckCount++;
            }


            if(rerouteCheckCount >= venueProperties.getReRouteStabilizeCount() && (System.currentTimeMillis() > (lastRerouteOccurrenceTime + (venueProperties.getReRouteDisableInterval() * 1000)) || lastRerouteOccurrenceTime == 0)){
                if(pathRenderingListener != null){
                    pathRenderingListener.onUserPositionDeviatedFromPath();
                }

                rerouteCheckCount = 0;
                lastRerouteOccurrenceTime = System.currentTimeMillis();
            }
        }catch (Exception ex){
            Log.e(TAG,ex.toString());
            if(syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(ex);
        }
    }

    /**
     * Returns true when the heading is 100° or more away from the bearing from the segment's
     * first point to its last point. The difference is taken around the full circle, and
     * bearingTo gives -180..180.
     */
    private boolean isUserMovingOppositeDirection(double userHeading){
        try {
            // segmentIndex is used as a list position; -1 throws and gives false.
            PathSegment segment = pathSegmentsInfo.get(segmentIndex);
            if(segment != null){
                float segmentAngle = calcuteBearingBetweenTwoPoint(segment.getCoordinates().get(0),segment.getCoordinates().get(segment.getCoordinates().size()-1 ));

                // Java % keeps the sign, hence the +540 before the second %. Example: heading 10
                // and segment bearing 150: (-140 + 540) % 360 - 180 = -140, absolute 140, so true.
                // Heading 350 and bearing -10 give 0.
                double angleDifference = Math.abs(((userHeading - segmentAngle) % 360 + 540) % 360 - 180);
                if(angleDifference >= 100.0f){
                    return  true;
                }
            }
        }catch (Exception ex){
            Log.e(TAG,ex.toString());
            if(syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(ex);
        }
        return false;
    }
    /**
     * True when updatedindex differs from the selected segment; the listener hears
     * onNavigationInterrupted unless the change is a move to the next segment. segmentIndex itself
     * is not changed.
     */
    protected boolean checkIfNavigationInterrupted(int updatedindex, boolean isMoveToNextSegment){
        try{
            if(segmentIndex != updatedindex){
                if(pathRenderingListener != null && !isMoveToNextSegment){
                    pathRenderingListener.onNavigationInterrupted();
                }
                return true;
            }
        }catch (Exception ex){
            Log.e(TAG,ex.toString());
            if(syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(ex);
        }
        return false;
    }
    //[end] reroute check while navigation is running
    protected void updateUserFloorChangeRegionStatus(boolean status){
        this.isUserOnFloorChangeRegion = status;
    }

    private BitmapDescriptor getIntermediateBuildingCallOut(int buildingTransitAnnotationIndex) {
        try {
            final RelativeLayout layout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.syronix_maker_callout_drawable, null, false).findViewById(R.id.call_out);
            TextView buildingTransitFloorTextView = (TextView) layout.findViewById(R.id.call_out_next_text);
            buildingTransitFloorTextView.setText(getBuildingName(buildingTransitAnnotationIndex));
            layout.setDrawingCacheEnabled(true);
            layout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
                    .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            layout.layout(0, 0, layout.getMeasuredWidth(), layout.getMeasuredHeight());
            layout.buildDrawingCache(true);
            Bitmap returnedBitmap = Bitmap.createBitmap(layout.getDrawingCache());
            layout.setDrawingCacheEnabled(false);

            return BitmapDescriptorFactory.fromBitmap(returnedBitmap);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            if(syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(e);
        }
        return null;
    }

    /**
     * Builds a floor-change icon. The route type picks the marker kind; the listener may supply
     * its own view for that kind, direction and pin type, otherwise the layout for the pin type is
     * inflated and filled with the label and an icon for direction and mode. The view is rendered
     * to a bitmap, enlarged by 10 dp each way when IsVerticle is set. A failure is rethrown, so it
     * ends the caller's marker code inside the caller's catch.
     */
    private BitmapDescriptor getFloorChangeMarkerIcon(int changeFloorImageIndex, String floorLevelNumber,String changeFloorMode,int pinType,boolean IsVerticle,PathRenderingListener listener) {
        try{
        LayoutInflater inflater = LayoutInflater.from(context);
        int changeFloorMakerType = GENERAL;
        if(changeFloorMode.equalsIgnoreCase("Staircase")){
            changeFloorMakerType = STAIRCASE;
        }
        if(changeFloorMode.equalsIgnoreCase("Elevator")){
            changeFloorMakerType = ELEVATOR;
        }
        if(changeFloorMode.equalsIgnoreCase("Escalator")){
            changeFloorMakerType = ESCALATOR;
        }
       View iconView = listener != null ? listener.getFloorChangeView(inflater,changeFloorMakerType,changeFloorImageIndex,pinType) : null;
        BitmapDescriptor bitmapDescriptor = null;
        if(listener != null && iconView!=null){
                iconView.setDrawingCacheEnabled(true);
                // Measuring with UNSPECIFIED gives the view its natural size, and laying it out at
                // that size lets the drawing cache capture it.
                iconView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
                        .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                iconView.layout(0, 0, iconView.getMeasuredWidth(), iconView.getMeasuredHeight());
                iconView.buildDrawingCache(true);
                Bitmap returnedBitmap = Bitmap.createBitmap(iconView.getDrawingCache());
                if(IsVerticle){
                    returnedBitmap = Bitmap.createScaledBitmap(returnedBitmap, returnedBitmap.getWidth()+Utils.dpToPx(context,10), returnedBitmap.getHeight()+Utils.dpToPx(context,10), true);
                }
                iconView.setDrawingCacheEnabled(false);
                bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(returnedBitmap);
            }
            else {
                View customMarker;
                if(pinType == FLOOR_START){
                    customMarker = inflater.inflate(floorChangeMarkerLayoutResourceId, null, false);
                }else if(pinType == FLOOR_END) {
                    customMarker = inflater.inflate(floorChangeEndMarkerLayoutResourceId, null, false);
                }else{
                    customMarker = inflater.inflate(floorChangeMarkerLayoutResourceId, null, false);
                }

                final TextView pinFloorNumber = (TextView) customMarker.findViewById(R.id.call_out_text);
                final ImageView changeFloorImage = (ImageView) customMarker.findViewById(R.id.image);

                if (pinFloorNumber != null) {
                    pinFloorNumber.setText(floorLevelNumber);
                }

                if (changeFloorImage != null) {
                    // Down icons for FLOOR_DIRECTION_DOWN, up icons for FLOOR_DIRECTION_UP, with
                    // Staircase, Elevator or Escalator replacing the generic arrow; any other
                    // direction value leaves the layout's own image.
                    if (changeFloorImageIndex == FLOOR_DIRECTION_DOWN) {
                        changeFloorImage.setImageResource(R.drawable.ic_go_down_black);
                        if (changeFloorMode.equalsIgnoreCase("Staircase")) {
                            changeFloorImage.setImageResource(R.drawable.ic_stairs_down_black);
                        }
                        if (changeFloorMode.equalsIgnoreCase("Elevator")) {
                            changeFloorImage.setImageResource(R.drawable.ic_elevator_down_black);
                        }
                        if (changeFloorMode.equalsIgnoreCase("Escalator")) {
                            changeFloorImage.setImageResource(R.drawable.ic_escalator_down_black);
                        }

                    } else {
                        if (changeFloorImageIndex == FLOOR_DIRECTION_UP) {
                            changeFloorImage.setImageResource(R.drawable.ic_go_up_black);
                            if (changeFloorMode.equalsIgnoreCase("Staircase")) {
                                changeFloorImage.setImageResource(R.drawable.ic_stairs_up_black);
                            }
                            if (changeFloorMode.equalsIgnoreCase("Elevator")) {
                                changeFloorImage.setImageResource(R.drawable.ic_elevator_up_black);
                            }
                            if (changeFloorMode.equalsIgnoreCase("Escalator")) {
                                changeFloorImage.setImageResource(R.drawable.ic_escalator_up_black);
                            }
                        }
                    }
                }
                customMarker.setDrawingCacheEnabled(true);
                customMarker.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                customMarker.layout(0, 0, customMarker.getMeasuredWidth(), customMarker.getMeasuredHeight());
                customMarker.buildDrawingCache(true);

                Bitmap returnedBitmap = Bitmap.createBitmap(customMarker.getDrawingCache());
                if(IsVerticle){
                     returnedBitmap = Bitmap.createScaledBitmap(returnedBitmap, returnedBitmap.getWidth()+Utils.dpToPx(context,10), returnedBitmap.getHeight()+Utils.dpToPx(context,10), true);
                }
                customMarker.setDrawingCacheEnabled(false);
                bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(returnedBitmap);
            }
            return bitmapDescriptor;

        } catch (Exception ex) {
            Log.e(TAG,ex.toString());
            if(syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(ex);
            throw ex;
        }
    }
    private BitmapDescriptor getIntermediateFloorCallOut(int userFloor, int changeFloorNextLevel) {
        try {
            final RelativeLayout layout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.syronix_floor_callout_drawable, null, false).findViewById(R.id.call_out);
            TextView changeFloorNextFloorNumber = (TextView) layout.findViewById(R.id.call_out_text);
            final ImageView changeFloorImage = (ImageView) layout.findViewById(R.id.image);
            if (changeFloorNextLevel > userFloor) {
                changeFloorNextFloorNumber.setText(context.getResources().getString(R.string.syronix_floor_down_text));
                changeFloorImage.setImageResource(R.drawable.syronix_arrow_down);
            } else {
                changeFloorNextFloorNumber.setText(context.getResources().getString(R.string.syronix_floor_up_text));
                changeFloorImage.setImageResource(R.drawable.syronix_arrow_upward);
            }

            layout.setDrawingCacheEnabled(true);
            layout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
                    .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            layout.layout(0, 0, layout.getMeasuredWidth(), layout.getMeasuredHeight());
            layout.buildDrawingCache(true);
            Bitmap returnedBitmap = Bitmap.createBitmap(layout.getDrawingCache());
            layout.setDrawingCacheEnabled(false);

            return BitmapDescriptorFactory.fromBitmap(returnedBitmap);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            if(syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(e);
        }
        return null;
    }
    /**
     * True when the floor has only one run, or when this polyline's run starts at index 0, the
     * path's first segment. Example: floor 0 with runs starting at 0 and 4: the run at 0 is
     * accepted and the run at 4 is not.
     */
    private boolean isIndexForStartFloor(int currentFloor, PathPolyline pathPolyline){
        try {
            if(pathPolylineHashMap!=null && pathPolylineHashMap.size()>0){

                int count=0;
                for(Map.Entry<String, PathPolyline> pathPolylines : pathPolylineHashMap.entrySet()) {
                    if(pathPolylines.getValue().getFloor() == currentFloor){
                        count+=1;
                    }
                }
                if(count==1){
                    return true;
                }else if(pathPolyline.getLevelChangeIndex() == 0){
                    return true;
                }

            }
        }catch (Exception ex){
            Log.e(TAG,ex.toString());
            if(syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(ex);
        }
        return false;
    }

    /**
     * True when the floor has only one run, or when the run does not start at index 0. Example:
     * floor 0 with runs starting at 0 and 4: only the run at 4 is accepted.
     */
    private boolean isIndexForEndFloor(int currentFloor, PathPolyline pathPolyline){
        try {
            if(pathPolylineHashMap!=null && pathPolylineHashMap.size()>0){

                int count=0;
                for(Map.Entry<String, PathPolyline> pathPolylines : pathPolylineHashMap.entrySet()) {
                    if(pathPolylines.getValue().getFloor() == currentFloor){
                        count+=1;
                    }
                }
                if(count==1){
                    return true;
                }else if(pathPolyline.getLevelChangeIndex() != 0){
                    return true;
                }

            }
        }catch (Exception ex){
            Log.e(TAG,ex.toString());
            if(syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(ex);
        }
        return false;
    }

    /**
     * Zoom for the floor from the venue's FloorInfo, raised by getIncreaseZoomByAfter when the
     * arrow path is shorter than getMinPathDistanceForNavZoom meters and both are set to other
     * than -1. Example: zoom 19, minimum 10 m, increase 1 and a 6 m arrow give 20. An unknown
     * floor gives -1, and callers then use 19.5.
     */
    private float getCurrentFloorNavigationZoom(int currentFloor,VenueInfo venueProperties,PathSegment pathSegment){
        ArrayList<LatLng> listOfLatLng = new ArrayList<>();
            float zoom = -1;
        try{
            listOfLatLng.addAll(getDirectionsPolylinePoints(pathSegment.getIndex()));

            double pathDistance;
            if(listOfLatLng.size() == 0){
                pathDistance = pathSegment.getDistance();
            }else{
                pathDistance = SphericalUtil.computeLength(listOfLatLng);
            }

            for (FloorInfo floorInfo:venueProperties.getFloors()){
                if (floorInfo.getFloorNumber() == currentFloor){
                    zoom = floorInfo.getNavigationZoom();

                    float distance = floorInfo.getMinPathDistanceForNavZoom();
                    float increseZoom = floorInfo.getIncreaseZoomByAfter();

                    if(distance != -1 && increseZoom != -1){
                        if(pathDistance < distance){
                            zoom = zoom + increseZoom;
                        }
                    }
                    break;
                }
            }
        }catch (Exception ex){
            Log.e(TAG,ex.toString());
            if(syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(ex);
        }
        return zoom;
    }

    /**
     * Selects the segment nearest the user; skipped when the floor is -99 or there is no marker.
     */
    protected void setSegmentIndexToUserPosition(Marker startMarker,int currentFloor){
        if(startMarker == null || currentFloor == -99){
            return;
        }

        try {
            final int updatedSegmentIndex = getClosestPathIndex(startMarker, currentFloor);
            this.segmentIndex = updatedSegmentIndex;
        }
        catch (Exception ex){
            Log.e(TAG,ex.toString());
            if(syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(ex);
        }
    }
    private void addBearingTestMarker(LatLng startPos,LatLng endPos,GoogleMap mMap){
        try {
            if (bearingTestStartMarker == null && bearingTestEndMarker == null) {
                bearingTestStartMarker = mMap.addMarker(new MarkerOptions().position(startPos).flat(true).icon(BitmapDescriptorFactory.fromResource(R.drawable.syronix_pathstart_pin)));
                bearingTestEndMarker = mMap.addMarker(new MarkerOptions().position(endPos).flat(true).icon(BitmapDescriptorFactory.fromResource(R.drawable.syronix_changefloor_pin)));
            } else {
                bearingTestEndMarker.setPosition(endPos);
                bearingTestStartMarker.setPosition(startPos);
            }
        }catch (Exception ex){
            Log.e(TAG,ex.toString());
        }
    }

    protected void updateStartFloor(int currentFloor){
        try {
            if (currentFloor != startFloor) {
                startFloor = currentFloor;
            }
        }catch (Exception ex){
            Log.e(TAG,ex.toString());
        }
    }

    protected void updateEndFloor(int currentFloor){
        try {
            if (currentFloor != endFloor) {
                endFloor = currentFloor;
            }
        }catch (Exception ex){
            Log.e(TAG,ex.toString());
        }
    }
    /**
     * Swaps the end pin for an enlarged floor-change callout once the user's segment is the last
     * of its run on this floor, and back to normal size once it is not. isEndMarkerHighlighted
     * stops the swap from repeating on every update.
     */
    protected void highlightEndFloorMarker(int currentLevelfloor,  GoogleMap mMap){
        try {
            if (!isEndMarkerHighlighted && isLastSegmentOfSelectedFloor(currentLevelfloor)) {
                PathPolyline pathPolyline = null;
                if (segmentIndex == -1) {
                    pathPolyline = getSelectedPathPolyline(currentLevelfloor, segmentIndex);
                } else {
                    // segmentIndex + 1 is in range here because isLastSegmentOfSelectedFloor is
                    // false for the final segment.
                    if (pathSegmentsInfo.get(segmentIndex + 1).getBuildingID() != -99) {
                        int buildingID = pathSegmentsInfo.get(segmentIndex + 1).getBuildingID();
                        pathPolyline = getSelectedPathPolyline(currentLevelfloor, segmentIndex, buildingID);
                    }
                }

                if (pathPolyline != null) {
                    LatLng endPosition = pathPolyline.getInnerPathPolyline().getPoints().get(pathPolyline.getInnerPathPolyline().getPoints().size() - 1);
                    MarkerOptions endMarkerOptions = new MarkerOptions();
                    endMarkerOptions.position(endPosition);
                    endMarkerOptions.icon(BitmapDescriptorFactory.fromResource(changeFloorMarkerImageResource));
                    String startFloorName = "One level up";
                    String endFloorName = "One level down";
                    int nextFloor = getFloorForNextPathPolyline(currentLevelfloor, segmentIndex);
                    String changeModeImage = getChangeModeForNextFloor(currentLevelfloor, segmentIndex);
                    if (nextFloor != -99) {
                        if (pathPolyline.getFloor() < nextFloor) {
                            // IsVerticle true enlarges the callout by 10 dp each way.
                            endMarkerOptions.icon(getFloorChangeMarkerIcon(FLOOR_DIRECTION_UP, startFloorName, changeModeImage,FLOOR_END,true,pathRenderingListener));
                        } else if (pathPolyline.getFloor() > nextFloor) {
                            endMarkerOptions.icon(getFloorChangeMarkerIcon(FLOOR_DIRECTION_DOWN, endFloorName, changeModeImage,FLOOR_END,true,pathRenderingListener));
                        }
                    }
                    endMarkerOptions.anchor(0.5f, 0.5f);
                    endMarkerOptions.visible(true);

                    if (endMarker != null) {
                        endMarker.remove();
                        endMarker = null;
                    }

                    endMarker = mMap.addMarker(endMarkerOptions);
                    endMarker.setZIndex(3f);

                    isEndMarkerHighlighted = true;
                    highlightedMarkerFloor = currentLevelfloor;
                }
            } else if (isEndMarkerHighlighted && !isLastSegmentOfSelectedFloor(currentLevelfloor)) {
                // A highlight drawn on another floor only clears the flag; no pin is redrawn.
                if (highlightedMarkerFloor != -99 && highlightedMarkerFloor != currentLevelfloor) {
                    isEndMarkerHighlighted = false;
                    return;
                }

                PathPolyline pathPolyline = null;
                if (segmentIndex == -1) {
                    pathPolyline = getSelectedPathPolyline(currentLevelfloor, segmentIndex);
                } else {
                    if (pathSegmentsInfo.get(Math.min(segmentIndex + 1, pathSegmentsInfo.size() - 1)).getBuildingID() != -99) {
                        int buildingID = pathSegmentsInfo.get(Math.min(segmentIndex + 1, pathSegmentsInfo.size() - 1)).getBuildingID();
                        pathPolyline = getSelectedPathPolyline(currentLevelfloor, segmentIndex, buildingID);
                    }
                }

                if (pathPolyline != null) {
                    LatLng endPosition = pathPolyline.getInnerPathPolyline().getPoints().get(pathPolyline.getInnerPathPolyline().getPoints().size() - 1);
                    MarkerOptions endMarkerOptions = new MarkerOptions();
                    endMarkerOptions.position(endPosition);
                    endMarkerOptions.icon(BitmapDescriptorFactory.fromResource(changeFloorMarkerImageResource));
                    String startFloorName = "One level up";
                    String endFloorName = "One level down";
                    int nextFloor = getFloorForNextPathPolyline(currentLevelfloor, segmentIndex);
                    String changeModeImage = getChangeModeForNextFloor(currentLevelfloor, segmentIndex);
                    if (nextFloor != -99) {
                        if (pathPolyline.getFloor() < nextFloor) {
                            // Normal-size callout on the same run once the user has moved off its
                            // last segment.
                            endMarkerOptions.icon(getFloorChangeMarkerIcon(FLOOR_DIRECTION_UP, startFloorName, changeModeImage,FLOOR_END,false,pathRenderingListener));
                        } else if (pathPolyline.getFloor() > nextFloor) {
                            endMarkerOptions.icon(getFloorChangeMarkerIcon(FLOOR_DIRECTION_DOWN, endFloorName, changeModeImage,FLOOR_END,false,pathRenderingListener));
                        }
                    }
                    endMarkerOptions.anchor(0.5f, 0.5f);
                    endMarkerOptions.visible(true);

                    if (endMarker != null) {
                        endMarker.remove();
                        endMarker = null;
                    }

                    endMarker = mMap.addMarker(endMarkerOptions);
                    endMarker.setZIndex(3f);

                    isEndMarkerHighlighted = false;
                }
            }
        }catch (Exception ex){
           Log.e(TAG,ex.getMessage());
        }
    }

    /**
     * True when the selected segment is the end of a run on this floor, as recorded in
     * pathFloorsIndex, and is not the path's final segment. Example: runs 0,0,1 / 1,2,3 / 0,4,4:
     * floor 1 with segment 3 gives true, floor 0 with segment 4 gives false.
     */
    private boolean isLastSegmentOfSelectedFloor(int currentLevelfloor){
        try {
            if(segmentIndex != -1){
                if(pathFloorsIndex != null && pathFloorsIndex.size() > 0) {

                    if(pathSegmentsInfo != null && pathSegmentsInfo.get(pathSegmentsInfo.size() - 1).getIndex() == segmentIndex){
                        return  false;
                    }

                    for (int i = 0; i < pathFloorsIndex.size(); i++) {
                        String floor = pathFloorsIndex.get(i);
                        int selectdfloor = Integer.parseInt(floor.split(",")[0]);
                        int selectedFloorLastIndex = Integer.parseInt(floor.split(",")[2]);
                        if (currentLevelfloor == selectdfloor && selectedFloorLastIndex == segmentIndex) {

                            return true;
                        }
                    }
                }
            }
        }catch (Exception ex){
            Log.e(TAG,ex.getMessage());
        }
        return  false;
    }
    private String getBuildingName(int buildingTransitAnnotationIndex) {
        switch (buildingTransitAnnotationIndex) {
            case 51:
                return "Harbor Point Resort";
            case 52:
                return "Lakeside Towers";
            case 53:
                return "Meadow Square Hall";
            case 54:
                return "Riverview Grand";
            default:
                return "";
        }
    }
}
