/*
 * Runs one venue search in the background and delivers a sorted list of SearchPOI results to a
 * listener. onPreExecute notifies the listener. doInBackground builds a GET URL from the
 * manifest-chosen base endpoint, the search text, the venue id and the language, then fetches the
 * JSON. Each feature becomes a SearchPOI; duplicates are dropped and the list is sorted.
 * onPostExecute hands the list to the listener. Per-feature parsing state lives in instance fields
 * that getPOIFromJSON resets and fills and getResultText then reads, so features must be handled
 * one at a time in that order. The endpoint choice is static and each constructor rewrites it.
 */
package com.syronix.search;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.syronix.common.Utils;
import com.syronix.listeners.SyronixSearchListener;
import com.syronix.models.MapArea;
import com.syronix.models.SearchPOI;
import com.syronix.models.VenueInfo;
import com.syronix.ui.MapHelper;

import java.net.URLEncoder;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The search inputs come from the constructor rather than from execute arguments. The result type
 * is the POI list that onPostExecute passes to the listener.
 */
public class SyronixSearchTask extends AsyncTask<String, Void, ArrayList<SearchPOI>> {
    /**
     * These values overlap the ORIGIN_* values below (0 to 3), and both kinds are written to
     * searchOrigin. getPOIFromJSON assigns only the restroom, info desk and ATM values, from a
     * feature's attrs-tags property.
     */
    private final static int AMENITY_POI_TYPE_RESTROOM = 0;
    private final static int AMENITY_POI_TYPE_INFO_DESK = 1;
    private final static int AMENITY_POI_TYPE_ATM = 2;
    private final static int AMENITY_POI_TYPE_CAFE = 3;

    private final static String TAG = "SyronixSearchTask";

    /**
     * Set in searchOrigin from a feature's "origin" property. Only ORIGIN_STORE_MATCH is tested
     * later, in getResultText, where it switches the label to the area name.
     */
    private final static int ORIGIN_BRAND_MATCH = 0;
    private final static int ORIGIN_CATEGORY_MATCH = 1;
    private final static int ORIGIN_BRAND_OR_CATEGORY_MATCH = 2;
    private final static int ORIGIN_STORE_MATCH = 3;

    // URL Builder
    private static final String API_VARIABLE_POINT = "endpoint.php?";

    /**
     * getBaseUrl picks among these by UrlCode: 1 picks dev, 2 picks stage, and any other value
     * picks live. Each ends with a slash because doInBackground appends the endpoint file name
     * directly.
     */
    private static final String API_ENDPOINT_LIVE = "https://api.indoor-maps.example/v16/bin/";
    private static final String API_ENDPOINT_DEV = "https://api.indoor-maps.example/dev/bin/";
    private static final String API_ENDPOINT_STAGE = "https://api.indoor-maps.example/stage/bin/";
    /**
     * Static, so every task shares it. initializeMetadataValues sets it from the FLAVOR meta-data:
     * dev or an unknown flavor gives 1, stage gives 2, and prod or no flavor key gives 3.
     */
    private static int UrlCode = 1;
    /**
     * The manifest meta-data com.syronix.API_BASE_URL, read with UrlCode; when set it replaces the
     * endpoint that UrlCode picks.
     */
    private static String apiBaseUrl = null;

    /**
     * Used to read manifest meta-data, by MapHelper.performGet, and to look up the user's last
     * known location for sorting.
     */
    private Context context;
    private String searchText = "";

    /**
     * Reset to -1 for each parsed feature, which may then set it. It then holds an ORIGIN_* or
     * AMENITY_* value from that feature, and getResultText compares it against 3.
     */
    private int searchOrigin = -1;

    /**
     * Chooses the amenities= query over q=. It also makes the result label come from attrs-title
     * instead of getResultText.
     */
    private boolean isAnimitiy;
    private String searchItem;
    private ArrayList<MapArea> mapAreas;
    private SyronixSearchListener searchListener;

    private int venueID;
    private String authToken;
    private JSONObject lastKnownLocation;
    /**
     * Its venue object supplies the "buildings" array, whose bound polygons getUserBuilding tests
     * the user's position against.
     */
    private VenueInfo venueInfo;

    /**
     * Both are replaced for each parsed feature. The brands array holds the feature's brands
     * sorted in natural String order, so the brand loops in getResultText meet them
     * alphabetically.
     */
    private JSONArray poiCategoriesArray = new JSONArray();
    private JSONArray poiBrandsArray = new JSONArray();

    /**
     * Each holds the entries of one _match array joined with a trailing comma, e.g.
     * ["Alpha","Beta"] becomes "Alpha,Beta,". String.split drops the trailing empty piece, so
     * splitting on commas gives back ["Alpha","Beta"].
     */
    private String storeMatchString = "";
    private String descriptionMatchString = "";
    private String categoryMatchString = "";
    private String brandMatchString = "";

    /**
     * Counts how many of the four _match keys the last feature with a _match object had. A feature
     * without _match leaves the previous feature's count in place.
     */
    private int totalMatchCount = 0;
    /**
     * Sent as the searchzone parameter, exactly as given, whenever it is not blank.
     */
    private String searchZone = "";

    /**
     * Leaves searchZone as the empty string, so no searchzone parameter is sent. Like the other
     * constructor, it rewrites the shared static endpoint state through initializeMetadataValues.
     */
    public SyronixSearchTask(String text, boolean animitiysearch, ArrayList<MapArea> mapAreas, Context context, SyronixSearchListener searchListener, int venueId, String token, JSONObject lastknownlocation, VenueInfo venue) {
        this.searchItem = text;
        this.mapAreas = mapAreas;
        this.isAnimitiy = animitiysearch;
        this.searchListener = searchListener;
        this.venueID = venueId;
        this.authToken = token;
        this.lastKnownLocation = lastknownlocation;
        this.venueInfo = venue;
        this.context = context;
        initializeMetadataValues(context);
    }

    /**
     * Adds a search zone. It is normalised so that doInBackground can trim it without a null
     * check.
     */
    public SyronixSearchTask(String text, boolean animitiysearch, ArrayList<MapArea> mapAreas, Context context, SyronixSearchListener searchListener, int venueId, String token, JSONObject lastknownlocation, VenueInfo venue, String searchzone) {
        this.searchItem = text;
        this.mapAreas = mapAreas;
        this.isAnimitiy = animitiysearch;
        this.searchListener = searchListener;
        this.venueID = venueId;
        this.authToken = token;
        this.lastKnownLocation = lastknownlocation;
        this.venueInfo = venue;
        this.context = context;
        this.searchZone = searchzone;

        // A null zone would make the trim in doInBackground throw and end the whole search with an
        // empty list.
        if(this.searchZone == null) {
            this.searchZone = "";
        }
        initializeMetadataValues(context);
    }

    /**
     * Runs on the UI thread before doInBackground. Listener exceptions are logged so they cannot
     * stop the task from starting.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        try {
            if (searchListener != null)
                searchListener.onSearchStarted();
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
    }

    @Override
    protected ArrayList<SearchPOI> doInBackground(String... params) {
        // Returned as it stands on every failure path, so the listener receives a list rather than
        // null.
        ArrayList<SearchPOI> poiList = new ArrayList<>();
        try {
            String url = getBaseUrl() + API_VARIABLE_POINT;

            // Amenity searches send the text as amenities=, other searches send it as q=. The
            // trimmed text is appended URL-encoded, followed by the venue id and the language code.
            if (this.isAnimitiy) {
                // For example, "coffee shop " in venue 12 with language "en" yields base +
                // "endpoint.php?method=search&q=coffee+shop&id=12&lng=en", since URLEncoder turns
                // the space into "+".
                url += "method=search&amenities=" + URLEncoder.encode(this.searchItem.trim(), "UTF-8") + "&id=" + venueID + "&lng=" + Utils.getLanguageParamValueForAPICalls();
            } else {
                url += "method=search&q=" + URLEncoder.encode(this.searchItem.trim(), "UTF-8") + "&id=" + venueID + "&lng=" + Utils.getLanguageParamValueForAPICalls();
            }

            // Adding searchzone information in URL
            if(!this.searchZone.trim().equalsIgnoreCase("")) {
                url += "&searchzone=" + this.searchZone;
            }

            // The token and context are passed through to MapHelper. A null body throws at the
            // checks below, and the outer catch then returns the empty list.
            String resultString = MapHelper.performGet(url, this.authToken, this.context);
            try {
                // Bodies that are empty, or an empty JSON array with or without a leading CRLF,
                // are not parsed and leave the list empty. Any other body that is not a JSON
                // object throws, and the inner catch leaves the list empty.
                if (!resultString.isEmpty() && !resultString.equalsIgnoreCase("") && !resultString.equalsIgnoreCase("[]") && !resultString.equalsIgnoreCase("\r\n[]")) {
                    JSONObject resultObj = new JSONObject(resultString);
                    if (resultObj.has("features")) {

                        // Each feature carries geometry and properties objects, read in
                        // getPOIFromJSON.
                        JSONArray featuresAry = resultObj.getJSONArray("features");
                        for (int i = 0; i < featuresAry.length(); i++) {
                            // Checked once per feature, so cancel() stops parsing early. AsyncTask
                            // calls onCancelled instead of onPostExecute after cancellation, so
                            // this empty list does not reach the listener.
                            if (this.isCancelled()) {
                                return new ArrayList<>();
                            } else {
                                JSONObject facilObj = featuresAry.getJSONObject(i);
                                // getPOIFromJSON returns null when any required field is missing
                                // or the area cannot be resolved. Such features and those with
                                // neither area nor point are skipped.
                                SearchPOI poi = getPOIFromJSON(facilObj, this.searchItem, this.mapAreas, this.isAnimitiy);
                                if (poi == null || (poi.getArea() == null && poi.getPoint() == null))
                                    continue;
                                // The first POI kept for a place wins; later duplicates as defined
                                // by isStoreAdded are dropped.
                                if (!isStoreAdded(poi, poiList)) {
                                    poiList.add(poi);
                                }
                            }
                        }

                        // Sorting The POI List
                        final int finalUserBuilding = getUserBuilding(this.venueInfo, MapHelper.getLastKnownLocation(this.context, this.venueID));
                        // Orders by these keys in turn: POIs in the user's building first, stores
                        // (isStore 1) before others, area names matching the search text first,
                        // then area name, then POI name. For example, with the user in building 5,
                        // a POI in building 5 scores 1, another scores -1, and it sorts first.
                        Collections.sort(poiList, new Comparator<SearchPOI>() {
                            @Override
                            public int compare(SearchPOI ps1, SearchPOI ps2) {
                                try {
                                    // For Sorting Mixed Characters (English + Chinese)
                                    Collator zhCN = Collator.getInstance(Locale.US);

                                    // Building Sort
                                    if (getBuildingMatch(ps1, finalUserBuilding) == getBuildingMatch(ps2, finalUserBuilding)) {
                                        // Attached Store Sort
                                        if (ps1.getIsStore() == ps2.getIsStore()) {
                                            // Brand Name Sort
                                            int m1 = getMatchingBrandNameInPOI(ps1, searchItem);
                                            int m2 = getMatchingBrandNameInPOI(ps2, searchItem);

                                            // getMatchingBrandNameInPOI returns 1 or 0, so a
                                            // higher value, meaning an area name that matches the
                                            // search text, sorts earlier.
                                            if (m1 == m2) {
                                                // Area Name Sort
                                                if (ps1.getArea().getName().equalsIgnoreCase(ps2.getArea().getName())) {
                                                    // Alphabetical Sort
                                                    return zhCN.compare(ps1.getPoiName(), ps2.getPoiName());
                                                } else {
                                                    return zhCN.compare(ps1.getArea().getName(), ps2.getArea().getName());
                                                }
                                            } else if (m1 > m2) {
                                                return -1;
                                            } else {
                                                return 1;
                                            }
                                        } else if (ps1.getIsStore() > ps2.getIsStore()) {
                                            return -1;
                                        } else {
                                            return 1;
                                        }
                                    } else if (getBuildingMatch(ps1, finalUserBuilding) > getBuildingMatch(ps2, finalUserBuilding)) {
                                        return -1;
                                    } else {
                                        return 1;
                                    }
                                } catch (Exception ex) {
                                    Log.e(TAG, ex.toString());
                                }

                                return 0;
                            }
                        });
                    }
                }
            } catch (Exception ex) {
                Log.e(TAG, ex.toString());
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
        return poiList;
    }

    /**
     * Returns 1 when the POI's building id equals the user's building and -1 otherwise. When the
     * user's building is unknown (0), every POI gets 0 and this sort key ties.
     */
    private int getBuildingMatch(SearchPOI poi, int userBuilding) {

        if (userBuilding != 0) {
            if(poi.getBuildingID() == userBuilding) {
                return 1;
            }
            return -1;
        }
        return 0;
    }

    /**
     * Reads the latitude and longitude from the location object and tests them against each venue
     * building's bound polygon. It returns the first containing building's id. It returns 0 when
     * either argument is null, when no building contains the point, or when any parse error
     * occurs, including one in a building before the matching one.
     */
    private int getUserBuilding(VenueInfo venueInfo, JSONObject nodeObj) {
        int buildingId = 0;
        if(venueInfo != null && nodeObj != null) {
            LatLng myLatLng = null;
            try {
                myLatLng = new LatLng(nodeObj.getDouble("latitude"), nodeObj.getDouble("longitude"));

                // Making Bound Coordinates Array List
                JSONArray buildingsArray = null;

                // Checking Buildings Object
                if (venueInfo.getVenueObject().has("buildings")) {
                    buildingsArray = venueInfo.getVenueObject().getJSONArray("buildings");
                }

                // Iterate over Buildings
                if(buildingsArray != null && buildingsArray.length()> 0) {
                    for(int i = 0; i< buildingsArray.length(); i++) {
                        ArrayList<LatLng> lalangs = new ArrayList<>();
                        JSONObject buildingObj = buildingsArray.getJSONObject(i);
                        JSONArray boundsArray = buildingObj.getJSONArray("bound");
                        for(int j = 0; j< boundsArray.length(); j++) {
                            // Each bound entry is a [latitude, longitude] pair, the reverse of the
                            // GeoJSON order read in getPOIFromJSON.
                            lalangs.add(new LatLng(boundsArray.getJSONArray(j).getDouble(0), boundsArray.getJSONArray(j).getDouble(1)));
                        }

                        if(Bordercontains(myLatLng.latitude, myLatLng.longitude, lalangs)) {
                            return buildingObj.getInt("id");
                        }
                    }
                }
            } catch (Exception ex) {
                Log.e(TAG, ex.toString());
            }
        }
        return buildingId;
    }

    /**
     * Runs on the UI thread and passes the untrimmed search text so the listener can match results
     * to its query. Listener exceptions are logged.
     */
    @Override
    protected void onPostExecute(ArrayList<SearchPOI> poiList) {
        super.onPostExecute(poiList);
        try {
            if (searchListener != null) {
                searchListener.onSearchCompleted(poiList, this.searchItem);
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
    }

    // Ray-casting point-in-polygon test; x is the latitude, y the longitude.
    private static boolean Bordercontains(double x, double y, ArrayList<LatLng> points)
    {
        int sides = points.size();
        int j = sides - 1 ;
        boolean pointStatus1 = false;
        boolean pointStatus2;
        for(int i = 0; i < sides; i++) {
            pointStatus2 = (points.get(i).longitude > y) ;
            if(pointStatus2 != (points.get(j).longitude > y)){
                // The straddle test above guarantees the two longitudes differ, so this division
                // never divides by zero.
                if(x < (points.get(j).latitude - points.get(i).latitude) * (y - points.get(i).longitude) / (points.get(j).longitude - points.get(i).longitude) + points.get(i).latitude) {
                    pointStatus1 = !pointStatus1;
                }
            }
            j = i;
        }

        return pointStatus1 ;
    }


    // *******************************
    // JSON Parser Method
    // *******************************
    private int getMatchingBrandNameInPOI(SearchPOI poi, String searchText) {
        // Compares the search text with the POI's area name, not its brands. It returns 1 when
        // either lower-cased string contains the other, e.g. "alpha" and "Alpha Outlet". Only the
        // search text is trimmed on the first test. Exceptions give 0.
        int m1 = 0;
        try {
            if (searchText.toLowerCase().trim().contains(poi.getArea().getName().toLowerCase()) || poi.getArea().getName().toLowerCase().trim().contains(searchText.toLowerCase().trim())) {
                m1 = 1;
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
        return m1;
    }

    /**
     * Resets the shared per-feature fields, then reads geometry, origin or amenity tag,
     * categories, building id, level name, brands and _match data. It resolves the area and sets
     * the result label. Any missing required key (geometry, properties, area for non-amenities,
     * attrs-title for amenity searches) throws and yields null.
     */
    private SearchPOI getPOIFromJSON(JSONObject facilObj, String searchItem, ArrayList<MapArea> mapAreas, boolean isAnimitiy) {
        SearchPOI poi = null;
        try {
            MapArea poiArea = null;
            poi = new SearchPOI();
            // These resets are needed because the fields outlive each call. The match strings grow
            // with +=, so without clearing they would pile up across features.
            this.searchText = searchItem.trim();
            this.searchOrigin = -1;
            this.storeMatchString = "";
            this.descriptionMatchString = "";
            this.categoryMatchString = "";
            this.brandMatchString = "";
            this.poiCategoriesArray = new JSONArray();
            this.poiBrandsArray = new JSONArray();

            // Getting geometry Object
            JSONObject geometry = facilObj.getJSONObject("geometry");

            // Detecting Type Of Facility
            if (geometry.getString("type").equalsIgnoreCase("point")) {
                JSONArray coords = geometry.getJSONArray("coordinates");
                // GeoJSON stores [longitude, latitude], hence index 1 first. Non-point geometries
                // leave the point null and are turned into stores further down.
                poi.setPoint(new LatLng(coords.getDouble(1), coords.getDouble(0)));
            }

            // Getting Facility Properties
            JSONObject properties = facilObj.getJSONObject("properties");

            // Checking for Category or Brand Match
            if (properties.has("origin")) {
                // poi.setSearchOrigin uses its own numbering, separate from searchOrigin: 1 for
                // store, 2 for category, and 3 for brand or brand_or_category matches. An
                // unrecognised origin leaves searchOrigin at -1 and isStore unset.
                if (properties.getString("origin").equalsIgnoreCase("brand_match")) {
                    this.searchOrigin = ORIGIN_BRAND_MATCH;
                    poi.setIsStore(0);
                    poi.setSearchOrigin(3);
                } else if (properties.getString("origin").equalsIgnoreCase("store_match")) {
                    this.searchOrigin = ORIGIN_STORE_MATCH;
                    poi.setIsStore(1);
                    poi.setSearchOrigin(1);
                } else if (properties.getString("origin").equalsIgnoreCase("brand_or_category_match")) {
                    this.searchOrigin = ORIGIN_BRAND_OR_CATEGORY_MATCH;
                    poi.setIsStore(0);
                    poi.setSearchOrigin(3);
                } else if (properties.getString("origin").equalsIgnoreCase("category_match")) {
                    this.searchOrigin = ORIGIN_CATEGORY_MATCH;
                    poi.setIsStore(0);
                    poi.setSearchOrigin(2);
                }
            } else if (properties.has("attrs-tags")) {
                poi.setIsStore(0);
                poi.setIsAmenity(true);
                if (properties.getString("attrs-tags").equalsIgnoreCase("Info_Desk")) {
                    this.searchOrigin = AMENITY_POI_TYPE_INFO_DESK;
                } else if (properties.getString("attrs-tags").equalsIgnoreCase("atm")) {
                    this.searchOrigin = AMENITY_POI_TYPE_ATM;
                } else if (properties.getString("attrs-tags").equalsIgnoreCase("Restroom")) {
                    this.searchOrigin = AMENITY_POI_TYPE_RESTROOM;
                }
            }

            // Getting Categories from Response
            if (properties.has("categories")) {
                this.poiCategoriesArray = new JSONArray();
                // Used as the fallback category list by getResultText. Without this key the fresh
                // empty array from the reset stays.
                this.poiCategoriesArray = properties.getJSONArray("categories");
            }

            // Getting MapID
            if (properties.has("mapid")) {
                poi.setBuildingID(properties.getInt("mapid"));
            }

            // Getting Level Name
            if (properties.has("leveldesc")) {
                poi.setFloorName(properties.getString("leveldesc"));
            }

            // Getting Brands from Response
            if (properties.has("brands")) {

                // Making Brand Model Array
                JSONArray brands = properties.getJSONArray("brands");
                List<String> brandArrayList = new ArrayList<>();
                for (int i = 0; i < brands.length(); i++) {
                    brandArrayList.add(brands.getString(i));
                }
                // Natural String order is case-sensitive, so uppercase names sort before lowercase
                // ones.
                Collections.sort(brandArrayList);
                this.poiBrandsArray = new JSONArray();
                this.poiBrandsArray = new JSONArray(brandArrayList);
            }

            // Checking for matched fields in the service response
            if (properties.has("_match")) {
                // Keys are dotted property paths naming which fields matched the search. Each key
                // present counts as one match source.
                JSONObject matchObject = properties.getJSONObject("_match");

                int matchSources = 0;
                if (matchObject.has("properties.attrs-store")) {
                    matchSources++;
                    JSONArray storeAry = matchObject.getJSONArray("properties.attrs-store");
                    for (int i = 0; i < storeAry.length(); i++) {
                        // For example, ["Alpha","Beta"] appends "Alpha,Beta," to storeMatchString.
                        storeMatchString += (storeAry.getString(i) + ",");
                    }
                }

                if (matchObject.has("properties.attrs-store_description")) {
                    matchSources++;
                    JSONArray sd = matchObject.getJSONArray("properties.attrs-store_description");
                    for (int i = 0; i < sd.length(); i++) {
                        descriptionMatchString += (sd.getString(i) + ",");
                    }
                }

                if (matchObject.has("properties.attrs-category")) {
                    matchSources++;
                    JSONArray catAry = matchObject.getJSONArray("properties.attrs-category");
                    for (int i = 0; i < catAry.length(); i++) {
                        categoryMatchString += (catAry.getString(i) + ",");
                    }
                }

                if (matchObject.has("properties.brands")) {
                    JSONArray brandsAry = matchObject.getJSONArray("properties.brands");

                    // Making Brand Model Array
                    List<String> brandArrayList = new ArrayList<>();
                    for (int i = 0; i < brandsAry.length(); i++) {
                        brandArrayList.add(brandsAry.getString(i));
                    }
                    // Sorted like poiBrandsArray, so the first matched brand in getResultText is
                    // the alphabetically first one.
                    Collections.sort(brandArrayList);
                    JSONArray sbrands = new JSONArray();
                    sbrands = new JSONArray(brandArrayList);

                    for (int i = 0; i < sbrands.length(); i++) {
                        brandMatchString += (sbrands.getString(i) + ",");
                    }
                    matchSources++;
                }

                this.totalMatchCount = matchSources;
            }

            // Making Area Object
            if (properties.has("IID")) {
                // Looked up case-insensitively in the supplied map areas. A store object's nested
                // IID is used only when there is no top-level IID.
                poiArea = getAreaById(properties.getString("IID"), mapAreas);
            } else if (properties.has("store")) {
                poiArea = getAreaById(properties.getJSONObject("store").getString("IID"), mapAreas);
            }

            // Amenities may lack a known area and get a blank MapArea. Any other feature throws
            // here, so getPOIFromJSON returns null and doInBackground skips it.
            if (poiArea == null) {
                if (properties.has("attrs-tags")) {
                    poiArea = new MapArea();
                } else {
                    throw new Exception("Area is not defined");
                }
            }

            poi.setArea(poiArea);

            // POIs without a point are treated as stores
            if (poi.getPoint() == null) {
                // This overrides any origin read earlier. A polygon feature that arrived as a
                // category match is therefore labelled as a store by getResultText.
                this.searchOrigin = ORIGIN_STORE_MATCH;
                poi.setIsStore(1);
            }

            // Amenity searches use attrs-title as both label and POI name. A missing title throws
            // and drops the feature.
            if (!isAnimitiy) {
                String resultText = getResultText(poi, searchItem, facilObj);
                poi.setResultText(resultText);
            } else {
                poi.setResultText(properties.getString("attrs-title"));
                poi.setPoiName(poi.getResultText());
            }
        } catch (Exception ex) {
            poi = null;
            Log.e(TAG, ex.toString());
        }
        return poi;
    }

    // *******************************
    // Validation Methods
    // *******************************
    private MapArea getAreaById(String id, ArrayList<MapArea> mapAreas) {
        MapArea poiArea = null;

        try {
            for (MapArea ma : mapAreas) {
                if (ma.getAreaId().equalsIgnoreCase(id)) {
                    poiArea = ma;
                    break;
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }

        return poiArea;
    }

    /**
     * Two POIs are duplicates when their area ids match, ignoring case, and they share either the
     * same point or the same result text, ignoring case. A POI without a point is never a
     * duplicate. For example, two features of area A12 at different points both labelled "Alpha
     * Shoes" keep only the first.
     */
    private boolean isStoreAdded(SearchPOI poi, ArrayList<SearchPOI> poiList) {
        boolean isMatch = false;

        if (poiList.size() == 0)
            return false;

        if (poi.getArea() == null)
            return false;

        for (SearchPOI key : poiList) {
            if (key.getArea() == null)
                continue;

            if (key.getArea().getAreaId().equalsIgnoreCase(poi.getArea().getAreaId())) {
                if (poi.getPoint() == null || key.getPoint() == null)
                    continue;

                if (key.getPoint().equals(poi.getPoint())) {
                    isMatch = true;
                    break;
                } else {
                    if (poi.getResultText().equalsIgnoreCase(key.getResultText())) {
                        isMatch = true;
                        break;
                    }
                }
            }
        }

        return isMatch;
    }

    // *******************************
    // UI Methods
    // *******************************
    private String getResultText(SearchPOI poi, String searchText, JSONObject facilObj) {
        String resultText = "";

        try {
            // Splits on single spaces. A double space yields an empty part, and contains("")
            // matches every entry, so that part matches the first brand or category tested.
            String[] searchParts = searchText.split("\\ ");

            // Verify By Brands
            if (!this.brandMatchString.equalsIgnoreCase("")) {
                String[] brandsArray = this.brandMatchString.split("\\,");

                // For each search word the first brand containing it is taken, but only the first
                // hit overall sets the label. A hit equal to the area name is cleared, so a later
                // word can set it again. Search "alpha shoes" with brandMatchString "Alpha," gives
                // "Alpha".
                for (int i = 0; i < searchParts.length; i++) {
                    for (int j = 0; j < brandsArray.length; j++) {
                        if (brandsArray[j].toLowerCase().trim().contains(searchParts[i].toLowerCase().trim())) {
                            if (resultText.equalsIgnoreCase("")) {
                                resultText = brandsArray[j].trim();

                                // Checking if Brand Name is Equal to Area
                                if (resultText.trim().equalsIgnoreCase(poi.getArea().getName())) {
                                    resultText = "";
                                }
                            }
                            break;
                        }
                    }
                }
            }

            // Checking for Result Text
            if (resultText.length() != 0 && !resultText.trim().equalsIgnoreCase("")) {
                // A brand label gets the first matched category, else the feature's first
                // category, e.g. "Alpha" plus "Shoes" gives "Alpha Shoes".
                if (!this.categoryMatchString.equalsIgnoreCase("")) {
                    String[] categoryArray = this.categoryMatchString.split("\\,");
                    resultText = resultText + " " + categoryArray[0];
                } else if (poiCategoriesArray.length() > 0) {
                    resultText = resultText + " " + poiCategoriesArray.getString(0);
                }
            } else {
                // Falls back to the feature's full sorted brand list when no matched brand
                // produced a label.
                if (this.poiBrandsArray.length() > 0) {
                    for (int i = 0; i < searchParts.length; i++) {
                        for (int j = 0; j < this.poiBrandsArray.length(); j++) {
                            if (this.poiBrandsArray.getString(j).toLowerCase().trim().contains(searchParts[i].toLowerCase().trim())) {
                                if (resultText.equalsIgnoreCase("")) {
                                    resultText = this.poiBrandsArray.getString(j).trim();
                                    // Checking if Brand Name is Equal to Area
                                    if (resultText.trim().equalsIgnoreCase(poi.getArea().getName())) {
                                        resultText = "";
                                    }
                                }
                                break;
                            }
                        }
                    }
                }

                if (resultText.length() != 0 && !resultText.trim().equalsIgnoreCase("")) {
                    if (!this.categoryMatchString.equalsIgnoreCase("")) {
                        String[] categoryArray = this.categoryMatchString.split("\\,");
                        resultText = resultText + " " + categoryArray[0];
                    } else if (poiCategoriesArray.length() > 0) {
                        resultText = resultText + " " + poiCategoriesArray.getString(0);
                    }
                } else {
                    // Verify By Category
                    if (!this.categoryMatchString.equalsIgnoreCase("")) {
                        String[] catArray = this.categoryMatchString.split("\\,");

                        for (int i = 0; i < searchParts.length; i++) {
                            for (int j = 0; j < catArray.length; j++) {
                                if (catArray[j].toLowerCase().trim().contains(searchParts[i].toLowerCase().trim())) {
                                    if (resultText.equalsIgnoreCase("")) {
                                        resultText = catArray[j].trim();
                                    } else {
                                        resultText = resultText + " " + catArray[j].trim();
                                    }
                                    break;
                                }
                            }
                        }
                    }

                    if (resultText.length() != 0 && !resultText.trim().equalsIgnoreCase("")) {
                        // Checking Name of Brand and Category
                        ArrayList<String> nameArray = new ArrayList<>();
                        if (!this.brandMatchString.equalsIgnoreCase("")) {
                            String[] brandArray = this.brandMatchString.split("\\,");
                            for (int i = 0; i < brandArray.length; i++) {
                                if (brandArray[i] != "") {
                                    nameArray.add(brandArray[i]);
                                }
                            }
                        }

                        if (nameArray.size() > 0) {
                            if (this.poiBrandsArray.length() > 0) {
                                for (int i = 0; i < this.poiBrandsArray.length(); i++) {
                                    boolean isListed = false;
                                    for (int j = 0; j < nameArray.size(); j++) {
                                        if (this.poiBrandsArray.getString(i).toLowerCase().trim().equalsIgnoreCase(nameArray.get(j).toLowerCase().trim())) {
                                            isListed = true;
                                            break;
                                        }
                                    }
                                    if (!isListed) {
                                        nameArray.add(this.poiBrandsArray.getString(i).trim());
                                    }
                                }
                            }
                        } else if (this.poiBrandsArray.length() > 0) {
                            for (int i = 0; i < this.poiBrandsArray.length(); i++) {
                                nameArray.add(this.poiBrandsArray.getString(i));
                            }
                        }

                        // One name is prefixed unless it equals the area name. Several names are
                        // joined with ", ", skipping those equal to the area name.
                        // ["Alpha","Beta"] with "Shoes" gives "Alpha, Beta Shoes".
                        if (nameArray.size() > 0) {
                            if (nameArray.size() == 1) {
                                if (nameArray.get(0).trim().equalsIgnoreCase(poi.getArea().getName())) {
                                } else {
                                    resultText = nameArray.get(0).trim() + " " + resultText;
                                }
                            } else {
                                String brandResultText = "";
                                for (int i = 0; i < nameArray.size(); i++) {
                                    if (i < (nameArray.size() - 1)) {
                                        if (nameArray.get(i).trim().equalsIgnoreCase(poi.getArea().getName())) {
                                            continue;
                                        } else {
                                            brandResultText = brandResultText + (nameArray.get(i).trim() + ", ");
                                        }
                                    } else {
                                        if (nameArray.get(i).trim().equalsIgnoreCase(poi.getArea().getName())) {
                                        } else {
                                            brandResultText = brandResultText + (nameArray.get(i).trim());
                                        }
                                    }
                                }
                                resultText = brandResultText + " " + resultText;
                            }
                        }
                    } else {
                        // Verify By POI Categories If No Match Was Found
                        if (this.poiCategoriesArray.length() > 0) {

                            for (int i = 0; i < searchParts.length; i++) {
                                for (int j = 0; j < this.poiCategoriesArray.length(); j++) {
                                    if (this.poiCategoriesArray.getString(j).toLowerCase().trim().contains(searchParts[i].toLowerCase().trim())) {
                                        if (resultText.equalsIgnoreCase("")) {
                                            resultText = this.poiCategoriesArray.getString(j).trim();

                                            // Checking if Category Name is Equal to Area
                                            if (resultText.trim().equalsIgnoreCase(poi.getArea().getName())) {
                                                resultText = "";
                                            }
                                        }
                                        break;
                                    }
                                }
                            }
                        }

                        // Same brand prefixing as in the matched-category branch above, applied to
                        // a label taken from the feature's categories.
                        if (resultText.length() != 0 && !resultText.trim().equalsIgnoreCase("")) {
                            // Checking Name of Brand and Category
                            ArrayList<String> nameArray = new ArrayList<>();
                            if (!this.brandMatchString.equalsIgnoreCase("")) {
                                String[] brandArray = this.brandMatchString.split("\\,");
                                for (int i = 0; i < brandArray.length; i++) {
                                    if (brandArray[i] != "") {
                                        nameArray.add(brandArray[i]);
                                    }
                                }
                            }

                            if (nameArray.size() > 0) {
                                if (this.poiBrandsArray.length() > 0) {
                                    for (int i = 0; i < this.poiBrandsArray.length(); i++) {
                                        boolean isListed = false;
                                        for (int j = 0; j < nameArray.size(); j++) {
                                            if (this.poiBrandsArray.getString(i).toLowerCase().trim().equalsIgnoreCase(nameArray.get(j).toLowerCase().trim())) {
                                                isListed = true;
                                                break;
                                            }
                                        }
                                        if (!isListed) {
                                            nameArray.add(this.poiBrandsArray.getString(i).trim());
                                        }
                                    }
                                }
                            } else if (this.poiBrandsArray.length() > 0) {
                                for (int i = 0; i < this.poiBrandsArray.length(); i++) {
                                    nameArray.add(this.poiBrandsArray.getString(i));
                                }
                            }

                            if (nameArray.size() > 0) {
                                if (nameArray.size() == 1) {
                                    if (nameArray.get(0).trim().equalsIgnoreCase(poi.getArea().getName())) {
                                    } else {
                                        resultText = nameArray.get(0).trim() + " " + resultText;
                                    }
                                } else {
                                    String brandResultText = "";
                                    for (int i = 0; i < nameArray.size(); i++) {
                                        if (i < (nameArray.size() - 1)) {
                                            if (nameArray.get(i).trim().equalsIgnoreCase(poi.getArea().getName())) {
                                                continue;
                                            } else {
                                                brandResultText = brandResultText + (nameArray.get(i).trim() + ", ");
                                            }
                                        } else {
                                            if (nameArray.get(i).trim().equalsIgnoreCase(poi.getArea().getName())) {
                                            } else {
                                                brandResultText = brandResultText + (nameArray.get(i).trim());
                                            }
                                        }
                                    }
                                    resultText = brandResultText + " " + resultText;
                                }
                            }
                        }
                    }
                }
            }
            // With no label, the POI name becomes the first matched or feature category, possibly
            // empty. The area name is appended directly with no separator, so "Shoes" and "Court"
            // give "ShoesCourt".
            if (resultText.equalsIgnoreCase("")) {
                if (!this.categoryMatchString.equalsIgnoreCase("")) {
                    String[] matchingCategories = this.categoryMatchString.split("\\,");
                    resultText = matchingCategories[0];
                } else if (this.poiCategoriesArray.length() > 0) {
                    resultText = this.poiCategoriesArray.getString(0);
                }

                poi.setIsStore(0);
                poi.setPoiName(resultText);
                resultText = resultText + poi.getArea().getName();
            } else {
                // The POI name keeps the label without the area name, while the returned text
                // appends the area name directly.
                poi.setPoiName(resultText);
                poi.setIsStore(0);
                resultText = resultText + poi.getArea().getName();

                if (poi.getPoiName().length() == 0) {
                    poi.setIsStore(0);
                    resultText = poi.getArea().getName();
                }
            }

            // ORIGIN_STORE_MATCH is set by a store_match origin or by a missing point. Such
            // results show the area name, or section_name_zh for "zh" when present, and are marked
            // as stores, replacing the label built above. Languages other than "zh" and "en" keep
            // that label.
            if (this.searchOrigin == ORIGIN_STORE_MATCH) {
                if (Utils.getLanguageParamValueForAPICalls().equalsIgnoreCase("zh")) {
                    resultText = facilObj.getJSONObject("properties").has("section_name_zh") ? facilObj.getJSONObject("properties").getString("section_name_zh") : poi.getArea().getName();
                } else if (Utils.getLanguageParamValueForAPICalls().equalsIgnoreCase("en")) {
                    resultText = poi.getArea().getName();
                }

                poi.setIsStore(1);
                poi.setPoiName(resultText);
            }
        } catch (Exception ex) {
            // The POI name and store flag keep whatever was set before the exception.
            resultText = poi.getArea().getName();
        }
        return resultText;
    }


    /**
     * This method is used to set all required metaData values for the application using manifest file
     */
    private void initializeMetadataValues(Context context) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle aBundle = ai.metaData;
            apiBaseUrl = aBundle.getString("com.syronix.API_BASE_URL");

            if (aBundle.containsKey("com.syronix.FLAVOR")) {
                if (aBundle.getString("com.syronix.FLAVOR").equalsIgnoreCase("dev")) {
                    UrlCode = 1;
                } else if (aBundle.getString("com.syronix.FLAVOR").equalsIgnoreCase("stage")) {
                    UrlCode = 2;
                } else if (aBundle.getString("com.syronix.FLAVOR").equalsIgnoreCase("prod")) {
                    UrlCode = 3;
                } else {
                    UrlCode = 1;
                }
            } else {
                UrlCode = 3;
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
    }

    /**
     * A manifest base URL overrides UrlCode. doInBackground appends the endpoint file name
     * directly, so that base must end with a slash as the built-in endpoints do.
     */
    protected static String getBaseUrl() {
        String endpoint = "";
        try {
            if (apiBaseUrl != null)
                return apiBaseUrl;
            switch (UrlCode) {
                case 1:
                    endpoint = API_ENDPOINT_DEV;
                    break;
                case 2:
                    endpoint = API_ENDPOINT_STAGE;
                    break;
                default:
                    endpoint = API_ENDPOINT_LIVE;
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
        return endpoint;
    }

}
