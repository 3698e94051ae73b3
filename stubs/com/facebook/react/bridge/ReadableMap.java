// Stand-in for React Native's ReadableMap (com.facebook.react.bridge): a map that JS hands to Java.
package com.facebook.react.bridge;

import java.util.HashMap;

public interface ReadableMap {

    ReadableMap getMap(String name);

    /** Numbers come out as Double, maps as HashMap and arrays as ArrayList, as from JS. */
    HashMap<String, Object> toHashMap();
}
