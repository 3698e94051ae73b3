/*
 * Static helpers behind an indoor map screen. They fetch venue, area, travelator, label, route,
 * promotion and device data by form POSTs to one endpoint, keep the JSON replies in the default
 * SharedPreferences, and turn them into model objects. They also draw floor outlines, tile
 * overlays and label markers on a GoogleMap. Network calls block the calling thread and report
 * server and connection failures as CustomServerLog, while most other errors are logged and give
 * null, empty or partly filled results. Drawing state lives in static fields: rendered markers
 * keyed by refNo or polygon id, the fade-in renderer's label list, the highlighted POI keys that
 * dim every other label, and the running label task. The expected order is getVenueInfo, then
 * getLabel to fill the label cache, then getPopulatedLabelHashMap, whose map startRenderingLabels
 * draws.
 */
package com.syronix.ui;

import android.animation.Animator;
import android.animation.FloatEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.syronix.R;
import com.syronix.common.SyronixTileProvider;
import com.syronix.common.Utils;
import com.syronix.models.CustomServerLog;
import com.syronix.models.Elevator;
import com.syronix.models.FloorInfo;
import com.syronix.models.FloorOutline;
import com.syronix.models.Label;
import com.syronix.models.LabelInfo;
import com.syronix.models.MapArea;
import com.syronix.models.MapBoxOfflineTileProvider;
import com.syronix.models.MarkerInfo;
import com.syronix.models.Offer;
import com.syronix.models.PromoZone;
import com.syronix.models.Travelator;
import com.syronix.models.UnLabelInfo;
import com.syronix.models.VenueInfo;
import com.syronix.services.DataVersionUpdaterService;
import com.syronix.services.IconImageDownloadService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONObject;

public class MapHelper {




    private static final String API_ENDPOINT_STAGE = "https://api.indoormaps.example/stage/bin/";
    private static final String API_ENDPOINT_DEV = "https://api.indoormaps.example/dev/bin/";
    private static final String API_ENDPOINT_LIVE = "https://api.indoormaps.example/v16/bin/";


    /**
     * Picks the endpoint in getBaseUrl only when the manifest meta-data override is absent. The
     * switch sends any value other than 1 or 2 to the live endpoint, so a value such as 5 behaves
     * like 0. It is a mutable protected static, so a change affects every later call in the
     * process.
     */
    protected static int UrlCode = 1; // 0= live, 1= development, 2= stage.
    /**
     * Appended to the base URL by every request builder here, so each call posts to the same
     * script and chooses its operation with the "method" form field.
     */
    protected static final String API_VARIABLE_POINT = "endpoint.php";
    protected static final String TAG = "MapHelper";

    /**
     * Type selectors for getPreferences. Each picks the matching SharedPreferences getter, except
     * PREFTYPE_SET, which returns an empty string instead of a stored set.
     */
    public static final int PREFTYPE_STRING = 0;
    public static final int PREFTYPE_INT = 1;
    public static final int PREFTYPE_BOOLEAN = 2;
    public static final int PREFTYPE_SET = 3;

    /**
     * Markers added by renderLabelAsyncTask. Each run of that task replaces the list, and
     * removeLabel removes what it holds.
     */
    private static ArrayList<Marker> labels;
    /**
     * Keys are polygon ids or id prefixes. While the map is non-empty, every label whose polygon
     * id neither equals nor starts with a key is drawn dimmed. Only the keys are read here.
     */
    protected static HashMap<String,String> highlightedPOIs;


    /**
     * Markers drawn by startRenderingLabels, keyed by refNo. onProgressUpdate writes it on the
     * main thread, the background pass reads it through isLabelRendered, and
     * removeAllRenderedLabels swaps in a fresh map after removing every marker.
     */
    private static HashMap<Integer,Label> renderedLabels = new HashMap<>();
    /**
     * Same role as renderedLabels, but for the pins of unlabelled POIs, keyed by polygon id.
     */
    private static HashMap<String,Label> renderedUnLabels = new HashMap<>();
    /**
     * Rebuilt and returned by each getPromos call. A failed call returns whatever the field holds
     * at that moment.
     */
    private static ArrayList<PromoZone> promoZones ;
    /**
     * Labels drawn by renderLabelAsyncTask. That task's additions and removals, and the duplicate
     * check in checkLabelisRendered, synchronize on MapHelper.class; rotateLabel and removeLabel
     * read the list without that lock.
     */
    private static ArrayList<Label> labelList= new ArrayList<>();
    /**
     * Unlabelled POIs keyed by a string. It is filled elsewhere and read by the second loop of
     * startRenderingLabels, which skips it when it is null or empty.
     */
    protected static HashMap<String, UnLabelInfo> unLabelInfoHashMap ;




    /**
     * Scratch array that each contains call overwrites with the polygon it tests, so its content
     * only reflects the latest such call.
     */
    protected static LatLng latLngPoints[];
    private static ArrayList<Elevator>  elevators;

    /**
     * Builds a VenueInfo for venueID from the cached "getmap" and "venuestore" replies, fetching
     * and caching either reply when it is missing or isApiDataChanged is true. Required keys such
     * as mapname, lat, lng, minzoom, maxzoom, bounds and floor throw JSONException when absent.
     * That exception is logged, and the method returns null if it fails before the object exists,
     * or the partly filled object after. Only CustomServerLog, which performPostSecure raises for
     * network and HTTP failures, reaches the caller.
     */
    protected static VenueInfo getVenueInfo(int venueID, String clientCode, Context context, boolean isApiDataChanged ) throws Exception{

        VenueInfo venueInfo = null;
        try
        {
            String finalCommand= getBaseUrl(context)+API_VARIABLE_POINT;
            JSONObject venues = getVenueInfoFromCache(context,venueID);
            // A null cache entry means this venue was never saved; the flag forces a fresh copy
            // even when one exists.
            if(venues== null || isApiDataChanged) {

                HashMap<String, String> params = new HashMap<>();
                params.put("method", "getmap");
                params.put("id",String.valueOf(venueID));
                params.put("lng", Utils.getLanguageParamValueForAPICalls());
                params.put("online",String.valueOf(-999));
                String res = performPostSecure(finalCommand, params, clientCode,context);

                venues = new JSONObject(res);
                // The reply is stamped with venueId before caching because getVenueInfoFromCache
                // looks entries up by that key. setVenueID below also reads the stamped value.
                venues.put("venueId",venueID);
                // saveVenueInfoInCache appends, so a forced refetch adds a second entry for the
                // venue. The lookup keeps the later entry, so the newest reply wins.
                saveVenueInfoInCache(venues, context);

            }


            venueInfo = new VenueInfo();
            venueInfo.setVenueName(venues.getString("mapname"));
            venueInfo.setVenueID(venues.getInt("venueId"));


            if(venues.has("iavenue"))
                venueInfo.setIaVenue(venues.getString("iavenue"));

            // A missing maptype falls back to the literal "custome"; code that compares map types
            // must match that spelling.
            if(venues.has("maptype"))
                venueInfo.setMapType(venues.getString("maptype"));
            else
                venueInfo.setMapType("custome");


            // Without defaultfloor the value -99 is stored, and getCurrentFloorInfo returns null
            // for it unless some floor is numbered -99.
            if(venues.has("defaultfloor"))
                venueInfo.setDefaultFloor(venues.getInt("defaultfloor"));
            else
                venueInfo.setDefaultFloor(-99);

            if(venues.has("rerouteDistance"))
                venueInfo.setRerouteDistance(venues.getInt("rerouteDistance"));
            // Both flags default to false when the key is absent, so the base map and 3D buildings
            // stay off unless the reply turns them on.
            if(venues.has("loadGoogleBaseMap"))
                venueInfo.setLoadGoogleBaseMap(venues.getBoolean("loadGoogleBaseMap"));
            else
                venueInfo.setLoadGoogleBaseMap(false);

            if(venues.has("load3DBuildings"))
                venueInfo.setEnableBuildings(venues.getBoolean("load3DBuildings"));
            else
                venueInfo.setEnableBuildings(false);

            // tileurl is trimmed before it is stored. Without the key the setter is never called.
            if(venues.has("tileurl"))
                venueInfo.setTileUrl(venues.getString("tileurl").trim());
            
            


            // lat and lng are read with getDouble, which in org.json also accepts numeric strings.
            // A missing key throws and leaves the object partly filled.
            venueInfo.setCenter(new LatLng(venues.getDouble("lat"), venues.getDouble("lng")));




            // The initial camera starts at the center and at minzoom; customSettingAndroid below
            // may replace both.
            venueInfo.setInitialPosition(venueInfo.getCenter());
            venueInfo.setIASecret(venues.getString("iasecrate"));
            venueInfo.setIAKey(venues.getString("iakey"));
            venueInfo.setMapToken(venues.getString("maptoken"));

            // minzoom and maxzoom are read as strings and parsed with Float.parseFloat. org.json's
            // getString also turns a JSON number into its text, so either form works, but a
            // non-numeric string throws NumberFormatException.
            venueInfo.setMinZoom(Float.parseFloat(venues.getString("minzoom")));
            venueInfo.setInitialZoom(venueInfo.getMinZoom());
            venueInfo.setMaxZoom(Float.parseFloat(venues.getString("maxzoom")));
            venueInfo.setVenueData(venues);


            if(venues.has("reRouteStabilizeCount"))
                venueInfo.setReRouteStabilizeCount(venues.getInt("reRouteStabilizeCount"));

            // Each platform setting is applied only when its key is present; otherwise the value
            // set above stays. Floor detection mode, smoothing and destination buffer also get
            // defaults here, but only when this object exists.
            if(venues.has("customSettingAndroid")){
                JSONObject customSettingAndroid = venues.getJSONObject("customSettingAndroid");

                if(customSettingAndroid.has("minAccuracy"))
                    venueInfo.setMinAccuracy(customSettingAndroid.getInt("minAccuracy"));

                if(customSettingAndroid.has("stabilizeDistance"))
                    venueInfo.setStabilizedDistance(customSettingAndroid.getInt("stabilizeDistance"));


                if(customSettingAndroid.has("maxStabilizeCount"))
                    venueInfo.setMaxStabilizedCount(customSettingAndroid.getInt("maxStabilizeCount"));


                if(customSettingAndroid.has("minzoom"))
                    venueInfo.setMinZoom(Float.parseFloat(customSettingAndroid.getString("minzoom")));

                if(customSettingAndroid.has("maxzoom"))
                    venueInfo.setMaxZoom(Float.parseFloat(customSettingAndroid.getString("maxzoom")));

                if(customSettingAndroid.has("initialZoom"))
                    venueInfo.setInitialZoom(Float.parseFloat(customSettingAndroid.getString("initialZoom")));

                // initialPosition is a two-element array read as [latitude, longitude]; for
                // example, [25.19, 55.27] gives LatLng(25.19, 55.27).
                if(customSettingAndroid.has("initialPosition"))
                    venueInfo.setInitialPosition(
                            new LatLng(
                                    customSettingAndroid
                                            .getJSONArray("initialPosition").getDouble(0),
                                    customSettingAndroid.getJSONArray("initialPosition").getDouble(1)));

                if(customSettingAndroid.has("enableMapRotationWithBlueDot"))
                    venueInfo.setEnableMapRotationWithBlueDot(customSettingAndroid.getBoolean("enableMapRotationWithBlueDot"));


                if(customSettingAndroid.has("rotateMapInitially"))
                    venueInfo.setRotateMapInitially(customSettingAndroid.getBoolean("rotateMapInitially"));


                if(customSettingAndroid.has("considerBearingWhileCenteringBlueDot"))
                    venueInfo.setConsiderBearingWhileCenteringBlueDot(customSettingAndroid.getBoolean("considerBearingWhileCenteringBlueDot"));

                if(customSettingAndroid.has("rerouteDisableInterval"))
                    venueInfo.setReRouteDisableInterval(customSettingAndroid.getInt("rerouteDisableInterval"));

                if(customSettingAndroid.has("useDeviceSenserforHeading"))
                    venueInfo.setUseDeviceSensorForHeading(customSettingAndroid.getBoolean("useDeviceSenserforHeading"));

                if(customSettingAndroid.has("leashDistance"))
                    venueInfo.setLeashDistance(customSettingAndroid.getInt("leashDistance"));


                // floor detection mode: 1 = geofenced, 2 = sensor, 3 = both
                if(customSettingAndroid.has("floorDetectionMode")){
                    // The name test ignores case. Any other string, including a misspelled one,
                    // falls to mode 3, as does a missing key.
                    if(customSettingAndroid.getString("floorDetectionMode").equalsIgnoreCase("geofenced"))
                        venueInfo.setFloorDetectionMode(1);
                    else if(customSettingAndroid.getString("floorDetectionMode").equalsIgnoreCase("sensor"))
                        venueInfo.setFloorDetectionMode(2);
                    else
                        venueInfo.setFloorDetectionMode(3);
                }
                else
                    venueInfo.setFloorDetectionMode(3);


                // The setting names a sibling key that holds the parameters. With
                // "IndoorLocationSmothingLogic":"X" and an object under "X", smoothing is turned
                // on with that object. If "X" is absent, only the name is stored and smoothing
                // stays off.
                if(customSettingAndroid.has("IndoorLocationSmothingLogic")){
                    String logicName= customSettingAndroid.getString("IndoorLocationSmothingLogic");
                    venueInfo.setPositionSmoothingLogicName(logicName);
                    if(customSettingAndroid.has(logicName)){
                        venueInfo.ApplyPositionSmoothingLogic(true);
                        venueInfo.setPositionSmoothingParameters(customSettingAndroid.getJSONObject(logicName));
                    }
                    else{
                        venueInfo.ApplyPositionSmoothingLogic(false);
                    }
                }
                else{
                    venueInfo.ApplyPositionSmoothingLogic(false);
                }

                // Without destinationbuffer the buffer is 4. When customSettingAndroid is absent,
                // this setter is never called.
                if(customSettingAndroid.has("destinationbuffer"))
                    venueInfo.setDestinationBuffer(customSettingAndroid.getInt("destinationbuffer"));
                else
                    venueInfo.setDestinationBuffer(4);


                if(customSettingAndroid.has("walkingSpeedPerMinute"))
                    venueInfo.setAverageWalkingSpeed(customSettingAndroid.getDouble("walkingSpeedPerMinute"));

            }

            // bounds is an array of [latitude, longitude] pairs. The box starts as the zero-size
            // box at the center, so it always contains the center, even when the array is empty.
            // The ordered points are kept separately because rePositionVenue treats them as a
            // polygon.
            JSONArray bounds = venues.getJSONArray("bounds");

            LatLngBounds latLngBounds = new LatLngBounds(venueInfo.getCenter(), venueInfo.getCenter());
            ArrayList<LatLng> boundLatlngs= new ArrayList<>();

            for(int j=0; j < bounds.length(); j++)
            {
                final LatLng latLng =  new LatLng(bounds.getJSONArray(j).getDouble(0), bounds.getJSONArray(j).getDouble(1));
                latLngBounds = latLngBounds.including(latLng);
                boundLatlngs.add(latLng);
            }

            venueInfo.setLatLngBounds(latLngBounds);
            venueInfo.setBoundLatLngs(boundLatlngs);

            // Each floor needs iofloor, name, iafloorplan and seq. A missing one throws and stops
            // the whole parse at that floor.
            JSONArray floors = venues.getJSONArray("floor");
            ArrayList<FloorInfo> floorInfo = new ArrayList<>();

            for(int j = 0; j < floors.length(); j++)
            {

                FloorInfo floor = new FloorInfo();
                floor.setFloorNumber(floors.getJSONObject(j).getInt("iofloor"));
                floor.setName(floors.getJSONObject(j).getString("name"));
                floor.setFloorPlanId(floors.getJSONObject(j).getString("iafloorplan"));

                if(floors.getJSONObject(j).has("mapid"))
                    floor.setMapId(floors.getJSONObject(j).getString("mapid"));

                if(floors.getJSONObject(j).has("building")){
                    JSONArray jsonArrayBuilding= floors.getJSONObject(j).getJSONArray("building");
                    floor.setBuildings(jsonArrayBuilding);
                }

                floor.setGoogleSeq(floors.getJSONObject(j).getInt("seq"));
                if(floors.getJSONObject(j).has("navigationZoomLevel"))
                    floor.setNavigationZoom((float) floors.getJSONObject(j).getDouble("navigationZoomLevel"));

                // The two navigation-zoom values are used only as a pair; a floor with just one of
                // them gets neither.
                if(floors.getJSONObject(j).has("minPathDistanceForNavZoom") && floors.getJSONObject(j).has("increaseZoomByAfterMinPathDistance")){
                    floor.setMinPathDistanceForNavZoom((float)floors.getJSONObject(j).getDouble("minPathDistanceForNavZoom") );
                    floor.setIncreaseZoomByAfter((float)floors.getJSONObject(j).getDouble("increaseZoomByAfterMinPathDistance") );
                }

                // getFloorOutlines catches its own errors, so a bad outline shortens that floor's
                // outline list instead of failing the venue.
                floor.setFloorOutlines(getFloorOutlines(floors.getJSONObject(j)));
                floorInfo.add(floor);

            }

            venueInfo.setFloors(floorInfo);


            // Every top-level key of the reply is also exposed as a string in the extras Bundle.
            venueInfo = setVenueInfoExtras(venueInfo, venues);
            // Store areas use a second cache with the same append-and-lookup scheme as the venue
            // reply, kept under the areaList key.
            JSONObject mapAreas = getAreaListFromCache(context, venueID);

            if(mapAreas==null || isApiDataChanged) {

                HashMap<String, String> mapAreasParam = new HashMap<>();
                mapAreasParam.put("method", "venuestore");
                mapAreasParam.put("id",String.valueOf(venueID));
                mapAreasParam.put("lng", Utils.getLanguageParamValueForAPICalls());
                String mapAreasVal = performPostSecure(finalCommand, mapAreasParam, clientCode,context);
                mapAreas =  new JSONObject(mapAreasVal);
                mapAreas.put("venueId",venueID);
                saveAreaListInCache(mapAreas, context);

            }


            // Each feature becomes a MapArea; getMapAreaName and getMapArea search this list
            // later.
            JSONArray mapAreasList = mapAreas.getJSONArray("features");
            ArrayList<MapArea>  finalMapAreas = new ArrayList<>();

            for(int i=0; i<mapAreasList.length(); i++){

                finalMapAreas.add(MapArea.fromJSON(mapAreasList.getJSONObject(i)));
            }

            venueInfo.setMapAreas(finalMapAreas);



        }
        catch (Exception ex)
        {
            // Anything other than CustomServerLog is only logged, so callers must treat a null or
            // incomplete result as a failure.
            Log.e(TAG, ex.toString());
            if(ex instanceof  CustomServerLog){
                throw (CustomServerLog) ex;
            }

        }
        return venueInfo;
    }


    /**
     * Copies every top-level key of the reply into a Bundle as its toString text, so nested
     * objects and arrays become JSON text and numbers become decimal strings. If reading a value
     * fails, the bundle keeps the keys copied so far and is still attached.
     */
    private static VenueInfo setVenueInfoExtras(VenueInfo venueInfo, JSONObject venues){
        Bundle bundle = new Bundle();
        try {


            Iterator<String> iterator = venues.keys();

            while (iterator.hasNext()){
                String currentKey = iterator.next();
                Object currentValue = venues.get(currentKey);

                bundle.putString(currentKey,currentValue.toString());
            }

            venueInfo.setExtras(bundle);
            venueInfo.toString();

        } catch (Exception e) {
            venueInfo.setExtras(bundle);
            Log.e(TAG,e.toString());
        }
        return venueInfo;

    }

    /**
     * Returns the client's venue list. It is fetched with method "clientmaps" only when nothing is
     * cached, and once saved this method never refreshes it. A blank reply caches nothing and
     * returns null. Every exception, including CustomServerLog, is logged rather than thrown, so
     * null means either no data or a failure.
     */
    protected static JSONArray getVenueCodeJson(String clientCode, Context context)
    {

        JSONArray  clientVenueArray = null;
        try
        {
            String finalCommand = getBaseUrl(context) + API_VARIABLE_POINT;
            clientVenueArray = getClientVenueArrayFromCache(context);
            if (clientVenueArray == null)
            {
                HashMap<String, String> mapAreasParam = new HashMap<>();
                mapAreasParam.put("method", "clientmaps");
                mapAreasParam.put("client", String.valueOf(clientCode));
                String mapAreasVal = performPostSecure(finalCommand, mapAreasParam, clientCode, context);

                if (!mapAreasVal.trim().isEmpty()) {
                    clientVenueArray = new JSONArray(mapAreasVal);
                    saveClientVenueArray(context, clientVenueArray);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
        return clientVenueArray;
    }

    /**
     * Finds the first entry whose clientmapid equals venueCode exactly, case included, and returns
     * its id parsed from a string. For example, [{"clientmapid":"MALL1","id":"42"}] gives 42 for
     * "MALL1" and -1 for "mall1". A null or empty array, no match, or an id that does not parse
     * also give -1.
     */
    protected static int getVenueIDFromCode(JSONArray venueJsonArray, String venueCode)
    {
        int venueID = -1;
        try
        {

            if(venueJsonArray!=null && venueJsonArray.length() > 0)
            {
                for(int i=0;i <venueJsonArray.length(); i++)
                {
                    JSONObject jsonObject =venueJsonArray.getJSONObject(i);
                    if(jsonObject.has("clientmapid"))
                    {
                        if (jsonObject.getString("clientmapid").equals(venueCode))
                        {
                            venueID = Integer.parseInt(jsonObject.getString("id"));
                            return venueID;
                        }
                    }
                }
            }
        }
        catch(Exception ex)
        {
            Log.e(TAG, ex.getMessage());
        }
        return venueID;
    }
    /**
     * Parses the floor's levelOutline objects. Each has outLineType, zIndex, a color string for
     * Color.parseColor such as "#FFAABBCC", and coordinates as [latitude, longitude] pairs. Type
     * "background" sets outline type 1; other types keep the FloorOutline default. The first bad
     * entry ends the loop, and outlines parsed before it are returned.
     */
    private static ArrayList<FloorOutline> getFloorOutlines(JSONObject floor){

        ArrayList<FloorOutline> outlines = new ArrayList<>();
        try{
            if(floor.has("levelOutline")){
                JSONArray levelOutline = floor.getJSONArray("levelOutline");
                for(int i=0; i<levelOutline.length(); i++){

                    ArrayList<LatLng> outline = new ArrayList<>();
                    FloorOutline floorOutline = new FloorOutline();
                    JSONObject outlineJSON = levelOutline.getJSONObject(i);

                    if(outlineJSON.getString("outLineType").equalsIgnoreCase("background"))
                        floorOutline .setOutlineType(1);

                    floorOutline.setzIndex(outlineJSON.getInt("zIndex"));
                    floorOutline.setColor(Color.parseColor(outlineJSON.getString("color")));

                    JSONArray coordinates = outlineJSON.getJSONArray("coordinates");

                    for(int j=0; j<coordinates.length(); j++)
                        outline.add(new LatLng(coordinates.getJSONArray(j).getDouble(0), coordinates.getJSONArray(j).getDouble(1)));

                    floorOutline.setCoordinates(outline);
                    outlines.add(floorOutline);
                }
            }
        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.toString());
        }

        return outlines;
    }

    /**
     * Expects levelOutline to be an array of coordinate arrays, a different shape from the objects
     * getFloorOutlines reads. With object entries, getJSONArray throws on the first one and the
     * result is empty.
     */
    private static ArrayList<ArrayList<LatLng>> getLevelOutlines(JSONObject floor){

        ArrayList<ArrayList<LatLng>> outlines = new ArrayList<>();
        try{
           if(floor.has("levelOutline")){

               JSONArray levelOutline = floor.getJSONArray("levelOutline");

               for(int i=0; i<levelOutline.length(); i++){

                    JSONArray coordinates = levelOutline.getJSONArray(i);

                    ArrayList<LatLng> outline = new ArrayList<>();

                    for(int j=0; j<coordinates.length(); j++)
                        outline.add(new LatLng(coordinates.getJSONArray(j).getDouble(0), coordinates.getJSONArray(j).getDouble(1)));

                    outlines.add(outline);
               }
           }
        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.toString());
        }

        return outlines;
    }

    /**
     * Returns the venue's elevators, escalators and stairs from a "search" reply, each with its
     * title, IID, level and points. The reply uses GeoJSON order, so coordinates are [longitude,
     * latitude] and are swapped when building LatLng, unlike the other parsers here. A failure
     * inside the loop keeps the travelators built before it; only CustomServerLog is rethrown.
     */
    protected static ArrayList<Travelator> getVenueTravelator(int venueID, String clientCode, Context context, boolean isApiDataChanged ) throws Exception{

        ArrayList<Travelator> travelators= new ArrayList<>();
        try
        {

            String finalCommand= getBaseUrl(context)+API_VARIABLE_POINT;

            // This cache is a single preference value holding the last stored response; it is
            // fetched again when its stored venueId differs from venueID.
            JSONObject searchData = getVenueElevalatorFromCache(context);
            // A missing venueId or the data-changed flag also forces a fetch.
            if(searchData== null || isApiDataChanged || !searchData.has("venueId") || searchData.getInt("venueId") != venueID){

                HashMap<String, String> searchparams = new HashMap<>();
                searchparams.put("method", "search");
                searchparams.put("id", String.valueOf(venueID));
                searchparams.put("amenities", "elevator,escalator,stairs");

                String res = performPostSecure(finalCommand, searchparams,clientCode,context);
                searchData = new JSONObject(res);
                searchData.put("venueId", venueID);
                saveVenueElevatorInCache(searchData, context );


            }
            if(searchData!=null ){
                JSONArray features;
                features= searchData.getJSONArray("features");

                if(features!=null && features.length()>0){

                    for (int i=0; i< features.length(); i++){

                        JSONObject featuresjson= features.getJSONObject(i);
                        JSONObject properties= featuresjson.getJSONObject("properties");

                        Travelator travelator = new Travelator();
                        travelator.setTravelmodeName(properties.getString("attrs-title"));
                        travelator.setTravelId(properties.getString("IID"));
                        travelator.setFloor(properties.getInt("level"));


                        JSONArray coordinates=null;
                        // A Point geometry holds one pair. A Polygon holds rings, and only the
                        // outer ring at index 0 is used. Other geometry types leave coordinates
                        // null.
                        if(featuresjson.getJSONObject("geometry").getString("type").equalsIgnoreCase("Point"))
                            coordinates=featuresjson.getJSONObject("geometry").getJSONArray("coordinates");
                        else if(featuresjson.getJSONObject("geometry").getString("type").equalsIgnoreCase("Polygon"))
                            coordinates=  featuresjson.getJSONObject("geometry").getJSONArray("coordinates").getJSONArray(0);


                        if(coordinates!=null){
                            ArrayList<LatLng> cor= new ArrayList<>();

                            // optJSONArray(0) is null when the first element is a number, which
                            // tells a single pair from a list of pairs. [55.27, 25.19] gives
                            // LatLng(25.19, 55.27), while [[55.27, 25.19], ...] gives one LatLng
                            // per pair.
                            if(coordinates.optJSONArray(0)==null)
                                cor.add(new LatLng(coordinates.getDouble(1),  coordinates.getDouble(0)));
                            else
                                for(int k=0; k<coordinates.length(); k++){
                                    JSONArray coo = coordinates.getJSONArray(k);
                                    cor.add(new LatLng(coo.getDouble(1),  coo.getDouble(0)));
                                }

                            travelator.setAreaBoundslatlng(cor);
                        }

                        // A travelator without usable geometry is still added, with no area points
                        // set.
                        travelators.add(travelator);
                    }
                }
            }


        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.toString());
            if(ex instanceof  CustomServerLog){
                throw (CustomServerLog) ex;
            }
        }
        return travelators;
    }


    /**
     * The elevator cache holds one reply under a fixed key, so saving one venue's reply replaces
     * another venue's.
     */
    private static void saveVenueElevatorInCache(JSONObject venueElevator , Context context){
        savePreferences(context, "SyronixVenueElevator" ,venueElevator.toString());

    }

    private static JSONObject getVenueElevalatorFromCache(Context context ){
        JSONObject venue = null;
        try{
            Object elevator= getPreferences(context, "SyronixVenueElevator", PREFTYPE_STRING);
            if(elevator!=null)
                venue=  new JSONObject(String.valueOf(elevator));

        } catch (Exception ex){
            Log.e(TAG, ex.toString());
        }
        return venue;

    }

    /**
     * Escalator cache with the same single-slot, fixed-key scheme as the elevator cache.
     */
    private static void saveVenueEscalatorInCache(JSONObject venueElevator , Context context){
        savePreferences(context, "SyronixVenueEscalator" ,venueElevator.toString());

    }

    private static JSONObject getVenueEscalatorFromCache(Context context ){
        JSONObject venue = null;
        try{
            Object escalator= getPreferences(context, "SyronixVenueEscalator", PREFTYPE_STRING);
            if(escalator!=null)
                venue=  new JSONObject(String.valueOf(escalator));

        } catch (Exception ex){
            Log.e(TAG, ex.toString());
        }
        return venue;

    }

    /**
     * Appends the stamped reply to the stored JSON array of venue replies. Entries are never
     * removed, so each refetch of a venue grows the stored array. If the stored text does not
     * parse, the exception skips the save and the new reply is not cached.
     */
    private static void saveVenueInfoInCache(JSONObject venueInfo, Context context){
        JSONArray venueArray= new JSONArray();

        try{
            Object venue= getPreferences(context, "SyronixVenueInfo", PREFTYPE_STRING);

            if(venue!=null)
                venueArray=  new JSONArray(String.valueOf(venue));

            venueArray.put(venueInfo);

            savePreferences(context, "SyronixVenueInfo" ,venueArray.toString());
        }
        catch (Exception ex){
            Log.e(TAG, ex.toString());
        }

    }
    /**
     * Loads every cached reply into a map by venueId, so a later entry for the same venue replaces
     * an earlier one: [{venueId:5,...A},{venueId:5,...B}] yields B for 5. An entry without venueId
     * throws, which makes the lookup return null for every venue.
     */
    private static JSONObject getVenueInfoFromCache(Context context, int venueID){
        JSONObject venue = null;
        JSONArray venueArray= new JSONArray();

        try{
            Object venue1= getPreferences(context, "SyronixVenueInfo", PREFTYPE_STRING);

            HashMap<Integer, JSONObject> mapHashMap = new HashMap<>();
            if(venue1!=null){
                venueArray=  new JSONArray(String.valueOf(venue1));
                for (int i =0; i < venueArray.length(); i++){

                    mapHashMap.put(venueArray.getJSONObject(i).getInt("venueId"),venueArray.getJSONObject(i));
                }

                if(mapHashMap.containsKey(venueID))
                    venue = mapHashMap.get(venueID);

            }

        }
        catch (Exception ex){
            Log.e(TAG, ex.toString());
        }
        return  venue;
    }

    /**
     * Returns null when nothing is stored or the stored text is not a JSON array.
     */
    private static JSONArray getClientVenueArrayFromCache(Context context)
    {
        JSONArray clientVenueArray = null;
        try
        {
            Object cached= getPreferences(context, "SyronixVenueArray", PREFTYPE_STRING);
            if(cached!=null)
                clientVenueArray = new JSONArray(String.valueOf(cached));

        } catch (Exception ex){
            Log.e(TAG, ex.getMessage());
        }
        return clientVenueArray;
    }

    private static void saveClientVenueArray(Context context, JSONArray clientVenueArray){
        try{
            savePreferences(context, "SyronixVenueArray" ,clientVenueArray.toString());
        } catch (Exception ex){
            Log.e(TAG, ex.getMessage());
        }
    }


    /**
     * Keeps one last-known location per venue in a JSON array, and stamps the passed object with
     * venueId in place. A LinkedHashMap keeps first-seen order, and removing the venue before
     * putting it moves its entry to the end, so stored [5, 7] plus a save for 5 gives [7, 5].
     */
    public static void saveLastknownLocationinCache(JSONObject latLng, Context context, int venueID){
        JSONArray lastKnownlLocationArray= new JSONArray();
        try{

            HashMap<Integer, JSONObject> venueTmpJSON=new LinkedHashMap<>();


            latLng.put("venueId", venueID);
            Object lastknownlatlng= getPreferences(context,"syronixSdklastKnownLocation", PREFTYPE_STRING);

            if(lastknownlatlng!=null)
                lastKnownlLocationArray=  new JSONArray(String.valueOf(lastknownlatlng));

            for (int j=0; j < lastKnownlLocationArray.length(); j++)
                venueTmpJSON.put(lastKnownlLocationArray.getJSONObject(j).getInt("venueId"),  lastKnownlLocationArray.getJSONObject(j));

            // The remove is what moves the entry; a plain put on an existing key would keep its
            // old position.
            if(venueTmpJSON.containsKey(latLng.getInt("venueId")))
                venueTmpJSON.remove(latLng.getInt("venueId"));

            venueTmpJSON.put(latLng.getInt("venueId"),latLng);
            Collection<JSONObject> allValues = venueTmpJSON.values();
            JSONArray array = new JSONArray();

            for(JSONObject object : allValues)
                array.put(object);

            savePreferences(context, "syronixSdklastKnownLocation",array.toString());

        }
        catch (Exception ex){
            Log.e(TAG, ex.toString());
        }
    }

    /**
     * Returns the first stored location whose venueId matches. It returns null when nothing is
     * stored, nothing matches, or the stored text fails to parse.
     */
    public static JSONObject getLastKnownLocation(Context context, int venueID){
        JSONArray lastKnownlLocationArray= new JSONArray();
        JSONObject latlng=null;

        try{

            Object lastknownlatlng= getPreferences(context,"syronixSdklastKnownLocation", PREFTYPE_STRING);

            if(lastknownlatlng!=null)
                lastKnownlLocationArray=  new JSONArray(String.valueOf(lastknownlatlng));

            for (int j=0; j < lastKnownlLocationArray.length(); j++){

                if(lastKnownlLocationArray.getJSONObject(j).getInt("venueId") == venueID)
                    return lastKnownlLocationArray.getJSONObject(j);
            }

        }
        catch (Exception ex){
            Log.e(TAG, ex.toString());
        }


        return latlng;
    }


    /**
     * Same append-only scheme as saveVenueInfoInCache, for "venuestore" replies under the areaList
     * key.
     */
    private static void saveAreaListInCache(JSONObject venueInfo, Context context){
        JSONArray venueArray= new JSONArray();

        try{
            Object venue= getPreferences(context, "areaList", PREFTYPE_STRING);

            if(venue!=null)
                venueArray=  new JSONArray(String.valueOf(venue));

            venueArray.put(venueInfo);

            savePreferences(context,"areaList" ,venueArray.toString());
        }
        catch (Exception ex){
            Log.e(TAG, ex.toString());
        }

    }
    /**
     * Same last-entry-wins lookup as getVenueInfoFromCache, over the areaList array.
     */
    private static JSONObject getAreaListFromCache(Context context, int venueID){
        JSONObject venue = null;
        JSONArray venueArray= new JSONArray();

        try{
            Object venue1= getPreferences(context, "areaList", PREFTYPE_STRING);

            if(venue1!=null)
                venueArray= new JSONArray(String.valueOf(venue1));

            HashMap<Integer, JSONObject> mapHashMap = new HashMap<>();

            for (int i =0; i < venueArray.length(); i++){

                mapHashMap.put(venueArray.getJSONObject(i).getInt("venueId"),venueArray.getJSONObject(i));
            }

            if(mapHashMap.containsKey(venueID))
                venue = mapHashMap.get(venueID);
        }
        catch (Exception ex){
            Log.e(TAG, ex.toString());
        }
        return  venue;
    }
    /**
     * Posts data as a UTF-8 form to uri with Basic authorization whose user is clientCode and
     * whose password is empty; for example, clientCode "abc" sends the Base64 of "abc:". It
     * returns the body only for status 200. Every other status, a missing network, a timeout or
     * any other exception ends as a CustomServerLog, because the outer catch rewraps whatever was
     * thrown with its message, including the status messages.
     */
    public static String performPostSecure(String uri, HashMap<String, String> data, String clientCode, Context context)throws Exception {

        try{

            if(!Utils.isNetworkAvailable(context))
                throw  new CustomServerLog(context.getString(R.string.no_internet));

            HttpParams params = new BasicHttpParams();
            // Both the connection timeout and the socket read timeout use this value, so a stalled
            // read can hold the thread for two minutes per call.
            int TIMEOUT_MILLISEC = 120000;  // = (120 seconds)

            HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_MILLISEC);
            HttpConnectionParams.setSoTimeout(params, TIMEOUT_MILLISEC);

            HttpClient client = new DefaultHttpClient(params);

            HttpPost post = new HttpPost(uri);
            String credentials =clientCode+":";
            // NO_WRAP keeps the Base64 text free of line breaks, which a header value cannot
            // contain.
            String auth = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
            post.addHeader(   "Authorization",auth);
            List<NameValuePair> nameValuePairs = new ArrayList<>(1);

            // Every map entry becomes one form field, so "method" and the call's other parameters
            // all travel in the body.
            for (Map.Entry<String, String> entry : data.entrySet())
                nameValuePairs.add(new BasicNameValuePair(entry.getKey().toString(), entry.getValue().toString()));
            post.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

            ResponseHandler<String> responseHandler = new BasicResponseHandler();

            // Execute HTTP Post Request
            HttpResponse response = client.execute(post);

            // Only 200 counts as success. A 201 or 204 falls to the default case and throws
            // "Server error: 201" or the like.
            if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
            {
                return  responseHandler.handleResponse( response);
            }
            else
            {
                int statusCode = response.getStatusLine().getStatusCode();

                // Known codes map to fixed messages; the default case appends the numeric code.
                switch (statusCode){

                    case HttpStatus.SC_BAD_REQUEST:
                        throw  new CustomServerLog("Bad request");


                    case HttpStatus.SC_UNAUTHORIZED:
                        throw  new CustomServerLog("Unauthorized request");

                    case HttpStatus.SC_FORBIDDEN:
                        throw  new CustomServerLog("Forbidden request");

                    case HttpStatus.SC_NOT_FOUND:
                        throw  new CustomServerLog("Server not found");

                    case HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED:
                        throw  new CustomServerLog("Proxy authentication required");

                    case HttpStatus.SC_REQUEST_TIMEOUT:
                        throw  new CustomServerLog("Request timeout");

                    case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                        throw  new CustomServerLog("internal server error");

                    case 450:
                        throw  new CustomServerLog("Blocked by windows parental control");

                    case 451:
                        throw  new CustomServerLog("Unavailable for legal reason");

                    case  HttpStatus.SC_BAD_GATEWAY:
                        throw  new CustomServerLog("Bad gateway");

                    case 598:
                        throw  new CustomServerLog("Network read timeout error");

                    case 599:
                        throw  new CustomServerLog("Network connect timeout error");

                    default:
                        throw  new CustomServerLog("Server error: " + response.getStatusLine().getStatusCode());
                }



            }

        }catch(Exception ex){
            // Rewrapping keeps only the message text, so callers see CustomServerLog both for HTTP
            // errors and for lower-level failures such as a refused connection.
            throw  new CustomServerLog(ex.getMessage());
        }


    }


    /**
     * GET counterpart of performPostSecure, with the same network check, timeouts, authorization
     * header and status mapping. Its outer catch passes the exception itself to CustomServerLog
     * instead of its message.
     */
    public static String performGet(String uri,String clientCode,Context context) throws Exception {

        try {
            if (!Utils.isNetworkAvailable(context))
                throw new CustomServerLog(context.getString(R.string.no_internet));

            HttpParams params = new BasicHttpParams();
            int TIMEOUT_MILLISEC = 120000;  // = (120 seconds)

            HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_MILLISEC);
            HttpConnectionParams.setSoTimeout(params, TIMEOUT_MILLISEC);

            HttpClient client = new DefaultHttpClient(params);

            HttpGet get = new HttpGet(uri);
            String credentials = clientCode + ":";
            String auth = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
            get.addHeader("Authorization", auth);


            ResponseHandler<String> responseHandler = new BasicResponseHandler();

            // Execute HTTP Get Request
            HttpResponse response = client.execute(get);

            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String responseBody = responseHandler.handleResponse(response);

                return responseBody;
            } else {
                int statusCode = response.getStatusLine().getStatusCode();

                switch (statusCode){

                    case HttpStatus.SC_BAD_REQUEST:
                        throw  new CustomServerLog("Bad request");

                    case HttpStatus.SC_UNAUTHORIZED:
                        throw  new CustomServerLog("Unauthorized request");

                    case HttpStatus.SC_FORBIDDEN:
                        throw  new CustomServerLog("Forbidden request");

                    case HttpStatus.SC_NOT_FOUND:
                        throw  new CustomServerLog("Server not found");

                    case HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED:
                        throw  new CustomServerLog("Proxy authentication required");

                    case HttpStatus.SC_REQUEST_TIMEOUT:
                        throw  new CustomServerLog("Request timeout");

                    case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                        throw  new CustomServerLog("internal server error");

                    case 450:
                        throw  new CustomServerLog("Blocked by windows parental control");

                    case 451:
                        throw  new CustomServerLog("Unavailable for legal reason");

                    case  HttpStatus.SC_BAD_GATEWAY:
                        throw  new CustomServerLog("Bad gateway");

                    case 598:
                        throw  new CustomServerLog("Network read timeout error");

                    case 599:
                        throw  new CustomServerLog("Network connect timeout error");

                    default:
                        throw  new CustomServerLog("Server error: " + response.getStatusLine().getStatusCode());
                }



            }
        }catch (Exception ex){
            throw new CustomServerLog(ex);

        }
    }

    /**
     * Writes one string to the default SharedPreferences with commit, which writes to storage on
     * the calling thread before returning. Every cache in this class shares that one preferences
     * file.
     */
    public static void savePreferences(Context context, String key, String value){
        try{
            SharedPreferences.Editor prefsEditor=PreferenceManager.getDefaultSharedPreferences(context).edit();
            prefsEditor.putString(key, value);
            prefsEditor.commit();

        }catch (Exception e) {
            Log.e(TAG, e.toString());
        }

    }

    /**
     * Boolean variant. A null value fails when it is unboxed, and that failure is caught without
     * being logged.
     */
    public static void savePreferences(Context context, String key, Boolean value){
        SharedPreferences.Editor prefsEditor;
        try{
            prefsEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            prefsEditor.putBoolean(key, value);
            prefsEditor.commit();
        }

        catch(Exception ex){
            ex.toString();
        }
    }


    /**
     * Returns null when the key was never stored, which every cache reader here treats as "not
     * cached"; otherwise it returns the value from the getter chosen by type. A type that does not
     * match the stored value throws ClassCastException, which is logged and also gives null. An
     * unknown type gives null.
     */
    public static Object getPreferences(Context context, String key,int type){
        Object object = null;

        try{
            SharedPreferences prefsEditor = PreferenceManager.getDefaultSharedPreferences(context);
            if(!prefsEditor.contains(key))
                return object;

            else
            {
                switch(type)
                {
                    case PREFTYPE_STRING:
                        // The defaults never apply, since contains was checked first.
                        object = prefsEditor.getString(key, "");
                        break;
                    case PREFTYPE_INT:
                        object = prefsEditor.getInt(key, 0);
                        break;
                    case PREFTYPE_BOOLEAN:
                        object = prefsEditor.getBoolean(key, false);
                        break;
                    case PREFTYPE_SET:
                        object = "";
                        break;
                    default:
                        break;
                }
            }
        }
        catch(Exception ex){
            Log.e(TAG, ex.toString());

        }

        return object;

    }



    /**
     * Fetches a venue's promotion zones with method "offerzone", with no caching, and returns each
     * element as its JSON object. Any failure, including a network error, is printed and gives
     * null, while an empty reply gives an empty list.
     */
    protected static ArrayList<JSONObject> getZoneList(int venueId, String clientCode,Context context ){
        ArrayList<JSONObject> zoneList = null;
        try {

            String finalCommand= getBaseUrl(context)+API_VARIABLE_POINT;

            HashMap<String, String> offerzone = new HashMap<>();
            offerzone.put("method", "offerzone");
            offerzone.put("mapid", String.valueOf(venueId));
            offerzone.put("lng", Utils.getLanguageParamValueForAPICalls());
            String offerzoneV= performPostSecure(finalCommand, offerzone, clientCode,context);
            JSONArray offerzoneArray = new JSONArray(offerzoneV);

            zoneList  = new ArrayList<>();

            for(int i = 0; i < offerzoneArray.length(); i++)
                zoneList.add(offerzoneArray.getJSONObject(i));


        } catch (Exception e) {
            System.err.println(e);
        }
        return zoneList;
    }

    /**
     * Fetches the offers for every zone id in one "offerondevice" call and groups them into
     * PromoZones. Each zone gets the offers whose store id equals its id ignoring case, its floor
     * from the string field "f", and its polygon from "Area". The result is stored in promoZones
     * and returned; a failure returns what the field holds at that point, which can be the
     * previous call's list or a partly built one.
     */
    protected static  ArrayList<PromoZone> getPromos(int venueId, Context context, ArrayList<JSONObject> zoneList, String clientCode ) {

        ArrayList<Offer> offers = new ArrayList<Offer>();

        try {

            // get offerIDS
            ArrayList<String> offerId= getOfferID(zoneList);

            String finalCommand= getBaseUrl(context)+API_VARIABLE_POINT;

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("method", "offerondevice");
            params.put("mapid", String.valueOf(venueId));
            // Zone ids are sent as one comma-joined field; ids 3, 8 and 12 become "3,8,12".
            params.put("ids", TextUtils.join(",", offerId));
            params.put("lng", Utils.getLanguageParamValueForAPICalls());
            String promo= performPostSecure(finalCommand, params, clientCode,context);

            JSONArray promoArray = new JSONArray(promo);
            promoZones = new ArrayList<PromoZone>();

            for(int i=0; i<promoArray.length(); i++)
            {
                JSONObject position = promoArray.getJSONObject(i);
                // Each offer needs id, offertext, desc, offerimage, SectionName, OfferNumber and
                // expire. A missing one stops the parse, leaving promoZones empty.
                offers.add(new Offer(position.getString("id"), position.getString("offertext"), position.getString("desc"),
                        position.getString("offerimage"), position.getString("SectionName"), position.getString("OfferNumber"), position.getLong("expire")));

            }

            for(int i=0; i < zoneList.size(); i++) {
                JSONObject position = zoneList.get(i);
                ArrayList<LatLng> area = getLatLngFromJSON(position);
                ArrayList<Offer> offeList= new ArrayList<>();
                for(int j =0; j < offers.size(); j++){
                    if(offers.get(j).getStoreId().equalsIgnoreCase(position.getString("id") )){
                        offeList.add(offers.get(j));
                    }
                }

                // The zone floor is parsed from a string, so "f":"2" gives 2. A non-numeric value
                // stops the loop and keeps the zones added before it.
                PromoZone zone = new PromoZone(position.getString("id"), Integer.parseInt(position.getString("f")), area, offeList);
                promoZones.add(zone);
            }

        }
        catch (Exception e) {
            System.out.print(e);
        }
        return promoZones;
    }

    /**
     * Collects each object's id in order. The first object without an id ends the loop, and a null
     * list gives an empty result.
     */
    private static ArrayList<String> getOfferID(ArrayList<JSONObject> arrayList){
        ArrayList<String> arry = new ArrayList<>();
        try{

            for(int i=0; i< arrayList.size(); i++)
                arry.add(arrayList.get(i).getString("id"));

        }
        catch(Exception ex){
            System.out.println();
        }
        return  arry;
    }

    /**
     * Parses the zone's "Area" text, a flat comma list of latitude and longitude values:
     * "25.1,55.2,25.3,55.4" gives LatLng(25.1,55.2) and LatLng(25.3,55.4). With an odd count or a
     * non-number, the list parsed so far is returned; a missing "Area" key returns null.
     */
    protected static ArrayList<LatLng> getLatLngFromJSON(JSONObject zoneJSON) {

        ArrayList<LatLng> zoneCoordinates = null;

        try {

            String[] zoneCoords =  zoneJSON.getString("Area").split("\\,");

            zoneCoordinates = new ArrayList<LatLng>();

            for(int i=0; i < zoneCoords.length; i+=2){
                zoneCoordinates.add(new LatLng(Double.parseDouble(zoneCoords[i]), Double.parseDouble(zoneCoords[i+1])));
            }

        } catch (Exception Ex) {
            System.err.println(Ex);
        }

        return zoneCoordinates;
    }

    /**
     * Even-odd ray test of whether the point lies inside the polygon area. Each edge whose
     * longitude span straddles the point's longitude toggles the result when the point's latitude
     * is below the edge at that longitude. For the square (0,0),(0,2),(2,2),(2,0) and the point
     * (1,1), only the edge from (2,0) to (2,2) toggles, so the result is true. An empty area gives
     * false, and a point exactly on an edge may fall either way.
     */
    protected  static boolean contains( double latitude, double longitude, ArrayList<LatLng> area) {

        int i;
        int j;
        boolean result = false;
        latLngPoints = area.toArray(new LatLng[area.size()]);
        for (i = 0, j = latLngPoints.length - 1; i < latLngPoints.length; j = i++)
        {

            if ((latLngPoints[i].longitude > longitude) != (latLngPoints[j].longitude > longitude) &&
                    (latitude < (latLngPoints[j].latitude - latLngPoints[i].latitude) * (longitude - latLngPoints[i].longitude) / (latLngPoints[j].longitude - latLngPoints[i].longitude) + latLngPoints[i].latitude)) {
                result = !result;
            }
        }
        return result;

    }

    /**
     * Same flat "lat,lng,lat,lng" parsing as getLatLngFromJSON, applied to a raw string. A null
     * string returns null, and an odd count returns the pairs parsed so far.
     */
    protected static ArrayList<LatLng> getListFromStringArray(String boundString) {

        ArrayList<LatLng> zoneCoordinates = null;

        try {
            String[] zoneCoords =  boundString.split("\\,");
            zoneCoordinates = new ArrayList<LatLng>();
            for(int i=0; i < zoneCoords.length; i+=2){
                zoneCoordinates.add(new LatLng(Double.parseDouble(zoneCoords[i]), Double.parseDouble(zoneCoords[i+1])));
            }

        } catch (Exception Ex) {
            System.err.println(Ex);
        }

        return zoneCoordinates;
    }

    /**
     * The running startRenderingLabels pass; a new call cancels it while it is still running.
     */
    private static AsyncTask<Void,Object,Void> labelRendererTask;
    private static AsyncTask<Void,UnLabelInfo,Void> unLabeledPOIRendererTask;

    // renders the level outlines of the given floor
    protected static ArrayList<Polygon> renderLevelOutline(int mapFloor, VenueInfo venueInfo, GoogleMap googleMap, ArrayList<Polygon> floorPolygon ){
        try{

            if(floorPolygon!=null){
                for (Polygon polygon : floorPolygon) {
                    polygon.remove();
                }
            }

            floorPolygon = new ArrayList<>();;


            FloorInfo floorInfo = getCurrentFloorInfo(mapFloor,venueInfo);

            if(floorInfo!=null){

                ArrayList<FloorOutline> floorOutlines = floorInfo.getFloorOutlines();

                if(floorOutlines!=null){

                    for(FloorOutline floorOutline : floorOutlines){
                        PolygonOptions polygonOptions = new PolygonOptions();
                        polygonOptions.addAll(floorOutline.getCoordinates());
                        polygonOptions.clickable(false);
                        polygonOptions.fillColor(floorOutline.getColor());
                        polygonOptions.strokeColor(0xAAE1954A);
                        polygonOptions.strokeJointType(JointType.ROUND);
                        polygonOptions.zIndex(floorOutline.getzIndex());
                        polygonOptions.strokeWidth(0);
                        floorPolygon.add(googleMap.addPolygon(polygonOptions));
                    }

                }

            }
        } catch (Exception ex){
            Log.e(TAG,ex.toString());
        }

        return floorPolygon;
    }

    /**
     * Replaces the tile overlay with one for the floor's map id and the venue's map token. The old
     * overlay is removed first, so when the floor is unknown or creation fails the method returns
     * null and no overlay is shown. Z-index -1 keeps the tiles below shapes at the default 0.
     */
    protected static TileOverlay renderMapOverlay(int mapFloor, VenueInfo venueInfo, GoogleMap googleMap, TileOverlay tileOverlay, Context context){
        try{

            if(tileOverlay!=null){
                tileOverlay.remove();
                tileOverlay= null;
            }

            if(getCurrentFloorInfo(mapFloor,venueInfo)!=null){
                SyronixTileProvider tileProvider = new SyronixTileProvider(context,getCurrentFloorInfo(mapFloor,venueInfo).getMapId(), venueInfo.getMapToken(), venueInfo);
                tileOverlay = googleMap.addTileOverlay(tileProvider.createTileOverlayOptions());
                tileOverlay.setZIndex(-1);
            }

        } catch (Exception ex){
            Log.e(TAG,ex.toString());
        }

        return tileOverlay;
    }

    /**
     * Offline counterpart of renderMapOverlay that serves the floor's tiles from a local .mbtiles
     * file. The old overlay is removed before the file is checked, so the RuntimeException for a
     * missing file leaves the map without any tile overlay. An unknown floor returns null.
     */
    protected static TileOverlay renderOfflineMap(int mapFloor, VenueInfo venueInfo, GoogleMap googleMap, TileOverlay tileOverlay, Context context) throws IOException{


        if(tileOverlay!=null){
            tileOverlay.remove();
            tileOverlay= null;
        }

        final TileOverlayOptions mTileOverlay = new TileOverlayOptions();


        if(getCurrentFloorInfo(mapFloor,venueInfo)!=null){

            // Offline files are looked up under the fixed folder name "offlineMap" and the floor's
            // map id; map id "f1" resolves to offlineMap/f1.mbtiles in the private map directory.
            File myFile = getFloorMbTilePath(context, "offlineMap",getCurrentFloorInfo(mapFloor,venueInfo).getMapId());

            if (myFile == null || !myFile.exists())
                throw  new RuntimeException("offline map path not specified");

            mTileOverlay.tileProvider(new MapBoxOfflineTileProvider(myFile));
            tileOverlay = googleMap.addTileOverlay(mTileOverlay);
            tileOverlay.setZIndex(-1);

        }

        return  tileOverlay;
    }
    /**
     * Returns the tile file only when it exists, and null otherwise. getDir creates the root
     * directory when it is missing, so the first check normally passes.
     */
    protected static File getFloorMbTilePath(Context context, String orgCode, String floorId){

        try{
            ContextWrapper cw = new ContextWrapper(context);
            // getDir prefixes the name with "app_". The file resolves to
            // app_SyronixMap/<orgCode>/<floorId>.mbtiles in private storage.
            File rootPath = cw.getDir("SyronixMap", Context.MODE_PRIVATE);

            if (rootPath != null && !rootPath.exists())
                return  null;

            File dir = new File(rootPath, orgCode);
            File myFile = new File(dir, floorId + ".mbtiles");

            if(myFile!=null && myFile.exists())
                return myFile;

        }catch (Exception ex){
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Appends {venueId, labels} to the array under allLabel; lookups keep the last entry per
     * venue.
     */
    private static void saveVenueLabelInfoInCache(JSONObject venueInfo, Context context){
        JSONArray allLabelArray= new JSONArray();
        try{
            Object venue= getPreferences(context, "allLabel", PREFTYPE_STRING);
            if(venue!=null)
                allLabelArray=  new JSONArray(String.valueOf(venue));

            allLabelArray.put(venueInfo);

            savePreferences(context, "allLabel",allLabelArray.toString());
        }
        catch (Exception ex){
            Log.e(TAG, ex.toString());
        }
    }

    /**
     * Same append scheme, under allLabelWithMts.
     */
    private static void saveVenueLabelInfoWithMtsInCache(JSONObject venueInfo, Context context){
        JSONArray allLabelArray= new JSONArray();
        try{
            Object venue= getPreferences(context, "allLabelWithMts", PREFTYPE_STRING);
            if(venue!=null)
                allLabelArray=  new JSONArray(String.valueOf(venue));

            allLabelArray.put(venueInfo);

            savePreferences(context, "allLabelWithMts",allLabelArray.toString());
        }
        catch (Exception ex){
            Log.e(TAG, ex.toString());
        }
    }

    /**
     * Returns the labels array of the last stored entry for the venue. When no entry exists or
     * parsing fails it returns an empty array, never null, so callers test length() instead of
     * null.
     */
    private static JSONArray getVenueLabelInfoFromCache(Context context, int venueID){
        JSONArray labelArray= new JSONArray();
        JSONArray allLabelArray= new JSONArray();

        try{
            Object venue= getPreferences(context, "allLabel", PREFTYPE_STRING);
            if(venue!=null)
                allLabelArray=  new JSONArray(String.valueOf(venue));

            HashMap<Integer, JSONArray> venueMap = new HashMap<>();

            for (int i =0; i < allLabelArray.length(); i++){
                venueMap.put(allLabelArray.getJSONObject(i).getInt("venueId"),allLabelArray.getJSONObject(i).getJSONArray("labels"));
            }

            if(venueMap.containsKey(venueID))
                labelArray = venueMap.get(venueID);
        }
        catch (Exception ex){
            Log.e(TAG, ex.toString());
        }
        return labelArray;
    }

    /**
     * Unlike getVenueLabelInfoFromCache, this returns the first matching entry, so after several
     * saves for one venue it yields the oldest labels.
     */
    private static JSONArray getVenueLabelInfoWithMtsFromCache(Context context, int venueID){
        JSONArray allLabelArray= new JSONArray();
        JSONArray labelArray= new JSONArray();

        try{
            Object venue= getPreferences(context, "allLabelWithMts", PREFTYPE_STRING);
            if(venue!=null) {
                allLabelArray = new JSONArray(String.valueOf(venue));

                for (int i = 0; i < allLabelArray.length(); i++) {
                    if (allLabelArray.getJSONObject(i).getInt("venueId") == venueID)
                        return allLabelArray.getJSONObject(i).getJSONArray("labels");
                }

            }
        }
        catch (Exception ex){
            Log.e(TAG, ex.toString());
        }
        return labelArray;
    }

    /**
     * Refreshes the venue's label cache with method "labels" when the cache is empty or
     * isApiDataChanged is set, and clears the downloaded icon files after each fetch. It then
     * starts IconImageDownloadService with the venue id, the client code as token, and the flag.
     * Only CustomServerLog reaches the caller; any other error skips the service start.
     */
    protected static void getLabel(Context context, int venueID, String clientCode, boolean isApiDataChanged ) throws Exception{


        try{

            String finalCommand= getBaseUrl(context)+API_VARIABLE_POINT;

            JSONArray cachedArray = getVenueLabelInfoFromCache(context, venueID);
            if(cachedArray.length()==0 || isApiDataChanged) {
                HashMap<String, String> params = new HashMap<>();
                params.put("method", "labels");
                params.put("id", String.valueOf(venueID));
                params.put("device", "2");
                params.put("lng", Utils.getLanguageParamValueForAPICalls());
                String res = performPostSecure(finalCommand, params, clientCode,context);
                JSONArray labels = new JSONArray(res);
                JSONObject finalLabels= new JSONObject();
                finalLabels.put("venueId", venueID);
                finalLabels.put("labels", labels);
                saveVenueLabelInfoInCache(finalLabels,context);
                // Icons are deleted only after the new labels are saved, so a failed fetch keeps
                // both the old labels and their icons.
                deletePreviousImageDirectory(context);
            }

            Intent intent =  new Intent(context, IconImageDownloadService.class);
            intent.putExtra("venueID", venueID);
            intent.putExtra("authToken", clientCode);
            intent.putExtra("isApiVersionChanged", isApiDataChanged);
            context.startService(intent);

        } catch (Exception e) {

            if(e instanceof  CustomServerLog){
                throw e;
            }
            else
                Log.e(TAG, "getAreaLabelfromCloud"+ e);
        }
    }

    /**
     * Deletes the files directly inside both private icon directories. Subdirectories that are not
     * empty stay, since File.delete does not remove non-empty directories.
     */
    private static void deletePreviousImageDirectory(Context context){
        // The icons of the labels replaced here are downloaded again by IconImageDownloadService.
        for (String directory : new String[]{"Syronix", "SyronixPOI"}) {
            File[] icons = context.getDir(directory, Context.MODE_PRIVATE).listFiles();
            if (icons != null)
                for (File icon : icons)
                    icon.delete();
        }
    }

    /**
     * Starts DataVersionUpdaterService with the venue id, the client code and the full endpoint
     * URL resolved now, so a later change of UrlCode does not reach a running service.
     */
    protected static void startDataUpdater(Context context, int venueID, String clientCode ){
        try{
            Intent intent= new Intent(context,DataVersionUpdaterService.class);
            intent.putExtra("venueID", venueID);
            intent.putExtra("authToken", clientCode);
            intent.putExtra("endpoint", getBaseUrl(context)+API_VARIABLE_POINT);
            context.startService(intent);

        }
        catch (Exception ex){
            Log.e(TAG,ex.toString());
        }
    }

    /**
     * Builds LabelInfo objects from the venue's cached labels, keyed by name, level and the
     * centroid's text, so two labels with the same name, level and centroid collapse into the last
     * one. A label missing a required key such as name, level, startzoomlevel, hide, rotate,
     * textsize or centroid ends the loop, and the labels before it are returned.
     */
    protected static HashMap<String, LabelInfo> getPopulatedLabelHashMap(Context context,int venueID){


        HashMap<String, LabelInfo> hashLabelmap= new HashMap<>();
        try {

            JSONArray labels = getVenueLabelInfoFromCache(context, venueID);

            if(labels.length()>0) {

                // these values carry over to the next label when its key is missing
                int refNo = 0;
                String localize="";
                boolean isPOI=false;
                String polygoneID = "";
                boolean isUnderMaintenance = false;

                for (int i = 0; i < labels.length(); i++) {

                    JSONObject labelObject = labels.getJSONObject(i);

                    String name = labelObject.getString("name");
                    int level = labelObject.getInt("level");
                    float startZoom = (float) labelObject.getDouble("startzoomlevel");
                    // The show flag is the inverse of "hide"; startRenderingLabels draws only
                    // labels where it is true.
                    boolean showLabel = !labelObject.getBoolean("hide");
                    float markerRotation = (float) labelObject.getDouble("rotate");
                    int textSize = labelObject.getInt("textsize");

                    if(labelObject.has("refno"))
                        refNo = labelObject.getInt("refno");

                    if(labelObject.has("localize"))
                        localize = labelObject.getString("localize");

                    if(labelObject.has("polygonid"))
                        polygoneID = labelObject.getString("polygonid");

                    if(labelObject.has("isbusinessarea")) {

                        // a label is a POI when it is not a business area
                        isPOI = !labelObject.getBoolean("isbusinessarea");
                    }
                    if(labelObject.has("maintenance")) {
                        isUnderMaintenance = labelObject.getBoolean("maintenance");
                    }


                    // A label counts as having an icon when either "icon" or "customicon" is a
                    // non-empty string. A POI with this flag draws nothing until an icon file
                    // exists, rather than falling back to text.
                    boolean iconThere = false;

                    if(labelObject.has("icon") && !labelObject.getString("icon").equalsIgnoreCase(""))
                        iconThere=true;


                    if(labelObject.has("customicon") && !labelObject.getString("customicon").equalsIgnoreCase(""))
                        iconThere=true;

                    // centroid is a list of points; only the first is used, read as [latitude,
                    // longitude].
                    JSONArray centroid = labelObject.getJSONArray("centroid").getJSONArray(0);
                    LatLng labelLatLng = new LatLng(centroid.getDouble(0), centroid.getDouble(1));

                    // For example, name "Cafe", level 1 and centroid (25.1, 55.2) give "Cafe1"
                    // followed by the LatLng text.
                    hashLabelmap.put(name + level + labelLatLng.toString(),
                            new LabelInfo(name, level, startZoom, showLabel, labelLatLng, markerRotation, textSize, refNo, localize, isPOI, polygoneID, isUnderMaintenance,iconThere));

                }
            }
        }
        catch (Exception ex){
            Log.e(TAG, " populateAreaHashMap "+ex);
        }
        return hashLabelmap;
    }




    /**
     * Keeps label text upright as the camera turns. Bearings in (30, 220] subtract 180 from
     * startAngle, and bearings of 0, in (0, 30] or in (220, 360] keep it, so startAngle 45 gives
     * -135 at bearing 90 and 45 at bearing 300. A null map, or a failure reading the camera, gives
     * 0.
     */
    private static float calculateLabelRotationAngle(float startAngle, GoogleMap googleMap){
        float rotationAngle= 0;
        try {

            if(googleMap!=null){

                if(googleMap.getCameraPosition().bearing > 220 &&  googleMap.getCameraPosition().bearing <= 360 || googleMap.getCameraPosition().bearing == 0)
                    rotationAngle= startAngle -0;
                else if  (googleMap.getCameraPosition().bearing > 30 && googleMap.getCameraPosition().bearing <= 220  )
                    rotationAngle =startAngle-180;
                else if  (googleMap.getCameraPosition().bearing > 0 && googleMap.getCameraPosition().bearing <= 30  )
                    rotationAngle= startAngle -0;

            }

        }
        catch (Exception ex){
            Log.e(TAG, ex.toString());
        }
        return  rotationAngle;
    }

    /**
     * Applies that rotation to every labelList label with a positive rotation. The
     * startRenderingLabels markers in renderedLabels are not touched.
     */
    protected static void rotateLabel(GoogleMap googleMap){
        try{

            if(labelList!=null)
                for(int i=0; i<labelList.size(); i++){

                    if(labelList.get(i).getMarkerRotation()>0){
                        labelList.get(i).getLabel().setRotation(calculateLabelRotationAngle(labelList.get(i).getMarkerRotation(), googleMap));
                    }
                }
        }
        catch (Exception ex){
            Log.e(TAG, ex.toString());
        }
    }
    /**
     * Fade-in label renderer separate from startRenderingLabels. In the background it picks labels
     * on mapFloor whose show flag is false and whose start zoom is at or below currentZoom. It
     * skips labels already in labelList by name and centroid, and posts marker creation to the
     * main thread with a Handler, using text bitmaps from Utils in the blue label color. It then
     * fades out, and drops from labelList, every label whose start zoom exceeds currentZoom.
     */
    protected static void renderLabelAsyncTask(Context context, GoogleMap googleMap, HashMap<String, LabelInfo> hashMapLabelInfo, float currentZoom, int mapFloor, ArrayList<MapArea> mapAreas, boolean forceRefresh){
        try {
            Handler mHandler = new Handler(context.getMainLooper());
            new AsyncTask<Void, MarkerInfo, Void>() {

                @Override
                protected Void doInBackground(Void... voids) {
                    final Marker[] label = {null};
                    Iterator it = hashMapLabelInfo.entrySet().iterator();
                    // Each run replaces the marker list, so removeLabel's first loop only reaches
                    // markers made by the latest run.
                    labels = new ArrayList<>();
                    final MarkerInfo[] markerInfo = {null};

                    try {

                        while (it.hasNext()) {

                            final LabelInfo areaInfo = (LabelInfo) ((Map.Entry) it.next()).getValue();
                            // For example, a label with start zoom 17 passes at zoom 17.5 and is
                            // left out at 16.
                            if (mapFloor == areaInfo.getLevel() && !areaInfo.isShowLabel()) {
                                if (areaInfo.getStartZoom() <= currentZoom) {
                                    // if label is already added then skip the label
                                    if(checkLabelisRendered(areaInfo.getName(),areaInfo.getCentroid()))
                                        continue;

                                    // GoogleMap only accepts new markers on the main thread, so
                                    // creation is posted through mHandler.
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if(areaInfo.getRotate()>0){
                                                label[0] = googleMap.addMarker(new MarkerOptions().flat(true).rotation(areaInfo.getRotate()).position(areaInfo.getCentroid()).anchor(0.5f, 0.5f)

                                                        .icon(BitmapDescriptorFactory.fromBitmap(Utils.textAsBitmapwithBorder(context, areaInfo.getName(), areaInfo.getTextSize(), context.getResources().getColor(R.color.syronix_blue_color), 0, 0, "", false))));

                                            }
                                            else{
                                                label[0] = googleMap.addMarker(new MarkerOptions().position(areaInfo.getCentroid()).anchor(0.5f, 0.5f)
                                                        .icon(BitmapDescriptorFactory.fromBitmap(Utils.textAsBitmapwithBorder(context, areaInfo.getName(), areaInfo.getTextSize(), context.getResources().getColor(R.color.syronix_blue_color), 0, 0, "", false))));

                                            }
                                            markerInfo[0]= new MarkerInfo(label[0],1f,false);
                                            // publishProgress is called from the posted Runnable,
                                            // so the fade-in goes through onProgressUpdate on the
                                            // main thread.
                                            publishProgress(markerInfo[0]);
                                            labels.add(label[0]);
                                            Label label1= new Label(label[0],areaInfo.getStartZoom(),areaInfo.getName(),areaInfo.getCentroid(),areaInfo.getRotate());
                                            synchronized (MapHelper.class) {
                                                labelList.add(label1);
                                            }
                                        }
                                    });
                                }
                            }

                        }

                        ArrayList<Label> labeltmp;
                        synchronized (MapHelper.class) {
                            // The list is cloned under the lock so the fade-out loop can publish
                            // without holding it. Labels that posted Runnables add after the clone
                            // are not checked in this run.
                            labeltmp = (ArrayList<Label>) labelList.clone();
                        }
                        for (int i = 0; i < labeltmp.size(); i++) {
                            try {
                                // A label fades out once the zoom drops below its start zoom, e.g.
                                // start zoom 18 at zoom 17.
                                if (labeltmp.get(i).getZoom() > currentZoom) {
                                    markerInfo[0]= new MarkerInfo(labeltmp.get(i).getLabel(),0,true);
                                    publishProgress(markerInfo[0]);
                                    synchronized (MapHelper.class) {
                                        labelList.remove(labeltmp.get(i));
                                    }
                                }
                            } catch (Exception ex) {
                                System.err.println(ex);
                            }

                        }

                    } catch (Exception e) {
                        Log.e(TAG, " renderAreaLabel " + e);
                    }
                    return null;
                }

                @Override
                protected void onProgressUpdate(MarkerInfo... values) {

                    try {
                        // A new marker starts fully transparent and animates to alpha 1. A removal
                        // animates to 0 and removes the marker when the animation ends.
                        if (!values[0].isRemoveMarker()) {
                            values[0].getMarker().setAlpha(0);
                            animateMarkerAlpha(values[0].getMarker(), values[0].getAlpha(), values[0].isRemoveMarker());
                        } else {
                            animateMarkerAlpha(values[0].getMarker(), values[0].getAlpha(), values[0].isRemoveMarker());
                        }
                    }
                    catch (Exception ex){
                        Log.e(TAG, ex.toString());
                    }

                }
            }.execute();
        } catch (Exception ex){
            Log.e(TAG, ex.toString());
        }
    }

    /**
     * Rendered labels are keyed by refNo, so two labels sharing a refNo, as happens when one
     * inherits the carried-over value, count as the same marker.
     */
    private static boolean isLabelRendered(LabelInfo labelInfo){
        if(renderedLabels.containsKey(labelInfo.getRefNo()))
            return true;
        else
            return  false;
    }

    /**
     * Unlabelled POIs are tracked by polygon id instead of refNo.
     */
    private static boolean isUnLabelRendered(String polygonId){
        if(renderedUnLabels.containsKey(polygonId))
            return true;
        else
            return  false;
    }

    /**
     * Removes every unlabelled POI marker and starts a new empty map; startRenderingLabels calls
     * it when it cancels a running pass.
     */
    protected static void removeAllUnLabeledPOIs(){

        try{
            // here we clear all the rendered labels from map

            Iterator<Label> labelList = renderedUnLabels.values().iterator();

            while (labelList.hasNext()){

                Label label = labelList.next();

                if(label.getLabel()!=null)
                    label.getLabel().remove();
            }

            renderedUnLabels= new HashMap<>();

        }
        catch (Exception ex){
            Log.e(TAG, " removeRenderedLabels "+ex);
        }
    }


    /**
     * Each removal has its own try, so one failing marker does not stop the others; the map is
     * then replaced by an empty one.
     */
    protected static void removeAllRenderedLabels(){

        try{
            // here we clear all the rendered labels from map

            Iterator<Label> labelList = renderedLabels.values().iterator();

            while (labelList.hasNext()){

                Label label = labelList.next();
                try{
                    label.getLabel().remove();
                }
                catch (Exception ex){
                    Log.e(TAG, " removeRenderedLabels "+ex);
                }
            }

            renderedLabels= new HashMap<>();

        }
        catch (Exception ex){
            Log.e(TAG, " removeRenderedLabels "+ex);
        }
    }

    /**
     * Reads <refNo>.png from the private label icon directory, and returns null when the file is
     * absent or does not decode.
     */
    private static Bitmap getLabelBitmap(Context context, int refNo) {

        try{
            ContextWrapper cw = new ContextWrapper(context);
            File rootPath = cw.getDir("Syronix", Context.MODE_PRIVATE);

            if (rootPath != null && !rootPath.exists())
                return  null;

            File imgFile = new File(rootPath,  refNo + ".png");
            if(imgFile.exists()) {
                return BitmapFactory.decodeStream(new FileInputStream(imgFile));
            }
        } catch(Exception ex){
            Log.e(TAG,ex.toString());
        }

        return null;
    }

    /**
     * Same as getLabelBitmap, but reads from the POI icon directory.
     */
    private static Bitmap getPOILabelBitmap(Context context, int refNo) {

        try{
            ContextWrapper cw = new ContextWrapper(context);
            File rootPath = cw.getDir("SyronixPOI", Context.MODE_PRIVATE);

            if (rootPath != null && !rootPath.exists())
                return  null;

            File imgFile = new File(rootPath,  refNo + ".png");
            if(imgFile.exists()) {
                return BitmapFactory.decodeStream(new FileInputStream(imgFile));
            }
        } catch(Exception ex){

            Log.e(TAG, ex.toString());
        }
        return null;
    }

    /**
     * Matches by exact name and exact centroid equality, under the labelList lock. Errors are
     * caught and give false.
     */
    private static boolean checkLabelisRendered(String labelName, LatLng centroid){
        try{
            synchronized (MapHelper.class) {
                for (Label label1: labelList) {
                    if(labelName.equals(label1.getLabelName()) && centroid.equals(label1.getCentroid()))
                        return true;
                }
            }
        }
        catch (Exception ex){
            System.err.println(ex);
        }
        return false;
    }

    /**
     * Removes every marker tracked by labels and labelList, then starts a new empty labelList.
     */
    protected static void removeLabel(){
        try{
            if(labels!=null && labels.size()>0){
                for (Marker label : labels) {
                    label.remove();
                }
            }

            if(labelList!=null && labelList.size()>0){
                for (Label label : labelList) {
                    label.getLabel().remove();
                }
            }

            labelList= new ArrayList<>();

        }
        catch (Exception e) {
            Log.e(TAG, " removeMarker " + e);
        }
    }


    /**
     * Returns the marker that startRenderingLabels drew for refNo, or null.
     */
    protected static Label getRenderedLabel(int refNo){

        try{
            return renderedLabels.get(refNo);
        }
        catch (Exception ex){
            Log.e(TAG,  " getRenderedLabel "+ex);
        }
        return null;
    }

    protected static Label getRenderedUnLabel(String PolygoneID){

        try{
            return renderedUnLabels.get(PolygoneID);
        }
        catch (Exception ex){
            Log.e(TAG,  " getRenderedUnLabel "+ex);
        }
        return null;
    }

    /**
     * True when the label's polygon id is a highlighted key or starts with one; keys {"B1-"} mark
     * "B1-204" as highlighted. The fallback scans every key, so its cost grows with the number of
     * highlighted entries. Without highlighted POIs the result is false.
     */
    protected static boolean isLabelHighlighted(LabelInfo labelInfo){
        boolean highlighted= false;
        try{

            if(highlightedPOIs!=null) {
                highlighted = highlightedPOIs.containsKey(labelInfo.getPolygonId());

                if (!highlighted) {
                    Iterator<String> keys = highlightedPOIs.keySet().iterator();

                    while (keys.hasNext()) {

                        String key = keys.next();

                        if (labelInfo.getPolygonId().startsWith(key)) {
                            highlighted = true;
                            break;
                        }

                    }
                }
            }

        }
        catch (Exception ex){
            Log.e(TAG,ex.toString());
        }
        return  highlighted;
    }

    /**
     * Same exact-or-prefix test for a raw polygon id. When highlightedPOIs is null, the key scan
     * throws, and the caught exception leaves the result false.
     */
    protected static boolean isLabelHighlighted(String polygonID){
        boolean highlighted= false;
        try{

            if(highlightedPOIs!=null)
                highlighted= highlightedPOIs.containsKey(polygonID);

            if(!highlighted){
                Iterator<String> keys = highlightedPOIs.keySet().iterator();

                while (keys.hasNext()){

                    String key = keys.next();

                    if(polygonID.startsWith(key)){
                        highlighted= true;
                        break;
                    }

                }
            }

        }
        catch (Exception ex){
            Log.e(TAG,ex.toString());
        }
        return  highlighted;
    }


    /**
     * Chooses a label image. Plain labels try the custom icon, then the downloaded icon, and
     * combine any icon found with the localized text; failing both, they draw text alone. POIs and
     * labels under maintenance try a built-in amenity drawable matched by name, then the custom
     * icon, then the downloaded icon, and use text only when the label has no icon configured. The
     * result is null when a POI's configured icon has not been downloaded yet.
     */
    protected static Bitmap getBitmapForLabel(LabelInfo labelInfo, Context context, UiSettings uiUtils, boolean isRemoveMarker, boolean isScaling){
        Bitmap labelBitmap=null;

        try{
            boolean isDimming=false;
            // Dimming applies only while some POIs are highlighted and this label is not one of
            // them.
            if(highlightedPOIs != null && highlightedPOIs.size() > 0 && !isLabelHighlighted(labelInfo)){
                isDimming=true;
            }

            if(!labelInfo.isPOI() && !labelInfo.isUnderMaintenance()){ // not POI and not Maintenance label

                labelBitmap=getCustomIconLabelBitmap(context,labelInfo.getRefNo(),labelInfo,isDimming,isScaling);

                if(labelBitmap==null){
                    labelBitmap=getIconLabelBitmap(context,labelInfo.getRefNo(),labelInfo,isDimming,isScaling);

                    if(labelBitmap==null){
                        labelBitmap= Utils.textAsBitmapwithBorder(context, labelInfo.getLocalize(),labelInfo.getTextSize(),uiUtils.getLabelColor(),uiUtils.getLabelHighlightColor(),uiUtils.getLabelHighlightStrokeWidth(), uiUtils.getLabelFontPath(), isDimming);
                    }
                    else{
                        labelBitmap= Utils.textAsBitmap(context,labelBitmap, labelInfo.getLocalize(),labelInfo.getTextSize(),uiUtils.getLabelColor(),uiUtils.getLabelHighlightColor(),uiUtils.getLabelHighlightStrokeWidth(), uiUtils.getLabelFontPath(), isRemoveMarker, isDimming);
                    }
                }
                else{
                    labelBitmap= Utils.textAsBitmap(context,labelBitmap,  labelInfo.getLocalize(), labelInfo.getTextSize(), uiUtils.getLabelColor(),uiUtils.getLabelHighlightColor(),uiUtils.getLabelHighlightStrokeWidth(), uiUtils.getLabelFontPath(), isRemoveMarker, isDimming);
                }
            }
            else {

                labelBitmap= getPOIOverridedBitmap(context,labelInfo.getName(),uiUtils,isDimming);

                if(labelBitmap==null) {
                    labelBitmap= getCustomIconLabelBitmap(context, labelInfo.getRefNo(), labelInfo, isDimming, isScaling);
                    if (labelBitmap == null) {
                        labelBitmap = getIconLabelBitmap(context,labelInfo.getRefNo(), labelInfo, isDimming, isScaling);

                        if(labelBitmap==null && !labelInfo.POIHasIcon())
                            labelBitmap = Utils.textAsBitmapwithBorder(context, labelInfo.getLocalize(), labelInfo.getTextSize(), uiUtils.getLabelColor(),uiUtils.getLabelHighlightColor(),uiUtils.getLabelHighlightStrokeWidth(), uiUtils.getLabelFontPath(), isDimming);
                    }
                }

            }

        }
        catch (Exception ex){
            Log.e(TAG, ex.toString());
        }
        return  labelBitmap;
    }
    protected static Bitmap getBitmapForUnlabel(boolean isDimming){

            return null;
    }


    /**
     * Sets the bitmap that startRenderingLabels draws on the same LabelInfo instance held in the
     * label map, and returns that instance. A store logo from assets wins when the settings enable
     * it and the label is highlighted. Otherwise the precedence follows getBitmapForLabel, with
     * the label's name used when the localized text is empty. A selected label's icon is scaled to
     * the pin width.
     */
    private static LabelInfo prepareLabelForRendering(LabelInfo labelInfo, Context context, UiSettings uiUtils, boolean isVisibleRegionLabel, JSONObject selectedMarkerTag){

        try {
            boolean isDimming=false;
            boolean isSelectedMarker=false;
            if(highlightedPOIs != null && highlightedPOIs.size() > 0 && !isLabelHighlighted(labelInfo)){
                isDimming=true;
            }
            // Selection is by refNo in the marker tag; a tag without refNo never selects.
            if(selectedMarkerTag != null && selectedMarkerTag.has("refNo") && selectedMarkerTag.getInt("refNo") == labelInfo.getRefNo()){
                isSelectedMarker=true;
            }


            Bitmap foodLogo = null;
            if(uiUtils.getShowStoreLogoWhenFilterApplied()){
                foodLogo= getPOILogoFromAsset(labelInfo, context);
            }
            // The reset makes a null bitmap mean "nothing to draw", which the update path turns
            // into a removal.
            labelInfo.setLabelBitmap(null);
            if(foodLogo==null){
                if(!labelInfo.isPOI() && !labelInfo.isUnderMaintenance() ){ // not POI and not Maintenance label

                    if(getCustomIconLabelBitmap(context,labelInfo.getRefNo(),labelInfo,isDimming,isSelectedMarker)!=null){
                        if (!labelInfo.getLocalize().equalsIgnoreCase(""))
                            labelInfo.setLabelBitmap(Utils.textAsBitmap(context,getCustomIconLabelBitmap(context,labelInfo.getRefNo(),labelInfo,isDimming,isSelectedMarker), labelInfo.getLocalize(),labelInfo.getTextSize(),uiUtils.getLabelColor(),uiUtils.getLabelHighlightColor(),uiUtils.getLabelHighlightStrokeWidth(), uiUtils.getLabelFontPath(), isVisibleRegionLabel,isDimming));
                        else
                            labelInfo.setLabelBitmap(Utils.textAsBitmap(context,getCustomIconLabelBitmap(context,labelInfo.getRefNo(),labelInfo,isDimming,isSelectedMarker), labelInfo.getName(),labelInfo.getTextSize(),uiUtils.getLabelColor(),uiUtils.getLabelHighlightColor(),uiUtils.getLabelHighlightStrokeWidth(), uiUtils.getLabelFontPath(), isVisibleRegionLabel,isDimming));

                    }
                    else if (getIconLabelBitmap(context,labelInfo.getRefNo(),labelInfo,isDimming,false) != null) {

                        if (!labelInfo.getLocalize().equalsIgnoreCase(""))
                            labelInfo.setLabelBitmap(Utils.textAsBitmap(context, getIconLabelBitmap(context, labelInfo.getRefNo(), labelInfo, isDimming, isSelectedMarker), labelInfo.getLocalize(), labelInfo.getTextSize(), uiUtils.getLabelColor(),uiUtils.getLabelHighlightColor(),uiUtils.getLabelHighlightStrokeWidth(), uiUtils.getLabelFontPath(), isVisibleRegionLabel,isDimming));
                        else
                            labelInfo.setLabelBitmap(Utils.textAsBitmap(context,getIconLabelBitmap(context,labelInfo.getRefNo(),labelInfo,isDimming,isSelectedMarker), labelInfo.getName(),labelInfo.getTextSize(),uiUtils.getLabelColor(),uiUtils.getLabelHighlightColor(),uiUtils.getLabelHighlightStrokeWidth(), uiUtils.getLabelFontPath(), isVisibleRegionLabel,isDimming));

                    }
                    else{
                        if (!labelInfo.getLocalize().equalsIgnoreCase(""))
                            labelInfo.setLabelBitmap(Utils.textAsBitmapwithBorder(context, labelInfo.getLocalize(), labelInfo.getTextSize(), uiUtils.getLabelColor(),uiUtils.getLabelHighlightColor(),uiUtils.getLabelHighlightStrokeWidth(), uiUtils.getLabelFontPath(), isDimming));
                        else
                            labelInfo.setLabelBitmap(Utils.textAsBitmapwithBorder(context, labelInfo.getName(), labelInfo.getTextSize(), uiUtils.getLabelColor(),uiUtils.getLabelHighlightColor(),uiUtils.getLabelHighlightStrokeWidth(), uiUtils.getLabelFontPath(), isDimming));

                    }


                }
                else {

                    Bitmap overrideBitmap= getPOIOverridedBitmap(context,labelInfo.getName(),uiUtils,isDimming);

                    if(overrideBitmap==null) {
                        if(getCustomIconLabelBitmap(context,labelInfo.getRefNo(),labelInfo,isDimming,isSelectedMarker)!=null) {

                            labelInfo.setLabelBitmap(getCustomIconLabelBitmap(context,labelInfo.getRefNo(),labelInfo,isDimming,isSelectedMarker));

                        }
                        else if (getIconLabelBitmap(context,labelInfo.getRefNo(),labelInfo,isDimming,isSelectedMarker) != null) {

                            labelInfo.setLabelBitmap(getIconLabelBitmap(context, labelInfo.getRefNo(), labelInfo, isDimming, isSelectedMarker));
                        }
                        else if(!labelInfo.POIHasIcon()){
                            // Text is drawn only for POIs without a configured icon; one whose
                            // icon file is still missing keeps a null bitmap.
                            if (!labelInfo.getLocalize().equalsIgnoreCase(""))
                                labelInfo.setLabelBitmap(Utils.textAsBitmapwithBorder(context, labelInfo.getLocalize(), labelInfo.getTextSize(), uiUtils.getLabelColor(),uiUtils.getLabelHighlightColor(),uiUtils.getLabelHighlightStrokeWidth(), uiUtils.getLabelFontPath(), isDimming));
                            else
                                labelInfo.setLabelBitmap(Utils.textAsBitmapwithBorder(context, labelInfo.getName(), labelInfo.getTextSize(), uiUtils.getLabelColor(),uiUtils.getLabelHighlightColor(),uiUtils.getLabelHighlightStrokeWidth(), uiUtils.getLabelFontPath(), isDimming));
                        }
                    }
                    else{
                        labelInfo.setLabelBitmap(getPOIOverridedBitmap(context,labelInfo.getName(),uiUtils,isDimming));
                    }
                }

            }
            else{
                labelInfo.setLabelBitmap(foodLogo);
            }

        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return labelInfo;
    }


    /**
     * Returns a logo marker for a highlighted label whose polygon id has an asset
     * pois/<polygonId>.png. The image is scaled to 35 dp square and placed in the poi_logo_marker
     * layout, and the laid-out view is captured as a bitmap at its own measured size. Labels that
     * are not highlighted, or have no such asset, give null.
     */
    private static  Bitmap getPOILogoFromAsset(LabelInfo labelInfo,Context context){

        InputStream ims = null;
        Bitmap finalBitmap= null;
        try{

            if(!isLabelHighlighted(labelInfo))
                return null;
            AssetManager assetManager = context.getAssets();

            // The asset folder is listed on each call to test for the file before opening it, so a
            // missing logo costs no exception.
            List<String> strings = Arrays.asList(assetManager.list("pois"));
            if(!strings.contains(labelInfo.getPolygonId() +".png"))
                return  null;

            ims = assetManager.open("pois/"+  labelInfo.getPolygonId()+".png");

            // load image as Bitmap
            finalBitmap = BitmapFactory.decodeStream(ims);
            finalBitmap= Bitmap.createScaledBitmap(finalBitmap, Utils.dpToPx(context,35), Utils.dpToPx(context,35), true);

            // Prepare custom View to draw on Bitmap canvas
            LayoutInflater inflater = LayoutInflater.from(context);
            View customMarkerView = inflater.inflate(R.layout.poi_logo_marker, null, false);
            ImageView imageView = (ImageView) customMarkerView.findViewById(R.id.poi_logo_holder);
            imageView.setImageBitmap(finalBitmap);

            customMarkerView.setDrawingCacheEnabled(true);
            // Unspecified measure specs let the layout take its natural size, which layout then
            // applies before the drawing cache is built.
            customMarkerView.measure(  View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0 /* any */, View.MeasureSpec.UNSPECIFIED));
            customMarkerView.layout(0, 0, customMarkerView.getMeasuredWidth(), customMarkerView.getMeasuredHeight());
            customMarkerView.buildDrawingCache(true);

            finalBitmap = Bitmap.createBitmap(customMarkerView.getDrawingCache());
            customMarkerView.setDrawingCacheEnabled(false);
        }
        catch (Exception ex){
            Log.e(TAG,ex.toString());
        }
        finally {
            // The asset stream is closed on every path, including after a decode failure.
            if(ims!=null){
                try {
                    ims.close();
                } catch (Exception e) {
                    Log.e(TAG,e.toString());
                }
            }
        }

        return finalBitmap;
    }


    /**
     * Draws, updates and removes label and unlabelled POI markers to match the camera. The visible
     * region is read here on the calling thread, which GoogleMap requires to be the main thread. A
     * background pass then decides for each label and publishes LabelInfo or UnLabelInfo items,
     * whose flags onProgressUpdate applies to the map on the main thread. The pass runs on the
     * thread pool executor, so it does not wait behind other AsyncTasks.
     */
    protected static void startRenderingLabels(final Context context, final GoogleMap googleMap, final HashMap<String, LabelInfo> hashMapLabelInfo, final float currentZoom, final int mapFloor, final ArrayList<MapArea> mapAreas, final UiSettings uiSettings, final JSONObject selectedMarkerTag){

        try{

            // Get the visible region from the map
            final LatLngBounds visibleRegion = googleMap.getProjection().getVisibleRegion().latLngBounds;
            // A new pass replaces any running one. Cancelling it removes every rendered label and
            // unlabelled POI marker from the map now, before the new pass draws (the cancelled
            // task may end after the new one has drawn), and drops what it had still to draw.
            if(labelRendererTask != null && labelRendererTask.getStatus() == AsyncTask.Status.RUNNING){
                labelRendererTask.cancel(true);
                MapHelper.removeAllRenderedLabels();
                MapHelper.removeAllUnLabeledPOIs();
            }
            labelRendererTask = new AsyncTask<Void,Object,Void>(){

                // Matches the selected marker tag by refNo. A tag without refNo throws, and the
                // exception is logged and counts as not selected.
                private boolean isLabelSelected(LabelInfo labelInfo) {
                    try{

                        if(selectedMarkerTag!=null){
                            if(selectedMarkerTag.getInt("refNo")==labelInfo.getRefNo())
                                return true;
                        }

                    }
                    catch (Exception ex){
                        Log.e(TAG,ex.toString());
                    }
                    return false;
                }

                @Override
                protected void onPreExecute() {}
                @Override
                protected Void doInBackground(Void... voids) {
                    try{
                        // A shown label on mapFloor whose centroid is visible is added at or above
                        // its start zoom, or updated if already drawn; below its start zoom, only
                        // highlighted labels are kept. Every other case removes a drawn label, so
                        // a label with start zoom 18 that is drawn but not highlighted is removed
                        // at zoom 17.
                        if(hashMapLabelInfo != null && hashMapLabelInfo.size() > 0){

                            Iterator it = hashMapLabelInfo.entrySet().iterator();

                            while (it.hasNext()) {

                                // Checked before each label, so a cancelled pass stops publishing
                                // soon after cancel.
                                if(isCancelled()){
                                    return null;
                                }

                                final LabelInfo areaInfo = (LabelInfo) ((Map.Entry) it.next()).getValue();

                                if(mapFloor==areaInfo.getLevel() && areaInfo.isShowLabel()){

                                    // if label falls into current visible region
                                    if(visibleRegion.contains(areaInfo.getCentroid())){

                                        if(areaInfo.getStartZoom() <= currentZoom){

                                            if (!isLabelRendered(areaInfo)) {

                                                // The visible-region flag is false here, marking a
                                                // label shown at its normal zoom.
                                                LabelInfo labelInfo = prepareLabelForRendering(areaInfo,context,uiSettings,false,selectedMarkerTag);
                                                labelInfo.setShouldLabelBeRemoved(false);
                                                labelInfo.setShouldLabelBeUpdated(false);
                                                publishProgress(labelInfo);
                                            }
                                            else {
                                                // here we handled when labels are updated


                                                LabelInfo labelInfo = prepareLabelForRendering(areaInfo,context,uiSettings,false,selectedMarkerTag);
                                                // An already drawn label whose bitmap is now null,
                                                // e.g. a POI whose icon file was deleted, is removed
                                                // instead of updated.
                                                if(labelInfo.getLabelBitmap()==null){
                                                    labelInfo.setShouldLabelBeRemoved(true);
                                                    labelInfo.setShouldLabelBeUpdated(false);
                                                }
                                                else{
                                                    labelInfo.setShouldLabelBeRemoved(false);
                                                    labelInfo.setShouldLabelBeUpdated(true);
                                                }

                                                publishProgress(labelInfo);

                                            }

                                        }
                                        else{

                                            // below the start zoom only highlighted labels are rendered

                                            if(isLabelHighlighted(areaInfo)){

                                                if (!isLabelRendered(areaInfo)) {

                                                    // In this branch the start zoom is above
                                                    // currentZoom, so the flag passed is always true.
                                                    LabelInfo labelInfo = prepareLabelForRendering(areaInfo,context,uiSettings,!(areaInfo.getStartZoom() <= currentZoom),selectedMarkerTag);
                                                    labelInfo.setShouldLabelBeRemoved(false);
                                                    labelInfo.setShouldLabelBeUpdated(false);

                                                    publishProgress(labelInfo);
                                                }
                                                else {
                                                    // here we handled when labels are updated


                                                    LabelInfo labelInfo = prepareLabelForRendering(areaInfo,context,uiSettings, !(areaInfo.getStartZoom() <= currentZoom),selectedMarkerTag);
                                                    if(labelInfo.getLabelBitmap()==null){
                                                        labelInfo.setShouldLabelBeRemoved(true);
                                                        labelInfo.setShouldLabelBeUpdated(false);
                                                    }
                                                    else{
                                                        labelInfo.setShouldLabelBeRemoved(false);
                                                        labelInfo.setShouldLabelBeUpdated(true);
                                                    }

                                                    publishProgress(labelInfo);

                                                }
                                            }
                                            else{

                                                // These flags are set on the map's own LabelInfo,
                                                // which onProgressUpdate reads later on the main
                                                // thread.
                                                if(isLabelRendered(areaInfo)){
                                                    areaInfo.setShouldLabelBeRemoved(true);
                                                    areaInfo.setShouldLabelBeUpdated(false);
                                                    publishProgress(areaInfo);
                                                }
                                            }

                                        }

                                    }
                                    else{
                                        if(isLabelRendered(areaInfo)){
                                            areaInfo.setShouldLabelBeRemoved(true);
                                            areaInfo.setShouldLabelBeUpdated(false);
                                            publishProgress(areaInfo);
                                        }
                                    }
                                }
                                else{
                                    if(isLabelRendered(areaInfo)){
                                        areaInfo.setShouldLabelBeRemoved(true);
                                        areaInfo.setShouldLabelBeUpdated(false);
                                        publishProgress(areaInfo);
                                    }
                                }
                            }
                        }

                        // here we manipulate unlabel POIs
                        if(unLabelInfoHashMap!=null && unLabelInfoHashMap.size()>0){

                            // Each unlabelled POI on mapFloor inside the region gets a pin once.
                            // Every other POI has a removal published on each pass, whether or not
                            // it is drawn.
                            Iterator<Map.Entry<String, UnLabelInfo>> iterator = unLabelInfoHashMap.entrySet().iterator();

                            while (iterator.hasNext()) {

                                if(isCancelled()){
                                    return null;
                                }

                                UnLabelInfo labelInfo = iterator.next().getValue();
                                boolean isSelected=false;

                                if(selectedMarkerTag!=null) {
                                    // POIs are selected by the tag's polygonId, while labels are
                                    // selected by refNo.
                                    if(selectedMarkerTag.has("polygonId")){
                                        if(labelInfo.getPolygonId().equals(selectedMarkerTag.getString("polygonId")))
                                            isSelected=true;
                                    }
                                }



                                if(mapFloor==labelInfo.getLevel()){

                                    // if label falls into current visible region
                                    if(visibleRegion.contains(labelInfo.getCentroid())){

                                        if(!isUnLabelRendered(labelInfo.getPolygonId())){

                                            // The selection flag is passed as the scaling flag, so
                                            // the selected POI gets the larger pin.
                                            Bitmap unLabelBitmap= getCustomIconUnLabelBitmap(context,isSelected);
                                            labelInfo.setLabelBitmap( unLabelBitmap);
                                            labelInfo.setShouldLabelBeRemoved(false);

                                            publishProgress(labelInfo);
                                        }
                                    }
                                    else{
                                        // here we remove the label if user has panned out of area
                                        labelInfo.setShouldLabelBeRemoved(true);
                                        publishProgress(labelInfo);
                                    }
                                }
                                else{
                                    labelInfo.setShouldLabelBeRemoved(true);
                                          publishProgress(labelInfo);
                                }
                            }
                        }
                    }
                    catch (Exception ex){
                        Log.e(TAG, " startRenderingLabels - doInBackground "+ex);
                    }
                    return null;
                }

                @Override
                protected void onProgressUpdate(Object... values) {
                    // what a replaced pass had published is left to the pass that replaced it
                    if(isCancelled())
                        return;
                    try{

                        // Items are told apart by class, since both kinds share the Object
                        // progress type.
                        if(values[0] instanceof  LabelInfo){

                            LabelInfo labelInfo = (LabelInfo)values[0];

                            if(!labelInfo.getShouldLabelBeRemoved()){

                                if(!labelInfo.getShouldLabelBeUpdated()) {

                                    // A new label with no bitmap is skipped, and a later pass
                                    // draws it once an icon or text exists.
                                    if(labelInfo.getLabelBitmap()==null)
                                        return;

                                    Marker renderedMarker = null;

                                    // Rotated labels are flat, so they turn with the map, and
                                    // carry no title; upright labels get the name as title.
                                    if (labelInfo.getRotate() > 0) {

                                        renderedMarker= googleMap.addMarker(new MarkerOptions()
                                                .flat(true)
                                                .rotation(labelInfo.getRotate())
                                                .position(labelInfo.getCentroid())
                                                .anchor(0.5f, 0.5f)
                                                .icon(BitmapDescriptorFactory.fromBitmap(labelInfo.getLabelBitmap()))
                                        );

                                    } else {

                                        renderedMarker = googleMap.addMarker(new MarkerOptions()
                                                .title(labelInfo.getName())
                                                .position(labelInfo.getCentroid())
                                                .anchor(0.5f, 0.5f)
                                                .icon(BitmapDescriptorFactory.fromBitmap(labelInfo.getLabelBitmap()))
                                        );

                                    }

                                    // A highlighted POI is anchored at bottom center so the pin's
                                    // tip sits on the centroid; every other label is centered on
                                    // it.
                                    if(!isLabelHighlighted(labelInfo)){
                                        renderedMarker.setAnchor(0.5f, 0.5f);
                                    }
                                    else{

                                        if(labelInfo.isPOI()){
                                            renderedMarker.setAnchor(0.5f, 1.0f);
                                        }
                                        else{
                                            renderedMarker.setAnchor(0.5f, 0.5f);
                                        }

                                    }

                                    // The snippet prefers the localized text and falls back to the
                                    // name.
                                    if(!labelInfo.getLocalize().equalsIgnoreCase(""))
                                        renderedMarker.setSnippet(labelInfo.getLocalize());
                                    else
                                        renderedMarker.setSnippet(labelInfo.getName());

                                    renderedMarker.setTag(labelInfo.toJSON());

                                    // The selected label gets z-index 0.5 so it draws above the
                                    // labels at 0.
                                    if(isLabelSelected(labelInfo)){
                                        renderedMarker.setZIndex(.5f);
                                    }
                                    else{
                                        renderedMarker.setZIndex(0);
                                    }

                                    Label label1 = new Label(renderedMarker,labelInfo.getStartZoom(),labelInfo.getName(),labelInfo.getCentroid(),labelInfo.getRotate());
                                    label1.setRefNo(labelInfo.getRefNo());
                                    // Registering by refNo is what lets later passes find this
                                    // marker to update or remove it.
                                    renderedLabels.put(labelInfo.getRefNo(), label1);


                                }
                                else{

                                    // An update changes the existing marker's icon, anchor and
                                    // z-index in place rather than adding a new marker, and a
                                    // label missing from the map is not added here.
                                    Label renderedLabel = renderedLabels.get(labelInfo.getRefNo());

                                    if(renderedLabel!=null && renderedLabel.getLabel()!=null){

                                         renderedLabel.getLabel().setIcon(BitmapDescriptorFactory.fromBitmap(labelInfo.getLabelBitmap()));

                                        if(!isLabelHighlighted(labelInfo)){
                                            renderedLabel.getLabel().setAnchor(0.5f, 0.5f);
                                        }
                                        else{

                                            if(labelInfo.isPOI()){
                                                renderedLabel.getLabel().setAnchor(0.5f, 1.0f);
                                            }
                                            else {
                                                renderedLabel.getLabel().setAnchor(0.5f, 0.5f);
                                            }

                                        }


                                        if(isLabelSelected(labelInfo)){
                                            renderedLabel.getLabel().setZIndex(.5f);
                                        }
                                        else{
                                            renderedLabel.getLabel().setZIndex(0);
                                        }

                                    }

                                }

                            }
                            else{

                               // The removal drops the map entry even when no marker exists.
                               Label renderedLabel = renderedLabels.get(labelInfo.getRefNo());

                                if(renderedLabel!=null && renderedLabel.getLabel()!=null)
                                    renderedLabel.getLabel().remove();


                                renderedLabels.remove(labelInfo.getRefNo());
                            }

                        }
                        else if(values[0] instanceof  UnLabelInfo){

                            UnLabelInfo unLabelInfo=(UnLabelInfo)values[0];
                            if(unLabelInfo!=null){

                                if(!unLabelInfo.isShouldLabelBeRemoved()){

                                    if(unLabelInfo.getLabelBitmap()==null)
                                        return;
                                    // Unlabelled POI pins are always centered and never rotated.
                                    Marker renderedMarker = googleMap.addMarker(new MarkerOptions()
                                            .title(unLabelInfo.getName())
                                            .position(unLabelInfo.getCentroid())
                                            .anchor(0.5f, 0.5f)
                                            .icon(BitmapDescriptorFactory.fromBitmap(unLabelInfo.getLabelBitmap()))
                                    );

                                    renderedMarker.setSnippet(unLabelInfo.getName());
                                    renderedMarker.setTag(unLabelInfo.toJSON());
                                    Label label1 = new Label(renderedMarker,unLabelInfo.getStartZoom(),unLabelInfo.getName(),unLabelInfo.getCentroid(),0);
                                    label1.setPolygoneID(unLabelInfo.getPolygonId());
                                    renderedUnLabels.put(unLabelInfo.getPolygonId(), label1);

                                }
                                else{
                                    Label renderedLabel = renderedUnLabels.get(unLabelInfo.getPolygonId());
                                    // A removal for a POI that was never drawn finds no entry and
                                    // only runs the map removal.
                                    if(renderedLabel!=null && renderedLabel.getLabel()!=null){
                                        renderedLabel.getLabel().remove();
                                    }
                                    renderedUnLabels.remove(unLabelInfo.getPolygonId());
                                }

                            }

                        }
                    }
                    catch (Exception ex){
                        Log.e(TAG, " startRenderingLabels - onProgressUpdate "+ex);
                    }

                }

                @Override
                protected void onPostExecute(Void aVoid) {}
            };

            labelRendererTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }

        catch (Exception ex){
            Log.e(TAG, " startRenderingLabels "+ ex);
        }

    }

    /**
     * Instance helper that lists labels which are shown, lie on mapFloor, have a start zoom at or
     * above currentZoom, and have a centroid inside the visible region. The projection is queried
     * once per label on the calling thread.
     */
    private ArrayList<LabelInfo> getVisibleRegionLabel(GoogleMap googleMap, HashMap<String, LabelInfo> labelInfoHashMap, float currentZoom, int mapFloor){

        Iterator it =  labelInfoHashMap.entrySet().iterator();
        ArrayList<LabelInfo> visibleRegionLabels = new ArrayList<>();

        try{
            while (it.hasNext()) {

                LabelInfo areaInfo = (LabelInfo) ((Map.Entry) it.next()).getValue();

                if(areaInfo.isShowLabel() && areaInfo.getLevel()==mapFloor && areaInfo.getStartZoom()>=currentZoom && googleMap.getProjection().getVisibleRegion().latLngBounds.contains(areaInfo.getCentroid()))
                     visibleRegionLabels.add(areaInfo);

            }

        }
        catch (Exception ex){
            Log.e(TAG, ex.toString());
        }

       return visibleRegionLabels;
    }


    /**
     * Animates the marker's alpha property to toValue over 200 ms and, when isMarkerRemovable,
     * removes the marker when the animation ends. ObjectAnimator reaches getAlpha and setAlpha
     * through the property name and must be started from a thread with a Looper, such as the main
     * thread that onProgressUpdate runs on. Nothing happens when the marker already has the target
     * alpha.
     */
    private static void animateMarkerAlpha(final Marker marker, float toValue, boolean isMarkerRemovable) {
        try {
            if (marker.getAlpha() != toValue) {

                ObjectAnimator markerAlphaAnimator = ObjectAnimator.ofFloat(marker, "alpha", toValue);
                markerAlphaAnimator.setDuration(200);
                markerAlphaAnimator.setEvaluator(new FloatEvaluator());
                if (isMarkerRemovable) {
                    markerAlphaAnimator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            try {
                                marker.remove();
                            } catch (Exception ex) {
                                Log.e(TAG, ex.toString());
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
                }
                markerAlphaAnimator.start();
            }
        }
        catch (Exception e) {
            System.err.println(e);
        }

    }


    /**
     * Returns false while the camera still shows part of the venue and true once it has left it.
     * The view overlaps when the region's center or any of its corners lies inside the bounds
     * polygon, when a bounds vertex equals the center or a corner exactly, or when any bounds
     * vertex lies in the visible box. A failure returns true.
     */
    protected static boolean rePositionVenue(GoogleMap googleMap, VenueInfo venueInfo) {

        try{
            VisibleRegion vr = googleMap.getProjection().getVisibleRegion();
            // centerLatLng takes the north-east latitude and the south-west longitude, which makes
            // it the region's north-west corner; bottomLatLng is the south-west corner.
            LatLng centerLatLng = new LatLng(vr.latLngBounds.northeast.latitude, vr.latLngBounds.southwest.longitude);
            LatLng bottomLatLng = new LatLng(vr.latLngBounds.southwest.latitude, vr.latLngBounds.southwest.longitude);

            LatLng topRightLatLng = new LatLng(vr.latLngBounds.northeast.latitude, vr.latLngBounds.northeast.longitude);
            LatLng bottomRightLatLng = new LatLng(vr.latLngBounds.southwest.latitude, vr.latLngBounds.northeast.longitude);




            if(Bordercontains(vr.latLngBounds.getCenter().latitude, vr.latLngBounds.getCenter().longitude , venueInfo.getBoundLatLngs())
                    ||
                    Bordercontains(centerLatLng.latitude, centerLatLng.longitude , venueInfo.getBoundLatLngs())
                    ||
                    Bordercontains(bottomLatLng.latitude, bottomLatLng.longitude , venueInfo.getBoundLatLngs())
                    ||
                    Bordercontains(topRightLatLng.latitude, topRightLatLng.longitude , venueInfo.getBoundLatLngs())
                    ||
                    Bordercontains(bottomRightLatLng.latitude, bottomRightLatLng.longitude , venueInfo.getBoundLatLngs())
                    ||
                    venueInfo.getBoundLatLngs().contains(vr.latLngBounds.getCenter())
                    ||
                    venueInfo.getBoundLatLngs().contains(vr.latLngBounds.northeast)
                    ||
                    venueInfo.getBoundLatLngs().contains(vr.latLngBounds.southwest))
                return false;


            // This loop covers a venue smaller than the view, which contains none of the region's
            // sample points: any bounds vertex inside the visible box still counts as overlap.
            for (LatLng latLng : venueInfo.getBoundLatLngs())
                if(vr.latLngBounds.contains(latLng))
                    return false;

            return  true;

        } catch (Exception ex){
            Log.e(TAG, ex.toString());
        }
        return true;
    }



   /**
    * Same even-odd test as contains, but on a local array, so it leaves the shared latLngPoints
    * untouched.
    */
   private static boolean Bordercontains( double latitude, double longitude, ArrayList<LatLng> boundLatlngs) {

        int i;
        int j;
        boolean result = false;
        LatLng[] latLngPoints = boundLatlngs.toArray(new LatLng[boundLatlngs.size()]);
        for (i = 0, j = latLngPoints.length - 1; i < latLngPoints.length; j = i++)
        {

            if ((latLngPoints[i].longitude > longitude) != (latLngPoints[j].longitude > longitude) &&
                    (latitude < (latLngPoints[j].latitude - latLngPoints[i].latitude) * (longitude - latLngPoints[i].longitude) / (latLngPoints[j].longitude - latLngPoints[i].longitude) + latLngPoints[i].latitude)) {
                result = !result;
            }
        }
        return result;

    }


    /**
     * Reads a whole asset into a UTF-8 string, sizing the buffer from available(). Returns null
     * when the asset cannot be opened or read.
     */
    private static String loadJSONFromAsset(Context context, String assetsFILE) {
        String json = null;
        try {

            InputStream is = context.getAssets().open(assetsFILE);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    /**
     * Stores the elevator list as JSON text under "elevators"; getElevatorInfo reads it back, or
     * returns null when it is absent or unparseable.
     */
    private static void setElevatorInfo(Context context, JSONArray elevatoInfo){
        try{
            savePreferences(context,"elevators", elevatoInfo.toString());

        }
        catch (Exception ex){
            System.err.println(ex);
        }
    }

    private static JSONArray getElevatorInfo(Context context){
        JSONArray elevatoInfo = null;
        try{
            Object elevators = getPreferences(context, "elevators", PREFTYPE_STRING);
            if(elevators!=null)
                elevatoInfo= new JSONArray(String.valueOf(elevators));

        }
        catch (Exception ex){
            System.err.println(ex);
        }
        return elevatoInfo;
    }

    /**
     * Requests a route between two points and floors with method "searchroute". The points go as
     * lat1/lon1 and lat2/lon2, cropenterance as 1 or 0, and wall=1 only when the path options ask
     * to consider walls. The reply is returned as a JSONObject. CustomServerLog is rethrown; any
     * other failure, such as a reply that is not a JSON object, returns an empty object.
     */
    public static JSONObject getDirectionPath(Context context, int venueID, String clientCode, LatLng src, LatLng destination, int sourceFloor, int destinationFloor, boolean cropEntrance, PathOptions pathOptions) throws Exception{

        JSONObject routes =  new JSONObject();

        try{

            String finalCommand= getBaseUrl(context)+API_VARIABLE_POINT;

            HashMap<String, String> searchroute = new HashMap<String, String>();
            searchroute.put("method", "searchroute");
            searchroute.put("id", String.valueOf(venueID));
            searchroute.put("iid", "ida-v1");
            searchroute.put("lat1", String.valueOf(src.latitude));
            searchroute.put("lat2", String.valueOf(destination.latitude));
            searchroute.put("lon1" , String.valueOf(src.longitude));
            searchroute.put("lon2", String.valueOf(destination.longitude));
            searchroute.put("level1", String.valueOf(sourceFloor));
            searchroute.put("level2", String.valueOf(destinationFloor));
            searchroute.put("usestore", "1");
            searchroute.put("lng", Utils.getLanguageParamValueForAPICalls());
            searchroute.put("cropenterance", String.valueOf(cropEntrance ? 1 :0));
            if (pathOptions!=null && pathOptions.isConsiderWall()) {
                searchroute.put("wall", String.valueOf(1));
            }
            String routeVal = performPostSecure(finalCommand, searchroute, clientCode,context);

            routes =  new JSONObject(routeVal);

        }
        catch (Exception ex){
            if(ex instanceof  CustomServerLog)
                throw ex;
        }
        return routes;

    }


    /**
     * Names the first business area on pathFloor whose polygon contains latLng, passing over areas
     * that are not business areas. When a path source and destination are both given and either
     * lies in that area, the name is withheld and "" is returned. No match, or an error, also
     * gives "".
     */
    public static String getMapAreaName(VenueInfo venueInfo, int pathFloor, LatLng latLng, LatLng pathSource, LatLng pathDest){
        try{

            for (MapArea mapArea : venueInfo.getMapAreas()) {

                if(mapArea.getFloor()==pathFloor && contains(latLng.latitude, latLng.longitude , mapArea.getAreaBoundslatlng())){
                    if(mapArea.isBusinessArea()){

                        // dont start/end navigtion with Name in case of path source/destination is in same business area
                        if(pathSource!=null && pathDest!=null){
                            if(contains(pathSource.latitude, pathSource.longitude, mapArea.getAreaBoundslatlng())
                                    || contains(pathDest.latitude, pathDest.longitude, mapArea.getAreaBoundslatlng()))
                                return  "";
                        }

                        return mapArea.getName();
                    }

                }
            }

        }
        catch (Exception ex){
            Log.e(TAG, ex.toString());
        }
        return  "";
    }

    /**
     * Stores the registration id under cloudRegistrationId; getCloudRegistrationId returns it, or
     * "" when it is absent.
     */
    public static  void saveCloudRegistrationId(String registrationId, Context context){
        try{

            savePreferences(context,"cloudRegistrationId", registrationId);

        }
        catch(Exception ex){
            Log.e(TAG, ex.toString());
        }
    }


    public static  String getCloudRegistrationId( Context context){
        String registrationId="";
        try{

            Object object= getPreferences(context,"cloudRegistrationId", PREFTYPE_STRING);

            if(object!=null)
                 registrationId= String.valueOf(object);
        }
        catch(Exception ex){
            Log.e(TAG, ex.toString());
        }
        return  registrationId;
    }

    /**
     * Registers the device with method "signup". The name joins manufacturer, model and SDK level,
     * so manufacturer "Maker", model "Phone1" and SDK 29 give "Maker Phone1 29". The contact
     * fields are sent empty, along with the Wi-Fi MAC text, the registration id, the package name
     * and framework "2". Returns the parsed reply; CustomServerLog is rethrown, and other failures
     * give null.
     */
    public static JSONObject registerDeviceOnCloud(String registrationId, Context context, String authToken) throws Exception{

        JSONObject deviceid= null;

        try{

            String finalCommand= getBaseUrl(context)+API_VARIABLE_POINT;

            String deviceName= Build.MANUFACTURER + " " + Build.MODEL + " " + Build.VERSION.SDK_INT;

            HashMap<String, String> deviceParams = new HashMap<String, String>();
            deviceParams.put("method", "signup");
            deviceParams.put("name", deviceName );
            deviceParams.put("email", "");
            deviceParams.put("phone", "");
            deviceParams.put("org", "");
            deviceParams.put("designation", "");
            deviceParams.put("macaddress", getWifiMACAddress(context));
            deviceParams.put("notificationid", registrationId);
            deviceParams.put("appidentifier", context.getPackageName());
            deviceParams.put("framework", "2");
            deviceParams.put("lng", Utils.getLanguageParamValueForAPICalls());
            String res = performPostSecure(finalCommand, deviceParams, authToken,context);
            deviceid = new JSONObject(res);

        }
        catch(Exception ex){
            if(ex instanceof  CustomServerLog)
                throw ex;

            System.err.println(ex);
        }
        return  deviceid;
    }

    /**
     * Reads the Wi-Fi MAC through WifiManager on API 22 and below, and through the wlan0 interface
     * on later versions. An exception leaves the initial empty string.
     */
    public  static  String getWifiMACAddress(Context context){

        String macAddress = "";
        try{
            if (Build.VERSION.SDK_INT <= 22) {
                WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                manager.isWifiEnabled();
                WifiInfo info = manager.getConnectionInfo();
                macAddress = info.getMacAddress();

            } else {
                macAddress = getWifiMacAddress();
            }
        }
        catch(Exception ex){
            System.err.println(ex);

        }
        return macAddress;

    }

    /**
     * Formats the hardware address of the interface named wlan0 as colon-separated upper-case hex.
     * Formatter prints a negative byte as its unsigned value, so the bytes {0x0A, -1} become
     * "0A:FF". No wlan0, no address, or an exception gives "".
     */
    public static String getWifiMacAddress() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (!intf.getName().equalsIgnoreCase("wlan0")) continue;
                byte[] mac = intf.getHardwareAddress();
                if (mac == null)
                    return "";
                StringBuilder buf = new StringBuilder();
                for (byte aMac : mac) buf.append(String.format("%02X:", aMac));
                if (buf.length() > 0) buf.deleteCharAt(buf.length() - 1);
                return buf.toString();
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * Returns the first map area whose id equals areaId ignoring case, or null.
     */
    protected static MapArea getMapArea(VenueInfo venueInfo, String areaId){

        try{

            for (MapArea mapArea : venueInfo.getMapAreas()) {

                if(mapArea.getAreaId().equalsIgnoreCase(areaId)){
                    return mapArea;
                }
            }
        }
        catch (Exception ex){
            Log.e(TAG, ex.toString());
        }

        return  null;
    }

    /**
     * Matches the floor number taken from iofloor, not the list position, so with floors numbered
     * -1, 0 and 1, mapFloor 0 selects the second entry. A null venue or no match gives null.
     */
    protected static  FloorInfo getCurrentFloorInfo(int mapFloor, VenueInfo venueInfo){

        FloorInfo floorInfo= null;

        if(venueInfo==null)
            return  floorInfo;

        try{
            for(int i=0; i < venueInfo.getFloors().size();i++){
                if(mapFloor==venueInfo.getFloors().get(i).getFloorNumber()){
                    floorInfo= venueInfo.getFloors().get(i);
                    return  floorInfo;
                }
            }
        }
        catch (Exception ex){
            Log.e(TAG,ex.toString());
        }

        return  floorInfo;
    }


    /**
     * Returns the entry name of a resource id, or "" when the id is unknown.
     */
    public static String getResourceNameFromID(Context context, int resourceID) {
        String resourceName= "";
        try{
            resourceName=    context.getResources().getResourceEntryName(resourceID);
        }
        catch (Exception ex){
            Log.e(TAG,ex.toString());
        }

        return resourceName;
    }

    /**
     * getIdentifier returns 0 when no resource has that name and type, so 0 means not found.
     */
    protected static int getResourceIDFromName(Context context, String resourceName, String resourceType) {
        int resourceID= 0;
        try{
            resourceID=    context.getResources().getIdentifier(resourceName, resourceType, context.getPackageName());
        }
        catch (Exception ex){
            Log.e(TAG,ex.toString());
        }

        return resourceID;
    }

    public static String getResourceTypeNameFromID(Context context, int resourceID) {
        String resourceName= "";
        try{
            resourceName=    context.getResources().getResourceTypeName(resourceID);
        }
        catch (Exception ex){
            Log.e(TAG,ex.toString());
        }

        return resourceName;
    }

    /**
     * Case-sensitive substring test, unlike getPOIOverridedBitmap, which lowercases the name:
     * "Elevator A" matches and "elevator a" does not.
     */
    private static boolean isLabelIconThere(String labelName){
        try{
            return  labelName.contains("Elevator") ||
                    labelName.contains("Escalator") ||
                    labelName.contains("Restroom") ||
                    labelName.contains("Information center") ||
                    labelName.contains("Stairs");

        }
        catch (Exception ex){
            System.err.println(ex);
        }

        return  false;
    }

    /**
     * Maps amenity names to the drawables configured in UiSettings, testing in order. "female
     * restroom" is tested before "male restroom" because the first contains the second, so "Female
     * Restroom L2" gets the women's icon. Names that match nothing return null, so callers fall
     * back to icon files. With isDimming the image is redrawn at alpha 100 of 255, about 39
     * percent opacity.
     */
    private static Bitmap  getPOIOverridedBitmap(Context context,String labelName, UiSettings uiSettings, boolean isDimming){
        Bitmap labelBitmap= null;

        try{
            if(labelName.toLowerCase().contains("elevator"))
                labelBitmap = BitmapFactory.decodeResource(context.getResources(), uiSettings.getElevatorIconDrawable());
            else if(labelName.toLowerCase().contains("escalator"))
                labelBitmap = BitmapFactory.decodeResource(context.getResources(), uiSettings.getEscalatorIconDrawable());
            else if(labelName.toLowerCase().contains("female restroom"))
                labelBitmap = BitmapFactory.decodeResource(context.getResources(), uiSettings.getWomensRestroomIconDrawable());
            else if(labelName.toLowerCase().contains("male restroom"))
                labelBitmap = BitmapFactory.decodeResource(context.getResources(), uiSettings.getMensRestroomIconDrawable());
            else if(labelName.toLowerCase().contains("family restroom"))
                labelBitmap = BitmapFactory.decodeResource(context.getResources(), uiSettings.getFamilyRestroomIconDrawable());
            else if(labelName.toLowerCase().contains("handicap restroom"))
                labelBitmap = BitmapFactory.decodeResource(context.getResources(), uiSettings.getHandicapRestroomIconDrawable());
            else if(labelName.toLowerCase().contains("information center"))
                labelBitmap = BitmapFactory.decodeResource(context.getResources(), uiSettings.getInfoCenterIconDrawable());
            else if(labelName.equalsIgnoreCase("Restroom"))
                labelBitmap = BitmapFactory.decodeResource(context.getResources(), uiSettings.getRestroomIconDrawable());
            else if(labelName.toLowerCase().contains("restroom"))
                labelBitmap = BitmapFactory.decodeResource(context.getResources(), uiSettings.getRestroomIconDrawable());
            else if(labelName.equalsIgnoreCase("Stairs"))
                labelBitmap = BitmapFactory.decodeResource(context.getResources(), uiSettings.getStairsIconDrawable());
            else if(labelName.toLowerCase().contains("stairs"))
                labelBitmap = BitmapFactory.decodeResource(context.getResources(),uiSettings. getStairsIconDrawable());

            // Redrawing onto a new ARGB_8888 bitmap through a Paint applies the alpha without
            // changing the decoded resource.
            if (isDimming && labelBitmap!=null) {
                Bitmap finalBitmap = Bitmap.createBitmap(labelBitmap.getWidth(), labelBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(finalBitmap);
                Paint dimPaint = new Paint();
                dimPaint.setAlpha(100);
                canvas.drawBitmap(labelBitmap, 0, 0, dimPaint);
                labelBitmap = finalBitmap;
            }

        }
        catch (Exception ex){
            Log.e(TAG,ex.toString());
        }
        return  labelBitmap;

    }

    /**
     * Loads the downloaded icon for refNo. The fourth flag dims it the way getPOIOverridedBitmap
     * does, and isScaling resizes the result to a square of the selected pin width. A highlighted
     * label with no file gets the generic red pin drawable; any other label with no file returns
     * null.
     */
    private static Bitmap getIconLabelBitmap(Context context, int refNo, LabelInfo labelInfo, boolean isFooding, boolean isScaling) {

        Bitmap iconBitmap=null;
        try{

            ContextWrapper cw = new ContextWrapper(context);
            File rootPath = cw.getDir("Syronix", Context.MODE_PRIVATE);

            if (rootPath != null && !rootPath.exists())
                return null;
            // highlighted labels use the pin image when it exists

            File imgFile = new File(rootPath,  refNo + ".png");
            // Highlighted labels prefer <refNo>_pin.png and fall back to <refNo>.png, both in the
            // app_Syronix directory.
            if(isLabelHighlighted(labelInfo)){
                imgFile= new File(rootPath,  refNo + "_pin.png");

                if(!imgFile.exists())
                    imgFile= new File(rootPath,  refNo + ".png");
            }

            if(imgFile.exists()){
                FileInputStream iconStream = new FileInputStream(imgFile);
                try {
                    iconBitmap= BitmapFactory.decodeStream(iconStream);
                } finally {
                    iconStream.close();
                }
            }

            // Only highlighted labels fall back to the built-in pin, so a plain label with no file
            // can still fall through to text.
            if(iconBitmap==null)
                if(isLabelHighlighted(labelInfo)){
                    iconBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_generic_red_thick);
                }
            if (isFooding && iconBitmap!=null) {
                Bitmap finalBitmap = Bitmap.createBitmap(iconBitmap.getWidth(), iconBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(finalBitmap);
                Paint dimPaint = new Paint();
                dimPaint.setAlpha(100);
                canvas.drawBitmap(iconBitmap, 0, 0, dimPaint);
                if(isScaling)
                    iconBitmap=   Bitmap.createScaledBitmap(finalBitmap, getSelectedPinWidthBasedOnScreenDensity(context), getSelectedPinWidthBasedOnScreenDensity(context), true);
                else
                    iconBitmap = finalBitmap;
            }
            else if(isScaling && iconBitmap!=null){
                iconBitmap=   Bitmap.createScaledBitmap(iconBitmap, getSelectedPinWidthBasedOnScreenDensity(context), getSelectedPinWidthBasedOnScreenDensity(context), true);
            }
        } catch(Exception ex){
            Log.e(TAG, ex.toString());

        }

        return  iconBitmap;

    }
    /**
     * Custom-icon counterpart of getIconLabelBitmap. It returns null when no file exists, which
     * lets callers try getIconLabelBitmap next.
     */
    private static Bitmap getCustomIconLabelBitmap(Context context, int refNo, LabelInfo labelInfo, boolean isFooding, boolean isScaling) {

        Bitmap iconBitmap=null;
        try{

            ContextWrapper cw = new ContextWrapper(context);
            // Custom icons live in the app_SyronixPOI directory under the same file-naming rule;
            // there is no drawable fallback here.
            File rootPath = cw.getDir("SyronixPOI", Context.MODE_PRIVATE);

            if (rootPath != null && !rootPath.exists())
                return null;
            // highlighted labels use the pin image when it exists

            File imgFile = new File(rootPath,  refNo + ".png");
            if(isLabelHighlighted(labelInfo)){
                imgFile= new File(rootPath,  refNo + "_pin.png");

                if(!imgFile.exists())
                    imgFile= new File(rootPath,  refNo + ".png");
            }

            if(imgFile.exists()){
                FileInputStream iconStream = new FileInputStream(imgFile);
                try {
                    iconBitmap= BitmapFactory.decodeStream(iconStream);
                } finally {
                    iconStream.close();
                }
            }


            if (isFooding && iconBitmap!=null) {
                Bitmap finalBitmap = Bitmap.createBitmap(iconBitmap.getWidth(), iconBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(finalBitmap);
                Paint dimPaint = new Paint();
                dimPaint.setAlpha(100);
                canvas.drawBitmap(iconBitmap, 0, 0, dimPaint);
                if(isScaling)
                    iconBitmap=   Bitmap.createScaledBitmap(finalBitmap, getSelectedPinWidthBasedOnScreenDensity(context), getSelectedPinWidthBasedOnScreenDensity(context), true);
                else
                    iconBitmap = finalBitmap;
            }
            else if(isScaling && iconBitmap!=null){
                iconBitmap=   Bitmap.createScaledBitmap(iconBitmap, getSelectedPinWidthBasedOnScreenDensity(context), getSelectedPinWidthBasedOnScreenDensity(context), true);
            }
        } catch(Exception ex){
            Log.e(TAG, ex.toString());

        }

        return  iconBitmap;

    }

    /**
     * Loads the single pin shared by every unlabelled POI, named from the fixed refNo with the
     * _pin suffix in the label icon directory. When that file is absent it uses the generic red
     * pin drawable. The result is scaled to the selected pin width when isScaling is true.
     */
    protected static Bitmap getCustomIconUnLabelBitmap(Context context,  boolean isScaling) {

        Bitmap iconBitmap=null;
        try{

            ContextWrapper cw = new ContextWrapper(context);
            File rootPath = cw.getDir("Syronix", Context.MODE_PRIVATE);

            if (rootPath != null && !rootPath.exists())
                return null;

            int refNo= -11111;
            File imgFile = new File(rootPath,  refNo + "_pin.png");


            if(imgFile.exists()){
                FileInputStream iconStream = new FileInputStream(imgFile);
                try {
                    iconBitmap= BitmapFactory.decodeStream(iconStream);
                } finally {
                    iconStream.close();
                }
            }
            else{
                iconBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_generic_red_thick);
            }


            if(isScaling && iconBitmap!=null){
                iconBitmap=   Bitmap.createScaledBitmap(iconBitmap, getSelectedPinWidthBasedOnScreenDensity(context), getSelectedPinWidthBasedOnScreenDensity(context), true);
            }
        } catch(Exception ex){
            Log.e(TAG, ex.toString());

        }


        return  iconBitmap;

    }

    /**
     * Maps exact screen densities to an icon width, so 1.5 gives 29; densities without a case,
     * such as 2.625, keep the default 57.
     */
    private static int getIconWidthBasedOnScreenDensity(Context context){
        int iconWidth = 57;

        try{

            float screenDensity = context.getResources().getDisplayMetrics().density;
            if (screenDensity==0.75){
                iconWidth = 14;
            }

            if (screenDensity== (float) 1.0){
                iconWidth = 19;
            }

            if (screenDensity== (float) 1.5){
                iconWidth = 29;
            }

            if (screenDensity== (float) 2.0){
                iconWidth = 38;
            }

            if (screenDensity== (float) 3.0){
                iconWidth = 57;
            }

        }
        catch (Exception ex){
            Log.e(TAG,ex.toString());
        }

        return iconWidth;
    }

    /**
     * Width used by every isScaling resize, matched on exact densities: 2.0 gives 101, 4.0 gives
     * 135, and unlisted values such as 1.75 or 2.625 keep 100. The compared values are exact in
     * binary, so comparing the float density with these doubles works.
     */
    private static int getSelectedPinWidthBasedOnScreenDensity(Context context){
        int iconWidth = 100;

        try{

            float screenDensity = context.getResources().getDisplayMetrics().density;
            if (screenDensity== 0.75){
                iconWidth = 65;
            }

            if (screenDensity== 1.0){
                iconWidth = 72;
            }

            if (screenDensity== 1.5){
                iconWidth = 84;
            }

            if (screenDensity== 2.0){
                iconWidth = 101;
            }

            if (screenDensity== 3.0){
                iconWidth = 125;
            }

            if (screenDensity== 4.0){
                iconWidth = 135;
            }
        }
        catch (Exception ex){
            Log.e(TAG,ex.toString());
        }

        return iconWidth;
    }


    /**
     * Returns the base URL that request builders append endpoint.php to. The built-in endpoints
     * end with a slash, so a meta-data value must too for the script name to join correctly. If
     * reading the package info fails, "" is returned and requests target the bare script name.
     */
    protected static String getBaseUrl(Context context){

        String url="";
        try {
            // The manifest meta-data com.syronix.API_BASE_URL, when present, replaces the endpoint
            // that UrlCode picks.
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (metaData != null && metaData.containsKey("com.syronix.API_BASE_URL"))
                return metaData.getString("com.syronix.API_BASE_URL");

            switch (UrlCode){
                case 1:
                    url= API_ENDPOINT_DEV;
                    break;
                case 2:
                    url= API_ENDPOINT_STAGE;
                    break;
                case 0:
                default:
                    url= API_ENDPOINT_LIVE;
                    break;

            }
        }catch (Exception ex){
            Log.e(TAG,ex.toString());
        }

        return url;
    }


    /**
     * Upserts the venue's version in the JSON array under CurrentApiVersion. Every entry with the
     * venue id is updated, and a new {venueId, CurrentApiVersion} entry is appended when none
     * exists.
     */
    public static void saveApiVersion(Context context, int venueID, int version){
        try{

            JSONArray selectedVenue=  null;
            Object object= getPreferences( context, "CurrentApiVersion", PREFTYPE_STRING);

            if(object==null)
                selectedVenue= new JSONArray();
            else
                selectedVenue = new JSONArray(String.valueOf(object));

            boolean venuefound= false;
            for (int i=0 ; i<selectedVenue.length(); i++){

                if(selectedVenue.getJSONObject(i).getInt("venueId")==venueID){
                    selectedVenue.getJSONObject(i).put("CurrentApiVersion",version);
                    venuefound = true;
                }
            }

            if(!venuefound){
                JSONObject venueVersion= new JSONObject();
                venueVersion.put("venueId",venueID);
                venueVersion.put("CurrentApiVersion",version);
                selectedVenue.put(venueVersion);
            }

            savePreferences(context,"CurrentApiVersion",   selectedVenue.toString());

        }
        catch (Exception ex){
            System.err.println(ex);
        }

    }

    /**
     * Returns the version from the first matching entry, or -99 when nothing is stored, the venue
     * is absent, or parsing fails.
     */
    public static int getApiVersion(Context context, int venueID){
        try{

            JSONArray selectedVenue=  null;
            Object object= getPreferences( context, "CurrentApiVersion", PREFTYPE_STRING);

            if(object==null)
               return  -99;
            else
                selectedVenue = new JSONArray(String.valueOf(object));

            for (int i=0 ; i<selectedVenue.length(); i++){

                if(selectedVenue.getJSONObject(i).getInt("venueId")==venueID)
                    return selectedVenue.getJSONObject(i).getInt("CurrentApiVersion");

            }


        }
        catch (Exception ex){
            System.err.println(ex);
        }
        return  -99;
    }

    /**
     * Upserts the venue's flag the same way saveApiVersion upserts its version.
     */
    public static void saveApiDataChangedValue(Context context, int venueID, boolean isApiDataChanged){
        try{
            JSONArray apiDataChanged=  null;
            // The flags are stored as a JSON array of {venueId, isApiDataChanged} objects under a
            // key of the same name.
            Object object= getPreferences( context, "isApiDataChanged", PREFTYPE_STRING);

            if(object==null)
                apiDataChanged= new JSONArray();
            else
                apiDataChanged = new JSONArray(String.valueOf(object));

            boolean venuefound= false;
            for (int i=0 ; i<apiDataChanged.length(); i++){

                if(apiDataChanged.getJSONObject(i).getInt("venueId")==venueID){
                    apiDataChanged.getJSONObject(i).put("isApiDataChanged",isApiDataChanged);
                    venuefound = true;
                }
            }

            if(!venuefound){
                JSONObject venueVersion= new JSONObject();
                venueVersion.put("venueId",venueID);
                venueVersion.put("isApiDataChanged",isApiDataChanged);
                apiDataChanged.put(venueVersion);
            }

            savePreferences(context,"isApiDataChanged",   apiDataChanged.toString());

        }
        catch (Exception ex){
            System.err.println(ex);
        }
    }

    /**
     * Returns the flag of the first matching venue, or false when nothing is stored, the venue is
     * absent, or the stored text fails to parse.
     */
    public static boolean isApiDataChanged(Context context, int venueID){
        try{

            JSONArray apiDataChanged=  null;
            Object object= getPreferences( context, "isApiDataChanged", PREFTYPE_STRING);

            if(object==null)
                return  false;
            else
                apiDataChanged = new JSONArray(String.valueOf(object));

            for (int i=0 ; i<apiDataChanged.length(); i++){

                if(apiDataChanged.getJSONObject(i).getInt("venueId")==venueID)
                    return apiDataChanged.getJSONObject(i).getBoolean("isApiDataChanged");

            }


        }
        catch (Exception ex){
            System.err.println(ex);
        }
        return false;

    }

    /**
     * True while any POI is highlighted, which is the same condition under which getBitmapForLabel
     * and prepareLabelForRendering dim the other labels.
     */
    protected static boolean isHighlightingPOIs(){
        try{
            if(highlightedPOIs!=null && highlightedPOIs.values().size()>0)
                return  true;
        }catch (Exception ex){
            Log.e(TAG,ex.toString());
        }
        return  false;
    }
}
