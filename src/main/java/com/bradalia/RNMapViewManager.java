/*
 * Bridges the React Native component RCTSyronixMap to RNMapView. React creates one view per
 * component instance and calls each @ReactProp setter when that prop changes. Each setter forwards
 * the value to the matching view method. Null object props are dropped before they reach the view,
 * while numbers and booleans pass straight through.
 */
package com.bradalia;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

/**
 * Makes the map view of the JS component RCTSyronixMap and hands each prop to the view's method of
 * the same name.
 */
public class RNMapViewManager extends SimpleViewManager<RNMapView> {

    @Override
    public String getName() {
        // This string must match the component name that the JS side requires.
        return "RCTSyronixMap";
    }

    @Override
    protected RNMapView createViewInstance(ThemedReactContext reactContext) {
        return new RNMapView(reactContext);
    }

    // "mapid,searchzone"
    @ReactProp(name = "setToVenue")
    public void setToVenue(RNMapView view, String venue) {
        // A null venue, as when the prop is unset, leaves the view as it was.
        if (venue != null) {
            view.setToVenue(venue);
        }
    }

    @ReactProp(name = "setToFloor")
    public void setToFloor(RNMapView view, double floor) {
        view.setToFloor(floor);
    }

    // {source: {...}, destination: {...}}
    @ReactProp(name = "locatePathOnMapView")
    public void locatePathOnMapView(RNMapView view, ReadableMap path) {
        // Both ends must be present and non-null, because getMap on a missing key would fail. A
        // path with only a source is ignored.
        if (path == null || !path.hasKey("source") || path.isNull("source")
                || !path.hasKey("destination") || path.isNull("destination")) {
            return;
        }
        // Each end reaches the view as a plain HashMap of its JS fields.
        view.locatePathOnMapView(path.getMap("source").toHashMap(), path.getMap("destination").toHashMap());
    }

    @ReactProp(name = "stepToNextIntruction")
    public void stepToNextIntruction(RNMapView view, double step) {
        // JS numbers arrive as double, so the step is passed through unconverted.
        view.stepToNextIntruction(step);
    }

    @ReactProp(name = "stepToPreviousIntruction")
    public void stepToPreviousIntruction(RNMapView view, double step) {
        view.stepToPreviousIntruction(step);
    }

    @ReactProp(name = "ShowSearchedStoreONMap")
    public void ShowSearchedStoreONMap(RNMapView view, ReadableMap stores) {
        if (stores != null) {
            view.ShowSearchedStoreONMap(stores.toHashMap());
        }
    }

    @ReactProp(name = "showStoreMarkerMapView")
    public void showStoreMarkerMapView(RNMapView view, ReadableMap store) {
        if (store != null) {
            view.showStoreMarkerMapView(store.toHashMap());
        }
    }

    @ReactProp(name = "isComponentUnMount")
    public void isComponentUnMount(RNMapView view, boolean isComponentUnMount) {
        // The view is passed both as the target and as the first argument.
        view.isComponentUnMounted(view, isComponentUnMount);
    }
}
