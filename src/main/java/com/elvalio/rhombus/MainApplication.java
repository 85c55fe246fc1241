/*
 * Starts the React Native side of the app. The host built here gives React Native the stock
 * package plus BridgePackage. System memory-trim callbacks are passed on to the shared ImageCache.
 */
package com.elvalio.rhombus;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.elvalio.rhombus.network.ImageCache;

import java.util.Arrays;
import java.util.List;

/**
 * The app's start: React Native's host, with the main package and this app's BridgePackage.
 */
public class MainApplication extends Application implements ReactApplication {

    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            // Developer support, such as reloading and the dev menu, is on only in debug builds.
            return BuildConfig.DEBUG;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            return Arrays.asList(new MainReactPackage(), new BridgePackage());
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Runs after the superclass so the platform's own handling comes first; the trim level is
        // passed on to the cache unchanged.
        ImageCache.getSharedInstance().trimMemory(level);
    }
}
