/*
 * Mutable record of one captured interaction, page change, custom event, error report or crash.
 * Its creator fills it through constructors and setters, and readers take it back through getters.
 * Constructors pick an event type, an action type or both; whatever they leave unset keeps type
 * DEFAULT and actionType null. The add methods create their containers on first use, so each
 * collection stays null until something is added. The record holds View, thread and map references
 * until clearReferences drops the main ones.
 */
package app.events;

import app.capture.RawHttpEvent;

import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

import app.monitor2.PageTimers;
import app.monitor2.ScreenTracker;

import app.telemetry2.CollectionUtils;
import app.telemetry2.JsonUtils;

import app.events2.EventAction;
import app.events2.EventType;

import app.gesture.ContextInfo;
import app.gesture.TouchGesture;

import app.input.PointerPosition;
import app.plugins.PluginTracker;
import app.monitor.ElementGroup;
import config.BitmapCache;
import config.ImageSettings;
import app.event.JsonSupplier;
import logging.Logger;
import logging.LoggerFactory;
import app.telemetry.JsonWrapper;
import app.telemetry.SystemMetrics;
import view.helpers.ViewInfo;

public class EventInfo {

    public static final Logger LOG = LoggerFactory.getLogger(EventInfo.class);

    /**
     * Shared sentinel at (-1, -1) for a missing position.
     */
    public static Point NO_POINT = new Point(-1, -1);

    /**
     * -1 until setOrientation or the Tilt constructor sets it.
     */
    public int orientation = -1;
    public String integrationId;

    /**
     * Set through setPointer; layoutPosition and location are separate fields with their own
     * writers.
     */
    public Point pointer;
    public Collection<String> tags;
    public Collection<Rect> rects;
    public ScreenTracker.ScreenNamesState screenNamesState;
    public ContextInfo touchInfo;
    public PluginTracker pluginTracker;
    public ElementGroup treeNode;
    public Collection<ViewElementInfo> children;
    public SystemMetrics metrics;
    /**
     * Written by both setEventSource and setTouchInfo, so whichever runs last decides the value.
     */
    public Point layoutPosition;
    public Point location;
    public Map<String, Object> customData;
    public List<ViewElementInfo> childList;
    public Collection<ViewElementInfo> elements;
    public Map<Integer, Integer> indexMap;
    public DeadClickAction struggle;
    public Collection<ViewElementInfo> changedElements;
    /**
     * Weak, so it does not keep the view alive; rootView and targetView are strong and are dropped
     * only by clearReferences or their setters.
     */
    public WeakReference<View> viewRef;
    public Payload pageState;
    public JsonSupplier capture;
    public JSONObject jsonPayload;
    public String eventName;
    public UUID eventUuid;

    public JsonWrapper contextInfo;
    public ImageSettings imageSettings;

    public PointerPosition eventSource;

    public String targetName;
    public PointerPosition previousSource;
    public View rootView;

    public PageTimers unloadedPage;
    public Map<String, PageTimers> pageMap;

    public ViewInfo viewInfo;
    public String encryption;
    public RawHttpEvent httpEvent;
    public boolean recording;

    public boolean flagged;

    /**
     * seal only turns this on and finish only turns finished on; neither has a reverse call in
     * this class, while active can be toggled both ways.
     */
    public boolean sealed = false;
    public boolean finished;
    public TouchGesture touchGesture;
    public String viewName;
    /**
     * -1 until other code writes the public field; this class has no setter for it.
     */
    public int status = -1;
    public Rect bounds;
    public View targetView;
    public boolean active;
    public Class<?> targetClass;
    public boolean dirty;
    public boolean crashed;
    public Throwable exception;
    public Thread thread;
    public Map<Thread, StackTraceElement[]> threadStackTraces;
    public long crashTime;
    /**
     * Boxed, so null means no duration was recorded.
     */
    public Long duration;

    /**
     * Set through setTimestamp, and kept apart from startTime and crashTime.
     */
    public long eventTime;

    public int errorId;
    public String message;
    public String errorMessage;
    public Collection<Map<String, Object>> prevEvents;

    /**
     * -1 means unset; the activity and debug constructors, or setStartTime, supply a time.
     */
    public long startTime = -1;

    public String customEventName;
    public int customSource;
    public Map<String, Object> metadata;
    public Map<String, Object> extras;
    public int retryCount;

    public EventType type = EventType.DEFAULT;
    public EventAction actionType;
    public boolean initialized = false;

    public int sequence;

    /**
     * Leaves every field at its default: type DEFAULT, actionType null, and orientation, status
     * and startTime at -1.
     */
    public EventInfo() {
        LOG.log('i', "create empty EventInfo, for unit test only!!!!");
    }

    /**
     * Activity event on a target view inside a root view, with type set to DEFAULT.
     */
    public EventInfo(String _eventName, View _targetView, View _rootView) {
        this(_eventName, EventType.DEFAULT);
        targetView = _targetView;
        rootView = _rootView;
        actionType = EventAction.Activity;
    }

    /**
     * Tap built from a touch gesture; no position is derived from the gesture here.
     */
    public EventInfo(String _eventName, TouchGesture _touchGesture) {
        this(_eventName, EventType.DEFAULT);
        touchGesture = _touchGesture;
        actionType = EventAction.Tap;
    }

    /**
     * Chains to the action-type constructor, so type stays DEFAULT. setEventSource also copies the
     * source position into layoutPosition, so source must be non-null.
     */
    public EventInfo(String _eventName, PointerPosition source, PointerPosition previousSource,
              EventAction eventType, View view) {
        this(_eventName, eventType);
        setEventSource(source);
        targetView = view;
        this.previousSource = previousSource;
    }

    /**
     * Activity event for a class; the root view is stored as targetView and startTime comes from
     * the caller.
     */
    public EventInfo(String eventName, Class<?> targetClass, View rootView, long startTime) {
        this(eventName, EventAction.Activity);
        this.startTime = startTime;
        this.targetClass = targetClass;
        this.targetView = rootView;
    }

    /**
     * Page-unload event carrying the timers of the page that left and the map of all page timers.
     */
    public EventInfo(String eventName, Class<?> targetClass, PageTimers pageInfo, Map<String, PageTimers> pages) {
        this(eventName, EventAction.PageUnload);
        this.targetClass = targetClass;
        this.unloadedPage = pageInfo;
        this.pageMap = pages;
    }

    /**
     * A custom event: its name and how it was reported.
     */
    public EventInfo(String eventName, String customEventName, int customSource, Map<String, Object> extras, Map<String,
            Object> metadata) {
        // Type is set to custom and actionType stays null; extras and metadata are kept as the
        // given references.
        this(eventName, EventType.custom);
        this.customEventName = customEventName;
        this.customSource = customSource;
        this.extras = extras;
        this.metadata = metadata;
    }

    /**
     * Tilt event; it does not chain, so type keeps its DEFAULT initializer.
     */
    public EventInfo(final String name, final int orientation) {
        this.eventName = name;
        actionType = EventAction.Tilt;
        this.orientation = orientation;
    }

    /**
     * A debug event, sent as an error report.
     */
    public EventInfo(String eventName, int errorId, String message, long time, String errorMessage,
              Collection<Map<String, Object>> prevEvents) {
        this.eventName = eventName;
        // The report time goes into startTime, and actionType stays null.
        startTime = time;
        this.errorId = errorId;
        this.message = message;
        this.errorMessage = errorMessage;
        this.prevEvents = prevEvents;
        type = EventType.debug;
    }

    /**
     * Base for the chained constructors that fix a type; actionType stays null.
     */
    public EventInfo(String eventName, EventType type) {
        this.eventName = eventName;
        this.type = type;
    }

    /**
     * Action-only constructors, this one and the next; type keeps DEFAULT.
     */
    public EventInfo(String eventName, EventAction type, View view) {
        this.eventName = eventName;
        this.actionType = type;
        this.targetView = view;
    }

    public EventInfo(String eventName, EventAction type) {
        this.eventName = eventName;
        actionType = type;
    }

    // drops the view, map and thread references held by the event
    public static void clearReferences(EventInfo event) {
        // viewRef, exception, threadStackTraces, customData, capture and the other references stay
        // in place.
        event.rootView = null;
        event.targetView = null;
        event.extras = null;
        event.metadata = null;
        event.thread = null;
    }

    public int getStatus() {
        return status;
    }

    public void setPageState(Payload pageInfo) {
        this.pageState = pageInfo;
    }

    public Payload getPageState() {
        return pageState;
    }

    /**
     * The pointer must be non-null; its position also becomes layoutPosition.
     */
    public void setEventSource(PointerPosition sdkPointer) {
        layoutPosition = sdkPointer.getPosition();
        eventSource = sdkPointer;
    }

    public PointerPosition getEventSource() {
        return eventSource;
    }

    public String getEncryption() {
        return encryption;
    }

    public void setPreviousSource(PointerPosition prevEvent) {
        previousSource = prevEvent;
    }

    public EventType getType() {
        return type;
    }

    /**
     * Fields are formatted with %s, so a missing screen state or action prints as null.
     */
    public String describe() {
        return String.format("Event at screen %s. Action %s", screenNamesState, actionType);
    }

    public Point getPointer() {
        return pointer;
    }

    public ScreenTracker.ScreenNamesState getLocatorInfo() {
        return screenNamesState;
    }

    public Collection<Rect> getRects() {
        return rects;
    }

    /**
     * A null argument is ignored, but an empty one still creates the list. Rects build up across
     * calls, duplicates included.
     */
    public void addRects(Collection<Rect> newRects) {
        if (newRects == null) {
            return;
        }
        if (rects == null) {
            rects = new ArrayList<>();
        }
        rects.addAll(newRects);
    }

    public void setTargetName(String name) {
        this.targetName = name;
    }

    public String getTargetName() {
        return targetName;
    }

    public boolean isRecording() {
        return recording;
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    public void deactivate() {
        this.active = false;
    }

    public EventAction getActionType() {
        return actionType;
    }

    public PointerPosition getPreviousSource() {
        return previousSource;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setActionType(EventAction actionType) {
        this.actionType = actionType;
    }

    public void setPointer(Point position) {
        this.pointer = position;
    }

    public View getRootView() {
        return rootView;
    }

    public View getTargetView() {
        return targetView;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setRootView(View rootView) {
        this.rootView = rootView;
    }

    public Rect getBounds() {
        return bounds;
    }

    public String getMessage() {
        return message;
    }

    public PageTimers getUnloadedPage() {
        return unloadedPage;
    }

    public Map<String, PageTimers> getPageMap() {
        return pageMap;
    }

    public RawHttpEvent getHttpEvent() {
        return httpEvent;
    }

    public int getErrorId() {
        return errorId;
    }

    public Collection<Map<String, Object>> getPrevEvents() {
        return prevEvents;
    }

    public void finish() {
        this.finished = true;
    }

    public void seal() {
        this.sealed = true;
    }

    public boolean isSealed() {
        return sealed;
    }

    public void activate() {
        this.active = true;
    }

    public boolean isActive() {
        return active;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Map<String, Object> getExtras() {
        return extras;
    }

    public Map<String, Object> getMetadata() {
        return metadata;
    }

    public boolean isCrashed() {
        return crashed;
    }

    public Throwable getException() {
        return exception;
    }

    public Thread getCrashThread() {
        return thread;
    }

    public long getCrashTime() {
        return crashTime;
    }

    public Map<Thread, StackTraceElement[]> getThreadStackTraces() {
        return threadStackTraces;
    }

    /**
     * May return null, because the field is boxed.
     */
    public Long getDuration() {
        return duration;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long time) {
        startTime = time;
    }

    public Class<?> getTargetClass() {
        return targetClass;
    }

    public String getViewName() {
        return viewName;
    }

    public void setViewName(String viewName) {
        this.viewName = viewName;
    }

    public JsonSupplier getCapture() {
        return capture;
    }

    public void setCapture(JsonSupplier capture) {
        this.capture = capture;
    }

    public void setImageSettings(ImageSettings imageSettings) {
        this.imageSettings = imageSettings;
    }

    // created on first access
    public ImageSettings getImageSettings() {
        // Once created, the default is kept until setImageSettings replaces it.
        if (imageSettings == null) {
            imageSettings = new BitmapCache.SizeSettings(4, 60);
        }
        return imageSettings;
    }

    public void setStruggle(DeadClickAction struggle) {
        this.struggle = struggle;
    }

    public DeadClickAction getStruggle() {
        return struggle;
    }

    public void setTags(Collection<String> mTags) {
        tags = mTags;
    }

    public Collection<String> getTags() {
        return tags;
    }

    /**
     * A null info is ignored and keeps the previous touch info; otherwise its position overwrites
     * layoutPosition.
     */
    public void setTouchInfo(ContextInfo info) {
        if (info == null) {
            return;
        }
        touchInfo = info;
        layoutPosition = info.getPosition();
    }

    public void setTreeNode(ElementGroup treeNode) {
        this.treeNode = treeNode;
    }

    /**
     * Merges with putAll, so an existing key is overwritten; putCustomData instead appends to
     * string values. A null or empty map changes nothing.
     */
    public void addCustomData(Map<String, Object> customData) {
        if (customData == null || customData.isEmpty()) {
            return;
        }
        if (this.customData == null) {
            this.customData = new HashMap<>();
        }
        this.customData.putAll(customData);
    }

    // a value under a key that already holds a string is appended to it
    public void putCustomData(String key, Object value) {
        // Example: key note holding a, then value b, gives a \n b. A non-string existing value is
        // replaced, and an empty key or null value is ignored.
        if (TextUtils.isEmpty(key) || value == null) return;
        if (customData == null) {
            customData = new HashMap<>();
        }
        if (customData.containsKey(key) && customData.get(key) instanceof String) {
            String existingItem = (String) customData.get(key);
            customData.put(key, existingItem + " \n " + value);
        } else {
            customData.put(key, value);
        }
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public JSONObject getJsonPayload() {
        return jsonPayload;
    }

    public Map<String, Object> getCustomData() {
        return customData;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public int getCustomSource() {
        return customSource;
    }

    /**
     * Turns the event into a crash report whatever its previous type; the crashed flag comes from
     * the argument and is not forced to true.
     */
    public void markCrashed(Throwable ex, Thread crashThread, Map<Thread, StackTraceElement[]> threadTraces, long crashTime, boolean crashed) {
        type = EventType.crashReport;
        exception = ex;
        thread = crashThread;
        threadStackTraces = threadTraces;
        this.crashTime = crashTime;
        this.crashed = crashed;
    }

    public void setLocatorInfo(ScreenTracker.ScreenNamesState locatorInfo) {
        this.screenNamesState = locatorInfo;
    }

    public void setTimestamp(long timestamp) {
        this.eventTime = timestamp;
    }

    public long getTimestamp() {
        return eventTime;
    }

    /**
     * Replaces the type chosen by the constructor; markCrashed does the same for crash reports.
     */
    public void setType(EventType type) {
        this.type = type;
    }

    public void setViewRef(WeakReference<View> viewRef) {
        this.viewRef = viewRef;
    }

    public Collection<ViewElementInfo> getElements() {
        return elements;
    }

    public Collection<ViewElementInfo> getChangedElements() {
        return changedElements;
    }

    /**
     * Gathered into a HashSet, so elements equal under ViewElementInfo equality collapse into one
     * and order is not kept.
     */
    public void addChangedElements(Collection<ViewElementInfo> newElements) {
        if (CollectionUtils.isEmpty(newElements)) {
            return;
        }
        if (changedElements == null) {
            changedElements = new HashSet<>();
        }
        changedElements.addAll(newElements);
    }

    /**
     * Same set behaviour as addChangedElements, but into elements.
     */
    public void addElements(Collection<ViewElementInfo> newElements) {
        if (CollectionUtils.isEmpty(newElements)) {
            return;
        }
        if (elements == null) {
            elements = new HashSet<>();
        }
        elements.addAll(newElements);
    }

    public void setIndexMap(Map<Integer, Integer> indexMap) {
        this.indexMap = indexMap;
    }

    public Map<Integer, Integer> getIndexMap() {
        return indexMap;
    }

    public ElementGroup getTreeNode() {
        return treeNode;
    }

    public void setChildren(Collection<ViewElementInfo> children) {
        this.children = children;
    }

    public Collection<ViewElementInfo> getChildren() {
        return children;
    }

    public void setPluginTracker(PluginTracker pluginTracker) {
        this.pluginTracker = pluginTracker;
    }

    public PluginTracker getPluginTracker() {
        return pluginTracker;
    }

    public List<ViewElementInfo> getChildList() {
        return childList;
    }

    public void setLocation(Point point) {
        location = point;
    }

    /**
     * Unlike the element sets, childList is an ArrayList that keeps order and duplicates. children
     * is a separate field that setChildren replaces wholesale.
     */
    public void addChildren(List<ViewElementInfo> list) {
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        if (childList == null) {
            childList = new ArrayList<>();
        }
        childList.addAll(list);
    }

    public ViewInfo getViewInfo() {
        return viewInfo;
    }

    public void setViewInfo(ViewInfo viewInfo) {
        this.viewInfo = viewInfo;
    }

    public void setContextInfo(JsonWrapper data) {
        this.contextInfo = data;
    }

    public JsonWrapper getContextInfo() {
        return contextInfo;
    }

    public void setMetrics(SystemMetrics metrics) {
        this.metrics = metrics;
    }

    public SystemMetrics getMetrics() {
        return metrics;
    }

    /**
     * Stores what JsonUtils.copyJson returns rather than the argument itself; getJsonPayload hands
     * out that stored object directly.
     */
    public void setJsonPayload(JSONObject payload) {
        this.jsonPayload = JsonUtils.copyJson(payload);
    }

    public void setEncryption(String encryption) {
        this.encryption = encryption;
    }

    public void setIntegrationId(String integrationId) {
        this.integrationId = integrationId;
    }

    public String getIntegrationId() {
        return integrationId;
    }

    public TouchGesture getTouchGesture() {
        return touchGesture;
    }

    public ContextInfo getTouchInfo() {
        return touchInfo;
    }

    public Point getLayoutPosition() {
        return layoutPosition;
    }

    public UUID getEventUuid() {
        return eventUuid;
    }

    public void setEventUuid(UUID eventUuid) {
        this.eventUuid = eventUuid;
    }
    /**
     * Same effect as setEventUuid(null).
     */
    public void clearUuid() {
        eventUuid = null;
    }

    public String getCustomEventName() {
        return customEventName;
    }

    /**
     * Holds whatever value is passed; nothing in this class assigns the sequence on its own.
     */
    public void setSequence(int seq) {
        this.sequence = seq;
    }

    public int getSequence() {
        return sequence;
    }

    public int getOrientation() {
        return orientation;
    }

    /**
     * Accepts any value without checks; -1 is the value before any call.
     */
    public void setOrientation(final int orientation) {
        this.orientation = orientation;
    }
}
