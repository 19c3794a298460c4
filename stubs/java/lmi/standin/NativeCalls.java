package lmi.standin;

import java.io.File;

/**
 * Stand-in access to the native library behind com.mibevo.lmi (stubs/native/lmi_standin.c): loads the
 * built library and hands back the calls it recorded.
 */
public final class NativeCalls {
    private NativeCalls() {
    }

    /** Loads target/native/liblmi_standin.so, built by the Maven build. */
    public static void load() {
        System.load(new File("target/native/liblmi_standin.so").getAbsolutePath());
    }

    /** The calls recorded since the last take, one a line. */
    public static native String take();
}
