/*
 * Draws a vertical timeline in which later times sit higher: tick labels, thumbnails fetched from
 * a URL template, coloured event columns, an optional selection range and a playback line. It
 * reports seeks, selection changes and visible-range changes to JavaScript as React Native events.
 * Everything drawn derives from targetSeconds, which is pinned to a fixed row near the top, and
 * from pixelsPerSecond, the zoom, through convertSecondsToPixels and convertPixelsToSeconds.
 * Touches go first to a pinch detector and then to a scroll, fling and tap detector. These change
 * the target, the selection or the zoom and call invalidate; onDraw repaints and advances any
 * glide one step per frame. Seek points are added on an AsyncTask and thumbnails are downloaded on
 * a shared pool, and both finish with a redraw.
 */
package com.elvalio.rhombus.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.elvalio.rhombus.network.ImageCache;
import com.elvalio.rhombus.network.NetworkService;
import com.elvalio.rhombus.util.ViewUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import static java.lang.Math.abs;

/**
 * Does all of its own drawing in onDraw. Height maps to time, and width is split into labels on
 * the left, event columns from EVENT_COLUMN_LEFT, and a thumbnail strip at the right edge.
 */
public class SeekBarComponent extends View {
  /**
   * Static, so every instance shares it: 3 core threads, at most 10, idle threads dropped after 60
   * s, and a bounded queue of 1000. With a bounded queue, extra threads start only once the queue
   * is full, and execute throws RejectedExecutionException when both queue and pool are full.
   */
  private static ThreadPoolExecutor imageDownloadExecutor = new ThreadPoolExecutor(3, 10, 60, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(1000));

  private final static String LOG_TAG = "SeekBar";

  /**
   * Time units in seconds, held as doubles, so the tick table below casts them to int.
   */
  private final static double HOUR = 60 * 60;
  private final static double DAY = 24 * HOUR;
  private final static double WEEK = 7 * DAY;
  private final static double MINUTE = 60;

  // Tick interval lengths in sec
  private final static int[] intervals = new int[] {
    1,
    5,
    10,
    30,
    60,
    (int)(5 * MINUTE),
    (int)(10 * MINUTE),
    (int)(20 * MINUTE),
    (int)(1 * HOUR),
    (int)(2 * HOUR),
    (int)(6 * HOUR),
    (int)(1 * DAY),
    (int)(1 * WEEK)
  };

  private double pixelDensity;

  private String timeZoneName;
  private double timeZoneOffsetSeconds;

  /**
   * Row of the seek line where targetSeconds is always drawn; getVisibleEndSeconds adds
   * TOP_TO_TARGET_PIXELS / pixelsPerSecond seconds above the target for the strip above it. This
   * and the other layout sizes here are set in the constructor as dp times display density.
   */
  private double TOP_TO_TARGET_PIXELS;
  private double EDGE_MARGIN;
  private double LABEL_MARGIN;
  private double PLAYBACK_LINE_INDENT;

  // Minimum vertical space between ticks
  private double MIN_VERTICAL_PIXELS_PER_LABEL;

  /**
   * Zoom limits, applied only when onScale clamps pixelsPerSecond.
   */
  private double MAX_PIXELS_PER_SECOND;
  private double MIN_PIXELS_PER_SECOND;

  private double THUMBNAIL_WIDTH;
  private double THUMBNAIL_HEIGHT;

  /**
   * A drag that starts within this many pixels of a selection edge moves that edge instead of
   * scrolling (see getPanType).
   */
  private double SELECTION_GRAB_HEIGHT;

  // The left edge of the columns used to display events
  private double EVENT_COLUMN_LEFT;

  /**
   * Radius in pixels within which getPinchFocusPixels snaps the pinch focus to the seek line or to
   * a selection edge.
   */
  private double TOUCH_EPSILON;

  // alpha component (0-255) for selection color
  private final static int SELECTION_ALPHA = 128;

  // min/max selection duration
  private final static double MIN_SELECT_DURATION_SECONDS = 2;
  /**
   * Selections shorter than 2 s or longer than one hour are drawn with the error paints and
   * reported with valid=false.
   */
  private final static double MAX_SELECT_DURATION_SECONDS = HOUR;

  // (Approximately) how often we can send events over the bridge
  private final static double MAX_BRIDGE_EVENT_FREQUENCY_SECONDS = 0.5;

  private boolean didMount = false;
  private boolean attachedToWindow = false;

  /**
   * Keyed by event type; drawSeekPointsOfType skips any type that lacks either a paint or a
   * display name.
   */
  public Map<String, Paint> eventTypeColorMap = new HashMap<>();
  public Map<String, String> eventTypeNameMap = new HashMap<>();
  /**
   * Left-to-right column order for event types; types missing from it sort after all listed ones.
   */
  public String[] eventTypeOrder = new String[0];

  private boolean selectModeEnabled = false;

  /**
   * Only tick times that are multiples of this many seconds get a thumbnail (see
   * getVisibleImageSecondsArray).
   */
  private final static long THUMBNAIL_SHEET_INTERVAL_SECONDS = 4;

  // The time in seconds to seek to
  private double targetSeconds;

  // The time in seconds at which playback is at
  private double playbackSeconds;

  // Current pixels per second value
  private double pixelsPerSecond = 0.006944444444444444;

  /**
   * Written by addSeekPoints on a background thread and read by drawSeekPoints on the UI thread.
   */
  private SeekPointTree seekPointTree = new SeekPointTree();

  // Current time in seconds (cached) - updated every second
  public double nowSeconds;

  // The oldest segment seconds (defaults to four weeks before now)
  public double oldestSegmentSeconds;

  // The Selection start/end seconds
  private double selectStartSeconds = 0;
  /**
   * Both are reset to 0 when select mode is turned off. While dragging,
   * setSecondsMovementForCurrentPanType keeps start <= end by swapping the two when one edge
   * crosses the other.
   */
  private double selectEndSeconds = 0;

  // URI template to use to fetch video thumbnails
  private String thumbnailTemplate;

  // Values for pinching the seek bar
  private boolean isPinching = false;
  /**
   * The pixelsPerSecond at pinch start. onScale derives the new zoom from it and the accumulated
   * factor rather than step by step.
   */
  private double pinchStartScale;
  /**
   * The time held fixed under the screen row pinchFocusPixels for the whole pinch.
   */
  private double pinchFocusSeconds;
  private double pinchFocusPixels;

  // Values for gliding the seek bar
  private boolean isGliding;
  /**
   * Milliseconds from System.currentTimeMillis at glide start; incrementGlide measures elapsed
   * time from it.
   */
  private double glideStartMediaTime;
  private double glideStartSeconds;
  private double glideTotalDistanceSeconds;
  /**
   * Scales the ease curve's input. Because the glide ends only when the curve exceeds 0.9999, a
   * glide actually lasts about 1.98 times this value.
   */
  private double glideTotalDurationSeconds;

  /**
   * Captured on the first onScroll of a drag. Later scroll events add the total finger travel
   * since the down event to these values, so small errors do not build up.
   */
  private double panStartSeconds;
  private double panSelectStartSeconds;
  private double panSelectEndSeconds;
  /**
   * Null means no drag is in progress; it is cleared on the final ACTION_UP of a scroll or when a
   * fling starts a glide.
   */
  private SeekBarPanType panType;

  // The last time of sending an event for seek change
  private long lastSeekBridgeEventTime;

  // The last time of sending an event for selection change
  private long lastSelectionBridgeEventTime;

  // The last time of sending an event for visible time range change
  // Eg; zoom, pan
  private long lastVisibleBridgeEventTime;

  // Multi-use text formatters for our various scales (seconds,minutes,etc)
  private DateFormat dateFormatterSecond = new SimpleDateFormat("h:mm:ss a");
  private DateFormat dateFormatterMinute = new SimpleDateFormat("h:mm a");
  private DateFormat dateFormatterHour = new SimpleDateFormat("h a");
  private DateFormat dateFormatterDay = new SimpleDateFormat("EEE MMM d");
  private DateFormat dateFormatterFull = new SimpleDateFormat("MMM d, h:mm:ss a");

  /**
   * Colours, stroke widths and text sizes for these paints are set in the constructor.
   */
  private Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private Paint labelTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private Paint labelLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private Paint labelMidnightTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  /**
   * drawSelection picks either the normal or the error pair. It changes their alpha, style and
   * dash effect during each draw and restores fill style with no dash before drawing the labels.
   */
  private Paint selectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private Paint selectionErrorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private Paint selectionTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private Paint selectionErrorTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private Paint seekLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private Paint playbackLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private Paint blockPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

  // Updates nowSeconds every second while attached
  private Handler timeUpdateHandler = new Handler();
  /**
   * Reposts itself every 1000 ms. nowSeconds is set from integer division, so it holds whole
   * seconds here, while the constructor stores a fractional value.
   */
  private Runnable timeUpdateRunnable = new Runnable() {
    public void run() {
      // Returning without reposting ends the loop once detached; onAttachedToWindow starts it
      // again.
      if(!attachedToWindow) return;
      nowSeconds = System.currentTimeMillis() / 1000;
      invalidate();
      timeUpdateHandler.postDelayed(this, 1000);
    }
  };

  /**
   * Both setRect overloads take left/top/width/height instead of Android's left/top/right/bottom;
   * the Rect version truncates each edge to int.
   */
  private static void setRect(RectF rect, double left, double top, double width, double height) {
    rect.set((float)(left), (float)(top), (float)(left+width), (float)(top+height));
  }

  private static void setRect(Rect rect, double left, double top, double width, double height) {
    rect.set((int)(left), (int)(top), (int)(left+width), (int)(top+height));
  }

  private static void drawRect(Canvas canvas, double left, double top, double width, double height, Paint paint) {
    canvas.drawRect((float)(left), (float)(top), (float)(left+width), (float)(top+height), paint);
  }

  /**
   * Builds the text from largest unit down and omits a zero day, hour or minute part, but always
   * keeps seconds. Example: 90061 → secs 1, mins 1501 % 60 = 1, hours 25 % 24 = 1, days 1 → "1d 1h
   * 1m 1s"; 3600 → "1h 0s".
   */
  private static String formatDuration(long seconds) {
    long secs = seconds % 60;
    long mins = (seconds / 60) % 60;
    long hours = (seconds / 60 / 60) % 24;
    long days = seconds / 24 / 60 / 60;
    String text = secs + "s";
    if(mins > 0) text = mins + "m " + text;
    if(hours > 0) text = hours + "h " + text;
    if(days > 0) text = days + "d " + text;
    return text;
  }

  /**
   * The context must be a ReactContext, because every event sender casts getContext() to one.
   */
  public SeekBarComponent(@Nonnull Context context) {
    super(context);

    // Set pixel density based on screen resolution
    pixelDensity = context.getResources().getDisplayMetrics().density;

    // Log pixel density
    Log.d(LOG_TAG, "create SeekBar with pixelDensity:" + pixelDensity);

    // Set scaled values for each currently set in DP
    TOP_TO_TARGET_PIXELS = 70 * pixelDensity;
    EDGE_MARGIN = 20 * pixelDensity;
    LABEL_MARGIN = 10 * pixelDensity;
    PLAYBACK_LINE_INDENT = 70 * pixelDensity;
    MIN_VERTICAL_PIXELS_PER_LABEL = 50.0 * pixelDensity;
    MAX_PIXELS_PER_SECOND = 60 * pixelDensity;
    // At the minimum zoom one week spans exactly MIN_VERTICAL_PIXELS_PER_LABEL. That is not
    // greater than the threshold, so getTickIntervalSeconds falls through to its week fallback.
    MIN_PIXELS_PER_SECOND = MIN_VERTICAL_PIXELS_PER_LABEL / WEEK;
    THUMBNAIL_WIDTH = 80 * pixelDensity;
    THUMBNAIL_HEIGHT = 45 * pixelDensity;
    SELECTION_GRAB_HEIGHT = 50 * pixelDensity;
    EVENT_COLUMN_LEFT = 160 * pixelDensity;
    TOUCH_EPSILON = 100 * pixelDensity;

    // Set paint colors and text size
    backgroundPaint.setColor(0xff222222);
    labelTextPaint.setColor(0xffaaaaaa);
    labelTextPaint.setTextSize((float)(1 * 12 * pixelDensity));
    labelLinePaint.setColor(0xff333333);
    labelLinePaint.setStrokeWidth((float)(1 * 1 * pixelDensity));
    labelMidnightTextPaint.setColor(0xffdddddd);
    labelMidnightTextPaint.setTextSize((float)(1 * 12 * pixelDensity));
    selectionPaint.setColor(0xff7fd8f7);
    selectionErrorPaint.setColor(0xffff6666);
    selectionTextPaint.setColor(0xff000000);
    selectionTextPaint.setTextSize((float)(1 * 12 * pixelDensity));
    selectionErrorTextPaint.setColor(0xffffffff);
    selectionErrorTextPaint.setTextSize((float)(1 * 12 * pixelDensity));
    seekLinePaint.setColor(0xff404040);
    seekLinePaint.setStrokeWidth((float)(1 * 2 * pixelDensity));
    playbackLinePaint.setColor(0xffffffff);
    playbackLinePaint.setStrokeWidth((float)(1 * 3 * pixelDensity));
    playbackLinePaint.setTextSize((float)(1 * 12 * pixelDensity));
    blockPaint.setColor(0x88000000);

    // Set nowSeconds to right now; ticking starts once the view is attached
    long now = System.currentTimeMillis();
    // Starts with the seek line on the current time, and with an allowed range from four weeks
    // back up to now.
    nowSeconds = now / 1000.0;
    oldestSegmentSeconds = nowSeconds - 4 * WEEK;
    targetSeconds = nowSeconds;

    // Both detectors are fed from onTouchEvent; their listeners are fields defined further down.
    gestureDetector = new GestureDetector(context, gestureListener);
    scaleGestureDetector = new ScaleGestureDetector(context, scaleGestureListener);

    // Set default timezone
    setTimeZoneName("America/Los_Angeles");
  }

    // Cleanup
  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // The time-update runnable sees this flag and stops reposting, and onDraw returns early.
    attachedToWindow = false;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    attachedToWindow = true;
    // The time update stops while detached, so it starts here on every attach.
    timeUpdateHandler.removeCallbacks(timeUpdateRunnable);
    timeUpdateHandler.post(timeUpdateRunnable);
    // Reports the initial visible range to JavaScript as soon as the view is attached.
    sendThrottledVisibleRangeChange();
  }

  public void addSeekPoints(ReadableMap seekPointData) {
    // The tree update runs off the UI thread, and onPostExecute triggers a redraw on the UI thread
    // once it is done.
    new SeekPointAsyncTask().execute(seekPointData);
  }

  private class SeekPointAsyncTask extends AsyncTask<ReadableMap, Void, Void> {
    @Override
    protected Void doInBackground(ReadableMap... seekPointData) {
      seekPointTree.addSeekPoints(seekPointData[0]);
      return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
      invalidate();
    }
  }

  /**
   * Sets the zone used by all tick, label and midnight calculations. TimeZone.getTimeZone returns
   * GMT for an unknown id.
   */
  public void setTimeZoneName(String timeZoneNameString) {
    timeZoneName = timeZoneNameString;
    TimeZone timeZone = TimeZone.getTimeZone(timeZoneName);
    // The offset is taken for the instant at targetSeconds and is computed only here. getOffset
    // gives int milliseconds, so -28800000 becomes -28800 seconds.
    timeZoneOffsetSeconds = timeZone.getOffset((long)(targetSeconds * 1000)) / 1000;
    dateFormatterSecond.setTimeZone(timeZone);
    dateFormatterMinute.setTimeZone(timeZone);
    dateFormatterHour.setTimeZone(timeZone);
    dateFormatterDay.setTimeZone(timeZone);
    dateFormatterFull.setTimeZone(timeZone);
    invalidate();
  }

  /**
   * Zero means no playback time, and drawPlaybackLine draws nothing for it.
   */
  public void setPlaybackSeconds(double newPlaybackSeconds) {
    playbackSeconds = newPlaybackSeconds;

    Log.d(LOG_TAG, "playbackSeconds set to:" + newPlaybackSeconds);
    // The seek line follows playback only when no glide is running and playback is within 2 s of
    // the target. Example: target 1000 and playback 1001.5 moves the target to 1001.5, but
    // playback 1005 leaves the target alone.
    if(!isGliding && newPlaybackSeconds > 0 && abs(newPlaybackSeconds - targetSeconds) < MIN_SELECT_DURATION_SECONDS) {
      targetSeconds = newPlaybackSeconds;
    }

    invalidate();
  }

  public void setSelectModeEnabled(boolean newSelectModeEnabled) {
    boolean oldSelectModeEnabled = selectModeEnabled;
    selectModeEnabled = newSelectModeEnabled;
    Log.d(LOG_TAG, "setSelectModeEnabled:" + newSelectModeEnabled);

    // Return if no change
    if(oldSelectModeEnabled == newSelectModeEnabled) return;

    if(!newSelectModeEnabled) {
      Log.d(LOG_TAG, "should not be enabled");
      selectStartSeconds = 0;
      selectEndSeconds = 0;
      invalidate();
      sendSelectionChangeEventImmediately();
      Log.d(LOG_TAG, "Selection mode disabled");
    }
    else {
      Log.d(LOG_TAG, "should be enabled");
      double duration = MAX_SELECT_DURATION_SECONDS;
      // The end must be set before the min below, which measures from it.
      selectEndSeconds = targetSeconds;
      // The span is one hour or half the distance from the visible bottom to the target, whichever
      // is smaller. Example: visible start 600 s below the target gives a selection of
      // [target-300, target].
      duration = Math.min(duration, (selectEndSeconds - getVisibleStartSeconds()) / 2);
      selectStartSeconds = selectEndSeconds - duration;
      invalidate();
      sendSelectionChangeEventImmediately();
      Log.d(LOG_TAG, "Selection mode enabled start:" + selectStartSeconds + " end:" + selectEndSeconds);
    }
  }

  public void setThumbnailTemplate(String newThumbnailTemplate) {
    thumbnailTemplate = newThumbnailTemplate;
  }

  // Force a time to be within allowed constraints
  private double confineSecondsToRange(double seconds) {
    // Clamps into [oldestSegmentSeconds, nowSeconds]; min is applied last, so if oldest ever
    // exceeded now the result is now.
    return Math.min(Math.max(seconds, oldestSegmentSeconds), nowSeconds);
  }

  // Convert from pixels to seconds
  private double convertPixelsToSeconds(double pixels) {
    // Inverse of convertSecondsToPixels: row 0 gives the visible end and the bottom row gives the
    // visible start. Example: height 1000 px and 1 px/s, so row 250 is visible start + 750 s.
    return getVisibleStartSeconds() + (getViewHeightPixels() - pixels)/ getViewHeightPixels() * getViewHeightSeconds();
  }

  private double convertSecondsToPixels(double seconds) {
    // Rows grow downward as time goes back. Times outside the view give negative rows or rows
    // beyond the height, and the drawing code relies on the canvas to clip them.
    return (getVisibleEndSeconds() - seconds) / getViewHeightSeconds() * getViewHeightPixels();
  }

  private double getViewHeightPixels() { return getHeight(); }
  private double getViewWidthPixels() { return getWidth(); }

  // The number of seconds the view currently shows
  private double getViewHeightSeconds() { return getViewHeightPixels() / pixelsPerSecond; }

  private double getVisibleStartSeconds() { return getVisibleEndSeconds() - getViewHeightSeconds(); }
  /**
   * Example: seek line at 140 px and 0.5 px/s puts the top edge 280 s after the target.
   */
  private double getVisibleEndSeconds() { return targetSeconds + TOP_TO_TARGET_PIXELS / pixelsPerSecond; }

  /**
   * Returns the first interval whose on-screen spacing exceeds MIN_VERTICAL_PIXELS_PER_LABEL.
   * Example: 50 px minimum at 1 px/s skips 1, 5, 10 and 30 (30 px) and picks 60 (60 px).
   */
  private double getTickIntervalSeconds() {
    for(int interval : intervals) {
      if(pixelsPerSecond * interval > MIN_VERTICAL_PIXELS_PER_LABEL)
        return interval;
    }
    return intervals[intervals.length - 1];
  }

  // Format seconds differently at different scales
  private DateFormat getDateFormatter(double intervalSeconds) {
    // Example: 60-second ticks use the minute formatter, 1-hour and 6-hour ticks use the hour
    // formatter, and day and week ticks show the date.
    if(intervalSeconds < MINUTE)
      return dateFormatterSecond;
    else if(intervalSeconds < HOUR)
      return dateFormatterMinute;
    else if(intervalSeconds < DAY)
      return dateFormatterHour;
    else
      return dateFormatterDay;
  }

  private ArrayList<Double> _getVisibleTickSecondsArray = new ArrayList<>();
  /**
   * Returns the same list object on every call and clears it on the next call, so a caller must
   * finish with it before calling again.
   */
  private ArrayList<Double> getVisibleTickSecondsArray() {
    double interval = getTickIntervalSeconds();
    double start = getVisibleStartSeconds();
    double end = getVisibleEndSeconds();
    double offset = start + timeZoneOffsetSeconds;
    // Aligns ticks to local-time boundaries. Example: interval 3600, offset -28800, start 100000 →
    // local 71200, remainder 2800, first tick 97200, which is 19:00 local. Java's % keeps the sign
    // of the dividend, so for negative local time this tick lands after start.
    double t = start - offset % interval;
    // One extra interval past the top so labels and thumbnails straddling the top edge are still
    // drawn.
    end += interval;

    _getVisibleTickSecondsArray.clear();
    while(t < end) {
      _getVisibleTickSecondsArray.add(t);
      t += interval;
    }

    return _getVisibleTickSecondsArray;
  }

  private ArrayList<Double> _getVisibleImageSecondsArray = new ArrayList<>();
  private ArrayList<Double> getVisibleImageSecondsArray() {
    ArrayList<Double> visibleTickSecondsArray = getVisibleTickSecondsArray();

    _getVisibleImageSecondsArray.clear();
    for(double t:visibleTickSecondsArray) {
      // The 0.1 tolerance absorbs floating-point error in tick times. Ticks in the last 10 s
      // before now or before the oldest segment are skipped. Example: with 5-second ticks only
      // multiples of 20 s pass; every tick of 60 s and above passes when the zone offset is a
      // multiple of 4 s.
      if(t % THUMBNAIL_SHEET_INTERVAL_SECONDS < 0.1 && t >= oldestSegmentSeconds && t < nowSeconds - 10)
        _getVisibleImageSecondsArray.add(t);
    }

    return _getVisibleImageSecondsArray;
  }

  private String getThumbnailUrl(long imageSeconds) {
    if(thumbnailTemplate == null) {
      Log.d(LOG_TAG, "getThumbnailUrl FAIL - this.thumbnailTemplate is null");
      return null;
    }

    // Replaces every "{SECONDS}" in the template with the whole-second timestamp; a null template
    // yields null, which callers skip or look up as-is.
    return thumbnailTemplate.replace("{SECONDS}", String.valueOf(imageSeconds));
  }

  /**
   * Runs when a scroll or glide finishes; the end of a pinch calls fetchVisibleThumbnails
   * directly.
   */
  private void handleGestureEnd() {
    // Attempt to load any thumbnails if we have not yet loaded them
    this.fetchVisibleThumbnails();
  }

  /**
   * Requests each visible thumbnail missing from ImageCache. The network call runs on the shared
   * pool, and the cache write and redraw are posted back to the UI thread.
   */
  private void fetchVisibleThumbnails() {
    ArrayList<Double> visibleImageSeconds = getVisibleImageSecondsArray();

    // Iterate in reverse order so later images are requested first
    for(int i = visibleImageSeconds.size()-1; i>= 0; i--) {
      double t = visibleImageSeconds.get(i).doubleValue();
      String thumbnailSrc = getThumbnailUrl((long) t);
      if(thumbnailSrc == null) continue;

      Bitmap thumbnail = ImageCache.getSharedInstance()
        .get(thumbnailSrc);

      if(thumbnail == null) {
        Log.d(LOG_TAG, "Downloading thumbnail " + thumbnailSrc);

        // The lambda captures thumbnailSrc, which is effectively final, so each task fetches its
        // own URL.
        imageDownloadExecutor.execute(() -> {
          Bitmap thumbnailB = NetworkService.imageRequest(getContext(), thumbnailSrc);

          // ImageCache is written and invalidate is called only from runOnUiThread, keeping both
          // on the thread that draws.
          ViewUtil.getActivity(this).runOnUiThread(() -> {
            ImageCache.getSharedInstance().set(thumbnailSrc, thumbnailB);
            invalidate();
          });
        });
      }
    }

  }

  // Check if any thumbnails need fetching for the visible range
  // when the component size changes
  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // A new height changes the visible range, so a different set of thumbnails may be needed.
    fetchVisibleThumbnails();
  }

  /**
   * Reused on every frame so drawing allocates no new rectangles.
   */
  private Rect drawImageSrcRect = new Rect();
  private RectF drawImageDstRect = new RectF();
  private Paint drawImagesPaint = new Paint();

  /**
   * Centres each thumbnail on its tick row, right-aligned inside EDGE_MARGIN, and scales the whole
   * bitmap to THUMBNAIL_WIDTH x THUMBNAIL_HEIGHT. Thumbnails not yet cached leave a gap until
   * their download triggers a redraw.
   */
  private void drawImages(Canvas canvas) {
    for(double t : getVisibleImageSecondsArray()) {
      String thumbnailSrc = getThumbnailUrl((long)t);
      Bitmap thumbnail = ImageCache.getSharedInstance()
        .get(thumbnailSrc);

      double y = convertSecondsToPixels(t);
      setRect(drawImageDstRect,
        getViewWidthPixels() - THUMBNAIL_WIDTH - EDGE_MARGIN,
        y - THUMBNAIL_HEIGHT/2,
        THUMBNAIL_WIDTH,
        THUMBNAIL_HEIGHT);

      if(thumbnail == null) continue;

      setRect(drawImageSrcRect, 0, 0, thumbnail.getWidth(), thumbnail.getHeight());
      canvas.drawBitmap(thumbnail, drawImageSrcRect, drawImageDstRect, null);
    }
  }

  private Rect drawTickMarksTextSize = new Rect();
  private Date drawTickMarksDate = new Date();

  // Draw all the tickmark lines
  // Adds information based on the intervals
  // If new day, includes date
  private void drawTickMarks(Canvas canvas) {
    // One formatter is chosen for every tick in the frame, so labels change style only when the
    // zoom crosses an interval boundary.
    double interval = getTickIntervalSeconds();
    DateFormat dateFormatter = getDateFormatter(interval);

    for(double t: getVisibleTickSecondsArray()) {
      double y = convertSecondsToPixels(t);
      drawTickMarksDate.setTime((long)(t * 1000));
      String text = dateFormatter.format(drawTickMarksDate);
      labelTextPaint.getTextBounds(text, 0, text.length(), drawTickMarksTextSize);

      // Starting x of the tick line, just past the time label; it moves further right when a date
      // label is added.
      double left = EDGE_MARGIN + drawTickMarksTextSize.width() + LABEL_MARGIN;
      // The baseline is set half the text height below the tick so the label is centred on it.
      canvas.drawText(text, (float)(EDGE_MARGIN), (float)(y + drawTickMarksTextSize.height()/2), labelTextPaint);

      // We have passed into a new day
      boolean isStartOfDay = (t + timeZoneOffsetSeconds) % DAY < 2;
      // At day or week intervals the tick label is already a date, so a second date is not drawn.
      if(isStartOfDay && interval < DAY) {
        // Draw the date
        String dateText = dateFormatterDay.format(drawTickMarksDate);
        labelMidnightTextPaint.getTextBounds(dateText, 0, dateText.length(), drawTickMarksTextSize);
        canvas.drawText(dateText, (float)(left), (float)(y + drawTickMarksTextSize.height()/2), labelMidnightTextPaint);
        left += LABEL_MARGIN + drawTickMarksTextSize.width();
      }

      // Draw line from edge of labels to edge of thumbnail area
      canvas.drawLine((float)(left), (float)(y), (float)(getViewWidthPixels() - EDGE_MARGIN - LABEL_MARGIN - THUMBNAIL_WIDTH), (float)(y), labelLinePaint);
    }
  }


  private void drawSeekLine(Canvas canvas) {
    // Fixed row; scrolling and zooming move the timeline under it rather than moving the line.
    canvas.drawLine(0, (float)(TOP_TO_TARGET_PIXELS), (float)getViewWidthPixels(), (float)(TOP_TO_TARGET_PIXELS), seekLinePaint);
  }

  private Rect drawPlaybackLineTextSize = new Rect();
  private Date drawPlaybackLineDate = new Date();

  // Draw the playback line if we have a playback time
  // Playback line has the current time (with second)
  // and the line extends beyond it.
  private void drawPlaybackLine(Canvas canvas) {
    if(playbackSeconds == 0) return;
    double y = convertSecondsToPixels(playbackSeconds) - 1;

    drawPlaybackLineDate.setTime((long)(playbackSeconds * 1000));
    String text = dateFormatterSecond.format(drawPlaybackLineDate);
    playbackLinePaint.getTextBounds(text, 0, text.length(), drawPlaybackLineTextSize);

    // The line is split into two segments with the time text between them: 0 to the indent, then
    // from indent + text width + two margins to the right edge.
    canvas.drawLine(0, (float)(y), (float)(PLAYBACK_LINE_INDENT), (float)(y), playbackLinePaint);
    canvas.drawLine((float)(PLAYBACK_LINE_INDENT + drawPlaybackLineTextSize.width() + 2*LABEL_MARGIN), (float)(y), (float)(getViewWidthPixels()), (float)(y), playbackLinePaint);
    canvas.drawText(text, (float)(PLAYBACK_LINE_INDENT + LABEL_MARGIN), (float)(y + drawPlaybackLineTextSize.height()/2), playbackLinePaint);
  }

  private RectF drawBlockRect = new RectF();

  // Draw a block in the given region
  // used to hide areas outside of timeline
  private void drawBlock(Canvas canvas, double y1, double y2) {
    // y1 is the top row and y2 the bottom row of the block.
    setRect(drawBlockRect, 0, y1, getViewWidthPixels(), y2-y1);
    canvas.drawRect(drawBlockRect, blockPaint);
  }

  // Hides areas outside of our allowed viewable range:
  // areas before the oldest segment and after the current time
  private void drawOutsideAreaBlocks(Canvas canvas) {
    // Dims everything from the oldest-segment row down to the bottom.
    if(this.getVisibleStartSeconds() < this.oldestSegmentSeconds) {
      double y = this.convertSecondsToPixels(this.oldestSegmentSeconds);
      double h = this.getViewHeightPixels();
      this.drawBlock(canvas, y, h);
    }

    // Dims everything from the top down to the row of the current time.
    if(this.getVisibleEndSeconds() > this.nowSeconds) {
      double y = this.convertSecondsToPixels(this.nowSeconds);
      double h = 0;
      this.drawBlock(canvas, h, y);
    }
  }

  private ArrayList<String> drawSeekPointsDrawTypes = new ArrayList<>();
  /**
   * Priority is the index in eventTypeOrder, and 10000 for unlisted types. Collections.sort is
   * stable, so unlisted types keep the key order of the HashMap, which is unspecified.
   */
  private class TypeComparator implements Comparator<String> {
    private int getTypePriority(String type) {
      for(int ti=0; ti<eventTypeOrder.length; ti++) {
        String eventTypeName = eventTypeOrder[ti];
        if(eventTypeName.equals(type)) return ti;
      }

      return 10000;
    }

    public int compare(String a, String b) {
      return getTypePriority(a) - getTypePriority(b);
    }
  }
  private TypeComparator drawSeekPointsTypeComparator = new TypeComparator();

  /**
   * Asks the tree for the chunk size and unit that fit the current zoom, fetches chunks for the
   * visible range grouped by type, and draws one column per type in eventTypeOrder order.
   */
  private void drawSeekPoints(Canvas canvas) {

    int[] chunkPair = SeekPointTree.getLargestChunkSizePairForScale(pixelsPerSecond);
    int unit = chunkPair[0];
    int chunkSize = chunkPair[1];

    long timestampBegin = (long)getVisibleStartSeconds();
    long timestampEnd = (long)getVisibleEndSeconds();
    HashMap<String, ArrayList<SeekPointTree.Chunk>> displayChunks = seekPointTree.getDisplayChunksWithChunkSize(
      chunkSize,
      timestampBegin,
      timestampEnd
    );

    drawSeekPointsDrawTypes.clear();
    drawSeekPointsDrawTypes.addAll(displayChunks.keySet());
    Collections.sort(drawSeekPointsDrawTypes, drawSeekPointsTypeComparator);

    double numTypes = drawSeekPointsDrawTypes.size();

    // The columns share the space between EVENT_COLUMN_LEFT and the thumbnail strip, separated by
    // 1-pixel gaps. Example at density 1 with a 400 px width: right limit 280, left 160, so three
    // types get 2 px of gaps and columns of (120-2)/3 ≈ 39.3 px. With no types the loop below
    // never runs.
    double maxColumnLeft = getViewWidthPixels() - THUMBNAIL_WIDTH - EDGE_MARGIN - 2 * LABEL_MARGIN;
    double columnLeft = EVENT_COLUMN_LEFT;
    double gap = 1.0;
    double totalVerticalGapSize = (numTypes - 1) * gap;
    double totalWidth = (maxColumnLeft - columnLeft - totalVerticalGapSize);
    double columnWidth = totalWidth / numTypes;

    for(int x=0; x<numTypes; x++) {
      String drawType = drawSeekPointsDrawTypes.get(x);
      ArrayList<SeekPointTree.Chunk> seekPoints = displayChunks.get(drawType);
      drawSeekPointsOfType(drawType, seekPoints, unit, columnLeft + x * (columnWidth + gap), columnWidth, canvas);
    }
  }

  private Rect drawSeekPointsOfTypeRect = new Rect();
  /**
   * Each chunk is read as pairs of values that, multiplied by unit, give seconds. The second value
   * of a pair gets +1 so the bar covers its whole last unit. Example: unit 60 and pair (10, 12)
   * draw 600 to 780 s. The text size is set on the paint taken from eventTypeColorMap, which is
   * the same object stored in that map.
   */
  private void drawSeekPointsOfType(String type, ArrayList<SeekPointTree.Chunk> chunks, int unit, double left, double spacing, Canvas canvas) {
    Paint eventPaint = eventTypeColorMap.get(type);
    String label = eventTypeNameMap.get(type);

    if(eventPaint == null || label == null) {
      Log.d(LOG_TAG, "Missing color/name for type \"" + type + "\", unable to draw.");
      return;
    }

    eventPaint.setTextSize(11.0F * (float)pixelDensity);
    for(SeekPointTree.Chunk chunk: chunks) {
      for(int i=0; i<chunk.size(); i+=2) {
        long timestampBegin = chunk.get(i);
        long timestampEnd = chunk.get(i+1) + 1;

        double startSeconds = timestampBegin * unit;
        double endSeconds = timestampEnd * unit;

        // Check if the point is in time range
        if(!(startSeconds < getVisibleEndSeconds() && endSeconds > getVisibleStartSeconds())) {
          continue;
        }

        double startPixels = convertSecondsToPixels(startSeconds);
        double endPixels = convertSecondsToPixels(endSeconds);

        // The top of the bar is the end row, because later times are higher.
        drawRect(canvas, left, endPixels, spacing, startPixels - endPixels, eventPaint);
      }
    }

    // Draw label for event type
    double x = left + spacing / 2;
    // The label starts 2 dp above the row of the current time and is drawn only while that row is
    // below the top edge.
    double y = convertSecondsToPixels(this.nowSeconds) - 2 * pixelDensity;
    if(y > 0) {
      eventPaint.getTextBounds(label, 0, label.length(), drawSeekPointsOfTypeRect);
      double textHeight = drawSeekPointsOfTypeRect.height();
      canvas.save();
      // After rotating -90° about (x, y) the text runs upward. Adding half the text height to y
      // shifts it right, centring it on the column.
      canvas.rotate(-90, (float) x, (float) y);
      canvas.drawText(label, (float) (x + LABEL_MARGIN / 2), (float) (y + textHeight / 2), eventPaint);
      canvas.restore();
    }
  }

  private Date drawSelectionDate = new Date();
  private Rect drawSelectionTextBounds = new Rect();
  private RectF drawSelectionBlockBounds = new RectF();

  // Draw the selection which should include start/end labels and
  // overall length label and block tooltips positioned correctly
  private void drawSelection(Canvas canvas) {
    if(!selectModeEnabled) return;

    double duration = selectEndSeconds - selectStartSeconds;
    boolean isTooLong = duration > MAX_SELECT_DURATION_SECONDS;
    boolean isTooShort = duration < MIN_SELECT_DURATION_SECONDS;
    boolean isValid = !(isTooLong || isTooShort);

    Paint _selectionPaint = isValid ? selectionPaint : selectionErrorPaint;
    Paint _selectionTextPaint = isValid ? selectionTextPaint : selectionErrorTextPaint;
    double start = convertSecondsToPixels(selectStartSeconds);
    double end = convertSecondsToPixels(selectEndSeconds);

    // Draw selection background
    _selectionPaint.setAlpha(SELECTION_ALPHA);
    _selectionPaint.setStyle(Paint.Style.FILL);
    drawRect(canvas, 0, end, getViewWidthPixels(), start - end, _selectionPaint);

    // Border of selection
    _selectionPaint.setAlpha(255);
    _selectionPaint.setStrokeWidth(2.0f * (float)this.pixelDensity);
    // Dash and gap are both 10 dp; a new effect is created on every draw.
    _selectionPaint.setPathEffect(new DashPathEffect(new float[] {
        10.0f * (float)this.pixelDensity,
        10.0f * (float)this.pixelDensity
      }, 0
    ));
    _selectionPaint.setStyle(Paint.Style.STROKE);
    drawRect(canvas, 0, end, getViewWidthPixels(), start - end, _selectionPaint);
    // Clearing the dash and returning to fill makes the label blocks below solid.
    _selectionPaint.setPathEffect(null);
    _selectionPaint.setStyle(Paint.Style.FILL);

    // Selection start block
    drawSelectionDate.setTime((long)selectStartSeconds * 1000);
    String startText = dateFormatterSecond.format(drawSelectionDate);
    _selectionTextPaint.getTextBounds(startText, 0, startText.length(), drawSelectionTextBounds);
    setRect(
      drawSelectionBlockBounds,
      0, start,
      drawSelectionTextBounds.width() + LABEL_MARGIN * 2,
      drawSelectionTextBounds.height() + LABEL_MARGIN);
    canvas.drawRect(drawSelectionBlockBounds, _selectionPaint);
    canvas.drawText(
      startText,
      (float)LABEL_MARGIN,
      (float)(start + drawSelectionTextBounds.height()/2 + drawSelectionBlockBounds.height()/2),
      _selectionTextPaint);

    // Selection end block
    drawSelectionDate.setTime((long)selectEndSeconds * 1000);
    String endText = dateFormatterSecond.format(drawSelectionDate);
    _selectionTextPaint.getTextBounds(endText, 0, endText.length(), drawSelectionTextBounds);
    setRect(
      drawSelectionBlockBounds,
      0, end - (drawSelectionTextBounds.height() + LABEL_MARGIN),
      drawSelectionTextBounds.width() + LABEL_MARGIN * 2,
      drawSelectionTextBounds.height() + LABEL_MARGIN);
    canvas.drawRect(drawSelectionBlockBounds, _selectionPaint);
    canvas.drawText(
      endText,
      (float)LABEL_MARGIN,
      (float)(end + drawSelectionTextBounds.height()/2 - drawSelectionBlockBounds.height()/2),
      _selectionTextPaint);

    // Tooltip for duration
    // Duration tooltip should be anchored to bottom-right corner
    String validityText = isTooLong ? " - Too Long" : " - Too Short";
    String durationText = formatDuration((long)(selectEndSeconds - selectStartSeconds)) + (!isValid ? validityText : "");
    _selectionTextPaint.getTextBounds(durationText, 0, durationText.length(), drawSelectionTextBounds);
    double tooltipWidth = drawSelectionTextBounds.width() + LABEL_MARGIN * 2;
    double tooltipHeight = drawSelectionTextBounds.height() + LABEL_MARGIN;
    setRect(
      drawSelectionBlockBounds,
      getViewWidthPixels() - tooltipWidth,
      end - tooltipHeight,
      tooltipWidth,
      tooltipHeight);
    canvas.drawRect(drawSelectionBlockBounds, _selectionPaint);

    canvas.drawText(
      durationText,
      (float)(getViewWidthPixels() - drawSelectionTextBounds.width() - LABEL_MARGIN),
      (float)(end + drawSelectionTextBounds.height()/2 - tooltipHeight/2),
      _selectionTextPaint);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    // Don't draw if not attached to window
    if(!attachedToWindow) return;

    // Keep nowSeconds from falling behind playback
    nowSeconds = playbackSeconds > nowSeconds ? playbackSeconds : nowSeconds;


    // Use clipRect for avoid render issues with edges of element
    canvas.clipRect(0, 0, getWidth(), getHeight());

    // Draw the background
    drawRect(canvas, 0,0, getViewWidthPixels(), getViewHeightPixels(), backgroundPaint);

    // Draw the ticks
    drawTickMarks(canvas);

    // Draw the thumbnails
    drawImages(canvas);

    // Draw block regions for areas outside range
    drawOutsideAreaBlocks(canvas);

    // Draw the seekline
    drawSeekLine(canvas);

    // Draw Events
    drawSeekPoints(canvas);

    // Draw selection if selecting
    drawSelection(canvas);

    // Draw desired cam time line
    drawPlaybackLine(canvas);

    if(isGliding) {
      // incrementGlide calls invalidate, which schedules the next onDraw, so the glide advances
      // one step per frame until it finishes.
      incrementGlide();
    }
  }

  // Gesture handlers
  private GestureDetector gestureDetector;
  private ScaleGestureDetector scaleGestureDetector;

  /**
   * With no selection every drag scrolls. Otherwise a drag starting near an edge grabs the nearer
   * edge. Example: grab height 50, start row 300, end row 100, touch at 120 → end is 20 px away,
   * so SelectionEnd.
   */
  private SeekBarPanType getPanType(MotionEvent e) {
    if(!selectModeEnabled) return SeekBarPanType.Scroll;

    double startPixels = convertSecondsToPixels(selectStartSeconds);
    double endPixels = convertSecondsToPixels(selectEndSeconds);
    double y = e.getY();

    double startDistancePixels = abs(y - startPixels);
    double endDistancePixels = abs(y - endPixels);

    if(startDistancePixels < SELECTION_GRAB_HEIGHT || endDistancePixels < SELECTION_GRAB_HEIGHT) {
      return startDistancePixels < endDistancePixels ?
        SeekBarPanType.SelectionStart : SeekBarPanType.SelectionEnd;
    }

    return SeekBarPanType.Scroll;
  }

  // Send seek event to the bridge
  private void sendSeek(final double seconds, boolean isThrottled) {
    // Unthrottled calls and calls more than 500 ms after the last direct send go out now and
    // update the timestamp. Other calls schedule a Timer task 500 ms later, which runs on the
    // Timer's thread and sends only if no direct send happened in between. Example: sent at 0 ms,
    // call at 200 ms deferred to 700 ms, call at 600 ms sent directly, so the 700 ms task drops.
    final long lastSeekTime = lastSeekBridgeEventTime;
    long now = System.currentTimeMillis();
    double durationMillis = now - lastSeekBridgeEventTime;

    if(!isThrottled || (durationMillis > MAX_BRIDGE_EVENT_FREQUENCY_SECONDS * 1000)) {
      lastSeekBridgeEventTime = now;
      sendSeekEventImmediately(seconds);
    }
    else {
      new Timer().schedule(new TimerTask() {
        @Override public void run() {
          // A deferred send leaves lastSeekBridgeEventTime unchanged; only direct sends update it.
          if(lastSeekBridgeEventTime != lastSeekTime) return;
          sendSeekEventImmediately(seconds);
        }
      }, (long)(MAX_BRIDGE_EVENT_FREQUENCY_SECONDS * 1000));
    }
  }

  private void sendSeekEventImmediately(double seconds) {
    Log.d(LOG_TAG, "Sending seek to:" + seconds);
    // Clamping here also covers glide destinations, which startGliding passes unclamped.
    seconds = confineSecondsToRange(seconds);
    WritableMap event = Arguments.createMap();
    event.putDouble("seekSeconds", seconds);
    ReactContext reactContext = (ReactContext) getContext();
    reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(getId(), "seek", event);
  }

  /**
   * Same deferral scheme as sendSeek, but always throttled.
   */
  private void sendThrottledSelectionChange() {
    final long lastChangeTime = lastSelectionBridgeEventTime;
    long now = System.currentTimeMillis();
    double durationMillis = now - lastChangeTime;

    if(durationMillis > MAX_BRIDGE_EVENT_FREQUENCY_SECONDS * 1000) {
      lastSelectionBridgeEventTime = now;
      sendSelectionChangeEventImmediately();
    }
    else {
      new Timer().schedule(new TimerTask() {
        @Override public void run() {
          if(lastSelectionBridgeEventTime != lastChangeTime) return;
          sendSelectionChangeEventImmediately();
        }
      }, (long)(MAX_BRIDGE_EVENT_FREQUENCY_SECONDS * 1000));
    }
  }

  private void sendSelectionChangeEventImmediately() {
    // Sends nothing outside select mode.
    if(!selectModeEnabled) return;

    double duration = selectEndSeconds - selectStartSeconds;
    WritableMap event = Arguments.createMap();
    event.putDouble("startSeconds", selectStartSeconds);
    event.putDouble("endSeconds", selectEndSeconds);
    // Same bounds as drawSelection, inclusive at both ends: 2 s and 3600 s are valid.
    event.putBoolean("valid", duration >= MIN_SELECT_DURATION_SECONDS && duration <= MAX_SELECT_DURATION_SECONDS);
    ReactContext reactContext = (ReactContext) getContext();
    reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(getId(), "selectRangeChange", event);
  }

  /**
   * Same deferral scheme as sendSeek, but always throttled.
   */
  private void sendThrottledVisibleRangeChange() {
    final long lastChangeTime = lastVisibleBridgeEventTime;
    long now = System.currentTimeMillis();
    double durationMillis = now - lastVisibleBridgeEventTime;

    if(durationMillis > MAX_BRIDGE_EVENT_FREQUENCY_SECONDS * 1000) {
      lastVisibleBridgeEventTime = now;
      sendVisibleRangeChangeEventImmediately();
    }
    else {
      new Timer().schedule(new TimerTask() {
        @Override public void run() {
          if(lastVisibleBridgeEventTime != lastChangeTime) return;
          sendVisibleRangeChangeEventImmediately();
        }
      }, (long)(MAX_BRIDGE_EVENT_FREQUENCY_SECONDS * 1000));
    }
  }

  private void sendVisibleRangeChangeEventImmediately() {
    WritableMap event = Arguments.createMap();
    event.putDouble("startSeconds", getVisibleStartSeconds());
    event.putDouble("endSeconds", getVisibleEndSeconds());
    ReactContext reactContext = (ReactContext) getContext();
    reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(getId(), "visibleRangeChange", event);
  }

  // Calculate in position along glide curve
  private double getEaseValue(double xraw) {
    // With these constants the formula reduces to 2/(1+e^(-5x)) - 1: 0 at x=0, about 0.987 at x=1,
    // approaching 1 above that and negative for negative x. It shapes glide progress and turns
    // fling speed into a glide duration.
    double b = 0;
    double e = 2;
    double k = -5;
    double x1 = 0;
    return b + (e-b) / (1 + Math.exp(k * (xraw-x1))) - 1;
  }

  private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
    @Override
    public boolean onDown(MotionEvent e) {
      Log.d(LOG_TAG, "onDown");
      // Returning true makes onTouchEvent return true for ACTION_DOWN, which keeps the view
      // receiving the rest of the gesture.
      return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
      // Ensure one finger press
      if(e2.getPointerCount() > 1) return false;

      // The first scroll event only stops any glide, picks the pan type and records start values;
      // nothing moves until the next event.
      if(panType == null) {
        isGliding = false;
        panType = getPanType(e1);
        Log.d(LOG_TAG, "Scroll start with panType:" + panType);

        if(panType == SeekBarPanType.Scroll) {
          panStartSeconds = targetSeconds;
        }
        else {
          panSelectStartSeconds = selectStartSeconds;
          panSelectEndSeconds = selectEndSeconds;
        }

        return true;
      }

      // Uses total travel from the down event, converted to seconds. Example: 2 px/s and 100 px
      // downward gives +50 s.
      setSecondsMovementForCurrentPanType((e2.getY() - e1.getY()) / pixelsPerSecond);
      sendThrottledVisibleRangeChange();
      return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
      // Don't handle fling for non-seek pan types
      if(panType != SeekBarPanType.Scroll) return false;

      // Ignore small flings if they are leftover from scroll
      if(Math.abs(velocityY) < 200.0) return false;

      // If fling speed is faster, we add drag
      // as fling speed gets slower, we add friction
      panType = null;
      // Example: 1 px/s and 2000 px/s gives 2000 s, cut to 500 s below. Duration is ease(0.667) ≈
      // 0.93, so the glide runs about 1.8 s.
      double distanceY = velocityY / pixelsPerSecond;
      double durationSeconds = getEaseValue(Math.abs(velocityY) / 3000.0F);
      distanceY /= 4;
      startGliding(distanceY, durationSeconds);
      return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
      Log.d(LOG_TAG, "single tap up");
      // If we're currently gliding, we stop
      if(isGliding) {
        isGliding = false;
        sendSeek(targetSeconds, false);
        return true;
      }

      // Vertical offset from target
      double tapSeconds = convertPixelsToSeconds(e.getY());
      double distance = tapSeconds - targetSeconds;
      // Duration is the tap's distance from the seek line as a fraction of view height, with a
      // minimum of 0.15. Example: in a 1000 px view a tap 500 px below the line glides back to it
      // over 0.5.
      double duration = Math.max(0.15, abs(distance) * pixelsPerSecond / getViewHeightPixels());
      startGliding(distance, duration);
      return true;
    }
  };

  private final ScaleGestureDetector.SimpleOnScaleGestureListener scaleGestureListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {

    // Product of every per-event factor since onScaleBegin.
    private float scaleFactor = 1;

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
      Log.d(LOG_TAG, "Scale begin");

      isGliding = false;
      // While set, onTouchEvent stops feeding the scroll and tap detector.
      isPinching = true;
      pinchStartScale = pixelsPerSecond;
      pinchFocusPixels = getPinchFocusPixels(detector.getFocusY());
      pinchFocusSeconds = convertPixelsToSeconds(pinchFocusPixels);
      scaleFactor = 1.0f;
      return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
      isPinching = false;
      sendSeek(targetSeconds, false);
      fetchVisibleThumbnails();
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
      scaleFactor *= detector.getScaleFactor();
      // Cubing the factor makes pinches zoom faster: spreading the fingers to twice their distance
      // gives 8x the pixels per second.
      pixelsPerSecond = pinchStartScale * this.scaleFactor * this.scaleFactor * this.scaleFactor;
      pixelsPerSecond = Math.max(MIN_PIXELS_PER_SECOND, Math.min(MAX_PIXELS_PER_SECOND, pixelsPerSecond));

      double viewHeightPixels = getViewHeightPixels();
      // Solves convertPixelsToSeconds(pinchFocusPixels) == pinchFocusSeconds for targetSeconds at
      // the new zoom. When the focus is the seek line this term equals TOP_TO_TARGET_PIXELS /
      // pixelsPerSecond, so the target does not move. Clamping can break the hold at the ends of
      // the range.
      double pixelOffset = pinchFocusPixels / viewHeightPixels * getViewHeightSeconds();

      double newTarget = pinchFocusSeconds + pixelOffset - TOP_TO_TARGET_PIXELS / pixelsPerSecond;
      targetSeconds = confineSecondsToRange(newTarget);
      sendSeek(targetSeconds, true);
      sendThrottledVisibleRangeChange();
      invalidate();
      return true;
    }
  };

  // Enums
  enum SeekBarPanType {
    /**
     * Scroll moves targetSeconds; the other two move one selection edge.
     */
    Scroll, SelectionStart, SelectionEnd
  }

  /**
   * The final destination is sent at once. The animation only moves targetSeconds on each frame
   * through onDraw and incrementGlide.
   */
  private void startGliding(double distanceSeconds, double durationSeconds) {
    Log.d(LOG_TAG, "Start gliding distanceSeconds:" + distanceSeconds + " durationSeconds:" + durationSeconds);
    glideStartMediaTime = System.currentTimeMillis();
    glideStartSeconds = targetSeconds;
    glideTotalDistanceSeconds = distanceSeconds;
    glideTotalDurationSeconds = durationSeconds;
    isGliding = true;
    sendSeek(glideStartSeconds + glideTotalDistanceSeconds, false);
    invalidate();
  }

  // Increment glide point along ease curve
  private void incrementGlide() {
    if(!isGliding) return;

    double elapsedSeconds = (System.currentTimeMillis() - glideStartMediaTime) / 1000.0;
    // Progress keeps growing past 1 because the finish test below uses the eased value.
    double factor = elapsedSeconds / glideTotalDurationSeconds;
    factor = getEaseValue(factor);
    boolean isDone = false;

    if(factor > 0.9999) {
      isDone = true;
      factor = 1.0;
    }

    double delta = glideTotalDistanceSeconds * factor;
    // Clamped on every frame, so a glide toward the future stops at now.
    targetSeconds = confineSecondsToRange(glideStartSeconds + delta);

    if(isDone) {
      Log.d(LOG_TAG, "Finish gliding");
      isGliding = false;
      handleGestureEnd();
    }

    invalidate();
  }

  /**
   * Takes seconds of finger travel since the drag began. Selection edges move opposite to
   * scrolling because lower rows are earlier. Example: start 100, end 200, start dragged to 250
   * gives [200, 250], while panType stays SelectionStart and keeps measuring from the original
   * start.
   */
  private void setSecondsMovementForCurrentPanType(double pixelSeconds) {
    if(panType == SeekBarPanType.Scroll) {
      targetSeconds = confineSecondsToRange(panStartSeconds + pixelSeconds);
      sendSeek(targetSeconds, true);
    }
    else if(panType == SeekBarPanType.SelectionStart) {
      double start = confineSecondsToRange(panSelectStartSeconds - pixelSeconds);
      boolean startGreaterThanEnd = start > panSelectEndSeconds;
      if(startGreaterThanEnd) {
        selectStartSeconds = panSelectEndSeconds;
        selectEndSeconds = start;
      }
      else {
        selectStartSeconds = start;
        selectEndSeconds = panSelectEndSeconds;
      }
      sendThrottledSelectionChange();
    }
    else if(panType == SeekBarPanType.SelectionEnd) {
      double end = confineSecondsToRange(panSelectEndSeconds - pixelSeconds);
      boolean endLessThanStart = end < panSelectStartSeconds;
      if(endLessThanStart) {
        selectStartSeconds = end;
        selectEndSeconds = panSelectStartSeconds;
      }
      else {
        selectEndSeconds = end;
        selectStartSeconds = panSelectStartSeconds;
      }
      sendThrottledSelectionChange();
    }
    invalidate();
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // The pinch detector sees every event first so it can notice a second pointer.
    boolean result = scaleGestureDetector.onTouchEvent(event);
    if(isPinching) return result;
    result = gestureDetector.onTouchEvent(event);

    // we call handle gesture end here since we don't always get an onFling method call
    if(!result && event.getAction() == MotionEvent.ACTION_UP) {
      // Scroll is handled here because it is also ended when fling is going to be called
      if(panType != null) {
        Log.d(LOG_TAG, "Scroll finish");
        panType = null;
        handleGestureEnd();
      }
      // Claims the up event even when no drag was in progress.
      result = true;
    }
    return result;
  }

  /**
   * With no selection, a pinch centred anywhere above TOUCH_EPSILON below the seek line focuses on
   * the seek line. Example: seek line at 70 px and epsilon 100 px means centres above 170 px snap
   * to it. With a selection, the nearer edge within epsilon wins, then the seek line within
   * epsilon on either side, then the pinch centre; equal edge distances fall through to the seek
   * line check.
   */
  private double getPinchFocusPixels(double pinchCenterY) {
    double distanceToTarget = abs(pinchCenterY - TOP_TO_TARGET_PIXELS);

    if(!selectModeEnabled) {
      return pinchCenterY < (TOP_TO_TARGET_PIXELS + TOUCH_EPSILON) ? TOP_TO_TARGET_PIXELS : pinchCenterY;
    }

    double selectionStartPixels = convertSecondsToPixels(selectStartSeconds);
    double selectionEndPixels = convertSecondsToPixels(selectEndSeconds);
    double distanceToSelectionStart = abs(pinchCenterY - selectionStartPixels);
    double distanceToSelectionEnd = abs(pinchCenterY - selectionEndPixels);

    Log.d(LOG_TAG, "pinchCenterY:" + pinchCenterY + " selectionStartPixels:" + selectionStartPixels + " distanceToSelectionStart:" + distanceToSelectionStart);

    if(distanceToSelectionStart < TOUCH_EPSILON && distanceToSelectionStart < distanceToSelectionEnd) {
      Log.d(LOG_TAG, "Pinch focus selection start");
      return selectionStartPixels;
    }
    else if(distanceToSelectionEnd < TOUCH_EPSILON && distanceToSelectionEnd < distanceToSelectionStart) {
      Log.d(LOG_TAG, "Pinch focus selection end");
      return selectionEndPixels;
    }
    else if(distanceToTarget < TOUCH_EPSILON) {
      Log.d(LOG_TAG, "Pinch focus selection target");
      return TOP_TO_TARGET_PIXELS;
    }
    else {
      Log.d(LOG_TAG, "Pinch focus pinch center");
      return pinchCenterY;
    }
  }

}
