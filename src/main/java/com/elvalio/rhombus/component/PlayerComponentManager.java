/*
 * Exposes PlayerComponent to React Native as RSPlayerComponent, turning each JS prop into a call
 * on the view. Numeric props arrive from JS as doubles and are rounded to whole seconds before the
 * view gets them. After each batch of prop changes, onAfterUpdateTransaction calls
 * mountIfNotYetMounted, which builds a player only the first time. A uri or authCookie changed
 * later is therefore stored but does not rebuild the player.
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

@ReactModule(name = PlayerComponentManager.REACT_CLASS)
public class PlayerComponentManager extends SimpleViewManager<PlayerComponent> {
    public static final String REACT_CLASS = "RSPlayerComponent";
    public static final String LOG_TAG = "PlayerComponentMan";

    @Override
    @Nonnull
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    @Nonnull
    public PlayerComponent createViewInstance(@Nonnull ThemedReactContext reactContext) {
        Log.d(LOG_TAG, "createViewInstance");

        return new PlayerComponent(reactContext);
    }


    @ReactProp(name = "uri")
    public void setUri(PlayerComponent view, String uri) {
        view.setUri(uri);
    }

    @ReactProp(name = "authCookie")
    public void setAuthCookie(PlayerComponent view, String authCookie) {
        view.setAuthCookie(authCookie);
    }

    @ReactProp(name = "seekSeconds")
    public void setSeekSeconds(PlayerComponent view, double seekSeconds) {
        Log.i(LOG_TAG, "setSeekSeconds:" + seekSeconds);
        // Math.round gives the nearest long with halves rounding up, so 12.5 becomes 13 and 12.4
        // becomes 12.
        view.setSeekSeconds(Math.round(seekSeconds));
    }

    @ReactProp(name = "lan")
    public void setLan(PlayerComponent view, boolean lan) {
        view.setLan(lan);
    }

    @ReactProp(name = "playlistStartSeconds")
    public void setPlaylistStartSeconds(PlayerComponent view, double playlistStartSeconds) {
        // Uses the same rounding as seekSeconds; this value is only stored, and a later seek reads
        // whatever start is stored when it runs.
        view.setPlaylistStartSeconds(Math.round(playlistStartSeconds));
    }

    @ReactProp(name = "paused")
    public void setPaused(PlayerComponent view, boolean paused) {
        view.setPaused(paused);
    }

    @ReactProp(name = "live")
    public void setLive(PlayerComponent view, boolean live) {
      // noop
    }

    @Nullable
    @Override
    public Map getExportedCustomBubblingEventTypeConstants() {
        // PlayerComponent emits nativeTimeUpdate carrying a seconds field, which reaches JS as
        // onTimeUpdate while bubbling.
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
    protected void onAfterUpdateTransaction(@Nonnull PlayerComponent view) {
        super.onAfterUpdateTransaction(view);
        Log.i(LOG_TAG, "onAfterUpdateTransaction");

        view.mountIfNotYetMounted();
    }

}
