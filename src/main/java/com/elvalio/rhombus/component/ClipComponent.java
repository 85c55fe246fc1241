/*
 * Video view for React Native that plays a clip over DASH, using an ExoPlayer it builds at
 * construction. init creates the player and an HTTP data source factory that uses the app's SSL
 * context. It also adds a listener that keeps the screen on while playback is READY and shows a
 * toast when playback fails. setAuthCookie and setUri only store values. updatePlayer then writes
 * request headers into the factory's default properties and prepares a DASH source from the URI,
 * so it must be called after the props are set.
 */
package com.elvalio.rhombus.component;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.elvalio.rhombus.exoplayer2custom.CustomSslHttpDataSourceFactory;
import com.elvalio.rhombus.network.NetworkService;

import java.io.IOException;

import javax.net.ssl.SSLContext;

public class ClipComponent extends PlayerView {

    public static final String LOG_TAG = "ClipComponent";

    private String authCookie;
    /**
     * Created in init; ClipComponentManager releases it when React drops the view.
     */
    private SimpleExoPlayer player;
    /**
     * Null when building it in init threw; updatePlayer then does nothing.
     */
    private HttpDataSource.Factory mMediaDataSourceFactory;
    private String uri;

    public ClipComponent(Context context) {
        super(context);
        init(context);
    }
    public void init(Context context) {
        ExoTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
        LoadControl loadControl = new DefaultLoadControl();
        player = new SimpleExoPlayer.Builder(context, new DefaultRenderersFactory(context)).setTrackSelector(trackSelector)
                .setLoadControl(loadControl).setBandwidthMeter(new DefaultBandwidthMeter.Builder(context).build()).build();
        setPlayer(player);

        // Builds a user agent from the application name and the ExoPlayer library version.
        String userAgent = Util.getUserAgent(context, "Rhombus");
        try {
        	SSLContext sslContext = NetworkService.getSSLContext(context);
            // A failure here is only logged, and mMediaDataSourceFactory stays null, so nothing plays.
            mMediaDataSourceFactory = new CustomSslHttpDataSourceFactory(context, sslContext, userAgent, null, 5000, 3000, false);
        } catch (Exception e) {
        	Log.e(LOG_TAG, "Unexpected exception while initializing RSClipComponent" + e);
        }

        player.addListener(new Player.EventListener() {
            @Override public void onLoadingChanged(boolean isLoading) {}
            @Override public void onPositionDiscontinuity(int reason) {}
            @Override public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {}
            @Override public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {}
            @Override public void onSeekProcessed() {}
            @Override public void onRepeatModeChanged(int repeatMode) {}
            @Override public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {}
            @Override public void onTimelineChanged(Timeline timeline, @Nullable Object manifest, int reason) {}

	        @Override
        	public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        		// Only READY keeps the screen on, whether or not playWhenReady is set; ENDED,
        		// BUFFERING and IDLE all let it turn off.
        		switch (playbackState) {
        			case Player.STATE_ENDED: {
			            Log.i(LOG_TAG, "Player state changed to ENDED");
			            setKeepScreenOn(false);
        				break;
                    }
        			case Player.STATE_READY: {
        				Log.i(LOG_TAG, "Player state changed to READY");
				        setKeepScreenOn(true);
        				break;
                    }
        			case Player.STATE_BUFFERING: {
        				Log.i(LOG_TAG, "Player state changed to BUFFERING");
				        setKeepScreenOn(false);
        				break;
                    }
        			case Player.STATE_IDLE: {
        				Log.i(LOG_TAG, "Player state changed to IDLE");
				        setKeepScreenOn(false);
        				break;
                    }
        			default: {
        				Log.i(LOG_TAG, "Player state changed to " + playbackState);
        				break;
                    }
		        }
	        }

	        @Override
        	public void onPlayerError(ExoPlaybackException exoError) {
        		// Only a source error carries an IOException; the others have no HTTP status.
        		IOException e = exoError.type == ExoPlaybackException.TYPE_SOURCE ? exoError.getSourceException() : null;
        		Log.e(LOG_TAG, "Error playing video: " + e);
        		// Stays -1 unless the error is an HTTP response-code error, so any other failure
        		// shows the generic toast.
        		int statusCode = -1;
        		if (e instanceof HttpDataSource.InvalidResponseCodeException) {
        			statusCode = ((HttpDataSource.InvalidResponseCodeException) e).responseCode;
		        }
		        // Example: a 404 from the server shows the "no longer exists" message, while a 403
		        // or a renderer error shows "Failed to play clip".
		        if (statusCode == 404) {
        			Toast.makeText(context, "Video for this clip no longer exists", Toast.LENGTH_LONG).show();
		        } else {
        			Toast.makeText(context, "Failed to play clip", Toast.LENGTH_LONG).show();
		        }
	        }
        });
    }
    public void setAuthCookie(String authCookie) {
        Log.i(LOG_TAG, "setAuthCookie hasValue?:" + (authCookie != null));
        this.authCookie = authCookie;

    }
    public void setUri(String uri) {
        Log.i(LOG_TAG, "setUri:" + uri);
        this.uri = uri;
    }
    public void updatePlayer() {
        if (mMediaDataSourceFactory == null) {
            return;
        }
        // These are the factory's shared default properties, so headers set here go with every
        // request the factory makes afterwards, including the manifest request issued by prepare
        // below.
        HttpDataSource.RequestProperties requestProperties = mMediaDataSourceFactory.getDefaultRequestProperties();
        requestProperties.set("x-auth-scheme", "mobile");
        if (authCookie != null) {
            requestProperties.set("Cookie", authCookie);
        }
        if (NetworkService.ipAddress != null) {
            requestProperties.set("RHOMBUS_MY_IP", NetworkService.ipAddress);
        }
        if (uri != null) {
            // The HLS playlist extension is swapped for the DASH manifest one, e.g. "clip.m3u8"
            // becomes "clip.mpd"; replace changes every occurrence in the string.
            String playerUri = uri.replace(".m3u8",".mpd");
            Log.d(LOG_TAG, "Player URI: " + playerUri);
            DashMediaSource videoSource = new DashMediaSource.Factory(
                    new DefaultDashChunkSource.Factory(mMediaDataSourceFactory),
                    mMediaDataSourceFactory)
                    .createMediaSource(Uri.parse(playerUri));
            // Each call builds a new source and prepares again, restarting playback from the new
            // URI.
            player.prepare(videoSource);
            // Playback begins as soon as the player reaches READY.
            player.setPlayWhenReady(true);
        }
    }
}
