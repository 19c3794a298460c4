/*
 * Checks that the module built by FingerprintChangePackage answers hasFingerPrintChanged with true
 * once after a change to the enrolled biometrics in the key store installed by
 * AndroidKeyStoreProvider, and with false before and after that.
 */
package app.fingerprint;

import static org.junit.Assert.assertEquals;

import com.biometricschanged.RNFingerprintChangeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import keystore.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class FingerprintChangePackageTest {
    @Test
    public void moduleReportsAnEnrolmentChangeOnce() {
        // Installed before the module is created and first asked, so every answer comes from this
        // provider's key store.
        AndroidKeyStoreProvider.install();
        RNFingerprintChangeModule module = (RNFingerprintChangeModule) new FingerprintChangePackage()
                .createNativeModules(new ReactApplicationContext(RuntimeEnvironment.getApplication())).get(0);
        List<Object> answers = new ArrayList<>();

        module.hasFingerPrintChanged(answers::add);
        AndroidKeyStoreProvider.changeEnrolledBiometrics();
        module.hasFingerPrintChanged(answers::add);
        module.hasFingerPrintChanged(answers::add);

        // The first answer is false because nothing has changed yet. The answer after the change
        // is true, and the next is false again, so one change is reported once.
        assertEquals(Arrays.asList(false, true, false), answers);
    }
}
