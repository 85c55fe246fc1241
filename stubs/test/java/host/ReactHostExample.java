// The React Native host stand-in run as a short example: it reads a file of JS-side calls and of
// what the phone, the cameras and the cloud do, starts the cloud API stand-in, takes BridgePackage
// from MainApplication's ReactNativeHost, runs the lines and prints every callback and event JS
// would receive and what the phone shows (toasts, notifications, started activities, permission
// requests, views keeping the screen on), one line each. Lines of the file:
//   server USER PASSWORD                  start the cloud API stand-in ({{https}}, {{wss}} in later lines;
//                                         {{cookie}}: the session cookie, as isLoggedIn gives it to JS)
//   clip ID                               a clip the cloud stand-in serves
//   publish DESTINATION BODY              a STOMP message sent to the broker from elsewhere
//   call MODULE.METHOD [JSON args]        a @ReactMethod; the string "$callback" is a recording callback
//   constants MODULE                      the module's getConstants()
//   view MANAGER TAG {JSON props}         a view as UIManager creates it, laid out 400x800
//   update TAG {JSON props}               props on a view
//   command TAG NAME [JSON args]          a view command
//   drop TAG                              the view dropped, as UIManager drops it
//   touch TAG down|move|up X Y            a finger on a view
//   bluetooth on|off                      the phone's Bluetooth (on at start, location permission granted)
//   camera ADDRESS NAME|- registered|unregistered SECRET_BASE64 RSSI
//                                         a camera stand-in that advertises twice a second
//   place LATITUDE LONGITUDE {JSON}       what the geocoder answers there (Address setter names)
//   token TOKEN                           a new FCM token for the messaging service
//   push {JSON data}                      an FCM data message for the messaging service
//   navigate URL                          the started activity's web view goes to the URL
//   wait MILLIS                           run the main looper that long
package host;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.location.Address;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.elvalio.rhombus.network.NetworkService;
import com.elvalio.rhombus.network.RhombusFirebaseMessagingService;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.BaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class ReactHostExample {
    /** View manager names by React tag, as UIManager keeps them. */
    private final Map<Integer, String> managers = new HashMap<>();
    /** Cameras in range and their signal strength. */
    private final Map<Camera, Integer> cameras = new HashMap<>();
    private CloudServer server;
    private ReactHost host;
    private RhombusFirebaseMessagingService messaging;
    private int callbacks;
    private long touchDownTime;

    @Test
    public void run() throws Exception {
        host = new ReactHost(Robolectric.buildActivity(Activity.class).setup().get());
        host.printTo(System.out::println);
        Handler radio = new Handler(Looper.getMainLooper());
        radio.post(new Runnable() {
            @Override
            public void run() {
                cameras.forEach(Camera::advertise);
                radio.postDelayed(this, 500);
            }
        });
        List<String> script = Files.readAllLines(Paths.get(System.getProperty("example.calls", "stubs/example/calls.txt")));
        try {
            for (String line : script) {
                if (!line.isBlank() && !line.startsWith("#")) {
                    System.out.println("> " + line);
                    step(line.trim());
                    host.watchPhone();
                }
            }
        } finally {
            if (server != null) {
                server.close();
            }
        }
    }

    private void step(String line) throws Exception {
        if (server != null) {
            line = line.replace("{{https}}", server.httpsUrl("")).replace("{{wss}}", server.wssUrl(""));
        }
        if (line.contains("{{cookie}}")) {
            line = line.replace("{{cookie}}", NetworkService.getSessionCookieValue(host.context));
        }
        String[] words = line.split(" ", 4);
        switch (words[0]) {
            case "server":
                server = new CloudServer(words[1], words[2]);
                break;
            case "clip":
                server.clips.add(words[1]);
                break;
            case "call":
                call(words[1], new JSONArray(line.substring(line.indexOf('['))));
                break;
            case "constants":
                System.out.println("constants " + ((BaseJavaModule) host.module(words[1])).getConstants());
                break;
            case "view":
                int created = Integer.parseInt(words[2]);
                host.createView(words[1], created, 400, 800, props(new JSONObject(words[3])));
                managers.put(created, words[1]);
                break;
            case "update":
                int tag = Integer.parseInt(words[1]);
                host.updateView(managers.get(tag), host.views.get(tag), props(new JSONObject(line.substring(line.indexOf('{')))));
                break;
            case "command":
                int target = Integer.parseInt(words[1]);
                JSONArray args = new JSONArray(line.substring(line.indexOf('[')));
                host.command(managers.get(target), host.views.get(target), words[2], toJava(args).toArrayList().toArray());
                break;
            case "drop":
                host.dropView(managers.get(Integer.parseInt(words[1])), host.views.remove(Integer.parseInt(words[1])));
                break;
            case "touch":
                // MotionEvent.ACTION_DOWN, ACTION_UP and ACTION_MOVE are 0, 1 and 2
                int action = Arrays.asList("down", "up", "move").indexOf(words[2]);
                long now = SystemClock.uptimeMillis();
                touchDownTime = action == MotionEvent.ACTION_DOWN ? now : touchDownTime;
                String[] xy = words[3].split(" ");
                host.views.get(Integer.parseInt(words[1])).dispatchTouchEvent(
                        MotionEvent.obtain(touchDownTime, now, action, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]), 0));
                break;
            case "bluetooth":
                Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(words[1].equals("on") ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF);
                break;
            case "camera":
                String[] camera = line.split(" ");
                cameras.put(new Camera(camera[1], camera[2].equals("-") ? null : camera[2], camera[3].equals("registered"),
                        Base64.getDecoder().decode(camera[4])), Integer.parseInt(camera[5]));
                break;
            case "place":
                JSONObject parts = new JSONObject(line.substring(line.indexOf('{')));
                Address address = new Address(Locale.US);
                for (String key : parts.keySet()) {
                    Address.class.getMethod("set" + Character.toUpperCase(key.charAt(0)) + key.substring(1), String.class).invoke(address, parts.getString(key));
                }
                ShadowGeocoder.addPlace(Double.parseDouble(words[1]), Double.parseDouble(words[2]), address);
                break;
            case "token":
                messaging().onNewToken(words[1]);
                break;
            case "push":
                JSONObject data = new JSONObject(line.substring(line.indexOf('{')));
                Bundle bundle = new Bundle();
                for (String key : data.keySet()) {
                    bundle.putString(key, data.getString(key));
                }
                messaging().onMessageReceived(new RemoteMessage(bundle));
                break;
            case "navigate":
                WebView web = (WebView) ((ViewGroup) host.startedActivity.findViewById(android.R.id.content)).getChildAt(0);
                if (!Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, words[1])) {
                    web.loadUrl(words[1]);
                    System.out.println("web view loads " + Shadows.shadowOf(web).getLastLoadedUrl());
                }
                break;
            case "publish":
                server.publish(words[1], line.substring(line.indexOf(words[1]) + words[1].length() + 1));
                break;
            case "wait":
                try {
                    host.await("\u0000", Long.parseLong(words[1]));
                } catch (AssertionError waited) {
                    // the wait is the point
                }
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + line);
        }
    }

    /** The messaging service, built as the system builds services. */
    private RhombusFirebaseMessagingService messaging() {
        if (messaging == null) {
            messaging = Robolectric.buildService(RhombusFirebaseMessagingService.class).create().get();
        }
        return messaging;
    }

    /** Calls the @ReactMethod with the JSON arguments converted to the types it takes. */
    private void call(String target, JSONArray json) throws Exception {
        String[] parts = target.split("\\.");
        Object module = host.module(parts[0]);
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(parts[1]) && method.isAnnotationPresent(ReactMethod.class)) {
                Class<?>[] types = method.getParameterTypes();
                Object[] args = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    args[i] = argument(types[i], json.isNull(i) ? null : json.get(i), parts[1]);
                }
                method.invoke(module, args);
                return;
            }
        }
        throw new IllegalArgumentException("no @ReactMethod " + target);
    }

    private Object argument(Class<?> type, Object value, String method) {
        if (type == Callback.class) {
            return host.callback(method + "#" + ++callbacks);
        } else if (type == double.class) {
            return ((Number) value).doubleValue();
        } else if (type == int.class) {
            return ((Number) value).intValue();
        } else if (type == boolean.class) {
            return value;
        } else if (type == ReadableMap.class) {
            return toJava((JSONObject) value);
        } else if (type == ReadableArray.class) {
            return toJava((JSONArray) value);
        }
        return value;
    }

    private static Object[] props(JSONObject json) {
        Object[] keysAndValues = new Object[json.length() * 2];
        int i = 0;
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            keysAndValues[i++] = key;
            keysAndValues[i++] = javaValue(json.opt(key));
        }
        return keysAndValues;
    }

    private static Object javaValue(Object value) {
        if (value instanceof JSONObject) {
            return toJava((JSONObject) value);
        } else if (value instanceof JSONArray) {
            return toJava((JSONArray) value);
        } else if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        return value == JSONObject.NULL ? null : value;
    }

    private static JavaOnlyMap toJava(JSONObject json) {
        JavaOnlyMap map = new JavaOnlyMap();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = javaValue(json.opt(key));
            if (value == null) {
                map.putNull(key);
            } else if (value instanceof Double) {
                map.putDouble(key, (Double) value);
            } else if (value instanceof Boolean) {
                map.putBoolean(key, (Boolean) value);
            } else if (value instanceof JavaOnlyMap) {
                map.putMap(key, (JavaOnlyMap) value);
            } else if (value instanceof JavaOnlyArray) {
                map.putArray(key, (JavaOnlyArray) value);
            } else {
                map.putString(key, value.toString());
            }
        }
        return map;
    }

    private static JavaOnlyArray toJava(JSONArray json) {
        Object[] values = new Object[json.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = javaValue(json.opt(i));
        }
        return JavaOnlyArray.of(values);
    }
}
