package com.elvalio.rhombus.component;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.elvalio.rhombus.player.LivePlayerView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class LiveVideoComponent extends ConstraintLayout {
	private static final String LOG_TAG = "LiveVideoComponent";

	private String uri;
	private String authCookie;
	private boolean didMount = false;
	private TextView footerLabel;
	private TextView timestampLabel;
	/**
	 * Example output: "3:04:05 PM PST"; setTimezone changes the zone this format uses.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("h:mm:ss a zzz", Locale.US);
	private LivePlayerView livePlayerView;

	public LiveVideoComponent(Context context) {
		super(context);

		setBackgroundColor(Color.BLACK);

		livePlayerView = new LivePlayerView(context, (long position) -> {
			WritableMap event = Arguments.createMap();
			// Example: a position of 90500 ms is sent as 90.5.
			event.putDouble("seconds", position / 1000.0); // RN API units are seconds, not milliseconds
			((ReactContext) getContext()).getJSModule(RCTEventEmitter.class)
					.receiveEvent(getId(), "nativeTimeUpdate", event);
			// timestampLabel is assigned later in this constructor than the player view, so the
			// check guards a callback made while it is still null.
			if (timestampLabel != null) {
				Date date = new Date();
				// The position is treated as milliseconds since the epoch, so the label shows the
				// wall-clock time of the frame.
				date.setTime(position);
				timestampLabel.setText(dateFormat.format(date));
			}
		});
		// Each child needs its own id because ConstraintSet refers to views only by id.
		int videoId = View.generateViewId();
		livePlayerView.setId(videoId);

		int footerLabelId = View.generateViewId();
		footerLabel = new TextView(context);
		footerLabel.setId(footerLabelId);
		setLabelStyles(footerLabel);

		int timestampLabelId = View.generateViewId();
		timestampLabel = new TextView(context);
		timestampLabel.setId(timestampLabelId);
		setLabelStyles(timestampLabel);
		timestampLabel.setTextAlignment(TEXT_ALIGNMENT_VIEW_END);
		timestampLabel.setGravity(Gravity.RIGHT);


		addView(livePlayerView);
		addView(footerLabel);
		addView(timestampLabel);

		ConstraintSet constraints = new ConstraintSet();
		// Cloned after the addView calls, so the set already contains all three children.
		constraints.clone(this);

		// Constrain live stream to maximum dimensions, with 16:9 aspect ratio
		constraints.constrainWidth(videoId, ConstraintSet.MATCH_CONSTRAINT);
		// With both sides matching constraints plus the 16:9 ratio, the video fills the largest
		// 16:9 box that fits; e.g. a 1600x1600 parent gives 1600x900, centered vertically.
		constraints.constrainHeight(videoId, ConstraintSet.MATCH_CONSTRAINT);
		constraints.connect(videoId, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT);
		constraints.connect(videoId, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT);
		constraints.setDimensionRatio(videoId, "16:9");
		constraints.centerVertically(videoId, ConstraintSet.PARENT_ID);
		constraints.centerHorizontally(videoId, ConstraintSet.PARENT_ID);

		// Footer label constrained to left, bottom. Width is 50% of parent.
		constraints.constrainWidth(footerLabelId, ConstraintSet.MATCH_CONSTRAINT);
		constraints.connect(footerLabelId, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT);
		constraints.connect(footerLabelId, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
		// Half the parent's width, so the footer and timestamp labels each take one side without
		// overlapping.
		constraints.constrainPercentWidth(footerLabelId, 0.5f);

		// Timestamp label constrained to right, bottom. Width is 50% of parent.
		constraints.constrainWidth(timestampLabelId, ConstraintSet.MATCH_CONSTRAINT);
		constraints.connect(timestampLabelId, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT);
		constraints.connect(timestampLabelId, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
		constraints.constrainPercentWidth(timestampLabelId, 0.5f);


		constraints.applyTo(this);

	}

	private void setLabelStyles(TextView textView) {
		textView.setSingleLine(true);
		textView.setTextColor(Color.WHITE);
		// Dark shadow keeps white text readable over bright video.
		textView.setShadowLayer(4, -1, 1, Color.BLACK);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// On Android O and later, text shrinks from 12 down to 1 dip in steps of 1 to fit;
			// older versions keep the default size.
			textView.setAutoSizeTextTypeUniformWithConfiguration(1, 12, 1, TypedValue.COMPLEX_UNIT_DIP);
		}
		// Padding values are in pixels.
		textView.setPadding(10, 4, 10, 4);
	}

	public void setUri(String uri) {
		Log.i(LOG_TAG, "setUri:" + uri);
		this.uri = uri;
	}

	public void setAuthCookie(String authCookie) {
		Log.i(LOG_TAG, "setAuthCookie hasValue?:" + (authCookie != null));
		this.authCookie = authCookie;
	}

	public void setFooterText(String footerText) {
		Log.i(LOG_TAG, "setFooterText:" + footerText);
		footerLabel.setText(footerText);
	}

	public void setTimezone(String timezone) {
		Log.i(LOG_TAG, "setTimezone:" + timezone);
		// TimeZone.getTimeZone returns GMT for an id it does not recognize.
		dateFormat.setTimeZone(TimeZone.getTimeZone(timezone));
	}

	public void setShowTimestamp(boolean showTimestamp) {
		Log.i(LOG_TAG, "setShowTimestamp:" + showTimestamp);
		// INVISIBLE keeps the label's layout space, unlike GONE.
		timestampLabel.setVisibility(showTimestamp ? VISIBLE : INVISIBLE);
	}

	private void mount() {
		Log.i(LOG_TAG, "Mounted. URI:" + uri + " authCookie hasValue?:" + (authCookie != null));
		maybeStartLiveStream();
	}

	public void mountIfNotYetMounted() {
		Log.i(LOG_TAG, "mountIfNotYetMounted");
		// didMount is never reset, so only the first call starts the stream, even after an
		// unmount.
		if (didMount) {
			return;
		}
		didMount = true;

		mount();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		Log.d(LOG_TAG, "onDetachedFromWindow");
		// After this livePlayerView is null, and maybeStartLiveStream only logs and returns.
		unmount();
	}

	protected void unmount() {
		Log.d(LOG_TAG, "unmount");
		if (livePlayerView != null) {
			livePlayerView.destroy();
			livePlayerView = null;
		}
	}

	private void maybeStartLiveStream() {
		Log.d(LOG_TAG, "Might try to livestream using url " + this.uri);
		if (livePlayerView == null) {
			Log.i(LOG_TAG, "Not starting live stream livePlayerView is null - this component may have been unmounted");
			return;
		}
		if (this.uri == null) {
			Log.i(LOG_TAG, "Not starting live stream because URI is null");
			return;
		}
		if (!this.uri.startsWith("wss://")) {
			Log.i(LOG_TAG, "Not starting live stream because URI does not begin with wss. URI:" + this.uri);
			return;
		}
		Log.d(LOG_TAG, "Trying to livestream using url " + this.uri);
		// authCookie may be null here; it is passed on as is.
		livePlayerView.connect(this.uri, authCookie);
	}

}
