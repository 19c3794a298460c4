/*
 * Mirrors the androidx callbacks for framework android.app.Fragment, forwarding created and
 * started as names and paused and resumed as built EventData to a FragmentEventDispatcher. It adds
 * an exclusion filter: when the constructor is asked to exclude compat fragments, it resolves a
 * class reflectively, and every callback skips fragments that are instances of it. The
 * system-component flag here comes from ViewUtils.isNonFrameworkClass instead of a package prefix.
 */
package app.monitor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import java.lang.ref.WeakReference;

import agent.core.CodeProvider;
import app.events2.EventData;
import app.telemetry2.CompatClassRegistry;
import app.telemetry2.ObjectNames;
import app.telemetry2.ReflectionHelper;
import view.helpers.ViewUtils;

/**
 * Callbacks providers for the SDK trying to interact with {@code android.app.Fragment}
 * from under application own implementation, nothing should interfere or cause
 * unexpected behaviour on existing underlying app.
 */
@SuppressLint("NewApi")
public class PlainFragmentCallbacks extends FragmentManager.FragmentLifecycleCallbacks {

    public final FragmentEventDispatcher dispatcher;
    /**
     * Class whose instances are skipped by every callback; null means nothing is excluded.
     */
    public Class<?> fragmentClass;

    /**
     *
     * @param dispatcher the objects dispatcher to be used
     */
    public PlainFragmentCallbacks(FragmentEventDispatcher dispatcher, boolean excludeCompatFragment) {
        this.dispatcher = dispatcher;
        // The reflective result is cast to Class. Any throwable from the lookup or the cast is
        // caught and leaves fragmentClass null, so exclusion is simply off.
        try {
            fragmentClass = excludeCompatFragment ? (Class<?>) ReflectionHelper.invokeFirstMatching(CompatClassRegistry.class) : null;
        } catch (Throwable e) {
            fragmentClass = null;
        }

    }

    /**
     * Follows the same steps as the androidx version: a fragment with no activity yields a null
     * activity class and decor view, and the dialog reference is created even when no dialog
     * exists.
     */
    public static EventData buildFragmentEvent(Fragment fragment) {
        if (fragment == null) {
            return null;
        }
        Activity parentActivity = fragment.getActivity() != null ? fragment.getActivity() : null;

        Class<? extends Activity> activityClass = parentActivity != null ? parentActivity.getClass() : null;
        View currentView = fragment.getView();
        View decorView = getDecorView(fragment);
        Dialog dialog = null;
        if (fragment instanceof DialogFragment) {
            dialog = ((DialogFragment) fragment).getDialog();
        }

        // The code is used only when the fragment is a CodeProvider that returns a positive value;
        // otherwise -1 is stored.
        int viewId = getFragmentViewId(fragment);

        EventData event = new EventData(activityClass, ObjectNames.nameOf(fragment),
                ObjectNames.nameOf(parentActivity), decorView, currentView);
        event.dialog = new WeakReference<>(dialog);
        event.properties.put("flutterViewId", viewId);
        // Negated, so true marks a framework class, which is the same sense the key has in the
        // androidx callbacks.
        event.properties.put("isSystemComponent", !ViewUtils.isNonFrameworkClass(fragment));

        return event;

    }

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

    /**
     * isInstance also matches subclasses, so any fragment extending the excluded class is skipped.
     * Any throwable from the check is swallowed and treated as not excluded.
     */
    public final boolean isExcluded(Fragment fragment){
        try {
            return fragmentClass != null ? fragmentClass.isInstance(fragment) : false;
        } catch (Throwable e) {
            //NO-OP
        }
        return false;
    }


    @Override
    public void onFragmentCreated(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
        if (f == null) {
            return;
        }
        // Null and excluded fragments return before any event is built or any listener runs.
        if (!isExcluded(f)) {
            dispatcher.notifyCreated(ObjectNames.nameOf(f));
        }

    }

    @Override
    public void onFragmentPaused(FragmentManager fm, Fragment f) {
        if (f == null) {
            return;
        }
        if (!isExcluded(f)) {

            EventData info = buildFragmentEvent(f);
            if (info != null) {
                dispatcher.notifyPaused(ObjectNames.nameOf(f), info);
            }

        }

    }

    @Override
    public void onFragmentResumed(FragmentManager fm, Fragment f) {
        if (f == null) {
            return;
        }
        if (!isExcluded(f)) {
            EventData info = buildFragmentEvent(f);
            if (info != null) {
                dispatcher.notifyResumed(info);
            }
        }

    }

    @Override
    public void onFragmentStarted(FragmentManager fm, Fragment f) {
        if (f == null) {
            return;
        }
        if (!isExcluded(f)) {
            dispatcher.notifyStarted(ObjectNames.nameOf(f));
        }
    }

    @Override
    public String toString() {
        return "Examplesoft Plain Fragment Lifecycle Callbacks";
    }
}
