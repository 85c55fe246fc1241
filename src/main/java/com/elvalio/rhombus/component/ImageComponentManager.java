/*
 * Exposes ImageComponent to React Native as RSImageComponent. It forwards the source prop and maps
 * the native nativeOnLoad event to the bubbling JavaScript handler rhombusOnLoad.
 */
package com.elvalio.rhombus.component;

import com.facebook.react.common.MapBuilder;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@ReactModule(name = ImageComponentManager.REACT_CLASS)
public class ImageComponentManager extends SimpleViewManager<ImageComponent> {

    public static final String LOG_TAG = "ImageComponentManager";
    public static final String REACT_CLASS ="RSImageComponent";

    @Nonnull
    @Override
    public ImageComponent createViewInstance(@Nonnull ThemedReactContext reactContext) {
        return new ImageComponent(reactContext);
    }

    @ReactProp(name = "source")
    public void setSource(ImageComponent view, String source) {
        view.setSource(source);
    }

    @Nullable
    @Override
    public Map getExportedCustomBubblingEventTypeConstants() {
        // Produces {"nativeOnLoad": {"phasedRegistrationNames": {"bubbled": "rhombusOnLoad"}}};
        // the key must match the event name ImageComponent passes to receiveEvent.
        return MapBuilder.builder()
                .put(
                        "nativeOnLoad",
                        MapBuilder.of(
                                "phasedRegistrationNames",
                                MapBuilder.of("bubbled", "rhombusOnLoad")))
                .build();
    }


    @Nonnull
    @Override
    public String getName() {
        // The name JavaScript uses to refer to this native view.
        return REACT_CLASS;
    }
}
