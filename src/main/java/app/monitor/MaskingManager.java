/*
 * Keeps per-screen masking rules (ElementGroup) in a concurrent map, mostly keyed by
 * ObjectNames.simpleName of the screen name, with a "defaultScreen" entry added at construction.
 * applyConfig reads the sensitiveData/android section, sets the default level, then parseScreens
 * rebuilds the global group and each configured screen group from rule maps through buildViews and
 * buildViewFromMap. At runtime buildScreen merges the default, global, activity, fragment and
 * screen groups for the current screen names. trackView resolves a view's flags against such a
 * merged group and, when that is not decisive, walks the subtree with ViewScanner.
 * disableViewSensitivity and setViewAsSensitive add single-view attributes to a group picked by
 * the flags' screen name or by the view's activity.
 */
package app.monitor;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.snapshot.NodePathBuilder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import k3.ScreenRulesBuilder;
import k3.ScreenRulesMerger;
import logging.Logger;
import logging.LoggerFactory;
import app.monitor2.ScreenTracker;
import config.ConfigNode;
import config.ConfigSource;
import agent.core.BuilderFactory;
import agent.core.SessionIdProvider;
import agent.core.VisibilityFlags;
import agent.core.VisibilityFlags.TouchState;
import agent.core.VisibilityFlags.VisibilityFlagsBuilder;
import app.telemetry2.CollectionUtils;
import app.telemetry2.CommonUtils;
import app.telemetry2.ConfigParser;
import app.telemetry2.ObjectNames;
import app.events2.EventAction;
import view.helpers.Traverser;
import view.helpers.ViewUtils;

/**
 * Manages screen masking functionality.
 */
public class MaskingManager implements ViewTracker, ConfigSource {
    public static final Logger LOG = LoggerFactory.getLogger(MaskingManager.class);

    /* predefined visibility flags */
    public final static VisibilityFlags UNMASKED_FLAGS =
            VisibilityFlags.newBuilder().setSensitive(false).build();
    /**
     * Template flags for each screen's overlapping_views rules in parseScreens.
     */
    public final static VisibilityFlags OVERLAP_FLAGS =
            VisibilityFlags.newBuilder().markPassThrough().build();
    /**
     * Template flags for mask_views rules, both global and per screen.
     */
    public final static VisibilityFlags MASK_FLAGS =
            VisibilityFlags.newBuilder().build();
    public final static VisibilityFlags HIDE_FLAGS =
            VisibilityFlags.newBuilder().setSensitive(true).build();
    /**
     * Template for unmask_views rules, not to be confused with UNMASKED_FLAGS, which trackView and
     * ViewScanner return when a view ends up not sensitive.
     */
    public final static VisibilityFlags UNMASK_FLAGS =
            VisibilityFlags.newBuilder().unmask().build();
    /**
     * Template for encrypt_views rules; because those rules are built with collectResIds true,
     * buildViewFromMap replaces it with group flags unless the rule has a "group" key whose value
     * is empty.
     */
    public final static VisibilityFlags ENCRYPT_FLAGS =
            VisibilityFlags.newBuilder().useDefaultGroup().build();
    /**
     * Passed by ViewScanner to buildViewInfo for every visited view, so which mask modes it
     * enables decides which view properties the scan collects.
     */
    public final static VisibilityFlags SCAN_FLAGS =
            VisibilityFlags.newBuilder().maskAll().build();

    /**
     * Process-wide parser from ConfigParser.getInstance, used for modes, strategies, booleans,
     * doubles and event actions.
     */
    public final ConfigParser configParser;

    /**
     * Names a "rules" list may contain; buildViewFromMap drops the whole list if any name is
     * outside this set.
     */
    public final Set<String> allowedRules;
    /**
     * Held weakly; once the context is gone, parseScreens logs and returns without touching any
     * screen group.
     */
    public final WeakReference<Context> contextRef;
    /**
     * Two keys are written literally, "defaultScreen" and "GLBX_digital_globalScreen", and all
     * other keys pass through ObjectNames.simpleName, so lookups must simplify the name the same
     * way or they miss.
     */
    public final Map<String, ElementGroup> screensByName;
    /**
     * Walks a view's subtree in trackView, calling ViewScanner.visitView for the visited views.
     */
    public final Traverser<View> viewTraverser;
    /**
     * Rewritten by every applyConfig call, even when the android section is empty.
     */
    public boolean includeVisibleBounds = false;

    /**
     * Seeds the default group. Example: defaultMode 3 gives level 3, while null, 0 or 7 fail
     * isValidLevel and give level 2.
     */
    public MaskingManager(Context context,
                          Traverser<View> viewTraverser,
                          Integer defaultMode) {
        this.contextRef = new WeakReference<>(context);
        screensByName = new ConcurrentHashMap<>();
        ScreenRulesBuilder defaultModeBuilder =
                new ScreenRulesBuilder("defaultScreen");

        // fall back to level 2 when the given mode is out of range
        defaultModeBuilder.level =
                isValidLevel(defaultMode) ?
                        defaultMode :
                        2;

        // defaultScreen is created here and no code in this class removes the key.
        // findScreenForView, getDefaultLevel and applyConfig rely on it being present.
        screensByName.put(
                "defaultScreen",
                defaultModeBuilder.build()
        );

        this.viewTraverser = viewTraverser;
        configParser = ConfigParser.getInstance();
        // Only this one rule name is accepted from configuration.
        this.allowedRules = new HashSet<>(
                Collections.singletonList("hasBackgroundBitmapDrawable"));
    }

    @Override
    public boolean isIncludeVisibleBounds() {
        return this.includeVisibleBounds;
    }

    /**
     * Builds a fresh merged group for the given names and returns its level, falling back to the
     * default screen's level when the merged group is null.
     */
    @Override
    public int getMaskingLevel(final ScreenTracker.ScreenNamesState state) {
        final ElementGroup screen = createViewBinding(state);
        return (screen != null) ? screen.getLevel() : getDefaultLevel();
    }

    /**
     * Passes the activity, fragment and screen names to buildScreen, so each call merges the
     * stored groups again instead of caching a result.
     */
    @Override
    public ElementGroup createViewBinding(final ScreenTracker.ScreenNamesState state) {
       return buildScreen(
               state.activityName,
               state.fragmentNames,
               state.screenName
       );
    }

    /**
     * Flags given by the caller are changed in place by unmaskView, so the caller's object is
     * altered; without flags a new unmask set is built. applyFlags then stores the view in its
     * screen group.
     */
    @Override
    public void disableViewSensitivity(View view, VisibilityFlags flags) {
        LOG.log('s', "on unMaskView, view=%s, flags=%s",
                ViewUtils.describeView(view), flags
        );

        if (flags != null) {
            flags.unmaskView();
        } else {
            flags = VisibilityFlags.newBuilder().unmask().build();
        }

        applyFlags(view, flags);
    }

    /**
     * Stores the caller's flags unchanged; applyFlags calls flags.getScreenName(), so flags must
     * not be null here.
     */
    @Override
    public void setViewAsSensitive(View view, VisibilityFlags flags) {
        LOG.log('s', "on hideView, view=%s, flags=%s",
                ViewUtils.describeView(view), flags
        );

        applyFlags(view, flags);
    }


    /**
     * Picks the target screen group and adds one attribute record for the view. A screen name on
     * the flags takes priority, and an unknown name creates and stores a new group at the default
     * level. With no name, findScreenForView is used, which falls back to the default group.
     */
    public final void applyFlags(
            final View view,
            final VisibilityFlags flags
    ) {
        ElementGroup screen;
        // hideView/unMaskView support a screen name override on the flags
        if (!TextUtils.isEmpty(flags.getScreenName())) {
            screen = screensByName.get(
                    ObjectNames.simpleName(flags.getScreenName())
            );
            // we create screen ad hoc and give it default level, so default rules on
            // that screen will work
            if (screen == null) {
                // The builder gets the name as given, while the map key is its simplified form, so
                // later lookups by either form hit the same entry.
                final ScreenRulesBuilder builder =
                        new ScreenRulesBuilder(flags.getScreenName());
                builder.level = getDefaultLevel();
                screen = builder.build();
                screensByName.put(
                        ObjectNames.simpleName(flags.getScreenName()),
                        screen
                );
            }
        } else {
            // no screen name on the flags: use the screen that owns the view
            screen = findScreenForView(view);
        }

        // No screen name, no resource names and removable false. The selector comes from the
        // flags, or is empty.
        final ViewAttributes info =
                buildViewInfo(view, null, flags, false, false);

        // screen is never null here: the named branch creates a group if missing, and
        // findScreenForView ends with the default group, which is present from construction
        // onward. The record is stored with removable false, so the removeRemovable pass in
        // parseScreens leaves it in place.
        screen.addElement(info);
    }


    /**
     * Collects the attributes of a view that the given flags ask for.
     *
     * @param view            view which assumed to be sensitive
     * @param screenName      used as selector when the flags have none
     * @param flags           view visibility flags
     * @param collectResIds   is ID resource entry names should be collected
     * @param removable       stored with the attributes
     * @return view attributes, that represents information about masked view
     */
    public static ViewAttributes buildViewInfo(
            final View view,
            final String screenName,
            final VisibilityFlags flags,
            boolean collectResIds,
            boolean removable) {
        // Each captured property stays null unless the matching mask mode on the flags asks for
        // it.
        String text = null;
        String hintText = null;
        String inputType = null;
        String toolTipText = null;

        // Tooltips exist only from API 26 (Build.VERSION_CODES.O), so on older devices toolTipText
        // stays null even in mode 8.
        if (flags.isMaskMode8()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence tooltip = view.getTooltipText();
                toolTipText = ViewUtils.nonEmptyString(tooltip);
            }
        }

        if (view instanceof TextView) {
            final TextView tv = (TextView) view;
            // Text, hint and input type are read only from TextViews that are not EditTexts, so
            // user-entered field content is never copied into the attributes.
            if (!(view instanceof EditText)) {
                if (flags.isMaskMode5()) {
                    text = ViewUtils.nonEmptyString(tv.getText());
                }
                if (flags.isMaskMode6()) {
                    hintText = ViewUtils.nonEmptyString(tv.getHint());
                }
                if (flags.isMaskMode7()) {
                    inputType = ViewUtils.getInputTypeName(tv.getInputType());
                }
            }
        }

        // The resource entry name is looked up only when collectResIds is true and the view has an
        // id; callers in this class pass false, so it is null for them.
        final int viewId = ViewUtils.getStableId(view);
        final String resourceName =
                !collectResIds || viewId == View.NO_ID ? null :
                        ViewUtils.getResourceEntryName(view);

        final CharSequence contentDescription =
                flags.isMaskMode3() ?
                        view.getContentDescription() :
                        null;

        // Flags with a selector win; otherwise the screenName argument, passed through
        // NodePathBuilder.nullToEmpty, becomes the selector. applyFlags passes a null screenName.
        final String selector = TextUtils.isEmpty(flags.getSelector()) ?
                NodePathBuilder.nullToEmpty(screenName) :
                flags.getSelector();

        // Records built from a live view always carry an empty path and an empty rule set; only
        // config-built records fill these.
        final Collection<String> path = Collections.emptyList();

        final String className = flags.isMaskMode4() ?
                view.getClass().getSimpleName() :
                null;

        final Object tag = flags.isMaskMode9() ? view.getTag() : null;

        // The view's hashCode is stored as an Integer, and the flag tag copy is null unless the
        // view holds VisibilityFlags under tag 1001.
        return new ViewAttributes(
                viewId,
                resourceName,
                contentDescription,
                selector,
                path,
                Collections.<String>emptySet(),
                className,
                tag, getFlagTags(view), text, hintText,
                inputType,
                toolTipText,
                Integer.valueOf(view.hashCode()),
                flags,
                removable
        );

    }

    // copies visibility flags stored on the view under tag key 1001
    public static SparseArray<Object> getFlagTags(View view) {
        // Returns null, not an empty array, when tag 1001 is missing or holds something other than
        // VisibilityFlags.
        SparseArray<Object> tags = null;
        Object flagsTag = view.getTag(1001);
        if (flagsTag instanceof VisibilityFlags) {
            tags = new SparseArray<>();
            tags.put(1001, flagsTag);
        }
        return tags;
    }

    // simply check pair for nullability and flags value
    public static boolean isValidPair(Pair<WeakReference<View>, VisibilityFlags> el) {
        return el != null && el.second != null;
    }

    /**
     * Accepts only 1 to 5 inclusive; null, 0 and 6 are rejected.
     */
    public static boolean isValidLevel(Integer mode) {
        return mode != null && mode >= 1 && mode <= 5;
    }

    /**
     * Tries the view's own context first, then, for a ViewGroup with children, the context of the
     * first child only, one level deep. Example: a root whose context resolves to no stored group
     * but whose child 0 belongs to an activity with a group returns that activity's group. A null
     * view, or no match, yields the default group.
     */
    public final ElementGroup findScreenForView(View view) {
        if (view != null) {
            ElementGroup screenRules =
                    findScreenForContext(view.getContext());

            if (screenRules != null) {
                return screenRules;
            }

            if (view instanceof ViewGroup) {
                ViewGroup parent = (ViewGroup) view;
                if (parent.getChildCount() > 0) {
                    View child = parent.getChildAt(0);
                    screenRules =
                            findScreenForContext(child.getContext());

                    if (screenRules != null) {
                        return screenRules;
                    }
                }
            }
        }

        return screensByName.get("defaultScreen");
    }

    /**
     * Looks for an Activity from the context with CommonUtils.findActivity and the limit 10. The
     * lookup key is the session id when the activity implements SessionIdProvider, otherwise the
     * activity's simple class name. Null means no activity was found or no group is stored under
     * that key.
     */
    public final ElementGroup findScreenForContext(Context context) {
        if (context == null) {
            return null;
        }

        final Activity activity = CommonUtils.findActivity(context, 10);
        if (activity != null) {
            return getScreenByName(
                    (activity instanceof SessionIdProvider) ?
                            ((SessionIdProvider) activity).getSessionId() :
                            activity.getClass().getSimpleName()
            );
        }

        return null;
    }

    /**
     * Null or empty names return null after an info log; other names are simplified with
     * ObjectNames.simpleName before the map lookup.
     */
    public final ElementGroup getScreenByName(String screenName) {
        if (TextUtils.isEmpty(screenName)) {
            LOG.log('i', "screen name is null, no screen rules to fetch.");
            return null;
        }

        return screensByName.get(ObjectNames.simpleName(screenName));
    }

    /**
     * Any of these lookups may yield null: there is no global group until parseGlobalConfig stores
     * one, and unknown names find nothing. Those values go to ScreenRulesMerger as they are. The
     * fragments log only shows whether names were given, because getScreensByNames returns a
     * non-null list, possibly holding nulls, for any non-empty name list.
     */
    public final ElementGroup buildScreen(
            final String activityName,
            final List<String> fragmentNames,
            final String screenName
    ) {

        final ElementGroup defaultScreen =
                screensByName.get("defaultScreen");

        // global screen rules
        final ElementGroup globalScreen =
                screensByName.get("GLBX_digital_globalScreen");
        LOG.log('d', "global rules was set = %s",
                (globalScreen != null)
        );

        // activity rules
        final ElementGroup activityScreen =
                getScreenByName(activityName);
        LOG.log('d', "activity %s rules was set = %s",
                activityName, (activityScreen != null)
        );

        // fragments rules
        final List<ElementGroup> fragments =
                getScreensByNames(fragmentNames);
        LOG.log('d', "fragments %s rules was set = %s",
                CollectionUtils.describe(fragmentNames),
                (fragments != null)
        );

        // screen rules
        final ElementGroup screenScreen =
                getScreenByName(screenName);
        LOG.log('d', "screen %s rules was set = %s",
                screenName, (screenScreen != null)
        );

        // finally - merge screen rules
        // default -> global -> activity -> fragments -> screen
        return new ScreenRulesMerger(defaultScreen)
                .merge(globalScreen)
                .merge(activityScreen)
                .mergeAll(fragments)
                .merge(screenScreen)
                .build();
    }

    /**
     * Reports ConfigNode.SUPPORTED_CONFIG_TYPES as the configuration keys this source handles.
     */
    @Override
    public Collection<Integer> getConfigKeys() {
        return ConfigNode.SUPPORTED_CONFIG_TYPES;
    }

    /**
     * includeVisibleBounds is updated before the emptiness check, so an empty android section
     * still resets it to false by default, while every stored screen group stays as it was.
     */
    @Override
    public void applyConfig(ConfigNode configuration) {
        final ConfigNode androidConf =
                configuration
                        .getSection("sensitiveData")
                        .getSection("android");

        this.includeVisibleBounds = androidConf
                .getValue("includeVisibleBoundsFallback", Boolean.FALSE)
                .booleanValue();

        if (androidConf.size() == 0) {
            LOG.log('d', "android isn\u2019t configured");
            return;
        }

        // The parsed default mode, with null as the parser's fallback, is given to the default
        // group, and its level is read back after setLevel, so parseScreens uses whatever level
        // the group keeps.
        final Integer defaultMode = configParser.parseDefaultMode(androidConf, null);

        // set default mode correct
        screensByName.get("defaultScreen").setLevel(defaultMode);

        // parse the per-screen rules
        parseScreens(androidConf, screensByName.get("defaultScreen").getLevel());
    }

    /**
     * Called by parseScreens with the android section, so "global" is read below
     * sensitiveData/android. The global group is stored at level 0 and mask strategy 0.
     */
    public final void parseGlobalConfig(Context context, ConfigNode configuration) {
        final ConfigNode globalConfig = configuration.getSection("global");

        // rules describing views that will be masked globally
        final Collection<Map<String, Object>> globalMaskedViewsRules =
                globalConfig.getCollection("mask_views", Collections.emptyList());

        // rules describing views that will be globally unmasked
        final Collection<Map<String, Object>> globalUnmaskedViewsRules =
                globalConfig.getCollection("unmask_views", Collections.emptyList());

        // buildViews returns null for a missing or empty rule list, which CollectionUtils.isEmpty
        // then treats as nothing configured.
        final Collection<ViewAttributes> globalUnmaskedViews =
                buildViews(context, globalUnmaskedViewsRules, false, UNMASK_FLAGS);
        final Collection<ViewAttributes> globalMaskedViews =
                buildViews(context, globalMaskedViewsRules, false, MASK_FLAGS);

        final boolean globalExcludeOnSwipe = globalConfig.getValue("excludeOnSwipe",
                        Boolean.FALSE)
                .booleanValue();
        Set<EventAction> globalExcludeOnActions = configParser.parseEventActions(
                globalConfig.getRaw("excludeSnapshotOnActions")
        );

        // A null result from the event-action parser is replaced so the builder always receives a
        // set.
        if (globalExcludeOnActions == null) {
            globalExcludeOnActions = Collections.emptySet();
        }

        final boolean resolveOverMasking = globalConfig
                .getValue("resolveOverMasking", Boolean.FALSE).booleanValue();

        final double reduceOverMaskingRatio = globalConfig
                .getValue("reduceOverMaskingRatio", 0.3).doubleValue();

        final Object maskViewPagerOnAnimationConfig =
                globalConfig.getRaw("maskViewPagerOnAnimation");

        // Only a real Boolean is kept; any other type, including the string "false", counts as
        // unset (null).
        final Boolean globalMaskViewPagerOnAnimation =
                (maskViewPagerOnAnimationConfig instanceof Boolean) ?
                        (Boolean) maskViewPagerOnAnimationConfig : null;


        // nothing global is configured
        if (CollectionUtils.isEmpty(globalMaskedViews) &&
                CollectionUtils.isEmpty(globalUnmaskedViews) &&
                !globalExcludeOnSwipe &&
                !resolveOverMasking &&
                (globalMaskViewPagerOnAnimation == null || globalMaskViewPagerOnAnimation) &&
                CollectionUtils.isEmpty(globalExcludeOnActions)) {
            return;
        }

        // also global preferences included to default screen
        final ScreenRulesBuilder globalScreen =
                new ScreenRulesBuilder("GLBX_digital_globalScreen");

        // global rules start at level 0
        globalScreen.level = 0;

        // set and override old values
        final ElementGroup globalRules = globalScreen
                .unmaskedViews(globalUnmaskedViews)
                .maskedViews(globalMaskedViews)
                .excludeOnSwipe(globalExcludeOnSwipe)
                .excludeSnapshotOnActions(globalExcludeOnActions)
                .maskStrategy(0)
                .resolveOverMasking(resolveOverMasking)
                .reduceOverMaskingRatio(reduceOverMaskingRatio)
                .maskViewPagerOnAnimation(globalMaskViewPagerOnAnimation)
                .build();

        // insert new or replace old global screen
        screensByName.put("GLBX_digital_globalScreen", globalRules);
    }

    /**
     * Order matters: removable elements are cleared from every group first, then the global group
     * is rebuilt, then each "screens" entry replaces its group. defaultMode is the level used for
     * a screen rule whose mode the parser cannot use.
     */
    public final void parseScreens(ConfigNode androidConf, int defaultMode) {
        final Context context = contextRef.get();
        if (context == null) {
            LOG.log('s', "cant parse config with null context");
            return;
        }

        // "clear" last screen config
        for (Map.Entry<String, ElementGroup> entry : screensByName.entrySet()) {
            // Runs over every group, including the default and global groups. Config-built records
            // carry removable true and applyFlags records carry removable false, so this pass is
            // meant to drop the former and keep the latter.
            entry.getValue().removeRemovable();
        }

        parseGlobalConfig(context, androidConf);

        final Collection<Map<String, Object>> screensConfig =
                androidConf.getCollection("screens", Collections.emptyList());

        LOG.log('d', "working on screens %s", screensByName);

        for (final Map<String, Object> screenRule : screensConfig) {
            // String.valueOf turns a missing name into "null", so nameless rules share one entry
            // under that key.
            final String screenName =
                    ObjectNames.simpleName(
                            String.valueOf(screenRule.get("name")));

            // A missing mode also arrives as "null". defaultMode is the default screen's level, as
            // passed in by applyConfig.
            final int modeLevel = configParser.parseMode(
                    String.valueOf(screenRule.get("mode")),
                    defaultMode
            );

            // determine masking strategy for current screen
            final int maskStrategy = configParser.parseMaskStrategy(
                    String.valueOf(screenRule.get("mask_strategy"))
            );

            // rules describing overlapping views
            final Collection<Map<String, Object>> addedOverlappingViewsRules =
                    (Collection<Map<String, Object>>) screenRule.get("overlapping_views");

            // transform rules to view attributes
            final Collection<ViewAttributes> overlappingViews =
                    buildViews(context, addedOverlappingViewsRules, false, OVERLAP_FLAGS);

            // rules describing views that will be unmasked during masking
            final Collection<Map<String, Object>> addedUnmaskedViewsRules =
                    (Collection<Map<String, Object>>) screenRule.get("unmask_views");
            // Each buildViews call returns null when its key is absent or its list is empty; the
            // builder receives that null.
            final Collection<ViewAttributes> unmaskedViews =
                    buildViews(context, addedUnmaskedViewsRules, false, UNMASK_FLAGS);

            // rules describing views that will be masked during masking
            final Collection<Map<String, Object>> addedMaskedViewsRules =
                    (Collection<Map<String, Object>>) screenRule.get("mask_views");
            final Collection<ViewAttributes> maskedViews =
                    buildViews(context, addedMaskedViewsRules, false, MASK_FLAGS);

            // rules describing views that will be encrypted during masking
            final Collection<Map<String, Object>> encryptedViewsRules =
                    (Collection<Map<String, Object>>) screenRule.get("encrypt_views");
            // collectResIds true gives encrypted records group flags, "default-enc" unless the
            // rule names its own group.
            final Collection<ViewAttributes> encryptedViews =
                    buildViews(context, encryptedViewsRules, true, ENCRYPT_FLAGS);

            final boolean excludeOnSwipe = configParser.parseBoolean(screenRule.get("excludeOnSwipe"));
            Set<EventAction> excludedEventActions = configParser.parseEventActions(
                    screenRule.get("excludeSnapshotOnActions")
            );

            if (excludedEventActions == null) {
                excludedEventActions = Collections.emptySet();
            }

            // Copies whatever the removeRemovable pass left in the existing group under this name,
            // so per-view records added through applyFlags survive the group's replacement.
            final Collection<ViewAttributes> hideViews = new ArrayList<>();
            // keep the elements already added to this screen
            if (screensByName.containsKey(screenName)) {
                hideViews.addAll(
                        screensByName.get(screenName).getElements()
                );
            }

            final boolean resolveOverMasking = configParser.parseBoolean(
                    screenRule.get("resolveOverMasking"));

            final double reduceOverMaskingRatio = configParser.parseDouble(
                    screenRule.get("reduceOverMaskingRatio"), 0.3);

            final boolean cleanCachedDrawing = configParser.parseBoolean(
                    screenRule.get("cleanCachedDrawing"));

            boolean avoidDrawingCachedBitmaps = configParser.parseBoolean(
                    screenRule.get("avoidDrawingCachedBitmaps"));

            // An absent key gives null instead of a parsed value, so the screen can stay unset for
            // this option.
            final Boolean maskViewPagerOnAnimation =
                    screenRule.get("maskViewPagerOnAnimation") != null ?
                            configParser.parseBoolean(screenRule.get("maskViewPagerOnAnimation")) :
                            null;

            final ScreenRulesBuilder rulesBuilder =
                    new ScreenRulesBuilder(screenName);
            rulesBuilder.level = modeLevel;

            // finally populate ScreenRulesBuilder and make ElementGroup
            final ElementGroup screenRules = rulesBuilder
                    .overlappingViews(overlappingViews)
                    .unmaskedViews(unmaskedViews)
                    .maskedViews(maskedViews)
                    .encryptedViews(encryptedViews)
                    .hiddenViews(hideViews)
                    .excludeOnSwipe(excludeOnSwipe)
                    .excludeSnapshotOnActions(excludedEventActions)
                    .maskStrategy(maskStrategy)
                    .resolveOverMasking(resolveOverMasking)
                    .reduceOverMaskingRatio(reduceOverMaskingRatio)
                    .cleanCachedDrawing(cleanCachedDrawing)
                    .avoidDrawingCachedBitmaps(avoidDrawingCachedBitmaps)
                    .maskViewPagerOnAnimation(maskViewPagerOnAnimation)
                    .build();

            // override rules with new one
            screensByName.put(ObjectNames.simpleName(screenName), screenRules);
        }
    }

    /**
     * Returns null, not an empty list, for a null or empty rule list. Rules that buildViewFromMap
     * rejects are skipped, so a non-empty input can still give an empty list.
     */
    public final Collection<ViewAttributes> buildViews(
            final Context context,
            final Collection<Map<String, Object>> rules,
            final boolean collectResIds,
            final VisibilityFlags flags) {

        if (CollectionUtils.isEmpty(rules)) {
            return null;
        }

        final ArrayList<ViewAttributes> attributes = new ArrayList<>();

        for (final Map<String, Object> rule : rules) {
            final ViewAttributes va = buildViewFromMap(context, rule, collectResIds, flags);
            if (va != null) {
                attributes.add(va);
            }
        }

        return attributes;
    }

    public final ViewAttributes buildViewFromMap(
            Context context,
            final Map<String, Object> params,
            boolean collectResIds,
            VisibilityFlags flags
    ) {
        // -1 marks no resolved id; a rule whose only key is "id" counts as identifiable only if
        // this becomes something other than -1.
        int id = -1;
        String idName = null;
        String accLabel = null;
        String selector = null;
        List<String> path = null;
        Set<String> rules = Collections.emptySet();
        String className = null;
        Object tag = null;
        String text = null;
        String hint = null;
        String inputType = null;
        String toolTip = null;
        String group = null;

        if (params.containsKey("id")) {
            idName = String.valueOf(params.get("id"));
            // The id name is resolved to a resource id against the given context; idName is kept
            // as given either way.
            id = ViewUtils.getIdResourceId(context, idName);
        }

        if (params.containsKey("accLabel")) {
            accLabel = String.valueOf(params.get("accLabel"));
        }

        if (params.containsKey("selector")) {
            selector = String.valueOf(params.get("selector"));
        }

        if (params.containsKey("path")) {
            path = (List<String>) params.get("path");
        }

        // All or nothing: ["hasBackgroundBitmapDrawable"] is kept, while
        // ["hasBackgroundBitmapDrawable", "other"] leaves rules empty.
        if (params.containsKey("rules")) {
            Set<String> currentRules =
                    new HashSet<>((List<String>) params.get("rules"));
            // The rules are taken only when all of them are in the allowed list
            if (allowedRules.containsAll(currentRules)) {
                rules = currentRules;
            }
        }

        if (params.containsKey("className")) {
            className = String.valueOf(params.get("className"));
        }

        if (params.containsKey("tag")) {
            tag =  params.get("tag");
        }

        if (params.containsKey("text")) {
            text = String.valueOf(params.get("text"));
        }

        if (params.containsKey("hint")) {
            hint = String.valueOf(params.get("hint"));
        }

        if (params.containsKey("inputType")) {
            inputType = String.valueOf(params.get("inputType"));
        }

        if (params.containsKey("toolTipText")) {
            toolTip = String.valueOf(params.get("toolTipText"));
        }

        // Starts from a builder seeded with the template flags passed in by the caller.
        VisibilityFlagsBuilder flagsBuilder = BuilderFactory.createBuilder(flags);

        // For encrypt rules a non-empty "group" value, or a missing "group" key giving
        // "default-enc", replaces the seeded builder with a new one, dropping the template's other
        // settings. A present but empty group keeps the seeded builder.
        if (collectResIds) {
            if (params.containsKey("group")) {
                group = String.valueOf(params.get("group"));
                if (!TextUtils.isEmpty(group)) {
                    flagsBuilder = VisibilityFlags.newBuilder().setGroup(group).useDefaultGroup();
                }
            } else {
                flagsBuilder = VisibilityFlags.newBuilder().setGroup("default-enc").useDefaultGroup();
            }
        }

        // Accepts a Boolean or a String (Boolean.parseBoolean, so "TRUE" counts); other types
        // leave omitAnalytics off. It is applied to whichever builder the group step chose.
        if (params.containsKey("omitAnalytics")) {
            Object omitAnalyticsVal = params.get("omitAnalytics");
            boolean omitAnalytics = false;

            if (omitAnalyticsVal instanceof Boolean) {
                omitAnalytics = (Boolean) omitAnalyticsVal;
            } else if (omitAnalyticsVal instanceof String) {
                omitAnalytics = Boolean.parseBoolean(String.valueOf(omitAnalyticsVal));
            }

            if (omitAnalytics) {
                flagsBuilder.omitAnalytics();
            }
        }

        // The value is upper-cased before the enum lookup; an unknown name such as "drag" raises
        // inside valueOf, is swallowed, and NONE is set.
        if (params.containsKey("touchMode")) {
            TouchState touchState = TouchState.NONE;
            try {
                touchState = TouchState.valueOf(String.valueOf(params.get("touchMode")).toUpperCase());
            } catch (Throwable ignored) {}

            flagsBuilder.setTouchState(touchState);
        }

        // nothing to identify the view by
        if (
                -1 == id
                        && TextUtils.isEmpty(accLabel)
                        && TextUtils.isEmpty(selector)
                        && TextUtils.isEmpty(className)
                        && tag == null
                        && TextUtils.isEmpty(text)
                        && TextUtils.isEmpty(hint)
                        && TextUtils.isEmpty(inputType)
                        && TextUtils.isEmpty(toolTip)
                        && CollectionUtils.isEmpty(path)
                        && CollectionUtils.isEmpty(rules)) {

            return null;
        }

        // Config-built attributes always pass true as removable and leave the flag tags and
        // view hash null, unlike buildViewInfo.
        return new ViewAttributes(
                id,
                idName,
                accLabel,
                selector,
                path,
                rules,
                className,
                tag,
                null,
                text,
                hint,
                inputType,
                toolTip,
                null,
                flagsBuilder.build(),
                true
        );
    }

    /**
     * Decides the view directly when possible. An unmasked result returns UNMASKED_FLAGS, and a
     * sensitive result that is not merely sensitive by default is returned as is. Any other result
     * walks the subtree with a ViewScanner seeded with this view and UNMASKED_FLAGS.
     */
    @Override
    public Pair<WeakReference<View>, VisibilityFlags> trackView(
            final View view,
            final ElementGroup screen,
            final String screenName
    ) {

        final VisibilityFlags flags =
                screen.resolveForView(view, screenName, false);

        if (flags.isUnmask()) {
            return new Pair(new WeakReference(view), UNMASKED_FLAGS);
        }

        if (flags.isSensitive() && !flags.isSensitiveByDefault()) {
            return new Pair(new WeakReference(view), flags);
        }

        final ViewScanner scanner = new ViewScanner(view, screenName, screen);
        viewTraverser.traverse(view, scanner);

        // the first view that is sensitive not only by default, else the last one sensitive by default
        return scanner.getResult();
    }

    /**
     * Reads the "defaultScreen" group, which is added at construction and never removed by this
     * class.
     */
    public final int getDefaultLevel() {
        return screensByName.get("defaultScreen").getLevel();
    }

    /**
     * Null for a null or empty list; otherwise one entry per name, in order, null where no group
     * matches.
     */
    public final List<ElementGroup> getScreensByNames(final List<String> screenNames) {
        return !CollectionUtils.isEmpty(screenNames) ?
                CollectionUtils.map(screenNames, this::getScreenByName) :
                null;
    }


    /**
     * Holds two candidate results while the traverser visits views: the first explicitly sensitive
     * view, which stops the walk, and the last view found sensitive only by default.
     */
    public static class ViewScanner extends Traverser.SimpleTraverser {
        public final String screenName;
        public final ElementGroup screenRules;

        /**
         * Replaced at most once, by the view that triggers Stop.
         */
        public Pair<WeakReference<View>, VisibilityFlags> stopResult;
        /**
         * Overwritten by each sensitive-by-default view, so the last one visited wins.
         */
        public Pair<WeakReference<View>, VisibilityFlags> continueResult;

        public ViewScanner(
                final View view,
                final String screenName,
                final ElementGroup screenRules
        ) {
            this.stopResult =
                    new Pair(new WeakReference(view), UNMASKED_FLAGS);
            this.continueResult =
                    new Pair(new WeakReference(view), UNMASKED_FLAGS);

            this.screenName = screenName;
            this.screenRules = screenRules;
        }

        @Override
        public Traverser.TraversalResult visitView(View view, int index) {
            Class viewClass = view.getClass();

            // Attributes are collected with SCAN_FLAGS, and screenName serves as the selector
            // because SCAN_FLAGS is built without one.
            ViewAttributes attributes = buildViewInfo(view, screenName, SCAN_FLAGS, false, false);
            VisibilityFlags flags = screenRules.resolveFor(attributes, viewClass);

            // Unmasked views are not recorded and the walk goes on.
            if (flags.isUnmask()) {
                return Traverser.TraversalResult.Continue;
            }

            if (flags.isSensitive()) {
                if (flags.isSensitiveByDefault()) {
                    continueResult =
                            new Pair(new WeakReference(view), flags);

                    return Traverser.TraversalResult.Continue;
                } else {
                    stopResult =
                            new Pair(new WeakReference(view), flags);

                    return Traverser.TraversalResult.Stop;
                }
            }

            return Traverser.TraversalResult.Continue;
        }

        /**
         * stopResult starts with UNMASKED_FLAGS, built with setSensitive(false), so it is returned
         * only when visitView stored a sensitive hit; otherwise the last default-sensitive view,
         * or the starting UNMASKED_FLAGS pair, is returned.
         */
        public Pair<WeakReference<View>, VisibilityFlags> getResult() {
            return stopResult.second.isSensitive() ?
                    stopResult :
                    continueResult;
        }
    }
}
