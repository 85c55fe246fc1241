/*
 * Hosts one video player inside a RelativeLayout and reports its playback time to JS. Props arrive
 * through the setters and are stored. On the first mountIfNotYetMounted call, the stored uri picks
 * a live player (uri contains "wss") or a footage player (uri contains ".mpd"), which is sized to
 * fill this layout and connected with the stored values. Seek and pause changes also reach an
 * existing footage player at once. Player time callbacks become nativeTimeUpdate events, and
 * detaching from the window destroys whatever player exists.
 */
package com.elvalio.rhombus.component;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.elvalio.rhombus.player.FootagePlayerView;
import com.elvalio.rhombus.player.LivePlayerView;

public class PlayerComponent extends RelativeLayout {

  private static final String LOG_TAG = "PlayerComponent";

  private String authCookie;
  private String uri;
  private boolean lan;
  private long seekSeconds = 0;
  private long playlistStartSeconds = 0;
  private boolean paused = false;

  /**
   * Set before mount runs, so mount happens at most once per instance, even when that call created
   * no player.
   */
  private boolean didMount = false;

  private LivePlayerView livePlayerView;
  private FootagePlayerView footagePlayerView;

  public PlayerComponent(Context context) {
    super(context);
  }

  public void setUri(String uri) {
    this.uri = uri;
  }

  public void setAuthCookie(final String authCookie) {
    Log.i(LOG_TAG, "setAuthCookie");
    this.authCookie = authCookie;
  }

  /**
   * Stored for a footage player created later; an existing player seeks at once, using whatever
   * playlistStartSeconds is stored at this moment.
   */
  public void setSeekSeconds(long seekSeconds) {
    Log.i(LOG_TAG, "setSeekSeconds:" + seekSeconds);
    this.seekSeconds = seekSeconds;
    if (footagePlayerView != null) {
      footagePlayerView.seek(playlistStartSeconds, seekSeconds);
    }
  }

  public void setPlaylistStartSeconds(long startSeconds) {
    Log.i(LOG_TAG, "setPlaylistStartSeconds:" + startSeconds);

    this.playlistStartSeconds = startSeconds;
  }

  public void setLan(boolean lan) {
    Log.i(LOG_TAG, "setLan:" + lan);
    this.lan = lan;
  }

  public void setPaused(boolean paused) {
    this.paused = paused;
    if(footagePlayerView != null) {
      footagePlayerView.setPaused(paused);
    }
  }

  private void mount() {
    // Logs only whether an authCookie is set, never its value.
    Log.i(LOG_TAG, "Mounted. URI:" + uri + " authCookie?:" + (authCookie != null ? 'Y' : 'N') + " playlistStartSeconds:" + playlistStartSeconds + " seekSeconds:" + seekSeconds);

    // The "wss" test comes first, so a uri containing both "wss" and ".mpd" gets the live player.
    if (uri == null) {
      Log.i(LOG_TAG, "Not creating player because uri is null");
      return;

    } else if (uri.contains("wss")) {
      Log.i(LOG_TAG, "Creating live player view");
      createLivePlayerView();
    } else if (uri.contains(".mpd")) {
      Log.i(LOG_TAG, "Creating dash player view");
      createFootagePlayerView();
    } else {
      Log.e(LOG_TAG, "URI in unexpected format. Not WSS or MPD:" + uri);
      return;
    }

  }

  protected void unmount() {
    Log.d(LOG_TAG, "unmount");

    // Nulling the fields after destroy keeps setSeekSeconds and setPaused from reaching a
    // destroyed player.
    if (livePlayerView != null) {
      livePlayerView.destroy();
      livePlayerView = null;
    }
    if (footagePlayerView != null) {
      footagePlayerView.destroy();
      footagePlayerView = null;
    }
  }

  private void createLivePlayerView() {
    Log.i(LOG_TAG, "Creating live player view");
    this.livePlayerView = new LivePlayerView(this.getContext(), (currentlyPlayingMillis) -> sendTimeUpdateEvent(currentlyPlayingMillis));

    addFillView(livePlayerView);

    this.livePlayerView.connect(this.uri, this.authCookie);
  }

  private void createFootagePlayerView() {
    Log.i(LOG_TAG, "Creating footage player view");

    this.footagePlayerView = new FootagePlayerView(this.getContext(), (currentlyPlayingMillis) -> sendTimeUpdateEvent(currentlyPlayingMillis));

    addFillView(footagePlayerView);

    this.footagePlayerView.connect(this.uri,this.authCookie, playlistStartSeconds, seekSeconds);
    // Applies a pause that was set before mount, since setPaused only reaches a player that
    // already exists.
    this.footagePlayerView.setPaused(paused);
  }

  private void sendTimeUpdateEvent(long currentlyPlayingMillis) {
    WritableMap event = Arguments.createMap();
    // Milliseconds become fractional seconds, e.g. 1500 becomes 1.5; getId() is the React view
    // tag, which routes the event to this component's onTimeUpdate handler.
    event.putDouble("seconds", currentlyPlayingMillis / 1000d);
    ((ReactContext) getContext()).getJSModule(RCTEventEmitter.class).receiveEvent(
      getId(),"nativeTimeUpdate", event);
  }

  private void addFillView(View view) {
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
    // Pins the child to the parent's top-left corner while it fills the parent.
    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
    params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
    addView(view, params);
  }

  public void mountIfNotYetMounted() {
    Log.i(LOG_TAG, "mountIfNotYetMounted");
    if (!didMount) {
      didMount = true;
      mount();
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    Log.d(LOG_TAG, "onDetachedFromWindow");
    unmount();
  }

}
