/*
 * Robolectric tests of three video views against a local CloudServer. RSClipComponent plays
 * recorded clips, RSLiveVideoComponent shows a live stream over a secure WebSocket, and
 * RSPlayerComponent chooses between live and footage from its URI. Each test logs in first, so
 * requests carry the session cookie and the mobile auth-scheme header. Assertions read the
 * server's recorded request lines and the events sent to JavaScript, waiting on the main looper
 * because playback and network work finish later.
 */
package com.elvalio.rhombus.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Matrix;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvalio.rhombus.network.NetworkService;
import com.elvalio.rhombus.player.FootagePlayerView;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import host.CloudServer;
import host.ReactHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VideoJobsTest {
    private CloudServer server;
    private ReactHost host;
    private String cookie;

    @Before
    public void setUp() throws Exception {
        server = new CloudServer("ann", "secret");
        server.clips.add("c1");
        host = new ReactHost(Robolectric.buildActivity(Activity.class).setup().get());
        host.login(server, "ann", "secret");
        // The cookie left by login; the views get it as their authCookie prop, and the server must
        // see it on their requests.
        cookie = NetworkService.getSessionCookieValue(host.context);
        // A static address the requests are expected to carry in an IP header; reset in tearDown
        // so it does not reach other tests.
        NetworkService.ipAddress = "10.9.8.7";
    }

    @After
    public void tearDown() throws Exception {
        NetworkService.ipAddress = null;
        server.close();
    }

    /** Runs the main looper until done holds, for at most 20 s. */
    private void await(String what, BooleanSupplier done) throws InterruptedException {
        // 20 s deadline; on timeout the failure lists every request the server saw, to show how
        // far the flow got.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no " + what + " in " + server.requests);
            }
            host.await("", 50);
        }
    }

    private void awaitRequest(String text) throws InterruptedException {
        await("request with " + text, () -> server.requests.toString().contains(text));
    }

    @Test
    public void clipPlaysTheDashManifestWithItsHeadersAndReportsMissingClips() throws Exception {
        View clip = host.createView("RSClipComponent", 31, 320, 240, "uri", server.httpsUrl("/clip/c1/index.m3u8"), "authCookie", cookie);
        // Given an index.m3u8 URI, the clip view asks for index.mpd, the DASH manifest, with
        // cookie, auth-scheme and IP headers.
        awaitRequest("GET /clip/c1/index.mpd Cookie=" + cookie + " x-auth-scheme=mobile RHOMBUS_MY_IP=10.9.8.7");
        // Media requests such as the init segment carry the cookie as well.
        awaitRequest("GET /clip/c1/init.mp4 Cookie=" + cookie);
        // The view keeps the screen on once the player is READY, and that flag is what this waits
        // on.
        await("READY, which keeps the screen on", clip::getKeepScreenOn);
        host.dropView("RSClipComponent", clip);
        // Dropping the view must stop the player, leaving it idle.
        assertEquals(Player.STATE_IDLE, ((ClipComponent) clip).getPlayer().getPlaybackState());

        host.createView("RSClipComponent", 32, 320, 240, "uri", server.httpsUrl("/clip/gone/index.m3u8"), "authCookie", cookie);
        // A missing clip and a failing one each give their own toast.
        awaitToast("Video for this clip no longer exists");
        host.createView("RSClipComponent", 33, 320, 240, "uri", server.httpsUrl("/clip/error/index.m3u8"), "authCookie", cookie);
        awaitToast("Failed to play clip");
    }

    private void awaitToast(String text) throws InterruptedException {
        await("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void liveVideoDecodesFramesAndReportsTheirTime() throws Exception {
        ViewGroup live = (ViewGroup) host.createView("RSLiveVideoComponent", 41, 320, 240, "uri", server.wssUrl("/live/cam1"),
                "authCookie", cookie, "footerText", "Front door", "showTimestamp", true, "timezone", "America/Los_Angeles");
        awaitRequest("WSS /live/cam1 Cookie=" + cookie + " x-auth-scheme=mobile");
        // Up to 20 s for the first decoded frame's time to reach JavaScript.
        String update = host.await("event nativeTimeUpdate view 41", 20000);
        // The reported time is epoch seconds, about 1.6 billion, printed in exponent form.
        assertTrue(update, update.matches(".*seconds=1\\.6\\d*E9.*"));
        // Child 1 is the footer label; child 2 is the timestamp, visible because showTimestamp is
        // true.
        assertEquals("Front door", ((TextView) live.getChildAt(1)).getText().toString());
        TextView timestamp = (TextView) live.getChildAt(2);
        assertEquals(View.VISIBLE, timestamp.getVisibility());
        // The frame time shown in the timezone prop, so the stream's clock reads 5:26:4x in
        // Pacific daylight time.
        assertTrue(timestamp.getText().toString(), timestamp.getText().toString().matches("5:26:4\\d AM PDT"));

        server.dropLiveStreams();
        // After the server drops the stream, the view opens a second socket to the same path.
        await("second live socket", () -> server.requests.stream().filter(r -> r.startsWith("WSS /live/cam1")).count() == 2);

        host.createView("RSLiveVideoComponent", 42, 320, 240, "uri", server.httpsUrl("/live/cam2"), "showTimestamp", false);
        host.await("", 300);
        // With an https URI and no cookie, the live view makes no request.
        assertFalse(server.requests.toString().contains("/live/cam2"));
    }

    @Test
    public void playerPicksLiveOrFootageAndSeeksWithinThePlaylist() throws Exception {
        host.createView("RSPlayerComponent", 51, 320, 240, "uri", server.wssUrl("/live/cam3"), "authCookie", cookie);
        awaitRequest("WSS /live/cam3");
        // A wss URI makes the player show live video.
        assertTrue(host.await("event nativeTimeUpdate view 51", 20000).matches(".*seconds=1\\.6\\d*E9.*"));

        // An mpd URI gives footage. seekSeconds is 90 s past playlistStartSeconds, which becomes a
        // position 90,000 ms into the playlist.
        ViewGroup footageHost = (ViewGroup) host.createView("RSPlayerComponent", 52, 320, 240, "uri", server.httpsUrl("/clip/c1/index.mpd"),
                "authCookie", cookie, "playlistStartSeconds", 1_000_000.0, "seekSeconds", 1_000_090.0);
        FootagePlayerView footage = (FootagePlayerView) footageHost.getChildAt(0);
        SimpleExoPlayer player = player(footage);
        // The position is set when the props are applied, before any request has been answered.
        assertEquals(90_000, player.getCurrentPosition());
        awaitRequest("GET /clip/c1/index.mpd Cookie=" + cookie + " x-auth-scheme=mobile");
        String update = host.await("event nativeTimeUpdate view 52", 20000);
        double seconds = Double.parseDouble(update.replaceAll(".*seconds=([0-9.E]+).*", "$1"));
        // Reported times are playlist start plus position: playback begins at 1,000,090, and less
        // than 2 s may have played since.
        assertTrue(update, seconds >= 1_000_090 && seconds < 1_000_092);
        host.updateView("RSPlayerComponent", footageHost, "paused", true);
        // paused turns play-when-ready off at once.
        assertFalse(player.getPlayWhenReady());
        host.updateView("RSPlayerComponent", footageHost, "seekSeconds", 1_000_030.0);
        // Seeking to 1,000,030 moves the position to 30,000 ms.
        assertEquals(30_000, player.getCurrentPosition());
        Matrix zoomed = new Matrix();
        zoomed.setScale(2, 2);
        footage.setTransform(zoomed);
        // After a 2× zoom, resetTransform(0) must leave the identity matrix straight away.
        footage.resetTransform(0);
        assertTrue(footage.getTransform(null).isIdentity());

        ViewGroup pausedHost = (ViewGroup) host.createView("RSPlayerComponent", 54, 320, 240, "uri", server.httpsUrl("/clip/c1/index.mpd"),
                "authCookie", cookie, "paused", true);
        // Created paused, the player does not start playing when ready.
        assertFalse(player((FootagePlayerView) pausedHost.getChildAt(0)).getPlayWhenReady());
        // A footage view made directly, with no URI set, must accept setPaused.
        new FootagePlayerView(host.themedContext, time -> { }).setPaused(true);

        ViewGroup other = (ViewGroup) host.createView("RSPlayerComponent", 53, 320, 240, "uri", server.httpsUrl("/img/x.png"));
        // A URI that is neither live nor a DASH manifest gives no child view.
        assertEquals(0, other.getChildCount());
    }

    private static SimpleExoPlayer player(FootagePlayerView view) throws Exception {
        // The player field is private, so reflection reads it by name.
        Field field = FootagePlayerView.class.getDeclaredField("player");
        field.setAccessible(true);
        return (SimpleExoPlayer) field.get(view);
    }
}
