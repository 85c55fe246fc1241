/*
 * Exposes LiveVideoComponent to React Native as RSLiveVideoComponent. React builds each view
 * through createViewInstance and calls one setter per changed JS prop, which hands the value
 * straight to the view. After every batch of prop changes, onAfterUpdateTransaction asks the view
 * to mount, so mounting can use the props of the first batch together. Native events named
 * nativeReconnect and nativeTimeUpdate are delivered to the JS handler props onReconnect and
 * onTimeUpdate.
 */
package com.elvalio.rhombus.component;

import android.util.Log;

import com.facebook.react.common.MapBuilder;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@ReactModule(name = LiveVideoComponentManager.REACT_CLASS)
public class LiveVideoComponentManager extends SimpleViewManager<LiveVideoComponent> {
    public static final String REACT_CLASS = "RSLiveVideoComponent";
    public static final String LOG_TAG = "LiveVideoComponentMan";

    @Override
    @Nonnull
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    @Nonnull
    public LiveVideoComponent createViewInstance(@Nonnull ThemedReactContext reactContext) {
        Log.d(LOG_TAG, "createViewInstance");

        return new LiveVideoComponent(reactContext);
    }


    /**
     * Each setter forwards its value unchecked; when JS drops a string prop, React passes null and
     * the view receives that null.
     */
    @ReactProp(name = "uri")
    public void setUri(LiveVideoComponent view, String uri) {
        view.setUri(uri);
    }

    @ReactProp(name = "authCookie")
    public void setAuthCookie(LiveVideoComponent view, String authCookie) {
        view.setAuthCookie(authCookie);
    }

    @ReactProp(name = "showTimestamp")
    public void setShowTimestamp(LiveVideoComponent view, boolean showTimestamp) {
        view.setShowTimestamp(showTimestamp);
    }

    @ReactProp(name = "footerText")
    public void setFooterText(LiveVideoComponent view, String footerText) {
        view.setFooterText(footerText);
    }

    @ReactProp(name = "timezone")
    public void setTimezone(LiveVideoComponent view, String timezone) {
        view.setTimezone(timezone);
    }

    @Nullable
    @Override
    public Map getExportedCustomBubblingEventTypeConstants() {
        return MapBuilder.builder()
                .put(
                        "nativeReconnect",
                        MapBuilder.of(
                                "phasedRegistrationNames",
                                MapBuilder.of("bubbled", "onReconnect")))
                .put(
                        "nativeTimeUpdate",
                        MapBuilder.of(
                                "phasedRegistrationNames",
                                MapBuilder.of("bubbled", "onTimeUpdate")))
                .build();
    }

    @Override
    protected void onAfterUpdateTransaction(@Nonnull LiveVideoComponent view) {
        super.onAfterUpdateTransaction(view);
        Log.i(LOG_TAG, "onAfterUpdateTransaction");

        // Runs after every update batch, not only the first, so the view's own method has to
        // ignore repeat calls.
        view.mountIfNotYetMounted();
    }

}
