/*
 * Builds a ViewInfo snapshot for touch, view and dialog events and attaches it to the event, or
 * tells the pipeline to discard the event when no snapshot can be built. For touch and view
 * events, buildViewInfo first syncs the event with the current screen state. It then walks the
 * view with SelectorViewVisitor to get selector paths, asks the visibility tracker for flags, and
 * fills a builder with identifiers, bounds, text, hints and sensitivity. For alert events,
 * createDialogViewInfo walks the dialog with DialogViewVisitor, which orders the visible texts by
 * screen height to pick a title and a message. Sensitive text is replaced by "*****", and
 * sensitive touches have their pointer moved or cleared.
 */
package app.snapshot;

import android.app.Dialog;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.NavigableMap;
import java.util.TreeMap;

import app.events.EventInfo;
import app.events.EventTrigger;
import app.events.ViewSegmentTracker;
import app.events2.EventAction;
import app.monitor.ElementGroup;
import app.monitor.MaskingManager;
import app.monitor.ViewAttributes;
import app.monitor.ViewTracker;
import app.monitor2.ScreenTracker;
import app.overlay.AppState;
import app.overlay.PluginRegistry;
import app.report.ConfigSource;
import agent.core.KeyValueSink;
import agent.core.VisibilityFlags;
import tagging.ViewTagMatcher;
import app.plugins.PluginTracker;
import app.errors.ProcessingException;
import logging.Logger;
import logging.LoggerFactory;
import config.ConfigNode;
import view.helpers.Traverser;
import view.helpers.TraverserFactory;
import view.helpers.ViewDescriptor;
import view.helpers.ViewInfo;
import view.helpers.ViewUtils;

/**
 * Creates the ViewInfo for touch, view and dialog events
 */
public class ViewInfoCreator extends BaseEventProcessor {
	public static final Logger LOGGER = LoggerFactory.getLogger(ViewInfoCreator.class);

	public static final String TAG = ViewInfoCreator.class.getSimpleName();

	public final ViewTracker visibilityHelper;
	public final Traverser<View> selectorTraverser;
	public final Traverser<View> dialogTraverser;
	public final ViewTagMatcher viewIdExtractor;
	public final KeyValueSink analyticsLogger;
	public final ScreenTracker screenTracker;
	public final AppState viewHelper;
	/**
	 * When true, getTitleAndMessage also traverses the plugin dialog view, but only if the target
	 * view produced neither a title nor a message.
	 */
	public final boolean useFallbackLookup;
	/**
	 * Read once at construction with a default of false. When true, every ViewInfo from
	 * buildViewInfo is marked maskSensitive, whatever the view's own flags say.
	 */
	public final boolean sensitiveDataHardening;
	public final SensitiveViewDetector viewFilter;
	/**
	 * When true, getDescription falls back to an ancestor's content description for views that
	 * have none of their own.
	 */
	public final boolean descriptionFallback;

	public ViewInfoCreator(PluginRegistry services, Traverser<View> selectorTraverser,
						   Traverser<View> dialogTraverser, SensitiveViewDetector viewFilter,
						   boolean descriptionFallback, boolean useFallbackLookup) {
		// Helpers are looked up in the registry by numeric key and cast to the expected type, so a
		// plugin of another type under a key fails here with a ClassCastException.
		this.visibilityHelper = (ViewTracker) services.getPlugin(7);
		this.selectorTraverser = selectorTraverser;
		this.dialogTraverser = dialogTraverser;
		this.services = services;
		this.viewIdExtractor = (ViewTagMatcher) services.getPlugin(16);
		this.analyticsLogger = (KeyValueSink) services.getPlugin(31);
		this.sensitiveDataHardening = ((ConfigSource) services.getPlugin(3)).getMetaValueOrDefault("sensitiveDataHardeningAnalytics", Boolean.FALSE).booleanValue();
		this.screenTracker = (ScreenTracker) services.getPlugin(28);
		this.viewHelper = (AppState) services.getPlugin(2);
		this.viewFilter = viewFilter;
		this.useFallbackLookup = useFallbackLookup;
		this.descriptionFallback = descriptionFallback;
	}

	public static Logger getLogger() {
		return LOGGER;
	}

	/**
	 * Uses the event's root view without anchor handling (isTouchedLeaf is false). A null root
	 * yields null, which processEvent turns into Discard.
	 */
	public final ViewInfo createViewInfoForView(EventInfo eventInfo) {
		View view = eventInfo.getRootView();

		if (view == null) {
			return null;
		}
		return buildViewInfo(view, eventInfo, false);
	}

	/**
	 * Updates the screen state and the element group of the event when the current screen state differs
	 */
	public final void applyCurrentScreenState(EventInfo eventInfo) {
		ScreenTracker.ScreenNamesState screenNamesState = screenTracker.getScreenNamesState();
		// Locator and tree node are replaced together, so the ElementGroup later used for selector
		// and visibility rules matches the current screen. When the states are equal, the existing
		// binding is kept and no new one is created.
		if (!eventInfo.getLocatorInfo().equals(screenNamesState)) {
			eventInfo.setLocatorInfo(screenNamesState);
			eventInfo.setTreeNode(visibilityHelper.createViewBinding(screenNamesState));
		}
	}

	/**
	 * Dispatches on the trigger kind. A null ViewInfo maps to Discard, while a ProcessingException
	 * from the dialog path propagates to the caller. Triggers other than Touch, View and Dialog
	 * leave the event untouched and still return Processed.
	 */
	@Override
	public ProcessResult processEvent(EventTrigger.EventKind trigger, EventInfo eventInfo, ViewSegmentTracker segmentTracker) throws ProcessingException {
		ViewInfo viewInfo;

		switch (trigger) {
			case Touch:
				viewInfo = createTouchViewInfo(eventInfo);
				break;
			case View:
				viewInfo = createViewInfoForView(eventInfo);
				break;
			case Dialog:
				viewInfo = createDialogViewInfo(eventInfo);
				break;
			default:
				LOGGER.log('d', "ViewInfo should not be created for trigger methods %s", trigger);
				// No ViewInfo to be set - not successful but processing can continue
				return ProcessResult.Processed;
		}

		if (viewInfo != null) {
			eventInfo.setViewInfo(viewInfo);
			// The check skips building the toString text when info logging is off.
			if (LOGGER.isLoggable()) {
				LOGGER.log('i', viewInfo.toString());
			}
		} else {
			return ProcessResult.Discard;
		}
		return ProcessResult.Processed;
	}

	/**
	 * Runs the dialog visitor over the target view first. Title is read before message; both call
	 * resolveTitle, which removes the topmost text from the visitor's map, so the message is
	 * chosen from the texts left after the title. The same visitor is reused for the plugin view,
	 * so texts from that second pass are added to whatever the first pass left behind.
	 */
	public final Pair<String, String> getTitleAndMessage(EventInfo event, DialogViewVisitor titleAndMessageVisitor, View titleMessagePluginView) {

		View targetView = event.getTargetView();
		dialogTraverser.traverse(targetView, titleAndMessageVisitor);
		String title = titleAndMessageVisitor.getTitle();
		String message = titleAndMessageVisitor.getMessage();
		if (useFallbackLookup && title == null && message == null && titleMessagePluginView != null) {
			dialogTraverser.traverse(titleMessagePluginView, titleAndMessageVisitor);
			title = titleAndMessageVisitor.getTitle();
			message = titleAndMessageVisitor.getMessage();
			if (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(message)) {
				return new Pair<>(title, message);
			}
		}
		return new Pair<>(title, message);
	}

	public final CharSequence getDescription(View view) {
		// The ancestor fallback runs only when the view's own description is null or empty and the
		// fallback flag is set.
		if (TextUtils.isEmpty(view.getContentDescription()) && isDescriptionFallbackEnabled()) {
			return findAncestorDescription(view, 0);
		}
		return view.getContentDescription();
	}

	/**
	 * Walks up through ViewGroup parents while their descriptions are empty. Starting at depth 0,
	 * it checks the parent, grandparent and so on up to the fourth ancestor; at depth 3 it returns
	 * that ancestor's description even if empty. A parent that is not a ViewGroup, such as the
	 * view root, yields null.
	 */
	public final CharSequence findAncestorDescription(View view, int depth) {
		ViewParent parent = view.getParent();
		if (parent instanceof ViewGroup) {
			ViewGroup parentViewGroup = (ViewGroup) parent;
			CharSequence parentDescription = parentViewGroup.getContentDescription();
			if (TextUtils.isEmpty(parentDescription) && depth < 3) {
				return findAncestorDescription(parentViewGroup, ++depth);
			}
			return parentViewGroup.getContentDescription();
		}
		return null;
	}

	public final String findVisibleText(ElementGroup nodeInfo, View currentView, int depth) {
		// Flags are resolved per view, so a sensitive child found while recursing masks or hides
		// only its own text.
		VisibilityFlags flags = nodeInfo.resolveForView(currentView, null, false);
		boolean isSensitive = flags.isSensitive();
		String allText = getTextOrHint(currentView);
		String bestValue = allText;
		if (!TextUtils.isEmpty(bestValue)) {
			// Non-empty text of a sensitive view is never returned as is; the mask "*****" has 5
			// characters, which meets the early-exit length below.
			return isSensitive ? "*****" : bestValue;
		}
		// A sensitive view without text returns null, and its children are not searched.
		if (isSensitive) {
			return null;
		}
		if (currentView instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) currentView;
			for (int i = 0; i < viewGroup.getChildCount(); i++) {
				View child = viewGroup.getChildAt(i);
				if (depth < 5) {
					String candidate = findVisibleText(nodeInfo, child, depth + 1);
					// Reaching this loop means allText is empty, so the first child's result is
					// always adopted, even if null. After that, a child's text replaces it only if
					// it is strictly longer.
					if (TextUtils.isEmpty(allText) || (!TextUtils.isEmpty(candidate) && candidate.length() > allText.length())) {
						allText = candidate;
					}
					bestValue = allText;
					if (!TextUtils.isEmpty(bestValue)) {
						// The scan stops at the first result of 4 or more characters. Example:
						// children with text "OK" and then "Cancel" give "OK" (too short, keep
						// looking), then "Cancel" (longer, 6 chars), which is returned at once.
						if (bestValue.length() >= 4) {
							return bestValue;

						}
					}
				}
			}
		}
		return allText;
	}

	/**
	 * Any non-CharSequence value, including null, maps to null.
	 */
	public final String toText(Object text) {
		return (text instanceof CharSequence ? text.toString() : null);
	}

	/**
	 * Scans the view to collect information into defined buckets or categories before transferring into a ViewInfo instance
	 *
	 * @param view           the view to scan
	 * @param eventInfo      event containing target views
	 * @param isTouchedLeaf  true if the view is affected by a touch
	 * @return ViewInfo instance with collected data
	 */
	public ViewInfo buildViewInfo(View view, EventInfo eventInfo, boolean isTouchedLeaf) {

		if (view == null) {
			LOGGER.log('w', "No view associated with latest user action, ViewInfo processing skipped");
			return null;
		}

		// Must run before getTreeNode is read below, because it may replace the event's element
		// group with one for the current screen.
		applyCurrentScreenState(eventInfo);
		ViewInfo.ViewInfoBuilder builder = new ViewInfo.ViewInfoBuilder();
		CharSequence description = getDescription(view);
		boolean isSensitive = false;
		String resourceEntry = ViewUtils.getResourceEntryName(view);
		// For a touch, the visitor restarts its primary and fallback paths at the first
		// interactable view it meets, while a secondary path keeps every visited view.
		SelectorViewVisitor selectorVisitor = new SelectorViewVisitor(isTouchedLeaf, eventInfo.getTreeNode(), services);
		selectorTraverser.traverse(view, selectorVisitor);
		String selectorInfo = selectorVisitor.primarySelector.getPath();
		String viewSelector = selectorVisitor.buildSelector();
		String serviceSelector = selectorVisitor.fallbackSelector.getPath();
		boolean hasVisibilityFlags = selectorVisitor.hasVisibilityFlag;

		// retry without anchors in case the primary selector is empty
		if (isTouchedLeaf && TextUtils.isEmpty(selectorInfo)) {
			selectorVisitor = new SelectorViewVisitor(false, eventInfo.getTreeNode(), services);
			selectorTraverser.traverse(view, selectorVisitor);
			selectorInfo = selectorVisitor.primarySelector.getPath();
			viewSelector = selectorVisitor.buildSelector();
			serviceSelector = selectorVisitor.fallbackSelector.getPath();
			hasVisibilityFlags = selectorVisitor.hasVisibilityFlag;
		}
		// Determine visibility
		Pair<WeakReference<View>, VisibilityFlags> flagsInfo = visibilityHelper.trackView(view, eventInfo.getTreeNode(), viewSelector);
		VisibilityFlags visibilityFlags = flagsInfo != null ? flagsInfo.second : null;
		if (visibilityFlags == null) {
			LOGGER.log('w', "No view associated with latest user action, ViewInfo processing skipped");
			return null;
		}
		// Only touches adjust the pointer. The view comes from a WeakReference and may already be
		// null; applyTouchSensitivity handles that case.
		if (isTouchedLeaf && visibilityFlags.isSensitive()) {
			applyTouchSensitivity(flagsInfo.first.get(), visibilityFlags, eventInfo);
		}
		// A view is sensitive if its flags say so or it lies inside any of the event's rects,
		// unless an unmask flag was seen during selector traversal and this view's flags also
		// unmask. Example: sensitive flags with no unmask seen gives true; both unmask conditions
		// true gives false.
		isSensitive = (visibilityFlags.isSensitive() || ViewUtils.isContainedInAny(view, eventInfo.getRects()))
				&& !(hasVisibilityFlags && visibilityFlags.isUnmask());

		// If has group, then this is focusable
		boolean isFocusable = visibilityFlags.hasGroup();

		// Setup builder info
		builder.viewClass = view.getClass();
		// The hint starts as the content description, which may come from an ancestor, and can be
		// replaced by the tag value further down.
		builder.hint = description;
		builder.viewHash = view.hashCode();
		// Uses the extractor id or a String tag only; non-String tags are ignored here.
		builder.tag = getViewIdentifier(view);
		builder.id = resourceEntry;
		builder.selector = selectorInfo;
		builder.viewId = serviceSelector;
		builder.bounds = ViewUtils.getViewBounds(view);
		// Mask sensitive data in analytics when the flags or the config require it
		builder.maskSensitive = (visibilityFlags.isOmitAnalytics() || sensitiveDataHardening);

		if (view instanceof ViewDescriptor) {
			builder.resourceName = ((ViewDescriptor) view).getLabel();
		}
		CharSequence text = null;
		CharSequence hint = null;
		if (view instanceof TextView) {
			LOGGER.log('d', "View is a TextView");
			TextView textView = (TextView) view;
			text = textView.getText();
			hint = textView.getHint();
			int currentInputType = textView.getInputType();
			// Any input type with bit 0x80 set marks the view sensitive, for example 0x81 & 0x80 =
			// 0x80 = 128. For a TextView, the text hint is stored as contentDescription, not as
			// hint.
			isSensitive = isSensitive || 128 == (currentInputType & 0x80) || 144 == (currentInputType & 0x90);
			builder.text = text;
			builder.contentDescription = hint;
		}

		// get the progress for ProgressBar instances
		if (view instanceof ProgressBar) {
			try {
				// The progress value is stored in the inputType field. If getProgress throws, the
				// error is logged and the field keeps its default.
				builder.inputType = ((ProgressBar) view).getProgress();
			} catch (Exception e) {
				// NOP protection in case getProgress throws an exception
				LOGGER.logWithThrowable('e', "Exception when trying to extract progress from progress bar %s", e, view);
			}
		}

		// A group takes precedence: when the flags carry a group, the sensitive marker is not
		// recorded on the builder even if isSensitive is true.
		if (isFocusable) {
			builder.isFocusable = true;
			builder.resourceEntry = visibilityFlags.getGroup();
		} else if (isSensitive) {
			builder.isSensitive = true;
		}

		if (view instanceof CompoundButton) {
			LOGGER.log('d', "view is CompoundButton");
			CompoundButton buttonView = (CompoundButton) view;
			builder.isSelected = buttonView.isChecked();
		}
		// hint is set only for a TextView. Text is searched in children only for
		// ViewGroups that have neither hint nor text.
		if (TextUtils.isEmpty(hint) && TextUtils.isEmpty(text)) {
			// A TextView is never a ViewGroup, so this search covers only containers. The found
			// text goes into resolvedText, and into text for the tag checks below.
			if (view instanceof ViewGroup) {
				String textVisibleText = findVisibleText(eventInfo.getTreeNode(), view, 0);
				text = textVisibleText;
				builder.resolvedText = textVisibleText;
			}
		} else if (!TextUtils.isEmpty(text)) {
			// Converting to String lets the equals check below match a String description by
			// content, since String.equals returns false for other CharSequence types.
			text = toText(text);
		}

		// Unlike getViewIdentifier, any tag type is accepted here through toString.
		String tagValue = view.getTag() != null ? view.getTag().toString() : null;
		if (!TextUtils.isEmpty(tagValue)) {
			if (TextUtils.isEmpty(text)) {
				builder.resolvedText = tagValue;
			} else {
				// Example: description "Submit", text "Submit" and tag "btn_submit" give a hint of
				// "btn_submit", so hint no longer duplicates text.
				if (!TextUtils.isEmpty(text) && !TextUtils.isEmpty(description) && description.equals(text)) {
					// if the description is the same as the text - repurpose it to the tag value
					builder.hint = tagValue;
				}
			}
		}
		return builder.build();
	}

	public final ViewInfo createDialogViewInfo(EventInfo eventInfo) throws ProcessingException {

		// Only alert actions get dialog info. A null result makes processEvent discard the event.
		if (eventInfo.getActionType() != EventAction.Alert) {
			return null;
		}
		// Must run before getTreeNode so the dialog visitor resolves visibility rules for the
		// current screen.
		applyCurrentScreenState(eventInfo);
		ElementGroup elementGroup = eventInfo.getTreeNode();
		DialogViewVisitor dialogVisitor = new DialogViewVisitor(elementGroup);
		View root = eventInfo.getTargetView();
		PluginTracker pluginTracker = eventInfo.getPluginTracker();
		View titleMessagePluginView = null;
		// The plugin view is looked up only when the tracker has root views; otherwise the
		// fallback traversals below are skipped.
		if (pluginTracker != null && pluginTracker.hasRootViews()) {
			titleMessagePluginView = pluginTracker.findView("C-Plugin_Dialog");
		}
		Pair<String, String> titleAndMessage = getTitleAndMessage(eventInfo, dialogVisitor, titleMessagePluginView);

		ViewInfo.ViewInfoBuilder builder = new ViewInfo.ViewInfoBuilder();
		String title = titleAndMessage.first;
		String message = titleAndMessage.second;
		// With neither title nor message, the dialog is kept only if some interactable view exists
		// in the target or, failing that, in the plugin view.
		if (message == null && title == null) {
			// check if the dialog contains any interactable view
			TraverserFactory.PredicateTraverser predicateTraverser = TraverserFactory.getInstance().createPredicate(ViewUtils::isInteractable);
			dialogTraverser.traverse(root, predicateTraverser);
			if (!predicateTraverser.isMatched() && titleMessagePluginView != null) {
				dialogTraverser.traverse(titleMessagePluginView, predicateTraverser);
			}
			if (!predicateTraverser.isMatched()) {
				// The analytics sink is optional; when it is absent, the discard is only logged.
				if (analyticsLogger != null) {
					analyticsLogger.put("DISCARD_EVENT",
							String.format("Discard dialog event [screen: %s] as dialog does not contain title or message", eventInfo.getLocatorInfo()));
				}
				LOGGER.log('e', "Could not extract title or message for alert dialog, no underlying ui components found");
				// The exception propagates out of processEvent, so no ViewInfo is set for this
				// event.
				throw new ProcessingException("Dialog with no title or message");
			}
		}
		// instanceof is false for null, so the label is set only when a plugin view was found.
		if (titleMessagePluginView instanceof ViewDescriptor) {
			builder.resourceName = ((ViewDescriptor) titleMessagePluginView).getLabel();
		}
		builder.viewClass = Dialog.class;
		// The dialog title goes into text and the message into hint; either may be null when only
		// an interactable view kept the dialog.
		builder.text = title;
		builder.hint = message;
		return builder.build();
	}

	/**
	 * Adjusts the touch coordinates of a sensitive view according to its touch state
	 *
	 * @param view           view where touch is at
	 * @param visibilityFlags visibility flags of the view
	 * @param eventInfo      event info of the touch input
	 */
	public void applyTouchSensitivity(View view, VisibilityFlags visibilityFlags, EventInfo eventInfo) {
		// With missing flags or a collected view, the pointer is set to (-2, -2) rather than left
		// at the raw touch.
		if (visibilityFlags == null || view == null) {
			LOGGER.log('d', "bad params on applyTouchSensitivity, visibilityFlags=%s, view=%s", visibilityFlags, view);
			eventInfo.setPointer(new Point(-2, -2));
			return;
		}

		Point touchPoint;
		// NONE clears the pointer to NO_POINT, CENTER moves it to the view's on-screen center, and
		// any other state keeps the original coordinates.
		switch (visibilityFlags.getTouchState()) {
			case NONE:
				touchPoint = EventInfo.NO_POINT;
				break;
			case CENTER:
				touchPoint = ViewUtils.getCenterOnScreen(view);
				break;
			default:
				//keep the coordinates
				return;
		}
		eventInfo.setPointer(touchPoint);
	}

	@Override
	public String toString() {
		return TAG;
	}

	/**
	 * Builds selector paths by pushing each visited view into up to three NodePathBuilders, and
	 * records whether any visited view carries an unmask flag.
	 */
	public static class SelectorViewVisitor extends Traverser.SimpleTraverser {
		public final boolean includeAnchors;
		public final ElementGroup visibilityChecker;
		public final NodePathBuilder<View> primarySelector;
		public final NodePathBuilder<View> fallbackSelector;
		public NodePathBuilder<View> secondarySelector;
		public boolean hasFoundSelectorRoot = false;
		public boolean hasVisibilityFlag = false;

		public SelectorViewVisitor(boolean includeAnchors, ElementGroup visibilityChecker,
									   PluginRegistry services) {
			this.includeAnchors = includeAnchors;
			this.visibilityChecker = visibilityChecker;
			// The primary path uses id and class name with no limit; the fallback path takes its
			// settings from the config node in the registry.
			this.primarySelector = NodePathBuilder.createAnchorBased(new SelectorBuilderSettings(Integer.MAX_VALUE, Arrays.asList("id", "class_name")));
			if (includeAnchors) {
				this.secondarySelector = NodePathBuilder.createAnchorBased(new SelectorBuilderSettings(Integer.MAX_VALUE, Arrays.asList("id", "class_name")));
			}
			this.fallbackSelector = NodePathBuilder.createAnchorBased(SelectorBuilderSettings.fromConfig((ConfigNode) services.getPlugin(11)));
		}

		@Override
		public Traverser.TraversalResult visitView(View view, int depth) {
			ViewParent parent = view.getParent();
			// A view whose parent is null, not a ViewGroup, or the view itself stops the
			// traversal, so that view is never pushed to any path.
			if (parent == null || !(parent instanceof ViewGroup) || view == parent) {
				// stopping at root
				ViewInfoCreator.getLogger().log('d', "SelectorViewVisitor: stopping traversal on view %s", view);
				return Traverser.TraversalResult.Stop;
			}

			boolean isAnchorNode = ViewUtils.isInteractable(view);
			// Only the first interactable view triggers a reset; after that, hasFoundSelectorRoot
			// keeps later anchors from clearing the paths again.
			if (includeAnchors && !hasFoundSelectorRoot && isAnchorNode) {
				hasFoundSelectorRoot = true;
				this.primarySelector.clear();
				this.fallbackSelector.clear();
			}
			// find visibility flags for the current view
			VisibilityFlags flags = visibilityChecker.resolveForView(view, null, false);
			if (flags.isUnmask()) {
				hasVisibilityFlag = true;
			}
			primarySelector.push(view);
			fallbackSelector.push(view);
			if (this.secondarySelector != null) {
				secondarySelector.push(view);
			}
			return Traverser.TraversalResult.Continue;
		}

		/**
		 * Returns the full secondary path when anchors were requested, otherwise the primary path.
		 */
		public String buildSelector() {
			return (secondarySelector == null ? primarySelector : secondarySelector).getPath();
		}
	}

	/**
	 * Collects dialog texts during traversal and derives a title and a message from them. Its
	 * state builds up across traversals, so one instance serves one dialog.
	 */
	public static class DialogViewVisitor extends Traverser.ViewNodeAdapter {

		/**
		 * Keyed by on-screen y, so texts are ordered from top to bottom; a second text at the same
		 * y replaces the first.
		 */
		public final NavigableMap<Integer, CharSequence> textsByPosition = new TreeMap<>();
		public final boolean collectIds;
		public final ElementGroup visibilityChecker;
		public CharSequence dialogTitle;
		public boolean hasHiddenText = false;

		public DialogViewVisitor(ElementGroup visibilityChecker) {
			this.visibilityChecker = visibilityChecker;
			// Label or value rules need ids, so the traversal collects ids instead of class names.
			this.collectIds = visibilityChecker.getHasValue() || visibilityChecker.getHasLabel();
		}

		@Override
		public SelectorBuilderSettings getOptions() {
			return null;
		}

		/**
		 * When label or value rules exist, ids are collected and class names are not; otherwise
		 * the builder defaults are used.
		 */
		@Override
		public Traverser.TraversalConfig getConfig() {
			Traverser.TraversalConfig.Builder configBuilder = new Traverser.TraversalConfig.Builder();
			if (collectIds) {
				configBuilder.collectIds = true;
				configBuilder.collectClassNames = false;
			}
			return configBuilder.build();
		}


		@Override
		public Traverser.TraversalResult visit(String idSelector, String classNameSelector, View view, int depth) {
			// Buttons are skipped together with their children, so button captions never become a
			// title or message.
			boolean isButton = view instanceof Button;
			Traverser.TraversalResult traversalResult;

			ViewAttributes attributes = MaskingManager.buildViewInfo(view, idSelector, MaskingManager.SCAN_FLAGS, true, false);
			VisibilityFlags flags = visibilityChecker.resolveFor(attributes, view.getClass());
			// Sensitive, off-screen and button views stop the descent into their subtrees.
			if (!flags.isSensitive() && ViewUtils.isShownOnScreen(view) && !isButton) {
				traversalResult = Traverser.TraversalResult.Continue;
				if (view instanceof TextView) {
					TextView textView = (TextView) view;
					CharSequence text = textView.getText();
					// A TextView whose simple class name is DialogTitle sets the title directly,
					// even when its text is empty; other texts are collected only when non-empty.
					if (view.getClass().getSimpleName().equals("DialogTitle")) {
						dialogTitle = text;
					} else {
						if (!TextUtils.isEmpty(text)) {
							int[] location = new int[2];
							textView.getLocationOnScreen(location);
							textsByPosition.put(location[1], text);
						}
					}
				}
			} else {
				ViewInfoCreator.getLogger().log('d', "DialogViewVisitor: skipping view %s", view);
				traversalResult = Traverser.TraversalResult.IgnoreChildren;
				// Only sensitive views set hasHiddenText; off-screen views and buttons do not.
				if (flags.isSensitive()) {
					hasHiddenText = true;
				}
			}
			return traversalResult;
		}

		/**
		 * Example: texts at y=100 "Delete?" and y=200 "Gone forever" give the title "Delete?" and
		 * the message "Gone forever". With three texts, two remain after the title, so the message
		 * is null.
		 */
		public String getMessage() {
			resolveTitle();
			// if there is only one text component left, it is taken as the message
			if (textsByPosition.size() == 1) {
				return textsByPosition.firstEntry().getValue().toString();
			}
			return null;
		}

		public String getTitle() {
			resolveTitle();
			return TextUtils.isEmpty(dialogTitle) ? null : dialogTitle.toString();
		}

		/**
		 * Takes the topmost collected text as the title only when no DialogTitle was seen, and
		 * removes it from the map so it is not also the message. If the title is still empty but a
		 * sensitive view was skipped, the title becomes the mask.
		 */
		public final void resolveTitle() {
			if (dialogTitle == null && !textsByPosition.isEmpty()) {
				dialogTitle = textsByPosition.pollFirstEntry().getValue();
			}
			if (TextUtils.isEmpty(dialogTitle) && hasHiddenText) {
				dialogTitle = "*****";
			}
		}
	}

	/**
	 * Gets an identifier for the view as String
	 * The id from the extractor is used first, otherwise the tag of the view if it is a String
	 *
	 * @param view  - view to get the identifier for
	 * @return string with an identifier for a view
	 */
	public final String getViewIdentifier(View view) {
		if (view == null) {
			return null;
		}

		String idFromExtractor = viewIdExtractor.extractId(view);
		if (idFromExtractor != null) {
			return idFromExtractor;
		}

		Object tag = view.getTag();
		return tag instanceof String ? (String) tag : null;

	}

	/**
	 * Prefers non-empty text over a non-empty hint; views that are not TextViews, and TextViews
	 * with both empty, give null.
	 */
	public final String getTextOrHint(View currentView) {
		String allText;
		if (currentView instanceof TextView) {
			TextView textView = (TextView) currentView;
			if (!TextUtils.isEmpty(textView.getText())) {
				allText = textView.getText().toString();
			} else if (!TextUtils.isEmpty(textView.getHint())) {
				allText = textView.getHint().toString();
			} else {
				allText = null;
			}
		} else {
			allText = null;
		}
		return allText;
	}

	/**
	 * Touch events use the anchor-based selector pass (isTouchedLeaf is true), which also enables
	 * the pointer adjustment for sensitive views.
	 */
	public final ViewInfo createTouchViewInfo(EventInfo eventInfo) {
		View root = eventInfo.getRootView();
		if (root == null) {
			return null;
		}
		return this.buildViewInfo(root, eventInfo, true);
	}


	public boolean isDescriptionFallbackEnabled() {
		return descriptionFallback;
	}
}
