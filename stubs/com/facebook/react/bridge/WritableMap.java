// Stand-in for React Native's WritableMap (com.facebook.react.bridge): a map that Java hands to JS.
package com.facebook.react.bridge;

public interface WritableMap extends ReadableMap {

    void putString(String key, String value);

    void putInt(String key, int value);

    void putDouble(String key, double value);

    void putBoolean(String key, boolean value);

    void putMap(String key, WritableMap value);

    void putArray(String key, WritableArray value);
}
