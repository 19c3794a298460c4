/*
 * Times activities, fragments and named screens with one PageTimers pair each. The primary timer
 * runs until the resumed or loaded callback, and the secondary timer runs after it. Activities are
 * keyed by hashCode and fragments and screens by name, all in unsynchronized HashMaps. Destroying
 * an activity sends one PageUnload event with that activity's timers and every fragment timer
 * gathered since the previous destroy, while a screen sends its own PageUnload on unload. Once
 * stop() clears enabled, each tracking callback returns at once.
 */
package app.monitor2;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.jetbrains.annotations.NotNull;

import app.events2.EventData;
import app.events2.EventDispatcher;
import logging.Logger;
import logging.LoggerFactory;
import app.monitor.ActivityEventListener;
import app.monitor.ActivityStateListener;
import app.monitor.FragmentEventListener;
import app.monitor.ManagedComponent;
import app.monitor.ScreenEventListener;
import app.overlay.PluginRegistry;
import app.telemetry2.CollectionUtils;
import app.telemetry2.ObjectNames;

import java.util.HashMap;
import java.util.Map;

public class PageTracker implements ActivityEventListener, ActivityStateListener, ManagedComponent, FragmentEventListener, ScreenEventListener {
    public static final Logger LOG = LoggerFactory.getLogger(PageTracker.class);
    public final EventDispatcher eventBus;

    /**
     * Read at the start of each tracking callback; once stop() clears it, no timers or maps
     * change.
     */
    public volatile boolean enabled = true;

    /**
     * Keyed by the activity's hashCode, so later callbacks find an entry only for the same hash.
     */
    public final Map<Integer, PageTimers> activityMetrics = new HashMap<>();
    /**
     * Not final because each activity destroy swaps in a new map, so fragment timers collect per
     * destroy cycle.
     */
    public Map<String, PageTimers> fragmentMetrics = new HashMap<>();
    public Map<String, PageTimers> screenMetrics = new HashMap<>();

    public PageTracker(EventDispatcher eventBus) {
        this.eventBus = eventBus;
    }

    @Override
    public void onActivityCreated(@Nullable Object source, @NotNull Activity activity, @NotNull String activityName) {
        LOG.log('d', "onActivityAppear:'%s'", activityName);
    }

    @Override
    public void onActivityPaused(@Nullable Object source, @NotNull Activity activity, @NotNull String activityName) {
        if (!enabled) {
            return;
        }
        // On this callback fresh timers replace any existing entry, restarting the primary timer
        // from zero.
        startActivityMetrics(activity);
    }

    @Override
    public void onActivitySaved(@Nullable Object source, @NotNull Activity activity, @NotNull String activityName) {

    }

    @Override
    public void onActivityStarted(@Nullable Object source, @NotNull Activity activity, @NotNull String activityName) {
        if (!enabled) {
            return;
        }
        // Only the secondary timer is stopped here; a missing entry is logged and otherwise
        // ignored.
        final PageTimers metrics = activityMetrics.get(activity.hashCode());
        if (metrics != null) {
            metrics.getSecondaryTimer().stop();
        } else {
            LOG.log('w', "onActivityPaused: Activity '%s' not found", activity.getClass().getSimpleName());
        }
    }

    @Override
    public void onActivityResumed(@Nullable Object source,
                                  @NotNull Activity activity,
                                  @NotNull String activityName) {
        if (!enabled) {
            return;
        }
        final PageTimers metrics = activityMetrics.get(activity.hashCode());
        if (metrics != null) {
            // Stopping the primary timer has no effect if it is not running, so a second resume
            // leaves load time as it was. The secondary timer resumes from its elapsed total.
            metrics.getPrimaryTimer().stop();
            metrics.getSecondaryTimer().start();
        } else {
            LOG.log('w', "onActivityResumed: Activity '%s' not found", activity.getClass().getSimpleName());
        }
    }

    @Override
    public void onActivityStopped(@Nullable Object source,
                                  @NotNull Activity activity,
                                  @NotNull String activityName) {
        if (!enabled) {
            return;
        }
        // Timers are created only when absent, so an entry made earlier keeps its running primary
        // timer.
        if (activityMetrics.get(activity.hashCode()) == null) {
            startActivityMetrics(activity);
        }
    }

    @Override
    public void onActivityDestroyed(@Nullable Object source,
                                    @NotNull Activity activity,
                                    @NotNull String activityName) {
        if (!enabled) {
            return;
        }
        // The activity entry is removed and the fragment map swapped out before the null check, so
        // these timers are reported at most once even when no event follows.
        final PageTimers activityMetricsLocal = activityMetrics.remove(activity.hashCode());
        final Map<String, PageTimers> fragmentMetricsLocal = fragmentMetrics;
        fragmentMetrics = new HashMap<>();
        if (activityMetricsLocal == null && CollectionUtils.isEmpty(fragmentMetricsLocal)) {
            LOG.log('w', "onActivityStopped: Activity '%s' not found", activity.getClass().getSimpleName());
            return;
        }

        final Class<? extends Activity> activityClass = activity.getClass();
        final String pageName = ObjectNames.nameOf(activity);
        final EventData event = new EventData("PageUnload");
        event.activityClass = activityClass;
        event.pageName = pageName;
        if (activityMetricsLocal != null) {
            // Stopping the secondary timer freezes the shown time before the timers object itself
            // is put into the event.
            activityMetricsLocal.getSecondaryTimer().stop();
            event.properties.put("PageUnloadMetrics", activityMetricsLocal);
        }

        if (!CollectionUtils.isEmpty(fragmentMetricsLocal)) {
            event.properties.put("PageUnloadFragmentsMetrics", fragmentMetricsLocal);
        }

        eventBus.dispatch(EventDispatcher.EventType.PageUnload, event);
    }

    /**
     * Each call makes a new pair and overwrites any entry with the same hash.
     */
    public final void startActivityMetrics(@NonNull final Activity activity) {

        final PageTimers metrics = new PageTimers();
        metrics.getPrimaryTimer().start();
        activityMetrics.put(activity.hashCode(), metrics);
    }

    @Override
    public void onCreated(@NonNull final String fragmentName) {
        if (!enabled) {
            return;
        }
        startFragmentMetrics(fragmentName);
    }

    @Override
    public void onStarted(@NonNull final String fragmentName) {
        if (!enabled) {
            return;
        }
        // Only when absent, so a fragment seen in onCreated keeps its primary timer running.
        if (fragmentMetrics.get(fragmentName) == null) {
            startFragmentMetrics(fragmentName);
        }
    }

    @Override
    public void onDestroyed(@NonNull final String fragmentName, @NonNull final EventData eventData) {

    }

    @Override
    public void onPaused(@NonNull final String fragmentName, @NonNull final EventData eventData) {
        if (!enabled) {
            return;
        }
        final PageTimers metrics = fragmentMetrics.get(fragmentName);
        if (metrics != null) {
            metrics.getSecondaryTimer().stop();
        } else {
            LOG.log('w', "onFragmentPaused: Fragment '%s' not found", fragmentName);
        }
    }

    @Override
    public void onResumed(@NonNull final String fragmentName, @NonNull final EventData eventData) {
        if (!enabled) {
            return;
        }
        final PageTimers metrics = fragmentMetrics.get(fragmentName);
        if (metrics != null) {
            // Same load and shown split as for activities; fragments sharing a name share one
            // entry.
            metrics.getPrimaryTimer().stop();
            metrics.getSecondaryTimer().start();
        } else {
            LOG.log('w', "onFragmentAppear: Fragment '%s' not found", fragmentName);
        }
    }

    public final void startFragmentMetrics(@NonNull final String fragmentName) {
        final PageTimers metrics = new PageTimers();
        metrics.getPrimaryTimer().start();
        fragmentMetrics.put(fragmentName, metrics);
    }

    @Override
    public void onScreenLoadBegin(@Nullable String screenName) {
        if (!enabled) {
            return;
        }
        // Null or empty names are ignored. A begin always replaces any existing entry, restarting
        // load timing.
        if (!TextUtils.isEmpty(screenName)) {
            PageTimers metrics = new PageTimers();
            metrics.getPrimaryTimer().start();
            screenMetrics.put(screenName, metrics);
            LOG.log('i', "onScreenLoadBegin: Screen '%s'", screenName);
        }
    }

    @Override
    public void onScreenLoaded(@Nullable String screenName) {
        if (!enabled) {
            return;
        }
        if (!TextUtils.isEmpty(screenName)) {
            PageTimers metrics = screenMetrics.get(screenName);
            if (metrics != null) {
                metrics.getPrimaryTimer().stop();
                metrics.getSecondaryTimer().start();
                LOG.log('i', "onScreenLoaded: Screen '%s'", screenName);
            } else {
                // Loaded without a begin: only the secondary timer runs, so the reported load time
                // stays 0.
                metrics = new PageTimers();
                metrics.getSecondaryTimer().start();
                screenMetrics.put(screenName, metrics);
                LOG.log('w', "onScreenLoaded: Screen '%s' not found", screenName);
            }
        }
    }

    @Override
    public void onScreenUnload(@Nullable String screenName) {
        if (!enabled) {
            return;
        }
        if (!TextUtils.isEmpty(screenName)) {
            PageTimers metrics = screenMetrics.get(screenName);
            if (metrics != null) {
                metrics.getSecondaryTimer().stop();
                // The event is sent before the entry is removed; a later unload of the same name
                // then only logs a warning.
                final EventData event = EventData.createPageUnloadEvent(screenName, metrics);
                eventBus.dispatch(EventDispatcher.EventType.PageUnload, event);
                screenMetrics.remove(screenName);
                LOG.log('i', "onScreenUnload: Screen '%s'", screenName);
            } else {
                LOG.log('w', "onScreenUnload: Screen '%s' not found", screenName);
            }
        }
    }

    @Override
    public void setSettings(PluginRegistry settings) {

    }

    @Override
    public void start() {

    }

    @Override
    public void stop() {
        enabled = false;
    }
}
