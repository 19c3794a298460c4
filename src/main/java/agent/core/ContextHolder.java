package agent.core;

import android.content.Context;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/**
 * Holds the context through a weak reference so that it can be let go of as soon as it's not needed
 */
public class ContextHolder {

    public static WeakReference<Context> context;

    /**
     * Throws NullPointerException instead of returning null when no context was set or it has been
     * collected.
     */
    public static Context getContext() {
        Context retval = null;
        if (context != null) {
            retval = context.get();
        }

        if (retval == null) {
            throw new NullPointerException("Application Context isn't available at this time");
        }

        return retval;
    }

    /**
     * A null argument is ignored and the previous reference is kept.
     */
    public static void setContext(Context context) {
        if (context != null) {
            ContextHolder.context = new WeakReference<>(context);
        }
    }

    public static boolean isContextLost() {
        return ((context == null) || (context.get() == null));
    }

    /**
     * Clears the referent but keeps the reference, so isContextLost() turns true and getContext()
     * throws.
     */
    public static void clearContext() {
        if (context != null) {
            context.clear();
        }
    }


}
