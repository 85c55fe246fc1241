// The React Native host stand-in run as a short example: it reads a file of JS-side calls, starts
// the cloud API stand-in, takes BridgePackage from MainApplication's ReactNativeHost, runs the calls
// and prints every callback and event JS would receive, one line each. Lines of the file:
//   server USER PASSWORD                  start the cloud API stand-in ({{https}}, {{wss}} in later lines)
//   call MODULE.METHOD [JSON args]        a @ReactMethod; the string "$callback" is a recording callback
//   constants MODULE                      the module's getConstants()
//   view MANAGER TAG {JSON props}         a view as UIManager creates it, laid out 400x800
//   update TAG {JSON props}               props on a view
//   command TAG NAME [JSON args]          a view command
//   publish DESTINATION BODY              a STOMP message sent to the broker from elsewhere
//   wait MILLIS                           run the main looper that long
package host;

import android.app.Activity;
import android.view.View;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.BaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReactHostExample {
    /** Views and their manager names by React tag, as UIManager keeps them. */
    private final Map<Integer, View> views = new HashMap<>();
    private final Map<Integer, String> managers = new HashMap<>();
    private CloudServer server;
    private ReactHost host;
    private int callbacks;

    @Test
    public void run() throws Exception {
        host = new ReactHost(Robolectric.buildActivity(Activity.class).setup().get());
        host.printTo(System.out::println);
        List<String> script = Files.readAllLines(Paths.get(System.getProperty("example.calls", "stubs/example/calls.txt")));
        try {
            for (String line : script) {
                if (!line.isBlank() && !line.startsWith("#")) {
                    System.out.println("> " + line);
                    step(line.trim());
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
        String[] words = line.split(" ", 4);
        switch (words[0]) {
            case "server":
                server = new CloudServer(words[1], words[2]);
                break;
            case "call":
                call(words[1], new JSONArray(line.substring(line.indexOf('['))));
                break;
            case "constants":
                System.out.println("constants " + ((BaseJavaModule) host.module(words[1])).getConstants());
                break;
            case "view":
                int created = Integer.parseInt(words[2]);
                views.put(created, host.createView(words[1], created, 400, 800, props(new JSONObject(words[3]))));
                managers.put(created, words[1]);
                break;
            case "update":
                int tag = Integer.parseInt(words[1]);
                host.updateView(managers.get(tag), views.get(tag), props(new JSONObject(line.substring(line.indexOf('{')))));
                break;
            case "command":
                int target = Integer.parseInt(words[1]);
                JSONArray args = new JSONArray(line.substring(line.indexOf('[')));
                host.command(managers.get(target), views.get(target), words[2], toJava(args).toArrayList().toArray());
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
