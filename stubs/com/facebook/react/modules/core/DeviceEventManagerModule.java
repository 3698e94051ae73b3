// Stand-in for React Native's DeviceEventManagerModule (com.facebook.react.modules.core): its JS module
// RCTDeviceEventEmitter carries events from Java to JS listeners.
package com.facebook.react.modules.core;

import com.facebook.react.bridge.JavaScriptModule;

public class DeviceEventManagerModule {

    public interface RCTDeviceEventEmitter extends JavaScriptModule {

        void emit(String eventName, Object data);
    }
}
