/*
 * Robolectric tests of the app's entry points outside its views. They cover reverse geocoding and
 * the login browser reached through RSBridge, and the Firebase messaging service that forwards
 * tokens and turns pushes into notifications. Each test drives the real code and reads what
 * reached JavaScript from the ReactHost's recorded lines. Those lines take the form "event name
 * {key=value}" or "callback name(error, result)".
 */
package com.elvalio.rhombus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.elvalio.rhombus.network.AuthenticationWebView;
import com.elvalio.rhombus.network.RhombusFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Locale;

import host.ReactHost;
import host.ShadowGeocoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EntryPointsTest {
    private ReactHost host;
    private BridgeModule bridge;

    @Before
    public void setUp() throws Exception {
        // Fails early unless Robolectric created MainApplication, the ReactApplication that
        // ViewUtil.getReactContext casts the application to.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        host = new ReactHost(Robolectric.buildActivity(Activity.class).setup().get());
        bridge = host.module("RSBridge");
    }

    @Test
    public void reverseGeocodeGivesAddressOrNone() throws Exception {
        Address address = new Address(Locale.US);
        address.setSubThoroughfare("1");
        address.setThoroughfare("Main St");
        address.setLocality("Springfield");
        address.setAdminArea("IL");
        address.setCountryName("United States");
        address.setPostalCode("62701");
        address.setCountryCode("US");
        // The geocoder shadow answers only for these exact coordinates, so the lookup at 0, 0
        // below finds nothing.
        ShadowGeocoder.addPlace(39.8, -89.6, address);
        bridge.reverseGeocode(39.8, -89.6, host.callback("geo"));
        // Field order in the result is not checked, only that each field appears with its value.
        String line = host.await("callback geo", 5000);
        for (String part : new String[]{"subThoroughfare=1", "thoroughfare=Main St", "locality=Springfield", "admin=IL",
                "countryName=United States", "postalCode=62701", "countryCode=US"}) {
            assertTrue(line, line.contains(part));
        }

        bridge.reverseGeocode(0, 0, host.callback("none"));
        // With no match the callback carries the error text first and a null result.
        assertEquals("callback none(No addresses found, null)", host.await("callback none", 5000));
    }

    @Test
    public void presentBrowserOpensWebViewThatHandsBackTheAuthRedirect() throws Exception {
        bridge.presentBrowser("https://login.example/authorize");
        // After this the harness exposes the activity that presentBrowser started as
        // startedActivity.
        host.watchPhone();
        AuthenticationWebView activity = (AuthenticationWebView) host.startedActivity;
        // The web view is the first child of the activity's content frame.
        WebView webView = (WebView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://login.example/authorize", shadowOf(webView).getLastLoadedUrl());
        // In the caller's task, so the result comes back to the caller
        assertEquals(0, activity.getIntent().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        android.webkit.WebViewClient client = shadowOf(webView).getWebViewClient();
        // Ordinary pages stay in the web view, even one whose query mentions the redirect scheme;
        // only a URL that itself uses the elvalio scheme ends the flow.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://login.example/next"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://login.example/next?to=elvalio://auth"));
        assertFalse(activity.isFinishing());
        // Coming back to the screen keeps the page the flow is on.
        webView.loadUrl("https://login.example/next");
        // Simulates the activity starting again: the page already loaded must not be replaced by
        // the initial authorize URL.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnStart(activity);
        assertEquals("https://login.example/next", shadowOf(webView).getLastLoadedUrl());
        // True means the web view does not load the redirect. The URL is sent to JavaScript as
        // androidBrowserAuthFinish and the activity finishes.
        assertTrue(client.shouldOverrideUrlLoading(webView, "elvalio://auth?code=42"));
        assertEquals("event androidBrowserAuthFinish {url=elvalio://auth?code=42}", host.await("androidBrowserAuthFinish", 1000));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void firebaseServiceSendsTokenAndShowsPolicyAlertsAndDiagnostics() {
        RhombusFirebaseMessagingService service = Robolectric.buildService(RhombusFirebaseMessagingService.class).create().get();
        // A new token reaches JavaScript as an event at once, with no bridge call needed.
        service.onNewToken("token-1");
        assertTrue(host.lines().contains("event DidReceiveNotificationToken {token=token-1}"));

        NotificationManager notifications = (NotificationManager) host.context.getSystemService(Context.NOTIFICATION_SERVICE);
        // An empty message and one of an unrecognised type must both post nothing.
        service.onMessageReceived(new RemoteMessage(new Bundle()));
        service.onMessageReceived(message("type", "other", "uuid", "u1"));
        assertEquals(0, shadowOf(notifications).size());

        // A policy alert is posted on the default channel, with its details as the text and the
        // app's icon and accent colour.
        service.onMessageReceived(message("type", "policy-alert", "uuid", "u2", "details", "Motion at door"));
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("default", notification.getChannelId());
        assertEquals("Motion at door", shadowOf(notification).getContentText().toString());
        assertEquals(R.drawable.notification_icon, notification.getSmallIcon().getResId());
        assertEquals(host.context.getColor(R.color.colorAccent), notification.color);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // Tapping opens the console's alerts page, with the alert's uuid after alert/ in the modal
        // query value.
        assertEquals(Uri.parse("https://console.vendor.example/alerts?modal=alert/u2"), tap.getData());

        // A diagnostic event is posted as a second notification.
        service.onMessageReceived(message("type", "diagnostic-event", "uuid", "D-1", "details", "Camera offline"));
        assertEquals(2, shadowOf(notifications).size());
        Notification diagnostic = shadowOf(notifications).getNotification(1);
        assertEquals("default", diagnostic.getChannelId());
        assertEquals("Camera offline", shadowOf(diagnostic).getContentText().toString());
        // Unlike the policy alert, the diagnostic notification has no tap action.
        assertNull(diagnostic.contentIntent);
    }

    @Test
    public void requestNotificationsAuthorizationEndsInLoggedFailure() {
        bridge.requestNotificationsAuthorization();
        // Only the absence of a token event is checked here.
        assertFalse(host.lines().toString().contains("DidReceiveNotificationToken"));
    }

    /**
     * Arguments pair up as key then value, so callers pass an even number of them.
     */
    private static RemoteMessage message(String... keyValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2) {
            bundle.putString(keyValues[i], keyValues[i + 1]);
        }
        return new RemoteMessage(bundle);
    }
}
