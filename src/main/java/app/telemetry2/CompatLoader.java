package app.telemetry2;

import android.content.Context;

import app.tasks.WorkManagerScheduler;
import app.tasks.WorkScheduler;
import logging.Logger;
import logging.LoggerFactory;

/**
 * Finds optional androidx classes at run time; each lookup gives null when the app lacks them.
 */
public final class CompatLoader {

    public static final Logger log = LoggerFactory.getLogger(CompatLoader.class);

    private CompatLoader() {
    }

    public static Class<?> findClass(String... names) {
        for (String name : names) {
            try {
                return Class.forName(name);
            } catch (ClassNotFoundException | LinkageError e) {
                // try the next name
                log.logException('d', "Class %s not found", e, name);
            }
        }
        return null;
    }

    /** The ViewPager class (androidx, else the support library). */
    public static Class<?> findViewPagerClass() {
        return findClass("androidx.viewpager.widget.ViewPager", "android.support.v4.view.ViewPager");
    }

    /** ViewPager's PageTransformer interface. */
    public static Class<?> findPageTransformerClass() {
        return findClass("androidx.viewpager.widget.ViewPager$PageTransformer",
                "android.support.v4.view.ViewPager$PageTransformer");
    }

    /** A WorkManager-backed scheduler when WorkManager is in the app, else null. */
    public static WorkScheduler createWorkManagerScheduler(Context context) {
        return findClass("androidx.work.WorkManager") != null ? new WorkManagerScheduler(context) : null;
    }
}
