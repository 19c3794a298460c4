package app.telemetry2;

/**
 * Classes of the support libraries that the plain fragment callbacks skip.
 */
public final class CompatClassRegistry {

    private CompatClassRegistry() {
    }

    /**
     * The lifecycle library's ReportFragment, an android.app.Fragment it adds to every
     * ComponentActivity; null when the app lacks it.
     */
    public static Class<?> reportFragment() {
        return CompatLoader.findClass("androidx.lifecycle.ReportFragment", "android.arch.lifecycle.ReportFragment");
    }
}
