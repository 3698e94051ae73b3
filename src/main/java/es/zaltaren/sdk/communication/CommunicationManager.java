package es.zaltaren.sdk.communication;

import android.graphics.Bitmap;

import es.zaltaren.sdk.error.CommonErrorConstant;
import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.cartography.BuildingInfo;
import es.zaltaren.sdk.model.cartography.CalibrationArea;
import es.zaltaren.sdk.model.cartography.Floor;
import es.zaltaren.sdk.model.cartography.Poi;
import es.zaltaren.sdk.model.cartography.PoiCategory;
import es.zaltaren.sdk.model.cartography.calibration.Scans;
import es.zaltaren.sdk.model.geofencing.EventOccurrence;
import es.zaltaren.sdk.utils.Handler;
import es.zaltaren.sdk.v1.ZaltarenEvent;

import java.util.Collection;
import java.util.Map;

/**
 * This interface defines a Communication Manager, that communicates asynchronously
 * with the cloud API, delivering the results to the provided handlers.
 *
 *
 * To do so, it provides this methods:
 * <ul>
 *      <li> {@link #fetchBuildings(Handler)}  - Fetches all the registered buildings. </li>
 *      <li> {@link #fetchFloorsFromBuilding(Building, Handler)} -  Fetches all the floors of a provided site. </li>
 *      <li> {@link #fetchIndoorPOIsFromBuilding(Building, Handler)} - Fetches all the indoor positions of interests of a provided site. </li>
 *      <li> {@link #fetchOutdoorPOIsFromBuilding(Building, Handler)} - Fetches all the outdoor positions of interests of a provided site. </li>
 *      <li> {@link #fetchEventsFromBuilding(Building, Handler)} - Fetches all the events of a provided site. </li>
 *      <li> {@link #fetchPoiCategories(Handler)} - Fetches all the categories of POIs. </li>
 *      <li> {@link #fetchPoiCategoryIconNormal(PoiCategory, Handler)} - Fetches the normal icon to the POI category provided. </li>
 *      <li> {@link #fetchPoiCategoryIconSelected(PoiCategory, Handler)} - Fetches the selected icon to the POI category provided. </li>
 *      <li> {@link #fetchMapFromFloor(Floor, Handler)} - Fetches the image of the provided floor. </li>
 *      <li> {@link #fetchRailWidth(Building, Handler)} - Fetches the rail width of the provided building. </li>
 *      <li> {@link #updateRailWidth(Building, float, Handler)} - Updates the rail width of the provided building. </li>
 *      <li> {@link #fetchBuildingInfo(Building, Handler)} - Fetches all the data of a provided building. </li>
 *      <li> {@link #fetchCalibratedArea(Building, Floor, Handler)} - Fetches the calibrated areas of the provided floor. </li>
 *      <li> {@link #fetchCalibrationWifiScans(Building, Floor, Handler)} - Fetches the Wi-Fi scans of the provided floor. </li>
 *      <li> {@link #fetchCalibrationBleScans(Building, Floor, Handler)} - Fetches the BLE scans of the provided floor. </li>
 *      <li> {@link #eventClicked(EventOccurrence, Handler)} - Publish to the cloud that an event has been clicked. </li>
 *      <li> {@link #eventConverted(EventOccurrence, Handler)} - Publish to the cloud that an event has been converted. </li>
 *      <li> {@link #eventSeen(ZaltarenEvent, Handler)} - Publish to the cloud that an event has been seen. </li>
 *      <li> {@link #validateUserCredentials(Handler)} - Validate the credentials of the user. </li>
 *      <li> {@link #invalidateCache()}  - Clears the local instance cache. </li>
 *      <li> {@link #logout(Handler)} - Logs out the current session. </li>
 * </ul>
 *
 * <p>Also, this interface contains an inner interface with constants representing the error codes the Communication Manager can return.</p>
 *
 * @see HttpRequestExecutor
 */
public interface CommunicationManager {

    /**
     * This inner interface provides the needed code constants to identify the error reasons and how to operate with them.
     */
    interface Code extends CommonErrorConstant.Code {

        /** This error code indicates that the communication manager has been disconnected, or the application has no connectivity. */
        int NETWORK_ERROR = 0;

        /** This error code indicates that an API has thrown a bad request (HttpStatus = 400) after the http request. */
        int HTTP_BAD_REQUEST = 400;

        /** This error code indicates that an API has thrown an unauthorized (HttpStatus = 401) after the http request. */
        int HTTP_UNAUTHORIZED = 401;

        /** This error code indicates that an API has thrown a not found (HttpStatus = 404) after the http request. */
        int HTTP_NOT_FOUND = 404;

        /** This error code indicates that an API has thrown a internal server error (HttpStatus = 500) after the http request. */
        int HTTP_SERVER_ERROR = 500;

        /** This error code indicates that there is something unexpected wrong with the request formatting and parsing. */
        int HTTP_REQUEST_FAILED = 402;

        /** This error code indicates that the provided request parameters are not valid. */
        int INVALID_REQUEST_PARAMETERS = 4011;

        /** This error code indicates that the received API JSON is not parseable. */
        int MALFORMED_JSON = 4012;

        /** This error code indicates that a payload file was not found in the filesystem after the http request. */
        int FILE_NOT_FOUND = 4022;

        /** This error code indicates that a payload file could not be saved to the filesystem after the http request. */
        int FILE_NOT_SAVED = 4021;
    }

    /**
     * This inner interface provides the label of each useful property for the {@link Code} elements.
     */
    interface PropertyKey extends CommonErrorConstant.PropertyKey{

        /**
         * This field's key will store the HTTP method that was executed when an error occurs.
         * This field will be called in case of {@link Code#HTTP_BAD_REQUEST},
         * {@link Code#HTTP_NOT_FOUND}, {@link Code#HTTP_SERVER_ERROR}
         * or {@link Code#HTTP_REQUEST_FAILED} errors.
         */
        String METHOD = "METHOD";

        /**
         * This field's key will store the absolute URL of the API being requested when an error occurs.
         * This field will be called in case of {@link Code#HTTP_BAD_REQUEST},
         * {@link Code#HTTP_NOT_FOUND}, {@link Code#HTTP_SERVER_ERROR}
         * or {@link Code#HTTP_REQUEST_FAILED} errors.
         */
        String URL = "URL";
    }

    /**
     * Publishes to the cloud that an event has been converted.
     *
     * @param eventOccurrence The converted event.
     * @return true if asynchronous execution terminate normally or false otherwise.
     */
    boolean eventConverted(EventOccurrence eventOccurrence, Handler<EventOccurrence> handler);

    /** Another version of {@link #eventConverted(EventOccurrence, Handler)} with a custom POST body. */
    boolean eventConverted(EventOccurrence zaltarenEvent, Map<String, Object> postExtraBody, Handler<EventOccurrence> handler);

    /**
     * Publishes to the cloud that an event has been clicked.
     *
     * @param eventOccurrence The clicked event.
     * @return true if asynchronous execution terminate normally or false otherwise.
     */
    boolean eventClicked(EventOccurrence eventOccurrence, Handler<EventOccurrence> handler);

    /** Another version of {@link #eventClicked(EventOccurrence, Handler)} with a custom POST body. */
    boolean eventClicked(EventOccurrence zaltarenEvent, Map<String, Object> postExtraBody, Handler<EventOccurrence> handler);

    /** @see CommunicationManager#eventSeen(ZaltarenEvent, Map, Handler) */
    boolean eventSeen(ZaltarenEvent zaltarenEvent, Handler<EventOccurrence> handler);

    /**
     * Marks the event as seen in the cloud.
     *
     * @param zaltarenEvent The event to mark.
     * @return true if asynchronous execution terminate normally or false otherwise.
     */
    boolean eventSeen(ZaltarenEvent zaltarenEvent, Map<String, Object> postExtraBody, Handler<EventOccurrence> handler);

    /** Fetches the rail width of the provided building. */
    boolean fetchRailWidth(Building building, Handler<Float> handler);

    /** Updates the rail width of the provided building. */
    boolean updateRailWidth(Building building, float widthMeters, Handler<Object> handler);

    /** Fetches all the data of the provided building. */
    boolean fetchBuildingInfo(Building building, Handler<BuildingInfo> handler);

    /** Another version of {@link #fetchBuildingInfo(Building, Handler)} with an options map, see {@link CommunicationOptions}. */
    boolean fetchBuildingInfo(Building building, Map<String, Object> options, Handler<BuildingInfo> handler);

    /** @see CommunicationManager#fetchBuildings(Map, Handler) */
    boolean fetchBuildings(Handler<Collection<Building>> handler);

    /** Another version of {@link #fetchBuildings(Handler)} with an options map, see {@link CommunicationOptions}. */
    boolean fetchBuildings(Map<String, Object> options, Handler<Collection<Building>> handler);

    /**
     * Fetches the events of the provided building.
     *
     * @return true if asynchronous execution terminate normally or false otherwise.
     */
    boolean fetchEventsFromBuilding(Building building, Handler<Collection<ZaltarenEvent>> handler);

    /**
     *
     * Another version of {@link #fetchEventsFromBuilding(Building, Handler)} with an options map, see {@link CommunicationOptions}.
     */
    boolean fetchEventsFromBuilding(Building building, Map<String, Object> options, Handler<Collection<ZaltarenEvent>> handler);

    /** @see CommunicationManager#fetchIndoorPOIsFromBuilding(Building, Map, Handler) */
    boolean fetchIndoorPOIsFromBuilding(Building building, Handler<Collection<Poi>> handler);

    /**
     *
     * Another version of {@link #fetchIndoorPOIsFromBuilding(Building, Handler)} with an options map, see {@link CommunicationOptions}.
     */
    boolean fetchIndoorPOIsFromBuilding(Building building, Map<String, Object> options, Handler<Collection<Poi>> handler);

    /** @see CommunicationManager#fetchOutdoorPOIsFromBuilding(Building, Map, Handler) */
    boolean fetchOutdoorPOIsFromBuilding(Building building, Handler<Collection<Poi>> handler);

    /**
     * Another version of {@link #fetchOutdoorPOIsFromBuilding(Building, Handler)} with an options map, see {@link CommunicationOptions}.
     */
    boolean fetchOutdoorPOIsFromBuilding(Building building, Map<String, Object> options, Handler<Collection<Poi>> handler);

    /** @see CommunicationManager#fetchFloorsFromBuilding(Building, Map, Handler)  */
    boolean fetchFloorsFromBuilding(Building building, Handler<Collection<Floor>> handler);

    /**
     * Another version of {@link #fetchFloorsFromBuilding(Building, Handler)} with an options map, see {@link CommunicationOptions}.
     */
    boolean fetchFloorsFromBuilding(Building building, Map<String, Object> options, Handler<Collection<Floor>> handler);

    /** @see CommunicationManager#fetchPoiCategories(Map, Handler) */
    boolean fetchPoiCategories(Handler<Collection<PoiCategory>> handler);

    /**
     * Another version of {@link #fetchPoiCategories(Handler)} with an options map, see {@link CommunicationOptions}.
     */
    boolean fetchPoiCategories(Map<String, Object> options, Handler<Collection<PoiCategory>> handler);

    /** @see CommunicationManager#fetchPoiCategoryIconNormal(PoiCategory, Map, Handler) */
    boolean fetchPoiCategoryIconNormal(PoiCategory poiCategory, Handler<Bitmap> handler);

    /**
     * Another version of {@link #fetchPoiCategoryIconNormal(PoiCategory, Handler)} with an options map, see {@link CommunicationOptions}.
     */
    boolean fetchPoiCategoryIconNormal(PoiCategory poiCategory, Map<String, Object> options, Handler<Bitmap> handler);

    /** @see CommunicationManager#fetchPoiCategoryIconSelected(PoiCategory, Map, Handler) */
    boolean fetchPoiCategoryIconSelected(PoiCategory poiCategory, Handler<Bitmap> handler);

    /**
     * Another version of {@link #fetchPoiCategoryIconSelected(PoiCategory, Handler)} with an options map, see {@link CommunicationOptions}.
     */
    boolean fetchPoiCategoryIconSelected(PoiCategory poiCategory, Map<String, Object> options, Handler<Bitmap> handler);

    /** @see CommunicationManager#fetchMapFromFloor(Floor, Map, Handler) */
    boolean fetchMapFromFloor(Floor floor,Handler<Bitmap> handler);

    /**
     * Another version of {@link #fetchMapFromFloor(Floor, Handler)} with an options map, see {@link CommunicationOptions}.
     */
    boolean fetchMapFromFloor(Floor floor, Map<String, Object> options, Handler<Bitmap> handler);

    /** Fetches the Wi-Fi calibration scans of the provided floor. */
    boolean fetchCalibrationWifiScans(Building building, Floor floor, Handler<Scans> handler);

    /** Fetches the BLE calibration scans of the provided floor. */
    boolean fetchCalibrationBleScans(Building building, Floor floor, Handler<Scans> handler);

    /** Fetches the calibrated areas of the provided floor. */
    boolean fetchCalibratedArea(Building building, Floor floor, Handler<Collection<CalibrationArea>> handler);

    /**
     * Validate the credentials of the user.
     *
     * @return true if asynchronous execution terminate normally or false otherwise.
     */
    boolean validateUserCredentials(Handler<Object> handler);

    /**
     * Clears the local instance cache.
     */
    void invalidateCache();

    /**
     * Logs out the current session.
     *
     * @return true if execution terminate normally or false otherwise.
     */
    boolean logout(Handler<Object> handler);

    /** Get the internal {@link HttpRequestExecutor} to do custom requests. */
    HttpRequestExecutor getHttpRequestExecutor();

}
