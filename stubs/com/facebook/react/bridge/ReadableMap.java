// Stand-in for React Native's ReadableMap (com.facebook.react.bridge): a map that JS hands to Java.
package com.facebook.react.bridge;

import java.util.HashMap;

public interface ReadableMap {

    boolean hasKey(String name);

    boolean isNull(String name);

    ReadableMap getMap(String name);

    /** Numbers come out as Double, maps as HashMap and arrays as ArrayList, as from JS. */
    HashMap<String, Object> toHashMap();
}
