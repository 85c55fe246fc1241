/*
 * Registers with React Native the native code this package provides: createNativeModules returns a
 * single BridgeModule bound to the given context, and createViewManagers returns five view
 * managers.
 */
package com.elvalio.rhombus;

import androidx.annotation.NonNull;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.elvalio.rhombus.component.ClipComponentManager;
import com.elvalio.rhombus.component.ImageComponentManager;
import com.elvalio.rhombus.component.LiveVideoComponentManager;
import com.elvalio.rhombus.component.PlayerComponentManager;
import com.elvalio.rhombus.component.SeekBarComponentManager;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

public class BridgePackage implements ReactPackage {
    @Nonnull
    @Override
    public List<ViewManager> createViewManagers(@NonNull ReactApplicationContext reactContext) {
        return Arrays.asList(
                new ImageComponentManager(),
                new ClipComponentManager(),
                new LiveVideoComponentManager(),
                new PlayerComponentManager(),
                new SeekBarComponentManager()
        );
    }

    @Nonnull
    @Override
    public List<NativeModule> createNativeModules(@NonNull ReactApplicationContext reactContext) {
        // Each context gets its own BridgeModule with its own Bluetooth fields, while that class's
        // executors and StompService are static and shared.
        return Arrays.asList(new BridgeModule(reactContext));
    }
}
