/*
 * Receives Firebase Cloud Messaging callbacks for the app. A refreshed registration token is
 * passed to the React Native side as a bridge event. A data message is turned into a JSON object
 * and routed by its "type" field to a policy-alert or a diagnostic-event notification. Both routes
 * end in postNotification, which posts on a single channel under a fixed ID for each kind, so a
 * newer notification of one kind replaces the older one. Empty payloads and unknown types are only
 * logged.
 */
package com.elvalio.rhombus.network;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.ReactContext;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.elvalio.rhombus.BridgeEvent;
import com.elvalio.rhombus.R;
import com.elvalio.rhombus.util.ViewUtil;

import java.util.Map;

import org.json.JSONObject;

public class RhombusFirebaseMessagingService extends FirebaseMessagingService {

    private static final String LOG_TAG = "RhombusFCMService";
    private static final String NOTIFICATION_CHANNEL_ID = "default";
    /**
     * One notification ID per kind of message; the policy-alert ID is also used as the
     * PendingIntent request code.
     */
    private static final int NOTIFICATION_ID_POLICY_ALERT = 0;
    private static final int NOTIFICATION_ID_DIAGNOSTIC_EVENT = 1;

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        Log.d(LOG_TAG, "onNewToken Firebase/FCM token: " + token);

        // When no React context is available the token is not delivered anywhere; it is only
        // logged and dropped.
        ReactContext reactContext = getReactContext();
        if (reactContext == null) {
            Log.e(LOG_TAG, "Unable to save new token because reactContext == null");
            return;
        }

        BridgeEvent.sendDidReceiveNotificationToken(reactContext, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();

        Log.d(LOG_TAG, "From: " + remoteMessage.getFrom() + " data:" + data);

        // Check if message contains a data payload
        if (data.size() < 1) {
            Log.d(LOG_TAG, "No payload");
            return;
        }

        Log.d(LOG_TAG, "Found a payload");
        // Each map entry becomes a string value in the JSON object, so every field read later is
        // read as a string.
        JSONObject jsonObject = new JSONObject(data);
        Log.d(LOG_TAG, "Message data payload: " + jsonObject.toString());
        showNotification(jsonObject);
    }

    private void showNotification(JSONObject messageData) {
        // optString gives an empty string for a missing key, so a message without "type" falls
        // through to the final branch and is only logged.
        String type = messageData.optString("type");
        String uuid = messageData.optString("uuid");

        if ("policy-alert".equals(type) && uuid != null) {
            showPolicyAlertNotification(messageData);
        } else if ("diagnostic-event".equals(type)) {
            showDiagnosticEventNotification(messageData);
        } else {
            Log.w(LOG_TAG, "not doing anything at the moment for type=" + type + " and uuid=" + uuid);
        }
    }

    private void showPolicyAlertNotification(JSONObject messageData) {
        // Tapping the notification opens the alert's URL
        String url = "https://console.vendor.example/alerts?modal=alert/" + messageData.optString("uuid");
        Log.d(LOG_TAG, "Showing a policy alert notification w/ URL:" + url);

        // Restricting the intent to this package means the alert URL opens in an activity of this
        // app, not in any other app that handles the link.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setPackage(getPackageName());
        intent.setData(Uri.parse(url));
        PendingIntent pendingIntent = PendingIntent.getActivity(this, NOTIFICATION_ID_POLICY_ALERT, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // "details" is the body text; when the key is absent, the fixed fallback text is shown
        // instead.
        postNotification(NOTIFICATION_ID_POLICY_ALERT, messageData.optString("details", "Policy Alert"), pendingIntent);
    }

    private void showDiagnosticEventNotification(JSONObject messageData) {
        // No URL comes with a diagnostic event, so tapping it opens nothing
        postNotification(NOTIFICATION_ID_DIAGNOSTIC_EVENT, messageData.optString("details", "Diagnostic Event"), null);
    }

    private void postNotification(int notificationId, String text, PendingIntent pendingIntent) {
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // The title is a fixed string, and auto-cancel removes the notification once it is tapped.
        // On Android versions below Oreo the channel ID is ignored.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                        .setSmallIcon(R.drawable.notification_icon)
                        .setColor(ContextCompat.getColor(this, R.color.colorAccent))
                        .setContentTitle("Rhombus Systems")
                        .setContentText(text)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created again on every post; creating an existing channel with the
            // same values leaves it unchanged.
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    "Default Rhombus Notification Channel",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // Posting under an ID that is already shown replaces that notification rather than adding
        // a second one.
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    private ReactContext getReactContext() {

        // The result can be null, and onNewToken checks for that case.
        return ViewUtil.getReactContext(getApplication());
    }
}
