/*
 * Robolectric tests that drive the "RSBridge" bridge module through a ReactHost talking to a local
 * CloudServer that knows the user ann with password secret. setUp builds a new server, activity
 * host and bridge before each test, and tearDown closes the server after it. Bridge calls answer
 * through named callbacks that the host records as text lines such as "callback name(error,
 * value)". host.await waits up to the given milliseconds for the recorded line matching the given
 * text and returns it. The tests cover the stored session cookie, sendRequest over HTTPS and image
 * views loading their sources.
 */
package com.elvalio.rhombus.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.elvalio.rhombus.BridgeModule;
import com.facebook.react.bridge.JavaOnlyMap;

import host.CloudServer;
import host.ReactHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkJobsTest {
    private CloudServer server;
    private ReactHost host;
    private BridgeModule bridge;

    @Before
    public void setUp() throws Exception {
        server = new CloudServer("ann", "secret");
        host = new ReactHost(Robolectric.buildActivity(Activity.class).setup().get());
        bridge = host.module("RSBridge");
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    @Test
    public void authenticateKeepsSessionUntilCleared() throws Exception {
        // A failed login answers with the error text first and null as the value.
        assertEquals("callback authenticate wrong(Invalid password, null)", host.login(server, "ann", "wrong"));
        String line = host.login(server, "ann", "secret");
        // A good login's value starts with the SESSION cookie, so the check holds whatever the
        // cookie's value is.
        assertTrue(line, line.startsWith("callback authenticate secret(null, SESSION="));
        // Keeps the cookie from "SESSION=" up to the first ';', so "(null, SESSION=abc; Path=/)"
        // gives "SESSION=abc"; a line without ';' would make substring throw.
        String sessionCookie = line.substring(line.indexOf("SESSION="), line.indexOf(';'));

        bridge.isLoggedIn(host.callback("loggedIn"));
        // isLoggedIn reports the stored cookie as its value, in the same name=value form.
        assertEquals("callback loggedIn(null, " + sessionCookie + ")", host.await("callback loggedIn", 1000));

        bridge.clearSession();
        bridge.isLoggedIn(host.callback("afterClear"));
        // After clearSession nothing is stored, so both arguments are null.
        assertEquals("callback afterClear(null, null)", host.await("callback afterClear", 1000));

        // A stored cookie whose key is gone can't be read: JS gets the error as text.
        host.context.getSharedPreferences("com.elvalio.private", 0).edit().putString("sessionCookie", "AAAA").commit();
        bridge.isLoggedIn(host.callback("keyGone"));
        String keyGone = host.await("callback keyGone", 1000);
        // The value is null and the first argument is not, so the failure comes back as error
        // text.
        assertTrue(keyGone, keyGone.endsWith(", null)") && !keyGone.contains("(null"));
    }

    @Test
    public void sendRequestGivesStatusHeadersAndBody() throws Exception {
        host.login(server, "ann", "secret");
        // Reads the cookie straight from the app's storage, which is the value that login saved.
        String cookie = NetworkService.getSessionCookieValue(host.context);
        // Lower-case "post" is accepted as the method; the extra header goes out with the request,
        // and the JSON string is the body.
        bridge.sendRequest(server.httpsUrl("/api/camera/getState"), JavaOnlyMap.of("method", "post", "authCookie", cookie,
                "headers", JavaOnlyMap.of("RHOMBUS_MY_IP", "10.1.2.3"), "requestBody", "{\"cameraUuid\":\"c1\"}"), host.callback("send"));
        // Twenty seconds leaves room for the real HTTPS round trip in the test runner.
        String line = host.await("callback send", 20000);
        // The callback line carries the response's status, headers and body; the server echoes the
        // sent body under "request".
        assertTrue(line, line.contains("status=200"));
        assertTrue(line, line.contains("\"request\":{\"cameraUuid\":\"c1\"}"));
        // Lower-cased so the check holds whatever case the header name arrives in.
        assertTrue(line, line.toLowerCase().contains("content-type=application/json"));
        // Sending an RHOMBUS_MY_IP header also leaves its value in the static
        // NetworkService.ipAddress, which lasts beyond this request.
        assertEquals("10.1.2.3", NetworkService.ipAddress);

        // The same server under an address its certificate does not name is refused.
        bridge.sendRequest(server.httpsUrl("/api/camera/getState").replace("127.0.0.1", "0.0.0.0"),
                JavaOnlyMap.of("method", "post", "authCookie", cookie, "requestBody", "{}"), host.callback("otherHost"));
        // Only the null value is checked here; the error text is not.
        assertTrue(host.await("callback otherHost", 20000).endsWith(", null)"));

        // Nothing listens on port 1 of the loopback address, so the connection fails; an empty
        // options map is accepted.
        bridge.sendRequest("https://127.0.0.1:1/api/x", new JavaOnlyMap(), host.callback("unreachable"));
        String failure = host.await("callback unreachable", 20000);
        // Same shape as the stored-key case: error text first and a null value.
        assertTrue(failure, failure.startsWith("callback unreachable(") && failure.endsWith(", null)") && !failure.contains("(null"));
    }

    @Test
    public void imageComponentLoadsEachSource() throws Exception {
        // View tags 11 and 12 are the numbers by which the nativeOnLoad events are awaited below.
        ImageView first = (ImageView) host.createView("RSImageComponent", 11, 100, 100, "source", server.httpsUrl("/img/a.png"));
        ImageView second = (ImageView) host.createView("RSImageComponent", 12, 100, 100, "source", server.httpsUrl("/img/b.png"));
        host.await("event nativeOnLoad view 11", 20000);
        host.await("event nativeOnLoad view 12", 20000);
        // Each view's drawable is a BitmapDrawable once its load event has come.
        Bitmap a = ((BitmapDrawable) first.getDrawable()).getBitmap();
        Bitmap b = ((BitmapDrawable) second.getDrawable()).getBitmap();
        assertNotNull(a);
        // a.png as served is 8 pixels wide.
        assertEquals(8, a.getWidth());
        // Different first pixels show that each view holds its own image rather than both holding
        // one of them.
        assertTrue(a.getPixel(0, 0) != b.getPixel(0, 0));
    }
}
