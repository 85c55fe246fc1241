/*
 * A texture view that plays a DASH stream with ExoPlayer and reports the playback time as epoch
 * milliseconds. connect builds a fresh player for each new URI. Its HTTP requests go through a
 * factory that uses the app's SSL context and carries auth headers, and connect can then seek to a
 * time given in epoch seconds relative to the playlist start. A handler started in the constructor
 * polls every 250 ms and, while the player is ready, passes the playlist start plus the current
 * position to the listener. destroy stops that polling and releases the player.
 */
package com.elvalio.rhombus.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.elvalio.rhombus.exoplayer2custom.CustomSslHttpDataSourceFactory;
import com.elvalio.rhombus.network.NetworkService;

public class FootagePlayerView extends ZoomableTextureView {
    private static final String LOG_TAG = "FootagePlayerView";

    /**
     * Lets connect skip a repeated call for the same stream; it is cleared on a playback error so
     * the same URI can be prepared again.
     */
    private String lastPreparedVideoSource = null;
    private SimpleExoPlayer player = null;
    /**
     * Epoch milliseconds of the playlist start. Zero means unknown, and the poller reports nothing
     * while it is zero.
     */
    private long playlistStartMillis = 0;
    private final FootagePlayerViewListener listener;
    private final Handler timeUpdateHandler;
    private final Runnable timeUpdateRunnable = new TimeUpdateRunnable();
    private Player.EventListener playerEventListener;
    /**
     * Null when creating it failed; connect then stops before preparing anything.
     */
    private HttpDataSource.Factory mediaDataSourceFactory;

    public FootagePlayerView(Context context, FootagePlayerViewListener listener) {
        super(context);
        setKeepScreenOn(true);

        this.listener = listener;

        // The handler is bound to the looper of the thread that creates the view, so each poll
        // runs on that thread.
        timeUpdateHandler = new Handler();
        // The first poll runs as soon as the looper handles it, and each run then reposts itself.
        timeUpdateHandler.post(timeUpdateRunnable);
    }

    public void setPaused(boolean paused) {
        if (player != null) {
            // A player created later starts with play-when-ready set to true, so an earlier pause
            // is not carried over to it.
            player.setPlayWhenReady(!paused);
        }
    }

    public void connect(@Nullable String uri,  @Nullable String authCookie, long playlistStartSeconds, long seekSeconds) {

        Log.i(LOG_TAG, "connect: playlistStartSeconds:" + playlistStartSeconds + " seekSeconds:" + seekSeconds);

        if (uri == null) {
            Log.i(LOG_TAG, "Will not connect - URI is null");
            return;
        }

        // For an unchanged URI with a live player, nothing is reset and no seek happens; moving
        // the position has to go through seek().
        if (player != null && uri.equals(lastPreparedVideoSource)) {
            Log.i(LOG_TAG, "Will not connect - URI is unchanged");
            return;
        }

        // Set before the seek check, so the reported time uses the new start even when no seek
        // follows.
        playlistStartMillis = playlistStartSeconds * 1000;

        // create our ExoPlayer, in place of any earlier one
        if (player != null) {
            player.release();
        }
        createPlayer(authCookie);
        // Null here means SSL setup failed, and the new player is left unprepared.
        if (mediaDataSourceFactory == null) {
            return;
        }

        // The same factory serves the manifest and the chunks, so both carry the request headers
        // set in createPlayer.
        DefaultDashChunkSource.Factory dashChunkSourceFactory = new DefaultDashChunkSource.Factory(mediaDataSourceFactory);
        DashMediaSource.Factory dashFactory = new DashMediaSource.Factory(dashChunkSourceFactory, mediaDataSourceFactory);
        DashMediaSource mediaSource = dashFactory.createMediaSource(Uri.parse(uri));

        // prepare player to incoming stream and start playing
        Log.i(LOG_TAG, "Prepare video source: " + uri);
        // Both reset flags are true, so playback starts from the default position with the
        // previous state dropped.
        player.prepare(mediaSource, true, true);
        lastPreparedVideoSource = uri;

        Log.i(LOG_TAG, "Might seek. playlistStartSeconds:" + playlistStartSeconds + " seekSeconds:" + seekSeconds);

        // Both values must be positive. Example: start 1000 s and seek 1030 s give an offset of
        // (1030 − 1000) × 1000 = 30000 ms.
        if (seekSeconds > 0 && playlistStartSeconds > 0) {
            // Compute offset from start of playlist
            long offsetMillis = (seekSeconds - playlistStartSeconds) * 1000;
            Log.i(LOG_TAG, "Seeking to " + offsetMillis + "ms");
            player.seekTo(offsetMillis);
        }
    }

    public void destroy() {
        // Stop updating the time
        timeUpdateHandler.removeCallbacks(timeUpdateRunnable);

        // Once the player is null, setPaused and seek do nothing and the next connect builds a new
        // player.
        if (player != null) {
            if (playerEventListener != null) {
                player.removeListener(playerEventListener);
            }
            player.release();
            player = null;
        }
    }

    public void seek(long playlistStartSeconds, long seekSeconds) {
        Log.i(LOG_TAG, "seek: playlistStartSeconds:" + playlistStartSeconds + " seekSeconds:" + seekSeconds);

        if (player == null) {
            Log.i(LOG_TAG, "seek: Not seeking because player is null");
            return;
        }

        // These guards match the condition connect uses before it seeks.
        if (seekSeconds <= 0) {
            Log.i(LOG_TAG, "seek: Cannot seek to zero/negative seekSeconds");
            return;
        }

        if (playlistStartSeconds <= 0) {
            Log.i(LOG_TAG, "seek: Cannot seek without playlistStartSeconds");
            return;
        }

        // Moves the base used by the poller, so the reported times follow the new playlist.
        playlistStartMillis = playlistStartSeconds * 1000;

        Log.i(LOG_TAG, "Seeking and playing");
        // Example: start 500 s and seek 560 s give an offset of 60000 ms from the start of the
        // playlist.
        long timeOffset = (seekSeconds - playlistStartSeconds) * 1000;
        player.seekTo(timeOffset);
    }

    private void createPlayer(String authCookie) {

        // The bandwidth meter measures throughput, and the adaptive selection uses it to pick a
        // stream representation.
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(getContext()).build();

        AdaptiveTrackSelection.Factory trackSelectionFactory =
                new AdaptiveTrackSelection.Factory();
        DefaultTrackSelector defaultTrackSelector =
                new DefaultTrackSelector(trackSelectionFactory);
        player = new SimpleExoPlayer.Builder(getContext()).setTrackSelector(defaultTrackSelector)
                .setBandwidthMeter(bandwidthMeter).build();

        // These callbacks only log.
        player.addAnalyticsListener(new AnalyticsListener() {

            @Override
            public void onDroppedVideoFrames(EventTime eventTime, int count,
                                             long elapsedMs) {
                Log.i(LOG_TAG, "onDroppedVideoFrames() x" + count);
            }

            @Override
            public void onRenderedFirstFrame(EventTime eventTime, Object output, long renderTimeMs) {
                Log.i(LOG_TAG, "onRenderedFirstFrame()");
            }

        });

        // Video frames are drawn onto this view.
        player.setVideoTextureView(this);
        player.setPlayWhenReady(true);

        String userAgent = Util.getUserAgent(this.getContext(), "Rhombus");

        try {
            // The timeout arguments are in milliseconds. On failure the player already exists, but
            // no request headers or event listener are attached, and connect prepares nothing.
            mediaDataSourceFactory = new CustomSslHttpDataSourceFactory(this.getContext(), NetworkService.getSSLContext(getContext()), userAgent, null, 5000, 3000, false);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Unable to create CustomSslHttpDataSourceFactory");
            mediaDataSourceFactory = null;
            return;
        }
        // Default request properties apply to every request made through this factory, manifest
        // and chunks alike.
        HttpDataSource.RequestProperties props = mediaDataSourceFactory.getDefaultRequestProperties();
        props.set("x-auth-scheme", "mobile");
        if (authCookie != null) {
            props.set("Cookie", authCookie);
        }
        // A static value from NetworkService; the header is added only when that value is set.
        if (NetworkService.ipAddress != null) {
            props.set("RHOMBUS_MY_IP", NetworkService.ipAddress);
        }

        // Of these callbacks, only the state change and the error handler do anything.
        playerEventListener = new Player.EventListener() {
            @Override
            public void onTimelineChanged(Timeline timeline, @Nullable Object manifest, int reason) {

            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

            }

            @Override
            public void onLoadingChanged(boolean isLoading) {

            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int state) {
                // Only logs the new state; nothing else reacts to it.
                switch (state) {
                    case Player.STATE_BUFFERING:
                        Log.i(LOG_TAG, "Player state changed to BUFFERING");
                        break;
                    case Player.STATE_IDLE:
                        Log.i(LOG_TAG, "Player state changed to IDLE");
                        break;
                    case Player.STATE_READY:
                        Log.i(LOG_TAG, "Player state changed to READY");
                        break;
                    case Player.STATE_ENDED:
                        Log.i(LOG_TAG, "Player state changed to ENDED");
                        break;
                    default:
                        Log.i(LOG_TAG, "Player state changed to " + state);
                        break;
                }
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {

            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                Log.e(LOG_TAG, "Error playing video: " + error);
                // Clear so that the next connect prepares the source again
                lastPreparedVideoSource = null;
                // Stop the player on the UI thread
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (player != null) {
                            player.stop();
                        }
                    }
                });
            }

            @Override
            public void onPositionDiscontinuity(int reason) {

            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

            }

            @Override
            public void onSeekProcessed() {

            }
        };

        player.addListener(playerEventListener);
    }

    public interface FootagePlayerViewListener {
        void timeUpdate(long epochTimeMillis);
    }

    private class TimeUpdateRunnable implements Runnable {
        public void run() {
            // see if we can get the current millis from exo
            if (player != null && playlistStartMillis > 0 && player.getPlaybackState() == Player.STATE_READY) {
                // The position is in milliseconds from the start of the playlist. Example: a start
                // of 1000000 ms and a position of 30000 ms are reported as 1030000.
                long timeOffset = Math.round(player.getCurrentPosition());
                listener.timeUpdate(playlistStartMillis + timeOffset);
            }
            // Reposts on every run, even when nothing was reported, so polling only stops once
            // destroy removes the callback.
            timeUpdateHandler.postDelayed(this, 250);
        }
    }
}
