// Part of the React Native host stand-in: ReactBridge.staticInit loads the JS engine's JNI
// libraries, which a JVM can't load; here it loads nothing.
package host;

import com.facebook.react.bridge.ReactBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ReactBridge.class)
public class ShadowReactBridge {
    @Implementation
    public static void staticInit() {
    }
}
