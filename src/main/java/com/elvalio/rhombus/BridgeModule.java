/*
 * Exposes native services to JavaScript as one React Native module: HTTP requests and login,
 * session checks, STOMP messaging, a push token, an in-app login web view, reverse geocoding, and
 * Bluetooth scanning and linking. Network and geocoding work runs on a shared pool, and results
 * come back through the caller's callback with the error first and the result second. STOMP calls
 * run in order on a single-thread pool that owns one shared StompService. The Bluetooth list and
 * link managers are kept in fields. The start or connect methods create them, and either the stop
 * or disconnect methods or the managers' own failure callbacks clear them.
 */
package com.elvalio.rhombus;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.google.firebase.iid.FirebaseInstanceId;
import com.lornera.android.secure.BLEVariableLengthMessageType;
import com.elvalio.rhombus.bluetooth.BluetoothDeviceBag;
import com.elvalio.rhombus.bluetooth.BluetoothLinkListener;
import com.elvalio.rhombus.bluetooth.BluetoothLinkManager;
import com.elvalio.rhombus.bluetooth.BluetoothListListener;
import com.elvalio.rhombus.bluetooth.BluetoothListManager;
import com.elvalio.rhombus.network.AuthenticationWebView;
import com.elvalio.rhombus.network.NetworkService;
import com.elvalio.rhombus.network.StompService;
import com.elvalio.rhombus.util.DataUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Acts both as the bridge module and as the listener for the Bluetooth managers it creates. It
 * passes itself to their constructors, so their callbacks arrive in the methods at the end of this
 * class.
 */
public class BridgeModule extends ReactContextBaseJavaModule
        implements BluetoothListListener, BluetoothLinkListener {

    private static final String LOG_TAG = "BridgeModule";
    /**
     * Request code passed to startActivityForResult in presentBrowser, so the result of that
     * activity can be told apart when it returns to the current Activity.
     */
    private static final int BROWSER_AUTH = 8724;

    /**
     * Static, so every module instance shares it. It keeps three core threads and allows up to 30;
     * extra threads retire after 60 idle seconds. Threads beyond three start only once the
     * 1000-slot queue is full. With 30 threads busy and 1000 tasks queued, execute throws
     * RejectedExecutionException under the default policy.
     */
    private static ThreadPoolExecutor executor = new ThreadPoolExecutor(3, 30, 60L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(1000));

    /**
     * With one worker, every STOMP connect, subscribe, unsubscribe and disconnect runs in call
     * order on the same thread, so the shared StompService is used by one thread at a time.
     */
    private static ThreadPoolExecutor stompExecutor = new ThreadPoolExecutor(1, 1, 60L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(1000));
    private static StompService stompService = new StompService();

    /**
     * Non-null only between bluetoothStartScan and either bluetoothStopScan or
     * onBluetoothListError.
     */
    private BluetoothListManager bluetoothListManager;
    /**
     * Non-null from bluetoothLinkConnect until disconnect or failure; the link callbacks drop
     * events while it is null.
     */
    private BluetoothLinkManager bluetoothLinkManager;

    public BridgeModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Nonnull
    @Override
    public String getName() {
        // JavaScript reaches this module under this name.
        return "RSBridge";
    }

    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        final Context context = getReactApplicationContext();
        final Configuration config = context.getResources().getConfiguration();

        try {
            // If the package lookup fails, appVersion and buildNumber are left out of the map
            // rather than set, and the other constants are still returned.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            constants.put("appVersion", packageInfo.versionName);
            constants.put("buildNumber", getVersionCode(packageInfo));
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, "Error getting package info. Version will be blank. Exception:", e);
        }

        constants.put("commitHash", BuildConfig.GitHash);
        constants.put("buildTime", BuildConfig.BuildTime);
        constants.put("realTimeSupport", true);
        constants.put("os", "Android");
        constants.put("osVersion", Build.VERSION.RELEASE);
        // Both sizes are in density-independent pixels from the configuration at call time, so
        // they reflect the orientation at that moment.
        constants.put("screenWidth", config.screenWidthDp);
        constants.put("screenHeight", config.screenHeightDp);
        constants.put("apiEnv", "core1");
        constants.put("appName", "Rhombus");
        constants.put("subdomain", "");
        return constants;
    }

    private static long getVersionCode(PackageInfo pinfo) {
        // versionCode is deprecated from API 28 (P). getLongVersionCode returns the full 64-bit
        // code, whose lower 32 bits are the old int value.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
            return pinfo.versionCode;
        else
            return pinfo.getLongVersionCode();
    }

    @ReactMethod
    public void sendRequest(String url, final ReadableMap params, final Callback cb) {
        Log.d(LOG_TAG, "sendRequest:" + url + " onMainThread:" + (Looper.myLooper() == Looper.getMainLooper()) + " thread name:" + Thread.currentThread().getName());
        // Runs on a pool thread. The callback receives errorMessage and then result, exactly as
        // NetworkService set them.
        executor.execute(() -> {
            NetworkService.RequestStatus status = NetworkService.sendRequest(getReactApplicationContext(), url, params);
            cb.invoke(status.errorMessage, status.result);
        });
    }

    // Similar to sendRequest, but extracts the session cookie from the response headers and
    // returns it as the second parameter.
    @ReactMethod
    public void authenticate(String url, final ReadableMap body, ReadableMap headers, final Callback cb) {
        executor.execute(() -> {
            NetworkService.RequestStatus status = NetworkService.authenticate(getReactApplicationContext(), url, body, headers);
            // Transport errors are passed through unchanged with a null token.
            if (status.errorMessage != null) {
                cb.invoke(status.errorMessage, null);
                return;
            }

            int code = status.result.getInt("status");
            // Any status outside 200–299 is reported the same way; for example, both 401 and 500
            // give "Invalid password".
            if (code < 200 || code >= 300) {
                cb.invoke("Invalid password", null);
                return;
            }

            String token = null;
            if (status.errorMessage == null) {
                try {
                    ReadableMap responseHeaders = status.result.getMap("headers");
                    Log.i(LOG_TAG, "headers received:" + (responseHeaders != null));
                    // Set-Cookie is preferred, and Cookie is used only when Set-Cookie is absent.
                    // Any exception while reading headers is logged and leaves the token null.
                    if (responseHeaders.hasKey("Set-Cookie"))
                        token = responseHeaders.getString("Set-Cookie");
                    else if (responseHeaders.hasKey("Cookie"))
                        token = responseHeaders.getString("Cookie");
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Exception grabbing session cookie: " + e);
                }
            }

            // Success with a null token is possible when neither cookie header was present.
            cb.invoke(null, token);
        });
    }

    @ReactMethod
    public void isLoggedIn(final Callback callback) {
        try {
            // Runs on the calling thread, unlike sendRequest. A null cookie value is passed on as
            // the result with no error.
            String session = NetworkService.getSessionCookieValue(getReactApplicationContext());
            Log.d(LOG_TAG, "isLoggedIn() sessionCookie?:" + (session != null));
            callback.invoke(null, session);
        } catch (Exception e) {
            Log.e(LOG_TAG, "isLoggedIn() error:" + e);
            callback.invoke(e.toString(), null);
        }
    }

    @ReactMethod
    public void clearSession() {
        Log.d(LOG_TAG, "clearSession()");
        try {
            // Failures are only logged; JavaScript gets no callback for this call.
            NetworkService.forgetCredentials(getReactApplicationContext());
        } catch (Exception e) {
            Log.e(LOG_TAG, "clearSession() error:" + e);
        }
    }

    @ReactMethod
    public void stompConnect(String url, final Callback callback) {
        stompExecutor.execute(() -> {
            // The service exists from the start, so a call before any connect finds no client
            // rather than no service. Every call happens on the STOMP thread.
            stompService.connect(getReactApplicationContext(), url, callback);
        });
    }

    @ReactMethod
    public void stompDisconnect() {
        stompExecutor.execute(() -> stompService.disconnect());
    }

    @ReactMethod
    public void stompSubscribe(String destination, String subId, final Callback callback) {
        // subId and destination are passed to StompService in the reverse order from this method's
        // parameters.
        stompExecutor.execute(() -> stompService.subscribe(getReactApplicationContext(), subId, destination, callback));
    }

    @ReactMethod
    public void stompUnsubscribe(String subId) {
        stompExecutor.execute(() -> stompService.unsubscribe(subId));
    }

    @ReactMethod
    public void requestNotificationsAuthorization() {
        Log.i(LOG_TAG, "requestNotificationsAuthorization: Getting token from firebase");
        try {
            final String senderId = "YOUR_FCM_SENDER_ID";
            // FirebaseInstanceId.getToken blocks while it fetches the token, and here it runs on
            // whatever thread the bridge uses for this call.
            String token = FirebaseInstanceId.getInstance().getToken(senderId, "FCM");
            Log.i(LOG_TAG, "requestNotificationsAuthorization: Token received:" + (token != null));
            // The token reaches JavaScript as an event because this method takes no callback; on
            // failure, no event is sent.
            BridgeEvent.sendDidReceiveNotificationToken(getReactApplicationContext(), token);
        } catch (Exception e) {
            Log.e(LOG_TAG, "requestNotificationsAuthorization: Failed to get FCM token", e);
        }
    }

    // Presents the authentication web view for the OAuth flow.
    @ReactMethod
    public void presentBrowser(String url) {
        final Uri uri = Uri.parse(url);
        // The intent names AuthenticationWebView explicitly, so the URL opens in that activity
        // rather than in an external browser.
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri, getReactApplicationContext(), AuthenticationWebView.class);

        // Started via the current Activity rather than the react context.
        getCurrentActivity().startActivityForResult(intent, BROWSER_AUTH);
    }

    // Intentionally empty on Android.
    @ReactMethod
    public void dismissBrowser() {

    }

    @ReactMethod
    public void reverseGeocode(double lat, double lng, final Callback callback) {
        executor.execute(() -> {
            try {
                Log.i(LOG_TAG, "Reverse geocoding lat:" + lat + " lng:" + lng);
                Context context = getReactApplicationContext();
                // Geocoder lookups can block, which is why this work is on the pool. A max of 1
                // result means only the first address is mapped.
                Geocoder geo = new Geocoder(context, Locale.getDefault());
                List<Address> addresses = geo.getFromLocation(lat, lng, 1);
                Log.i(LOG_TAG, "Reverse geocode finish lat:" + lat + " lng:" + lng + " addresses:" + addresses);
                // A null or empty list gives "No addresses found". Address fields that are absent
                // are put into the map as null.
                if (addresses != null && addresses.size() >= 1) {
                    Address addr = addresses.get(0);
                    WritableMap res = Arguments.createMap();
                    res.putString("subThoroughfare", addr.getSubThoroughfare());
                    res.putString("thoroughfare", addr.getThoroughfare());
                    res.putString("locality", addr.getLocality());
                    res.putString("admin", addr.getAdminArea());
                    res.putString("countryName", addr.getCountryName());
                    res.putString("postalCode", addr.getPostalCode());
                    res.putString("countryCode", addr.getCountryCode());
                    callback.invoke(null, res);

                } else {
                    callback.invoke("No addresses found", null);
                }

            } catch (Exception e) {
                Log.e(LOG_TAG, "Error reverse geocoding:" + e);
                callback.invoke(e.getMessage(), null);
            }
        });
    }

    @ReactMethod
    public void bluetoothStartScan() {
        // A repeated start is ignored. Here the manager is only constructed and kept until
        // bluetoothStopScan or onBluetoothListError clears it.
        if (bluetoothListManager != null) {
            Log.d(LOG_TAG, "WARNING - bluetoothStartScan called when BluetoothListManager already exists");
            return;
        }
        bluetoothListManager = new BluetoothListManager(this, getReactApplicationContext());
    }

    @ReactMethod
    public void bluetoothStopScan() {
        if (bluetoothListManager == null) {
            Log.d(LOG_TAG, "WARNING - bluetoothStopScan called when BluetoothListManager does not exist");
            return;
        }

        // Does the same as destroyBluetoothListManager, but also logs when no scan exists.
        bluetoothListManager.stopScan();
        bluetoothListManager = null;
    }

    @ReactMethod
    public void bluetoothLinkConnect(String key, String secretBase64) {
        // A second connect while a link exists is ignored, not queued; to use a different key,
        // disconnect first.
        if (bluetoothLinkManager != null) {
            Log.d(LOG_TAG, "WARNING - bluetoothLinkConnect called when BluetoothLinkManager already exists");
            return;
        }

        Log.d(LOG_TAG, "Bluetooth link connect. key:" + key + " secretBase64.length:" + secretBase64.length());
        // This module is passed as the listener, so connect steps, command responses and failures
        // arrive in the callbacks below.
        bluetoothLinkManager = new BluetoothLinkManager(this, getReactApplicationContext(), key, secretBase64);
        bluetoothLinkManager.start();
    }

    @ReactMethod
    public void bluetoothLinkCommand(int type, String payload) {
        if (bluetoothLinkManager == null) {
            Log.d(LOG_TAG, "WARNING - bluetoothLinkCommand called when BluetoothLinkManager does not exist yet");
            return;
        }

        byte[] body = null;
        // A null or empty payload sends the command with a null body; otherwise the payload is
        // decoded from base64 with DataUtil.base64DecodeSafe.
        if (payload != null && payload.length() > 0) {
            body = DataUtil.base64DecodeSafe(payload);
        }
        // The integer from JavaScript is mapped to a message type through
        // BLEVariableLengthMessageType.fromCode.
        BLEVariableLengthMessageType command = BLEVariableLengthMessageType.fromCode(type);
        bluetoothLinkManager.runCommand(command, body);
    }

    @ReactMethod
    public void bluetoothLinkDisconnect() {
        if (bluetoothLinkManager == null) {
            Log.d(LOG_TAG, "WARNING - bluetoothLinkDisconnect called when BluetoothLinkManager does not exist yet");
            return;
        }

        destroyBluetoothLinkManager();
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // BluetoothList Listener Callbacks
    ///////////////////////////////////////////////////////////////////////////////////
    private void destroyBluetoothListManager() {
        // The null check lets both onBluetoothListError and repeated calls run it without effect
        // once the manager is gone.
        if (bluetoothListManager == null) {
            return;
        }

        bluetoothListManager.stopScan();
        bluetoothListManager = null;
    }

    @Override
    public void onBluetoothListError(String reason) {
        BridgeEvent.sendBluetoothListFailure(getReactApplicationContext(), reason);
        // The failure event goes out first. Clearing the manager afterwards lets a later
        // bluetoothStartScan build a fresh one.
        destroyBluetoothListManager();
    }

    @Override
    public void onBluetoothListUpdate(Collection<BluetoothDeviceBag> bags) {
        // The collection from the manager is forwarded to JavaScript as is.
        BridgeEvent.sendBluetoothListUpdate(getReactApplicationContext(), bags);
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // Bluetooth Link Listener Callbacks
    ///////////////////////////////////////////////////////////////////////////////////
    private void destroyBluetoothLinkManager() {
        if (bluetoothLinkManager == null) {
            return;
        }

        // Clearing the field after stop makes the null guards in the link callbacks drop any late
        // events from the stopped manager.
        bluetoothLinkManager.stop();
        bluetoothLinkManager = null;
    }

    @Override
    public void onBluetoothLinkConnectStep(BluetoothLinkManager.LinkConnectStep step) {
        if (bluetoothLinkManager == null) {
            return;
        }
        // The step value is sent with the total step count, so JavaScript can show progress such
        // as 3 of getTotalStepCount().
        BridgeEvent.sendBluetoothLinkConnectStep(getReactApplicationContext(), bluetoothLinkManager.key, step.getValue(), BluetoothLinkManager.getTotalStepCount(), step.getName());
    }

    @Override
    public void onBluetoothLinkCommandResponse(long commandId, String base64Response) {
        if (bluetoothLinkManager == null) {
            return;
        }
        // The manager's key tells JavaScript which link the response belongs to.
        BridgeEvent.sendBluetoothLinkCommandResponse(getReactApplicationContext(), bluetoothLinkManager.key, commandId, base64Response);
    }

    @Override
    public void onBluetoothLinkFailure(String reason) {
        if (bluetoothLinkManager == null) {
            return;
        }
        // Sent before destroying the manager, because the event reads key and deviceBag from it.
        // Before a device is found there is no deviceBag, and the rssi is 0.
        BluetoothDeviceBag deviceBag = bluetoothLinkManager.deviceBag;
        BridgeEvent.sendBluetoothLinkFailure(getReactApplicationContext(), bluetoothLinkManager.key, reason, deviceBag == null ? 0 : deviceBag.getRssi());
        destroyBluetoothLinkManager();
    }
}
