/*
 * Robolectric tests of the module registered as RSBridge, driven through a ReactHost on a freshly
 * set-up activity. They check the constants it exposes to JavaScript, and the answer of the
 * session check when nobody has logged in.
 */
package com.elvalio.rhombus;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.facebook.react.bridge.JavaOnlyMap;

import java.util.Map;

import host.ReactHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BridgeModuleTest {
    private ReactHost host;
    private BridgeModule bridge;

    @Before
    public void setUp() throws Exception {
        // Each test builds its own activity, host and module.
        host = new ReactHost(Robolectric.buildActivity(Activity.class).setup().get());
        bridge = host.module("RSBridge");
    }

    @Test
    public void getConstantsReportsVersionBuildAndScreen() {
        Map<String, Object> constants = bridge.getConstants();
        assertEquals("1.6.1", constants.get("appVersion"));
        // Compared as a long, so the constants map must hold the build number as a Long; an
        // Integer 39 would not be equal.
        assertEquals(39L, constants.get("buildNumber"));
        assertEquals(BuildConfig.GitHash, constants.get("commitHash"));
        assertEquals(BuildConfig.BuildTime, constants.get("buildTime"));
        assertEquals("Android", constants.get("os"));
        assertEquals(host.activity.getResources().getConfiguration().screenWidthDp, constants.get("screenWidth"));

        // Also while no activity is on screen
        host.context.onHostDestroy();
        // getConstants must not fail once the host is destroyed and there is no activity to read
        // screen values from.
        assertEquals("1.6.1", bridge.getConstants().get("appVersion"));
    }

    @Test
    public void isLoggedInWithoutSessionGivesNull() throws Exception {
        bridge.isLoggedIn(host.callback("isLoggedIn"));
        // The recorded callback line shows error and result in that order, and both are null
        // without a session; the module gets up to 1000 ms to answer.
        assertEquals("callback isLoggedIn(null, null)", host.await("isLoggedIn", 1000));
    }
}
