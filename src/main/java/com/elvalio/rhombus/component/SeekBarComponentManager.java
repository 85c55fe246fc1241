/*
 * Exposes SeekBarComponent to React Native as RSSeekBar. Map and array props are copied from the
 * bridge types into fresh Java collections, with color strings turned into anti-aliased Paint
 * objects, and each collection replaces the matching view field in one assignment. Scalar props go
 * to view fields or setters. JS calls the addSeekPoints command, numbered 100 in getCommandsMap,
 * to hand over new seek points. The view reports back through the seek, selectRangeChange and
 * visibleRangeChange events.
 */
package com.elvalio.rhombus.component;

import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class SeekBarComponentManager extends SimpleViewManager<SeekBarComponent> {

  private static final String LOG_TAG = "SeekBarComponentManager";
  private static final int COMMAND_ADD_SEEK_POINTS = 100;

  public static final String REACT_CLASS = "RSSeekBar";

  @Override
  @Nonnull
  public String getName() {
    return REACT_CLASS;
  }

  @Override
  @Nonnull
  public SeekBarComponent createViewInstance(@Nonnull ThemedReactContext reactContext) {
    Log.d(LOG_TAG, "createViewInstance");

    return new SeekBarComponent(reactContext);
  }

  @ReactProp(name = "eventTypeColorMap")
  public void setEventTypeColorMap(SeekBarComponent view, ReadableMap map) {
    // Built fresh and swapped in whole, so a new prop value replaces every old entry instead of
    // merging with them.
    HashMap<String, Paint> eventTypeColorMap = new HashMap<>();
    // A removed prop comes as null and leaves the map empty, as it starts.
    ReadableMapKeySetIterator iterator = (map != null ? map : new JavaOnlyMap()).keySetIterator();

    while(iterator.hasNextKey()) {
      String eventType = iterator.nextKey();
      // With a null map the iterator has no keys, so this line never runs on null.
      String color = map.getString(eventType);

      Paint colorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      // Color.parseColor takes forms such as #RRGGBB or #AARRGGBB and a few color names, and
      // throws IllegalArgumentException on anything else.
      colorPaint.setColor(Color.parseColor(color));
      eventTypeColorMap.put(eventType, colorPaint);
    }

    view.eventTypeColorMap = eventTypeColorMap;
  }

  @ReactProp(name = "eventTypeNameMap")
  public void setEventTypeNameMap(SeekBarComponent view, ReadableMap map) {
    HashMap<String, String> eventTypeNameMap = new HashMap<>();
    // A removed prop comes as null and leaves the map empty, as it starts.
    ReadableMapKeySetIterator iterator = (map != null ? map : new JavaOnlyMap()).keySetIterator();

    while(iterator.hasNextKey()) {
      String eventType = iterator.nextKey();
      String eventTypeName = map.getString(eventType);

      eventTypeNameMap.put(eventType, eventTypeName);
    }

    view.eventTypeNameMap = eventTypeNameMap;
  }

  @ReactProp(name = "eventTypeOrder")
  public void setEventTypeOrder(SeekBarComponent view, ReadableArray array) {
    // A null array gives an empty order: size 0 and no loop passes.
    int size = array != null ? array.size() : 0;
    String[] eventTypeOrder = new String[size];

    for (int i = 0; i < size; i++) {
      eventTypeOrder[i] = array.getString(i);
    }

    view.eventTypeOrder = eventTypeOrder;
  }

  @ReactProp(name = "oldestSegmentSeconds")
  public void setRangeStartSeconds(SeekBarComponent view, double oldestSegmentSeconds) {
    // Written straight to the field with no setter call, unlike playbackSeconds.
    view.oldestSegmentSeconds = oldestSegmentSeconds;
  }

  @ReactProp(name = "playbackSeconds")
  public void setPlaybackSeconds(SeekBarComponent view, double playbackSeconds) {
    view.setPlaybackSeconds(playbackSeconds);
  }

  @ReactProp(name = "thumbnailTemplate")
  public void setThumbnailTemplate(SeekBarComponent view, String thumbnailTemplate) {
    view.setThumbnailTemplate(thumbnailTemplate);
  }

  @ReactProp(name = "timeZoneName")
  public void setTimeZoneName(SeekBarComponent view, String timezoneName) {
    view.setTimeZoneName(timezoneName);
  }

  @ReactProp(name = "selectModeEnabled")
  public void setSelectModeEnabled(SeekBarComponent view, boolean selectModeEnabled) {
    view.setSelectModeEnabled(selectModeEnabled);
  }

  @Nullable
  @Override
  public Map<String,Integer> getCommandsMap() {
    return MapBuilder.of(
      "addSeekPoints",
      COMMAND_ADD_SEEK_POINTS);
  }

  /**
   * Commands arrive by the number listed in getCommandsMap; any other number is ignored.
   */
  @Override
  public void receiveCommand(SeekBarComponent view, int commandType, @Nullable ReadableArray args) {
    switch (commandType) {
      case COMMAND_ADD_SEEK_POINTS: {
        // Expects the seek-point map, keyed by event type, as the first argument.
        ReadableMap seekPoints = args.getMap(0);
        view.addSeekPoints(seekPoints);
        return;
      }

      default:
        //do nothing
    }
  }

  @Nullable
  @Override
  public Map getExportedCustomBubblingEventTypeConstants() {
    // Names each event the view emits and the JS handler prop it bubbles to, e.g. seek reaches
    // onSeek.
    return MapBuilder.builder()
            .put(
                    "seek",
                    MapBuilder.of(
                            "phasedRegistrationNames",
                            MapBuilder.of("bubbled", "onSeek")))
            .put(
                    "selectRangeChange",
                    MapBuilder.of(
                            "phasedRegistrationNames",
                            MapBuilder.of("bubbled", "onSelectRangeChange")))
            .put(
                    "visibleRangeChange",
                    MapBuilder.of(
                      "phasedRegistrationNames",
                      MapBuilder.of("bubbled", "onVisibleRangeChange")))
            .build();
  }

}
