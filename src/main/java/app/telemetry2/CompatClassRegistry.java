package app.telemetry2;

/**
 * Classes of the support library that the plain fragment callbacks skip.
 */
public final class CompatClassRegistry {

    private CompatClassRegistry() {
    }

    /** The support library's fragment class, or null when the app lacks it. */
    public static Class<?> supportFragment() {
        return CompatLoader.findClass("android.support.v4.app.Fragment");
    }
}
