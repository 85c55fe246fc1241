/*
 * Robolectric tests, with native graphics, of the RSSeekBar view: a vertical time scale with the
 * present at the top. Recorded event times are drawn in their type's colour, taps and drags send
 * seek and range events, and thumbnails come from a local CloudServer into ImageCache. The bar is
 * made 400 by 800 pixels as view 61, with a day of history and a thumbnail URL template. Each test
 * reads the events it sends to JavaScript from the ReactHost's lines.
 */
package com.elvalio.rhombus.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.elvalio.rhombus.network.ImageCache;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;

import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import host.CloudServer;
import host.ReactHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SeekBarTest {
    private CloudServer server;
    private ReactHost host;
    private View bar;
    private double now;

    @Before
    public void setUp() throws Exception {
        // Local HTTPS server that answers the thumbnail requests; closed after each test.
        server = new CloudServer("ann", "secret");
        host = new ReactHost(Robolectric.buildActivity(Activity.class).setup().get());
        // Now in seconds, the unit the bar's props use; seek points are passed in milliseconds
        // instead.
        now = System.currentTimeMillis() / 1000.0;
        // oldestSegmentSeconds marks one day ago, and the thumbnail test expects no fetch older
        // than that.
        bar = host.createView("RSSeekBar", 61, 400, 800,
                "eventTypeColorMap", JavaOnlyMap.of("motion", "#ff0000"),
                "eventTypeNameMap", JavaOnlyMap.of("motion", "Motion"),
                "eventTypeOrder", JavaOnlyArray.of("motion"),
                "oldestSegmentSeconds", now - 86400,
                "timeZoneName", "America/New_York",
                "thumbnailTemplate", server.httpsUrl("/thumb/{SECONDS}.png"));
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    /**
     * A down and an up 50 ms apart at the same point, which makes a tap rather than a drag.
     */
    private void tap(float y) {
        long time = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 100, y, 0));
    }

    private double lastSeek() {
        String line = null;
        for (String each : host.lines()) {
            if (each.contains("event seek view 61")) {
                line = each;
            }
        }
        // Parses seekSeconds from the last seek event for view 61; the pattern accepts E because a
        // double near 1.6e9 prints in exponent form.
        return Double.parseDouble(line.replaceAll(".*seekSeconds=([0-9.E]+).*", "$1"));
    }

    @Test
    public void seekPointsAreDrawnAndTapsSeekWithinRange() throws Exception {
        JavaOnlyArray points = new JavaOnlyArray();
        for (int i = 0; i <= 60; i++) {
            // Points every 10 s from one hour ago to 50 minutes ago, given in milliseconds.
            points.pushDouble((now - 3600 + i * 10) * 1000);
        }
        host.command("RSSeekBar", bar, "addSeekPoints", JavaOnlyMap.of("motion", points));
        // Gives the bar time to take the points in before the looper runs and the view is drawn.
        Thread.sleep(200);
        host.await("", 100);
        Bitmap drawn = Bitmap.createBitmap(400, 800, Bitmap.Config.ARGB_8888);
        bar.draw(new Canvas(drawn));
        float density = bar.getResources().getDisplayMetrics().density;
        // The scale the test expects: one pixel per 144 s, so the 800-pixel bar spans 115,200 s,
        // which is 32 hours.
        double pixelsPerSecond = 1 / 144.0;
        // 3300 s ago is 70 dp down plus 3300 / 144 ≈ 22.9 px. That lies inside the motion run from
        // 3000 to 3600 s ago, about 20.8 to 25 px below the 70 dp line.
        int motionY = (int) (70 * density + 3300 * pixelsPerSecond);
        int pixel = drawn.getPixel(220, motionY);
        // The pixel at x 220 on that row must be close to the motion colour #ff0000.
        assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 200 && Color.green(pixel) < 40 && Color.blue(pixel) < 40);

        // A tap 100 px below the 70 dp line seeks 100 × 144 = 14,400 s before now, checked within
        // 5 s.
        tap(70 * density + 100);
        host.await("event seek view 61", 1000);
        assertEquals(now - 100 / pixelsPerSecond, lastSeek(), 5);
        // A tap in the top margin seeks to the present.
        tap(0);
        host.await("", 100);
        assertEquals(now, lastSeek(), 5);

        int before = host.lines().size();
        long time = SystemClock.uptimeMillis();
        // A slow drag of 200 px over five moves must report a visible range change.
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 300, 0));
        for (int step = 1; step <= 5; step++) {
            bar.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 100, MotionEvent.ACTION_MOVE, 100, 300 + step * 40, 0));
        }
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time + 600, MotionEvent.ACTION_UP, 100, 500, 0));
        // Waits before reading the lines, in case the range change is reported after the gesture
        // ends.
        Thread.sleep(600);
        assertTrue(host.lines().subList(before, host.lines().size()).toString().contains("event visibleRangeChange view 61"));

        // Turning select mode on reports a selected range at once, and it must be valid.
        host.updateView("RSSeekBar", bar, "selectModeEnabled", true);
        String selection = host.await("event selectRangeChange view 61", 1000);
        assertTrue(selection, selection.contains("valid=true"));

        // A colour string that cannot be parsed makes the prop update throw.
        assertThrows(RuntimeException.class, () -> host.updateView("RSSeekBar", bar, "eventTypeColorMap", JavaOnlyMap.of("motion", "no colour")));
        // Null maps and a null order must be accepted when the props are cleared.
        host.updateView("RSSeekBar", bar, "eventTypeColorMap", null, "eventTypeNameMap", null, "eventTypeOrder", null,
                "selectModeEnabled", false);

        // The clock goes on after the bar leaves the screen and comes back.
        ViewGroup parent = (ViewGroup) bar.getParent();
        parent.removeView(bar);
        // Four seconds off screen; after reattaching, a tap at the top must seek to the current
        // time, not the time the bar was removed.
        Thread.sleep(4000);
        parent.addView(bar);
        host.await("", 100);
        tap(0);
        host.await("", 100);
        tap(0);
        host.await("", 100);
        // The 2.5 s tolerance is below the 4 s gap, so a clock that stopped while the bar was off
        // screen fails here.
        assertEquals(System.currentTimeMillis() / 1000.0, lastSeek(), 2.5);
    }

    @Test
    public void thumbnailsAreFetchedIntoTheCache() throws Exception {
        // One 20 s deadline covers both waits below: for the first thumbnail request, then for its
        // image to reach the cache.
        long end = System.currentTimeMillis() + 20000;
        while (!server.requests.toString().contains("GET /thumb/") && System.currentTimeMillis() < end) {
            host.await("", 50);
        }
        String request = server.requests.stream().filter(r -> r.startsWith("GET /thumb/")).findFirst().get();
        // The request path is turned back into the full HTTPS URL, which is the key the cache is
        // queried with.
        String url = server.httpsUrl(request.split(" ")[1]);
        while (ImageCache.getSharedInstance().get(url) == null && System.currentTimeMillis() < end) {
            host.await("", 50);
        }
        assertNotNull(ImageCache.getSharedInstance().get(url));

        // Only recorded times are fetched, each once.
        Thread.sleep(500);
        // Every thumbnail path requested, read after another half second.
        List<String> thumbs = server.requests.stream().filter(r -> r.startsWith("GET /thumb/")).map(r -> r.split(" ")[1]).collect(Collectors.toList());
        // No path may be requested twice.
        assertEquals(thumbs.size(), new HashSet<>(thumbs).size());
        for (String thumb : thumbs) {
            // Dropping every non-digit leaves the seconds that replaced {SECONDS}, and each must
            // lie within the recorded day.
            double seconds = Double.parseDouble(thumb.replaceAll("\\D", ""));
            assertTrue(thumb, seconds >= now - 86400 && seconds < now);
        }
    }
}
