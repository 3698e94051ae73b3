// Stand-in for React Native's ReactContext (com.facebook.react.bridge). The real one runs a JS engine;
// here there is none, so each call made to a JavaScriptModule is recorded (module method's arguments
// in order) and can be read back with getJSCalls(), as what the JS side would have received.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

public class ReactContext extends ContextWrapper {

    private final List<Object[]> jsCalls = new ArrayList<>();
    private Activity currentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    /** The host calls this when its activity comes to the front. */
    public void onResume(Activity activity) {
        currentActivity = activity;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast(Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[]{jsInterface},
                (proxy, method, args) -> {
                    jsCalls.add(args);
                    return null;
                }));
    }

    /** The calls made to JS so far, each the arguments of one call, e.g. {eventName, params} for emit. */
    public List<Object[]> getJSCalls() {
        return jsCalls;
    }
}
