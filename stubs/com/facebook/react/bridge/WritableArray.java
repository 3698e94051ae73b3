// Stand-in for React Native's WritableArray (com.facebook.react.bridge): an array that Java hands to JS.
package com.facebook.react.bridge;

import java.util.ArrayList;

public interface WritableArray {

    void pushString(String value);

    void pushInt(int value);

    void pushDouble(double value);

    void pushBoolean(boolean value);

    void pushMap(WritableMap value);

    void pushArray(WritableArray value);

    /** Numbers come out as Double, maps as HashMap and arrays as ArrayList, as from JS. */
    ArrayList<Object> toArrayList();
}
