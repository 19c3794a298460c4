/*
 * Drives FingerprintChangePackage the way a React Native host would: it installs the key store
 * provider, builds a ReactApplicationContext, takes the package's first native module and calls
 * its hasFingerPrintChanged method by reflection with a printing promise. It calls once before the
 * enrolled biometrics change and twice after.
 */
package app.fingerprint;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

import keystore.AndroidKeyStoreProvider;

/**
 * Does the React Native host's part for FingerprintChangePackage: creates its modules, then calls the module's
 * JS-callable method (found by its @ReactMethod) with a promise, before and after the enrolled biometrics change.
 */
@RunWith(RobolectricTestRunner.class)
public class FingerprintChangeExample {
    @Test
    public void run() throws Exception {
        // Installed before the context and the module exist, so every call below runs with it in
        // place.
        AndroidKeyStoreProvider.install();
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        NativeModule module = new FingerprintChangePackage().createNativeModules(context).get(0);
        System.out.println("module: " + module.getName());

        callFromJs(module, "hasFingerPrintChanged");
        AndroidKeyStoreProvider.changeEnrolledBiometrics();
        System.out.println("(a fingerprint was enrolled)");
        // A second call after the change shows whether the result stays the same on the next
        // check.
        callFromJs(module, "hasFingerPrintChanged");
        callFromJs(module, "hasFingerPrintChanged");
    }

    private static void callFromJs(NativeModule module, String name) throws Exception {
        for (Method method : module.getClass().getMethods()) {
            // The method must match by name and carry @ReactMethod. Every such overload is
            // invoked, each with a new promise, and only the promise is passed as an argument.
            if (method.getName().equals(name) && method.isAnnotationPresent(ReactMethod.class)) {
                Promise promise = value -> System.out.println(module.getName() + "." + name + "() resolved: " + value);
                method.invoke(module, promise);
            }
        }
    }
}
