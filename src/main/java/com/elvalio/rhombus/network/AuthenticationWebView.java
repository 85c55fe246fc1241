/*
 * Hosts a login page in a WebView and waits for a redirect to the app's callback scheme. onCreate
 * builds the WebView and its client, and onStart then loads the URL from the launching intent's
 * data string. Both overloads of shouldOverrideUrlLoading forward to one check. A URL in either
 * callback scheme is sent to JavaScript as an "androidBrowserAuthFinish" device event, and the
 * activity then closes.
 */
package com.elvalio.rhombus.network;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.react.ReactActivity;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import javax.annotation.Nullable;

public class AuthenticationWebView extends ReactActivity {

    private static final String LOG_TAG = "AuthenticationWebView";
    private WebView webView;

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built in code rather than from a layout and made the whole content view at the end of
        // this method. onStart relies on this field already being set.
        webView = new WebView(this);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(final WebView view, final String url) {
                Log.d(LOG_TAG, "onPageFinished url:" + url);
            }

            // Android calls this overload from API 24 and the String overload below on older
            // releases, so both route to the same check.
            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
                Log.i(LOG_TAG, "shouldOverrideUrlLoading request:" + request);
                return internalShouldOverrideUrl(request.getUrl().toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                Log.i(LOG_TAG, "shouldOverrideUrlLoading url:" + url);
                return internalShouldOverrideUrl(url);
            }

            // Intercepts a URL in the app's auth callback scheme, hands it to JS and closes this screen
            private boolean internalShouldOverrideUrl(final String url) {
                Log.i(LOG_TAG, "internalShouldOverrideUrl url:" + url);
                if (!url.startsWith("elvalio.com://") && !url.startsWith("elvalio://")) {
                    return false;
                }
                final WritableMap params = Arguments.createMap();
                params.putString("url", url);
                // The event name and the "url" key are what the JavaScript listener must match.
                AuthenticationWebView.this.getReactInstanceManager().getCurrentReactContext()
                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("androidBrowserAuthFinish", params);
                // Returning true keeps the WebView from trying to load a scheme it cannot handle.
                AuthenticationWebView.this.finish();
                return true;
            }
        });
        setContentView(webView);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(LOG_TAG, "Starting with intent:" + getIntent());
        Log.i(LOG_TAG, "Intent data string:" + getIntent().getDataString());
        // Only the first start loads the login page; a later start keeps the page the flow is on.
        if (webView.getUrl() == null) {
            // The intent's data string is taken as the login page URL.
            webView.loadUrl(getIntent().getDataString());
        }
    }
}
