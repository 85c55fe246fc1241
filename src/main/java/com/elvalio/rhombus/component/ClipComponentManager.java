/*
 * Exposes ClipComponent to React Native under the name RSClipComponent. It forwards the uri and
 * authCookie props to the view, and after each batch of prop changes calls updatePlayer, so a URI
 * and a cookie sent together are applied in a single prepare.
 */
package com.elvalio.rhombus.component;

import android.util.Log;

import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import javax.annotation.Nonnull;

@ReactModule(name = ClipComponentManager.REACT_CLASS)
public class ClipComponentManager extends SimpleViewManager<ClipComponent> {

    public static final String LOG_TAG = "ClipComponentManager";
    public static final String REACT_CLASS="RSClipComponent";


    @Nonnull
    @Override
    public ClipComponent createViewInstance(@Nonnull ThemedReactContext reactContext) {
        Log.d(LOG_TAG,"createViewInstance");
        ClipComponent clipComponent = new ClipComponent(reactContext);
        return clipComponent;
    }

    @ReactProp(name = "uri")
    public void setUri(ClipComponent view, String uri) {
        view.setUri(uri);
    }

    @ReactProp(name = "authCookie")
    public void setAuthCookie(ClipComponent view, String authCookie) {
        view.setAuthCookie(authCookie);
    }


    @Override
    protected void onAfterUpdateTransaction(@Nonnull ClipComponent view) {
        super.onAfterUpdateTransaction(view);
        // Runs after every prop in the batch has been set, so updatePlayer sees the new uri and
        // cookie together instead of preparing once per prop.
        view.updatePlayer();
    }

    // React drops the view for good here, so its player is released with it.
    @Override
    public void onDropViewInstance(@Nonnull ClipComponent view) {
        super.onDropViewInstance(view);
        view.getPlayer().release();
    }

    @Nonnull
    @Override
    public String getName() {
        // The name JavaScript uses to refer to this native view.
        return REACT_CLASS;
    }
}
