package com.elvalio.rhombus.util;

import android.app.Activity;
import android.app.Application;
import android.view.View;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.ReactContext;

public class ViewUtil {
    /**
     * The activity that hosts a React view: views are created with a React context, which knows it.
     */
    public static Activity getActivity(View view) {
        return ((ReactContext) view.getContext()).getCurrentActivity();
    }

    /**
     * The React context the app's ReactNativeHost runs, or null when it has none yet.
     */
    public static ReactContext getReactContext(Application application) {
        ReactNativeHost host = ((ReactApplication) application).getReactNativeHost();
        return host.hasInstance() ? host.getReactInstanceManager().getCurrentReactContext() : null;
    }
}
