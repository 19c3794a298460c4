/*
 * Tracks the screen name set through startScreen and cleared by endScreen, plus a timestamped
 * history of screens left, which is used to find the previous screen. startScreen schedules
 * setCurrentScreen on the TaskScheduler. setCurrentScreen records the outgoing screen, tells the
 * reporter the old screen paused and the new one started, and dispatches a StartScreenName event
 * with the current activity's root view. Exclusion names come from startup meta config and may be
 * replaced by applyConfig. ScreenNamesState bundles screen, fragment and activity names for
 * exclusion matching and for choosing a primary name. Outside native mode, the activity paused
 * callback clears a user-set screen unless the activity is excluded.
 */
package app.monitor2;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.Nullable;

import org.jetbrains.annotations.NotNull;

import config.ConfigNode;
import config.ConfigSource;
import app.events2.EventData;
import app.events2.EventDispatcher;
import app.events2.TimestampedId;
import logging.Logger;
import logging.LoggerFactory;
import app.monitor.ActivityEventListener;
import app.monitor.WeakCallbackHolder;
import app.overlay.AppState;
import app.tasks.TaskScheduler;
import app.telemetry.FragmentInfo;
import app.telemetry2.CollectionUtils;
import app.telemetry2.CommonUtils;
import view.helpers.ViewUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.TimeUnit;

public class ScreenTracker implements ActivityEventListener, ConfigSource {

    public static final Logger LOG = LoggerFactory.getLogger(ScreenTracker.class);
    public final AppState appState;

    /**
     * Timestamped names of screens that have been left; appended by recordScreenHistory and
     * trimmed by getPreviousScreen, both synchronized on this tracker.
     */
    public List<TimestampedId> recentScreens;
    /**
     * Exact names checked by isExcluded and shouldExclude; applyConfig may replace the whole set.
     */
    public Collection<String> excludedScreens;
    /**
     * Null when no screen is set; cleared by endScreen and by the activity paused callback.
     */
    public String currentScreen;
    /**
     * Set in setCurrentScreen and read by the 200 ms repeat guard in startScreen.
     */
    public long screenStartTime;
    /**
     * Replaced in applyConfig by the configured delay plus 50 ms.
     */
    public long renderTimeDelayMs = 750;
    /**
     * These three flags are read once from startup meta config and stay fixed.
     */
    public final boolean useMultipleFragmentsForExclusion;
    public final boolean nativeScreenMode;
    public final boolean discardAllNativeScreens;
    public final EventDispatcher eventBus;
    public final TaskScheduler taskScheduler;
    public final WeakCallbackHolder screenReporter;

    public ScreenTracker(EventDispatcher eventBus, AppState appState, TaskScheduler taskScheduler,
                  boolean nativeScreenMode, app.report.ConfigSource config,
                  final WeakCallbackHolder pageStateReporter) {
        this.eventBus = eventBus;
        this.appState = appState;
        this.taskScheduler = taskScheduler;
        screenReporter = pageStateReporter;
        recentScreens = Collections.synchronizedList(new ArrayList<>());
        this.nativeScreenMode = nativeScreenMode;
        Collection<String> screensToExclude = config.getMetaValueOrDefault(
                "screensToExclude", Collections.emptyList());
        // A null meta value falls back to an empty set.
        excludedScreens = new HashSet<>(screensToExclude != null ? screensToExclude : Collections.emptySet());
        discardAllNativeScreens =
                config.getMetaValueOrDefault("discardAllNativeScreens", false);
        useMultipleFragmentsForExclusion = config.getMetaValueOrDefault(
                "useMultipleFragmentsForExclusion", false);
    }

    public boolean isNativeScreenMode() {
        return nativeScreenMode;
    }

    @Override
    public void onActivityCreated(@Nullable Object source, @NotNull Activity activity, @NotNull String activityName) {

    }

    public boolean shouldExclude(final ScreenNamesState screenNamesState) {
        // discardAllNativeScreens short-circuits the match, so every state is excluded when it is
        // set.
        return discardAllNativeScreens ||
                screenNamesState.matchesExclusion(excludedScreens, useMultipleFragmentsForExclusion);
    }

    public void startScreen(@Nullable String screenName, int startScreenDelay) {
        if (TextUtils.isEmpty(screenName)) {
            LOG.log('s', "Empty screen name is not permitted");
            return;
        }
        // The guard compares with the screen that is current when startScreen is called, not when
        // the task runs. With Home set at 1000 ms, a repeat at 1150 ms is ignored and one at 1250
        // ms is scheduled.
        if (
                isNativeScreenMode() &&
                        screenName.equals(currentScreen) &&
                        System.currentTimeMillis() - screenStartTime < 200L) {
            // in native screen mode, ignore a repeated start of the current screen shortly after it started
            return;
        }
        // The delay check comes after the early returns, so an ignored call with a negative delay
        // does not throw. This exception is also outside the try below.
        if(startScreenDelay < 0) {
            throw new IllegalArgumentException("Start screen delay must be greater or equal to zero");
        }

        try {
            // The new screen is applied later by the scheduler after startScreenDelay
            // milliseconds; scheduling errors are logged and not rethrown.
            taskScheduler.scheduleWithOptions(
                    () -> setCurrentScreen(screenName),
                    TaskScheduler.TaskType.StartScreen,
                    false,
                    true,
                    startScreenDelay,
                    false,
                    TimeUnit.MILLISECONDS,
                    -1L

            );
        } catch (Exception e) {
            LOG.logWithThrowable('e', "Could not schedule task %s due to exception",
                    e, TaskScheduler.TaskType.StartScreen);
        }
    }

    public final boolean isRenderTimeExceeded(final long currentTime, final long timestamp) {
        // Strictly greater: with the default 750 ms, an entry exactly 750 ms old does not count.
        return currentTime - timestamp > renderTimeDelayMs;
    }

    public void endScreen() {
        // The reporter is told the screen paused even when none is set; nothing is added to the
        // history.
        LOG.log('d', "Setting user configured screen %s to null as user called endScreen api explicitly", currentScreen);
        screenReporter.notifyPaused(currentScreen);
        currentScreen = null;
    }

    public String getCurrentScreen() {
        return currentScreen;
    }

    public final String getLastRecordedScreen() {
        if (!recentScreens.isEmpty()) {
            return recentScreens.get(recentScreens.size()-1).getId();
        }
        return null;
    }

    public synchronized void recordScreenHistory(final String screenName) {
        if (!TextUtils.isEmpty(screenName)) {
            // Consecutive reports of one name collapse into one entry. Null or empty names are
            // skipped, so leaving no screen records nothing.
            if (screenName.equals(getLastRecordedScreen())) {
                // the same screen reported again: refresh the timestamp of the last recorded entry
                recentScreens.get(recentScreens.size() - 1).setTimestamp(System.currentTimeMillis());
            } else {
                recentScreens.add(new TimestampedId(screenName, System.currentTimeMillis()));
            }
        }
    }

    public boolean isExcluded(final String name) {
        // Exact match only, unlike shouldExclude, which also checks fragment and screen names.
        return discardAllNativeScreens || excludedScreens.contains(name);
    }

    /**
     * Walks from the newest entry back, copying entries to the front of a new list, and returns
     * the first one older than renderTimeDelayMs. With A at 0, B at 1000, C at 1900, now 2000 and
     * delay 750, C is too fresh, so B is returned and the history becomes [B, C]. If none is old
     * enough it returns null and keeps the history.
     */
    public synchronized String getPreviousScreen() {

        final long currentTime = System.currentTimeMillis();

        final List<TimestampedId> recentScreensTemp = Collections.synchronizedList(new ArrayList<>());
        final ListIterator listIterator = recentScreens.listIterator(recentScreens.size());

        while (listIterator.hasPrevious()) {
            final TimestampedId screen = (TimestampedId) listIterator.previous();
            recentScreensTemp.add(0, screen);

            // the newest screen older than the render delay is returned; older history is dropped
            if (isRenderTimeExceeded(currentTime, screen.getTimestamp())) {
                recentScreens = recentScreensTemp;
                LOG.log('d', "retrieving prevScreen %s", screen.getId());
                return screen.getId();
            }
        }
        return null;
    }

    /**
     * Built anew on each call from the current screen and the app state's fragments and activity.
     */
    public ScreenNamesState getScreenNamesState() {
        return new ScreenNamesState(getCurrentScreen(), appState.getFragments(),
                appState.getActivityName());
    }

    public final void setCurrentScreen(@Nullable String screenName) {
        if (TextUtils.isEmpty(screenName)) {
            LOG.log('s', "Empty screen name is not permitted");
            return;
        }

        // A 300-character name keeps its first 250 characters.
        if (screenName.length() > 250) {
            screenName = screenName.substring(0, 250);
        }

        // The outgoing screen is recorded, not the new one, so the history holds screens as they
        // are left.
        recordScreenHistory(currentScreen);

        // Paused goes out for the old screen before the field changes, and started goes out for
        // the new one after, with the start time taken in between.
        screenReporter.notifyPaused(currentScreen);
        currentScreen = screenName;
        screenStartTime = System.currentTimeMillis();
        screenReporter.notifyStarted(currentScreen);

        reportScreenName();
    }

    /**
     * Reports screen activity state along with the associated view.
     */
    public final void reportScreenName() {
        // Without a current activity the event carries no root view and no activity class.
        Activity activity = appState.getActivity();

        View rootView = null;

        Class<? extends Activity> activityClass = null;
        if (activity != null) {
            rootView = ViewUtils.getRootView(activity.getWindow());
            activityClass = activity.getClass();
        }

        final EventData event = new EventData("View");
        event.parentView = rootView;
        event.activityClass = activityClass;

        eventBus.dispatch(EventDispatcher.EventType.StartScreenName, event);
    }

    @Override
    public void onActivityResumed(@Nullable Object source, @NotNull Activity activity, @NotNull String activityName) {

    }

    @Override
    public Collection<Integer> getConfigKeys() {
        return ConfigNode.LIFECYCLE_FEATURE_IDS;
    }

    @Override
    public void applyConfig(ConfigNode configNode) {
        // The default 700 plus 50 gives the field's initial 750.
        renderTimeDelayMs = configNode.getValue("screenRenderTimeDelayMs", 700L) + 50L;
        Collection<String> excludedScreensFromConfig = configNode
                .getSet("screensToExclude", Collections.emptySet());
        excludedScreensFromConfig = new HashSet<>(excludedScreensFromConfig);
        // An empty configured set keeps the startup list; a non-empty one replaces it whole rather
        // than merging.
        if (!excludedScreensFromConfig.isEmpty()) {
            if (!excludedScreens.isEmpty()) {
                LOG.log('w', "Excluded screens %s from configuration are overriding excluded screens from startup settings %s",
                        excludedScreensFromConfig, excludedScreens);
            }
            excludedScreens = excludedScreensFromConfig;
        }
    }

    @Override
    public void onActivityPaused(@Nullable Object source, @NotNull Activity activity, @NotNull String activityName) {
        // Nothing changes in native mode or while the app is in the background. Otherwise a
        // user-set screen is cleared unless the activity name is excluded.
        if(!isNativeScreenMode() && !appState.isInBackground()) {
            if (!isExcluded(activityName)) {
                currentScreen = null;
            } else if(currentScreen != null) {
                LOG.log('d', "Received activity load event for screen %s, avoid resetting user configured screen %s as activity discarded by exclusion configuration", activityName, currentScreen);
            }
        }
    }

    @Override
    public void onActivityStopped(@Nullable Object source, @NotNull Activity activity, @NotNull String activityName) {

    }

    /**
     * Provides current screen state as seen by framework.
     */
    public static final class ScreenNamesState {

        public final String activityName;
        public List<String> fragmentNames;
        public final String screenName;

        public ScreenNamesState(
                final String currentScreen, final List<FragmentInfo> fragments, final String activityName) {
            this.screenName = currentScreen;
            // fragmentNames stays null for a null or empty fragment list; null entries become null
            // names.
            if (!CollectionUtils.isEmpty(fragments)) {
                this.fragmentNames = CollectionUtils.map(
                        fragments,
                        fragmentInfo -> fragmentInfo == null ? null : fragmentInfo.getName());
            }
            this.activityName = activityName;
        }

        public boolean matchesExclusion(
                final Collection<String> screenNames, final boolean useMultipleFragmentsForExclusion) {
            // A null or empty exclusion set never matches. Otherwise the screen, fragment and
            // activity names are tried in that order.
            if (CollectionUtils.isEmpty(screenNames)) {
                return false;
            } else {
                return screenNames.contains(screenName) ||
                        matchesFragmentExclusion(screenNames, useMultipleFragmentsForExclusion) ||
                        screenNames.contains(activityName);
            }
        }

        public final boolean matchesFragmentExclusion(final Collection<String> screenNames, final boolean useMultipleFragmentsForExclusion) {
            // Either any fragment name may match, or only the first one.
            if (useMultipleFragmentsForExclusion) {
                return CollectionUtils.containsAny(screenNames, fragmentNames);
            } else {
                return screenNames.contains(CollectionUtils.first(fragmentNames));
            }
        }

        @Nullable
        public String getPrimaryName() {
            // Priority is screen name, then first fragment, then activity: with no screen and
            // fragments [Cart, Promo] it returns Cart.
            if (!TextUtils.isEmpty(screenName)) {
                return screenName;
            } else if (!CollectionUtils.isEmpty(fragmentNames)) {
                return CollectionUtils.first(fragmentNames);
            } else if (!TextUtils.isEmpty(activityName)) {
                return activityName;
            } else {
                return null;
            }
        }

        @Override
        public boolean equals(@Nullable final Object o) {
            if (this == o) return true;
            if (o == null || ScreenNamesState.class != o.getClass()) return false;

            final ScreenNamesState that = (ScreenNamesState) o;
            return CommonUtils.equalsNullSafe(screenName, that.screenName) &&
                    CollectionUtils.equalLists(fragmentNames, that.fragmentNames) &&
                    CommonUtils.equalsNullSafe(activityName, that.activityName);
        }

        @Override
        public int hashCode() {
            // Uses the same three fields as equals, so equal states hash alike; null fields add 0.
            int result = 31 + (screenName == null ? 0 : screenName.hashCode());
            result = 31 * result + ((fragmentNames == null) ? 0 : CollectionUtils.hashList(fragmentNames));
            result = 31 * result + ((activityName == null) ? 0 : activityName.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "ScreenNamesState{" +
                    "screenName='" + screenName + '\'' +
                    ", fragmentName='" + CollectionUtils.listToString(fragmentNames) + '\'' +
                    ", activityName='" + activityName + '\'' +
                    '}';
        }

    }
}
