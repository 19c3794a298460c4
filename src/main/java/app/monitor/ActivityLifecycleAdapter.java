package app.monitor;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;

import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.events2.EventData;
import app.events2.EventDispatcher;
import app.input.ErrorReporter;
import app.input.InputWindowCallback;
import app.input.TouchEventDetector;
import app.overlay.AppState;
import app.overlay.MonitoringClient;
import app.telemetry.FragmentInfo;
import app.telemetry2.ObjectNames;
import logging.Logger;
import logging.LoggerFactory;

/**
 * Joins the SDK's capture to Android. install(application) registers it for the activity
 * lifecycle and ApplicationCallbacks for the component callbacks. Per activity it registers the
 * fragment callbacks (AndroidX and/or android.app, as the startup settings allow) and sets an
 * InputWindowCallback with a TouchEventDetector on the activity's window. It keeps AppState (the
 * current activity, its resumed fragments, background) up to date, sends ActivityLoaded events for
 * resumed activities and fragments to the bus, and hands the lifecycle on to the listeners added
 * with addListener: ActivityEventListener / ActivityStateListener (their methods are named by what
 * their implementers do, see the callbacks below), FragmentEventListener, and
 * ObjectLifecycleListener (onForeground when the app comes to the foreground, onBackground when it goes to
 * the background).
 */
public class ActivityLifecycleAdapter implements Application.ActivityLifecycleCallbacks, MonitoringClient,
        FragmentEventListener {

    public static final Logger LOG = LoggerFactory.getLogger(ActivityLifecycleAdapter.class);

    public final AppState appState;
    public final EventDispatcher eventBus;
    public final ErrorReporter errorReporter;
    public final FragmentEventDispatcher fragmentDispatcher = new FragmentEventDispatcher();
    public final AndroidXFragmentCallbacks androidXCallbacks;
    public final PlainFragmentCallbacks plainCallbacks;
    public final ApplicationCallbacks applicationCallbacks;
    public final List<ActivityEventListener> activityListeners = new CopyOnWriteArrayList<>();
    public final List<ActivityStateListener> stateListeners = new CopyOnWriteArrayList<>();
    public final List<ObjectLifecycleListener> lifecycleListeners = new CopyOnWriteArrayList<>();

    /**
     * @param androidXSupported  StartupSettings isAndroidXSupported: follow AndroidX fragments
     * @param fragmentsSupported StartupSettings isFragmentsSupported: follow android.app fragments
     */
    public ActivityLifecycleAdapter(AppState appState, EventDispatcher eventBus, ErrorReporter errorReporter,
                                    boolean androidXSupported, boolean fragmentsSupported) {
        this.appState = appState;
        this.eventBus = eventBus;
        this.errorReporter = errorReporter;
        this.androidXCallbacks = androidXSupported ? new AndroidXFragmentCallbacks(fragmentDispatcher) : null;
        this.plainCallbacks = fragmentsSupported && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new PlainFragmentCallbacks(fragmentDispatcher, true) : null;
        this.applicationCallbacks = new ApplicationCallbacks(this);
        fragmentDispatcher.addListener(this);
    }

    /** Adds the listener under each of the listener types it implements. */
    public void addListener(Object listener) {
        if (listener instanceof ActivityEventListener) {
            activityListeners.add((ActivityEventListener) listener);
        }
        if (listener instanceof ActivityStateListener) {
            stateListeners.add((ActivityStateListener) listener);
        }
        if (listener instanceof FragmentEventListener) {
            fragmentDispatcher.addListener((FragmentEventListener) listener);
        }
        if (listener instanceof ObjectLifecycleListener) {
            lifecycleListeners.add((ObjectLifecycleListener) listener);
        }
    }

    public void install(Application application) {
        application.registerActivityLifecycleCallbacks(this);
        application.registerComponentCallbacks(applicationCallbacks);
    }

    public void uninstall(Application application) {
        application.unregisterActivityLifecycleCallbacks(this);
        application.unregisterComponentCallbacks(applicationCallbacks);
    }

    /** A new activity loads: its fragments are followed; listeners start its load timers. */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (androidXCallbacks != null && activity instanceof FragmentActivity) {
            ((FragmentActivity) activity).getSupportFragmentManager()
                    .registerFragmentLifecycleCallbacks(androidXCallbacks, true);
        }
        if (plainCallbacks != null) {
            activity.getFragmentManager().registerFragmentLifecycleCallbacks(plainCallbacks, true);
        }
        for (ActivityEventListener listener : activityListeners) {
            listener.onActivityPaused(null, activity, ObjectNames.nameOf(activity));
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (appState.inBackground) {
            appState.inBackground = false;
            LOG.log('i', "Application enter foreground");
            for (ObjectLifecycleListener listener : lifecycleListeners) {
                listener.onForeground(activity);
            }
        }
        for (ActivityEventListener listener : activityListeners) {
            listener.onActivityStopped(null, activity, ObjectNames.nameOf(activity));
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        appState.activityRef = new WeakReference<>(activity);
        Window window = activity.getWindow();
        if (window != null && !(window.getCallback() instanceof InputWindowCallback)) {
            window.setCallback(new InputWindowCallback(window.getCallback(), new TouchEventDetector(eventBus, window),
                    ObjectNames.nameOf(activity), System.identityHashCode(window), errorReporter));
        }
        for (ActivityEventListener listener : activityListeners) {
            listener.onActivityResumed(null, activity, ObjectNames.nameOf(activity));
        }
        EventData event = new EventData(activity.getClass(), null, ObjectNames.nameOf(activity),
                window == null ? null : window.peekDecorView(), null);
        eventBus.dispatch(EventDispatcher.EventType.ActivityLoaded, event);
    }

    /** The activity stops being visible: listeners stop its visible timer. */
    @Override
    public void onActivityPaused(Activity activity) {
        for (ActivityStateListener listener : stateListeners) {
            listener.onActivityStarted(null, activity, ObjectNames.nameOf(activity));
        }
    }

    /** The activity is hidden: listeners report its page timers. */
    @Override
    public void onActivityStopped(Activity activity) {
        for (ActivityStateListener listener : stateListeners) {
            listener.onActivityDestroyed(null, activity, ObjectNames.nameOf(activity));
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        for (ActivityStateListener listener : stateListeners) {
            listener.onActivitySaved(null, activity, ObjectNames.nameOf(activity));
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (appState.getActivity() == activity) {
            appState.activityRef = new WeakReference<>(null);
        }
    }

    @Override
    public boolean isInBackground() {
        return appState.isInBackground();
    }

    @Override
    public void onEnterBackground() {
        appState.inBackground = true;
        for (ObjectLifecycleListener listener : lifecycleListeners) {
            listener.onBackground(appState);
        }
    }

    @Override
    public void onCreated(String tag) {
    }

    @Override
    public void onStarted(String tag) {
    }

    /** A resumed fragment joins the current screen and goes to the bus. */
    @Override
    public void onResumed(String tag, EventData dataHolder) {
        synchronized (appState.fragments) {
            removeFragment(tag);
            appState.fragments.add(new FragmentInfo(tag));
        }
        eventBus.dispatch(EventDispatcher.EventType.ActivityLoaded, dataHolder);
    }

    @Override
    public void onPaused(String tag, EventData dataHolder) {
        synchronized (appState.fragments) {
            removeFragment(tag);
        }
    }

    @Override
    public void onDestroyed(String tag, EventData dataHolder) {
    }

    public final void removeFragment(String tag) {
        for (int i = appState.fragments.size() - 1; i >= 0; i--) {
            if (appState.fragments.get(i).getName().equals(tag)) {
                appState.fragments.remove(i);
            }
        }
    }
}
