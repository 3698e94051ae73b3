// Stand-in for React Native's ViewManager (com.facebook.react.uimanager): makes the native view of a JS
// component and sets its properties through the manager's @ReactProp setters, as the RN host does.
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public abstract class ViewManager<T extends View> {

    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext reactContext);

    public T createView(ThemedReactContext reactContext) {
        return createViewInstance(reactContext);
    }

    /** Props without a setter are ignored; a map prop reaches a ReadableMap parameter as is. */
    public void updateProperties(T view, ReadableMap props) {
        for (Map.Entry<String, Object> prop : props.toHashMap().entrySet()) {
            for (Method setter : getClass().getMethods()) {
                ReactProp reactProp = setter.getAnnotation(ReactProp.class);
                if (reactProp == null || !reactProp.name().equals(prop.getKey())) {
                    continue;
                }
                Object value = setter.getParameterTypes()[1] == ReadableMap.class
                        ? props.getMap(prop.getKey()) : prop.getValue();
                try {
                    setter.invoke(this, view, value);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                } catch (InvocationTargetException e) {
                    throw new RuntimeException("Error while updating property '" + prop.getKey() + "'", e.getCause());
                }
            }
        }
    }
}
