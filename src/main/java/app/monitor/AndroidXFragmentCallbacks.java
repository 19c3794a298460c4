/*
 * Turns androidx fragment lifecycle callbacks into FragmentEventDispatcher notifications. Created
 * and started forward only the fragment's name from ObjectNames.nameOf. Paused and resumed first
 * build an EventData snapshot with buildFragmentEvent, which gathers the host activity class, the
 * fragment view, the window decor view, any DialogFragment dialog, a numeric code and a
 * system-component flag. The static packagePrefix is computed once when the class loads and drives
 * that flag.
 */
package app.monitor;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.lang.ref.WeakReference;

import agent.core.CodeProvider;
import app.events2.EventData;
import app.telemetry2.ObjectNames;

/**
 * Callbacks providers for the SDK trying to interact with {@code androidX.app.Fragment}
 * from under application own implementation, nothing should interfere or cause
 * unexpected behavior on existing underlying app.
 */
public class AndroidXFragmentCallbacks extends FragmentManager.FragmentLifecycleCallbacks {

    public final FragmentEventDispatcher dispatcher;

    public static String packagePrefix;

    static {
        Package pkg = Fragment.class.getPackage();
        if (pkg != null) {
            String[] parts = pkg.getName().split("\\.");
            if (parts.length > 0) {
                packagePrefix = parts[0];
            }
        }
    }

    /**
     * @param dispatcher the objects dispatcher to be used
     */
    public AndroidXFragmentCallbacks(FragmentEventDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    public static EventData buildFragmentEvent(Fragment fragment) {
        if (fragment == null) {
            return null;
        }
        // A detached fragment has no activity, so activityClass, the parent passed to
        // ObjectNames.nameOf and the decor view all come out null rather than failing.
        FragmentActivity parentActivity = fragment.getActivity() != null ? fragment.getActivity() : null;

        Class<? extends FragmentActivity> activityClass = parentActivity != null ? parentActivity.getClass() : null;
        View currentView = fragment.getView();
        View decorView = getDecorView(fragment);
        Dialog dialog = null;
        if (fragment instanceof DialogFragment) {
            dialog = ((DialogFragment) fragment).getDialog();
        }

        int viewId = getFragmentViewId(fragment);
        EventData event = new EventData(activityClass, ObjectNames.nameOf(fragment),
                ObjectNames.nameOf(parentActivity), decorView, currentView);
        // The dialog is always wrapped, even when it is null or the fragment is not a
        // DialogFragment, so event.dialog itself is never null here.
        event.dialog = new WeakReference<>(dialog);
        event.properties.put("flutterViewId", viewId);
        event.properties.put("isSystemComponent", isSystemComponent(fragment.getClass()));

        return event;

    }

    /**
     * Compares by name prefix only. With prefix "androidx",
     * androidx.navigation.fragment.NavHostFragment yields true and com.example.HomeFragment yields
     * false; a null prefix makes every class false.
     */
    public static boolean isSystemComponent(Class <? extends Fragment> clazz){
        String name = clazz.getName();
        return packagePrefix != null ? name.startsWith(packagePrefix) : false;
    }

    /**
     * Returns the CodeProvider code only when it is positive; a code of 0 or below, or a fragment
     * that is not a CodeProvider, yields -1.
     */
    public static int getFragmentViewId(Fragment item) {
        if (item instanceof CodeProvider) {
            int code = ((CodeProvider) item).getCode();
            if (code > 0) {
                return code;
            }
        }
        return -1;
    }

    public static View getDecorView(Fragment fragment) {
        if (fragment.getActivity() == null) {
            return null;
        }
        Window window = fragment.getActivity().getWindow();
        return window != null ? window.getDecorView() : null;
    }

    @Override
    public void onFragmentCreated(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
        if (f == null) {
            return;
        }

        dispatcher.notifyCreated(ObjectNames.nameOf(f));
    }

    @Override
    public void onFragmentPaused(FragmentManager fm, Fragment f) {
        if (f == null) {
            return;
        }

        // Paused passes both the name and the event, whereas resumed passes only the event and the
        // dispatcher reads the tag from it.
        EventData info = buildFragmentEvent(f);
        if (info != null) {
            dispatcher.notifyPaused(ObjectNames.nameOf(f), info);
        }
    }

    @Override
    public void onFragmentResumed(FragmentManager fm, Fragment f) {
        if (f == null) {
            return;
        }

        EventData info = buildFragmentEvent(f);
        if (info != null) {
            dispatcher.notifyResumed(info);
        }
    }

    @Override
    public void onFragmentStarted(FragmentManager fm, Fragment f) {
        if (f == null) {
            return;
        }

        dispatcher.notifyStarted(ObjectNames.nameOf(f));
    }

    @Override
    public String toString() {
        return "Examplesoft androidX Fragment Lifecycle Callbacks";
    }
}
