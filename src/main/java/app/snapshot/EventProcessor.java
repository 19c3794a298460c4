/*
 * Prepares each incoming event for capture and decides whether to keep or discard it. processEvent
 * first enriches the event with orientation, screen type, thread tag, screen names, tags,
 * integration id and view binding. Only then does it run a chain of discard checks, so each check
 * can read what the earlier steps set. The check settings live in fields that applyConfig
 * overwrites on each config change. Until applyConfig runs, the field initialisers apply and
 * screenRateLimiter stays null, which turns rate limiting off. The constructor builds plugin tags
 * once, and the same tag set is handed to every event.
 */
package app.snapshot;

import android.os.Looper;
import android.text.TextUtils;

import config.ConfigNode;
import config.ConfigSource;
import config.SessionConfigManager;
import app.events.EventTrigger.EventKind;
import app.events.EventInfo;
import app.events.ViewSegmentTracker;
import app.events2.EventAction;
import logging.Logger;
import logging.LoggerFactory;
import app.monitor.CrashExceptionHandler;
import app.monitor.ElementGroup;
import app.monitor.ViewTracker;
import app.monitor2.ScreenTracker;
import app.overlay.PluginRegistry;
import app.report.EventManager;
import app.telemetry.DeviceInfo;
import app.telemetry2.ConfigParser;
import app.telemetry2.OrientationUtils;
import app.telemetry2.TokenBucket;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;

public class EventProcessor extends BaseEventProcessor implements ConfigSource {
    public static final Logger logger = LoggerFactory.getLogger(EventProcessor.class);
    /**
     * Kinds whose events the exclude-screen setting can drop; any other kind skips that check
     * regardless of screen.
     */
    public static final Collection<EventKind> screenDiscardActions = Arrays.asList(EventKind.Activity, EventKind.Fragment, EventKind.PageUnload);
    public final DeviceInfo deviceInfo;
    public final EventManager.RequestData requestData;
    public final ViewTracker viewTracker;
    public final app.overlay.AppState appInfo;
    public final ScreenTracker screenTracker;
    /**
     * Insertion-ordered and duplicate-free, so the platform tag stays first and adding "Flutter"
     * again on each recorded event keeps a single entry.
     */
    public final Collection<String> pluginTags = new LinkedHashSet<>();
    public Collection<EventAction> excludedActions = Collections.emptyList();
    public final CrashExceptionHandler crashHandler;
    /**
     * Percentage compared against SessionConfigManager.randomPercent() for swipe-group touches;
     * 100 is both the initial value and the config default.
     */
    public Integer screenshotOnSwipeRatio = 100;
    public boolean disableSwipeOnFlutter = true;
    public final ConfigParser actionParser;
    public boolean recoverFromOverwrite;
    public boolean enforceFragmentTransitionCheck;
    /**
     * Copied onto every event through setRetryCount; stays 0 until applyConfig reads
     * eventFormatVersion.
     */
    public int eventFormatVersion;
    /**
     * Null until applyConfig runs, and processEvent treats null as no limit on Activity events.
     */
    public TokenBucket screenRateLimiter;

    public EventProcessor(PluginRegistry services) {
        super(services);

        this.deviceInfo = (DeviceInfo) services.getPlugin(13);
        this.requestData = (EventManager.RequestData) services.getPlugin(26);
        this.viewTracker = (ViewTracker) services.getPlugin(7);
        this.appInfo = (app.overlay.AppState) services.getPlugin(2);
        this.crashHandler = (CrashExceptionHandler) services.getPlugin(27);
        this.screenTracker = (ScreenTracker) services.getPlugin(28);
        this.actionParser = ConfigParser.getInstance();
        loadPluginInfo(services);
    }

    public final void tagExecProcess(app.events.EventInfo event) {
        // Compares against the main looper's thread, so any other thread, including other looper
        // threads, is tagged "worker".
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            event.putCustomData("execProcess", "main");
        } else {
            event.putCustomData("execProcess", "worker");
        }
    }

    /**
     * Adds "Native" when there is no pluginType meta value; otherwise adds the type plus one "name
     * : version" entry per pluginVersions pair. For example, type "X" with versions {a=1} gives
     * the tags "X" and "a : 1". Nothing is ever removed.
     */
    public final void loadPluginInfo(PluginRegistry rs) {
        app.report.ConfigSource configuration = (app.report.ConfigSource) rs.getPlugin(3);
        String type = (String) configuration.getMetaValue("pluginType");
        if (type == null) {
            pluginTags.add("Native");
        } else {
            pluginTags.add(type);
            // add plugin version
            Map<String, String> versions = configuration.getMetaValueOrDefault("pluginVersions", Collections.emptyMap());
            for (String tag : versions.keySet()) {
                pluginTags.add(tag + " : " + versions.get(tag));
            }
        }

    }

    /**
     * True only for Touch or Tilt on an element group at level 5; any other kind or level passes.
     */
    public final boolean shouldDiscardByType(int level, EventKind action) {
        return level == 5 &&
                (action == EventKind.Touch ||
                action == EventKind.Tilt);
    }

    /**
     * True when the draw does not exceed the ratio: with a ratio of 30, a draw of 25 keeps the
     * swipe and a draw of 31 drops it.
     */
    public final boolean isScreenshotRatioReached() {
       return screenshotOnSwipeRatio >= SessionConfigManager.randomPercent();
    }

    /**
     * The kinds for which needsFragmentCheck may ask for a fragment scan.
     */
    public final boolean isTransitionAction(EventKind action) {
        return action == EventKind.Touch ||
                action == EventKind.Activity ||
                action == EventKind.Fragment ||
                action == EventKind.StartScreenName;
    }

    @Override
    public ProcessResult processEvent(EventKind eventKind, EventInfo event, ViewSegmentTracker vst) {
        // -1 marks an orientation not yet set; an orientation already on the event is kept.
        if (event.getOrientation() == -1) {
            event.setOrientation(OrientationUtils.parseOrientation(deviceInfo.getOrientation()));
        }

        // Must run before attachPluginInfo and the exclude-screen check, which read the recording
        // and dirty flags it sets.
        tagScreenType(event);

        tagExecProcess(event);

        ScreenTracker.ScreenNamesState screenNameState = screenTracker.getScreenNamesState();
        // The locator set here feeds shouldExclude and createViewBinding below, so these steps
        // must stay in this order.
        event.setLocatorInfo(screenNameState);
        event.setRetryCount(eventFormatVersion);
        attachPluginInfo(event);

        // Crash events get through while paused, so this check never drops a crash; every other
        // kind is discarded.
        if (eventKind != EventKind.Crash && appInfo.isPaused()) {
            logger.log('d', "Session is paused, EVENT %s is discarded!", event);
            return ProcessResult.Discard;
        }

        // Dirty events skip the exclude-screen check, for example events on a screen whose name
        // contains "Dialog".
        if (screenDiscardActions.contains(eventKind) && !event.isDirty() && screenTracker.shouldExclude(event.getLocatorInfo())) {
            logger.log('d', "Discarding event %s on screen %s as it's discarded due to exclude screen configuration", event.getActionType(), event.getLocatorInfo());
            return ProcessResult.Discard;
        }

        event.setIntegrationId(requestData.getIntegrationId());

        ElementGroup nodeGroup = viewTracker.createViewBinding(event.getLocatorInfo());
        event.setTreeNode(nodeGroup);
        // cache current screen name here
        event.setViewName(screenNameState.getPrimaryName());
        // only change target name if is activity event
        if (event.getActionType() == EventAction.Activity) {
            event.setTargetName(screenTracker.getPreviousScreen());
        }

        // Parsed as (recording and disableSwipeOnFlutter) or excludeOnSwipe, so a swipe on an
        // excluded element group is dropped even when not recording.
        if (EventAction.Swipe == event.getActionType() && (event.isRecording() && disableSwipeOnFlutter || nodeGroup.isExcludeOnSwipe())) {
            logger.log('d', "Discarding event on screen %s as swipe events excluded", event.getLocatorInfo());
            return ProcessResult.Discard;
        }

        // Reattaches the crash handler when the default handler is no longer a
        // CrashExceptionHandler; this is tested on every event that gets this far while
        // recoverFromOverwrite is set.
        if(recoverFromOverwrite && !(Thread.getDefaultUncaughtExceptionHandler() instanceof  CrashExceptionHandler) && crashHandler != null) {
                crashHandler.attach();
        }

        if (shouldDiscardByType(nodeGroup.getLevel(), eventKind)) {
            return ProcessResult.Discard;
        }
        EventAction type = event.getActionType();
        // Events without an action type are kept here and skip the excluded-action, fragment,
        // swipe-ratio and rate-limit checks.
        if (type == null) {
            return ProcessResult.Processed;
        }
        if (this.excludedActions.contains(type)) {
            return ProcessResult.Discard;
        }

        // Collects the app's fragments into the passed tracker, only when every needsFragmentCheck
        // condition holds.
        if(needsFragmentCheck(eventKind, event)) {
            vst.collectFromFragments(appInfo.getFragments());
        }

        // Only swipe-group touches are sampled by the ratio; other touches pass this check.
        if (eventKind == EventKind.Touch && EventAction.isSwipeGroup(type) && !isScreenshotRatioReached()) {
            return ProcessResult.Discard;
        }

        if(type == EventAction.Activity) {
            // check rate limit here
            TokenBucket limiter = this.screenRateLimiter;
            // Each Activity event takes one token, and when none is available the event is
            // dropped.
            if(limiter != null && !limiter.tryAcquire()) {
                return ProcessResult.Discard;
            }
        }
        return ProcessResult.Processed;
    }

    public final boolean needsFragmentCheck(EventKind action, EventInfo event) {
        // Needs the config flag, an unresolved fragment on the current screen, a non-recording
        // event and a transition kind; the first false condition short-circuits the rest.
        return enforceFragmentTransitionCheck && !appInfo.getCurrentScreen().isFragmentResolved() && !event.isRecording() && isTransitionAction(action);
    }

    public final void tagScreenType(app.events.EventInfo event) {
        String screenName = appInfo.getCurrentScreen().getName();
        if(TextUtils.isEmpty(screenName)) {
            return;
        }
        // Case-sensitive substring test, so a screen named "MyDialogScreen" also marks the event
        // dirty.
        if (screenName.contains("Dialog")) {
            event.dirty = true;
        }
        // Exact match only; marking the event as recording later adds the "Flutter" tag.
        if("F-Plugin_Activity".equals(screenName)) {
            event.setRecording(true);
        }
    }

    public final void attachPluginInfo(EventInfo event) {
        if (event.isRecording()) {
            // Goes into the shared set, so once any recorded event is seen, every later event
            // carries this tag too.
            this.pluginTags.add("Flutter"); // add flutter
        }
        event.setTags(this.pluginTags);
    }


    @Override
    public Collection<Integer> getConfigKeys() {
        return ConfigNode.DEFAULT_KEYS;
    }

    @Override
    public void applyConfig(ConfigNode config) {
        // Each setting falls back to its default when its key is missing, so a config without that
        // key resets the field rather than keeping the previous value.
        this.excludedActions = this.actionParser.parseActions(config.getList("excludedActions", Collections.emptyList()));
        this.screenshotOnSwipeRatio = config.get("screenshotOnSwipeRatio", 100);
        this.disableSwipeOnFlutter = config.get("disableSwipeOnFlutter", Boolean.TRUE).booleanValue();
        this.recoverFromOverwrite = config.getSection("crashRecording").get("recoverFromOverwrite", Boolean.FALSE).booleanValue();
        this.enforceFragmentTransitionCheck = config.get("enforceFragmentTransitionCheck", Boolean.FALSE).booleanValue();
        this.eventFormatVersion = config.get("eventFormatVersion", 0).intValue();
        ConfigNode rateNode = config.getSection("screenRateLimiter");
        int maxTokens = rateNode.getNumber("maxTokens", 20).intValue();
        double interval = rateNode.getNumber("perTimeIntervalSec", 10.0d).doubleValue();
        // A new bucket is built on every config change, so tokens used under the old bucket do not
        // carry over; with no section, the defaults give 20 tokens per 10.0 seconds.
        this.screenRateLimiter = new TokenBucket(maxTokens, interval);
    }
}
