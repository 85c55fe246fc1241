// Stand-in for the React Native host (its JS engine and JNI maps can't run on a JVM): a
// ReactApplicationContext on the Robolectric application with a current activity, initialised with
// a CatalystInstance whose JS modules record every event JS would receive; native module calls with
// recording callbacks; views created, updated and commanded as React Native's UIManager does it.
// The phone around it: Bluetooth on, the location permission granted, an H.264 decoder, a surface
// for each texture view once laid out; started activities are started, and what the phone shows
// (toasts, notifications, started activities, permission requests, views keeping the screen on) is
// recorded beside the callbacks and events.
package host;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.queue.MessageQueueThread;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowToast;

import sun.misc.Unsafe;

/**
 * Imitates the bridge only as far as these methods reach: CatalystInstance and queue methods not
 * handled below return null, false or zero, and the phone's hardware gets fixed answers instead of
 * real behaviour.
 */
public class ReactHost {
    public final ReactApplicationContext context;
    public final ThemedReactContext themedContext;
    public final Activity activity;
    public final List<NativeModule> modules = new ArrayList<>();
    public final List<ViewManager> viewManagers = new ArrayList<>();
    /** Views by React tag, as UIManager keeps them. */
    public final Map<Integer, View> views = new HashMap<>();
    /** The activity last started from an intent, as the system starts it. */
    public Activity startedActivity;
    /** What JS receives, one line each: "callback NAME(args)" and "event NAME args". */
    private final List<String> lines = new ArrayList<>();
    private Consumer<String> printer = line -> { };
    private int toastsSeen;
    private final Set<Notification> notificationsSeen = new HashSet<>();
    private ShadowActivity.PermissionsRequest permissionRequestSeen;
    private final Set<View> keepingScreenOn = new HashSet<>();

    public ReactHost(Activity activity) throws Exception {
        KeystoreProvider.install();
        this.activity = activity;
        Application application = activity.getApplication();
        context = new ReactApplicationContext(application);
        context.initializeWithInstance(catalystInstance());
        context.onHostResume(activity);
        themedContext = new ThemedReactContext(context, activity);
        ReactNativeHost host = ((ReactApplication) application).getReactNativeHost();
        installInstanceManager(host);
        Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
        getPackages.setAccessible(true);
        for (Object reactPackage : (List<?>) getPackages.invoke(host)) {
            if (reactPackage.getClass().getName().startsWith("com.elvalio")) {
                modules.addAll(((ReactPackage) reactPackage).createNativeModules(context));
                viewManagers.addAll(((ReactPackage) reactPackage).createViewManagers(context));
            }
        }
        Shadows.shadowOf(application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        // This decoder copies each input buffer to its output unchanged, so frames pass through
        // undecoded, unlike a real H.264 decoder.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1024, 1024,
                (ShadowMediaCodec.CodecConfig.Codec) (in, out) -> out.put(in)));
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.stub.avc.decoder").setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1080))
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build()).build());
        View decor = activity.getWindow().getDecorView();
        decor.getViewTreeObserver().addOnGlobalLayoutListener(() -> giveSurfaces(decor));
    }

    /** The platform's moment that a laid-out texture view's surface exists; Robolectric makes none. */
    private static void giveSurfaces(View view) {
        if (view instanceof TextureView && ((TextureView) view).getSurfaceTexture() == null && view.getWidth() > 0) {
            TextureView textureView = (TextureView) view;
            SurfaceTexture texture = new SurfaceTexture(0);
            textureView.setSurfaceTexture(texture);
            if (textureView.getSurfaceTextureListener() != null) {
                textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, view.getWidth(), view.getHeight());
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            giveSurfaces(((ViewGroup) view).getChildAt(i));
        }
    }

    /**
     * Records what the phone shows since the last look: toasts, notifications (channel, title, text,
     * the URL a tap opens), started activities (class and data; each is started), permission
     * requests and views that start or stop keeping the screen on.
     */
    public void watchPhone() {
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            record("toast " + ShadowToast.getTextOfLatestToast());
        }
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : Shadows.shadowOf(notifications).getAllNotifications()) {
            if (notificationsSeen.add(notification)) {
                record("notification channel=" + notification.getChannelId() + " title=" + notification.extras.get(Notification.EXTRA_TITLE)
                        + " text=" + notification.extras.get(Notification.EXTRA_TEXT) + " opens="
                        + (notification.contentIntent == null ? null : Shadows.shadowOf(notification.contentIntent).getSavedIntent().getData()));
            }
        }
        for (Intent started = Shadows.shadowOf(activity.getApplication()).getNextStartedActivity(); started != null;
                started = Shadows.shadowOf(activity.getApplication()).getNextStartedActivity()) {
            record("activity " + (started.getComponent() == null ? started.getAction() : started.getComponent().getClassName()) + " data=" + started.getData());
            if (started.getComponent() != null) {
                try {
                    startedActivity = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(activity).getLastRequestedPermission();
        if (request != null && request != permissionRequestSeen) {
            permissionRequestSeen = request;
            record("permission request " + Arrays.toString(request.requestedPermissions));
        }
        for (Map.Entry<Integer, View> view : views.entrySet()) {
            if (view.getValue().getKeepScreenOn() ? keepingScreenOn.add(view.getValue()) : keepingScreenOn.remove(view.getValue())) {
                record("view " + view.getKey() + " keepScreenOn=" + view.getValue().getKeepScreenOn());
            }
        }
    }

    /** Each line as it is recorded, for the example's output. */
    public void printTo(Consumer<String> printer) {
        this.printer = printer;
    }

    @SuppressWarnings("unchecked")
    public <T> T module(String name) {
        for (NativeModule module : modules) {
            if (module.getName().equals(name)) {
                return (T) module;
            }
        }
        throw new IllegalArgumentException("no native module " + name);
    }

    @SuppressWarnings("unchecked")
    public <T extends ViewManager> T viewManager(String name) {
        for (ViewManager manager : viewManagers) {
            if (manager.getName().equals(name)) {
                return (T) manager;
            }
        }
        throw new IllegalArgumentException("no view manager " + name);
    }

    /** Logs in through RSBridge.authenticate, as JS does; the callback's line. */
    public String login(CloudServer server, String user, String password) throws Exception {
        Object bridge = module("RSBridge");
        bridge.getClass().getMethod("authenticate", String.class, ReadableMap.class, ReadableMap.class, Callback.class)
                .invoke(bridge, server.httpsUrl("/api/login"), JavaOnlyMap.of("username", user, "password", password),
                        new JavaOnlyMap(), callback("authenticate " + password));
        return await("callback authenticate " + password, 20000);
    }

    /** As the bridge does, a callback takes only values JS has: null, booleans, numbers, strings, maps, arrays. */
    public Callback callback(String name) {
        // Each call records its line before the types are checked, and a second call records
        // again, whereas React Native's bridge throws when a callback is invoked more than once.
        return args -> {
            record("callback " + name + format(args));
            for (Object arg : args) {
                if (!(arg == null || arg instanceof Boolean || arg instanceof Number || arg instanceof String
                        || arg instanceof ReadableMap || arg instanceof ReadableArray)) {
                    throw new RuntimeException("Cannot convert argument of type " + arg.getClass());
                }
            }
        };
    }

    /** Creates the view with its first props and lays it out in the activity at the given size. */
    @SuppressWarnings("unchecked")
    public View createView(String managerName, int tag, int width, int height, Object... props) {
        ViewManager manager = viewManager(managerName);
        View view = manager.createView(tag, themedContext, new ReactStylesDiffMap(JavaOnlyMap.of(props)), null, null);
        activity.addContentView(view, new ViewGroup.LayoutParams(width, height));
        views.put(tag, view);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    @SuppressWarnings("unchecked")
    public void updateView(String managerName, View view, Object... props) {
        viewManager(managerName).updateProperties(view, new ReactStylesDiffMap(JavaOnlyMap.of(props)));
    }

    @SuppressWarnings("unchecked")
    public void command(String managerName, View view, String command, Object... args) {
        ViewManager manager = viewManager(managerName);
        Object id = manager.getCommandsMap() == null ? null : manager.getCommandsMap().get(command);
        if (id instanceof Integer) {
            manager.receiveCommand(view, (Integer) id, JavaOnlyArray.of(args));
        } else {
            manager.receiveCommand(view, command, JavaOnlyArray.of(args));
        }
    }

    @SuppressWarnings("unchecked")
    public void dropView(String managerName, View view) {
        ((ViewGroup) view.getParent()).removeView(view);
        // The tag stays in views after the drop, unlike UIManager, which forgets a dropped view,
        // so watchPhone keeps reporting that view's keepScreenOn changes.
        viewManager(managerName).onDropViewInstance(view);
    }

    public synchronized List<String> lines() {
        return new ArrayList<>(lines);
    }

    /**
     * Runs the main looper, its clock kept in step with real time, until a line containing text is
     * recorded, for at most timeoutMillis.
     */
    public String await(String text, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            watchPhone();
            synchronized (this) {
                for (String line : lines) {
                    if (line.contains(text)) {
                        return line;
                    }
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no line with " + text + " in " + lines());
    }

    private synchronized void record(String text) {
        String line = text.replace("\n", "\\n");
        lines.add(line);
        printer.accept(line);
    }

    private static String format(Object[] args) {
        StringBuilder text = new StringBuilder("(");
        for (int i = 0; args != null && i < args.length; i++) {
            text.append(i == 0 ? "" : ", ").append(args[i]);
        }
        return text.append(")").toString();
    }

    private CatalystInstance catalystInstance() {
        return (CatalystInstance) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{CatalystInstance.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getJSModule":
                            return jsModule((Class<?>) args[0]);
                        case "getReactQueueConfiguration":
                            Object queue = messageQueueThread();
                            return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{ReactQueueConfiguration.class}, (p, m, a) -> queue);
                        default:
                            return defaultValue(method.getReturnType());
                    }
                });
    }

    /** Every React queue is the main looper here. */
    private Object messageQueueThread() {
        Handler handler = new Handler(Looper.getMainLooper());
        return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{MessageQueueThread.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "runOnQueue":
                    // Posted work runs only when the test idles the main looper, as await does,
                    // not on a thread of its own as in React Native.
                    return handler.post((Runnable) args[0]);
                case "isOnThread":
                    return Looper.myLooper() == Looper.getMainLooper();
                default:
                    return defaultValue(method.getReturnType());
            }
        });
    }

    /** RCTDeviceEventEmitter.emit(name, data) and RCTEventEmitter.receiveEvent(tag, name, data). */
    private Object jsModule(Class<?> moduleInterface) {
        return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{moduleInterface}, (proxy, method, args) -> {
            if (method.getName().equals("emit")) {
                // Only emit and receiveEvent are recorded; any other JS module method does nothing
                // and returns null, false or zero.
                record("event " + args[0] + " " + (args.length > 1 ? args[1] : null));
            } else if (method.getName().equals("receiveEvent")) {
                record("event " + args[1] + " view " + args[0] + " " + args[2]);
            }
            return defaultValue(method.getReturnType());
        });
    }

    private static Object defaultValue(Class<?> type) {
        if (type == boolean.class) {
            return false;
        }
        return type.isPrimitive() && type != void.class ? 0 : null;
    }

    /**
     * React Native's instance manager loads the JS engine, so the host's one is allocated without
     * its constructor and holds only the current context, as a running app's does.
     */
    private void installInstanceManager(ReactNativeHost host) throws Exception {
        Field unsafeField = Unsafe.class.getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        ReactInstanceManager manager = (ReactInstanceManager) ((Unsafe) unsafeField.get(null)).allocateInstance(ReactInstanceManager.class);
        set(ReactInstanceManager.class, manager, "mReactContextLock", new Object());
        set(ReactInstanceManager.class, manager, "mCurrentReactContext", context);
        set(ReactInstanceManager.class, manager, "mAttachedReactRoots", new java.util.HashSet<>());
        set(ReactNativeHost.class, host, "mReactInstanceManager", manager);
    }

    private static void set(Class<?> owner, Object target, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
