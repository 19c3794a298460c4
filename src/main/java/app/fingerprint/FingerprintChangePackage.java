/*
 * Exposes one native module to the React Native bridge and no view managers; the bridge calls
 * these factories with the application context, which is handed to the module.
 */
package app.fingerprint;

import com.biometricschanged.RNFingerprintChangeModule;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FingerprintChangePackage implements ReactPackage {
    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    @Override
    public List<NativeModule> createNativeModules(
            ReactApplicationContext reactContext) {
        return Arrays.asList(
            new RNFingerprintChangeModule(reactContext));
    }
}
