/*
 * Carries one dispatched UI or page event: a type name, a mutable property map, and optional view,
 * parent view, weakly held dialog, activity class, page name and tag, plus the EventType stamped
 * on it when EventRouter dispatches it. Static factories build dialog and page-unload events, and
 * one constructor builds fragment-loaded events. Properties are read untyped through a generic
 * cast, while getType and getFlutterViewId read fixed keys and fall back to defaults when the
 * value is missing or not an Integer.
 */
package app.events2;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import app.monitor2.PageTimers;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import logging.Logger;
import logging.LoggerFactory;

public class EventData {
    public final static Logger LOG = LoggerFactory.getLogger(EventData.class);
    public final static EventData NULL_INSTANCE = new EventData("NULLABLE");

    public final String typeName;
    public final Map<String, Object> properties;
    public EventDispatcher.EventType eventType;
    public View view;
    public View parentView;
    public WeakReference<Dialog> dialog;
    public Class<? extends Activity> activityClass;
    public String pageName;
    public String tag;

    /**
     * The map is kept by reference, so later changes made by the caller show through here.
     */
    public EventData(String typeName, Map<String, Object> properties) {
        this.typeName = typeName;
        this.properties = properties;
    }

    public EventData(String typeName) {
        this(typeName, new HashMap<>());
    }

    public EventData(Class<? extends Activity> activityClass, String fragmentTag, String pageName, View view, View parentView) {
        // Chaining to the one-argument constructor gives the fragment event its own empty property
        // map.
        this("FragmentLoaded");
        this.activityClass = activityClass;
        this.pageName = pageName;
        this.tag = fragmentTag;
        this.view = view;
        this.parentView = parentView;
    }

    public String getTag() {
        return tag;
    }

    public String getTypeName() {
        return typeName;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public View getView() {
        return view;
    }

    public EventDispatcher.EventType getEventType() {
        return this.eventType;
    }

    public View getParentView() {
        return parentView;
    }

    /**
     * Same lookup as getTypedProperty, kept overridable.
     */
    @SuppressWarnings("unchecked")
    public <T> T getProperty(String key) {
        return getTypedProperty(key);
    }

    public void putProperty(String key, Object value) {
        this.properties.put(key, value);
    }

    public Class getActivityClass() {
        return activityClass;
    }

    /**
     * An absent key gives null; the value is returned as whatever type the call site expects.
     */
    public final <T> T getTypedProperty(String key) {
        try {
            return (T) properties.get(key);
        } catch (ClassCastException ce) {
            LOG.logWithThrowable('e', "Can't cast object %s for propertyKey %s. returning null", ce, key);
            return null;
        }
    }

    public int getType() {
        Object typeObj = properties.get("type");
        // Absent or non-Integer values read as 0; for example a Long 3 stored under "type" gives
        // 0.
        return typeObj instanceof Integer ? (int) typeObj : 0;
    }

    public static EventData createDialogEvent(View rootDialogView) {
        EventData dialogEvent = new EventData("Dialog");
        dialogEvent.setView(rootDialogView);
        return dialogEvent;
    }

    public void setEventType(EventDispatcher.EventType eventType) {
        this.eventType = eventType;
    }

    /**
     * Sets eventType up front instead of leaving it to dispatch, and stores the timers under
     * "PageUnloadMetrics".
     */
    public static EventData createPageUnloadEvent(String webPageId, PageTimers pageTimers) {
        EventData data = new EventData("PageUnload");
        data.pageName = webPageId;
        data.eventType = EventDispatcher.EventType.PageUnload;
        data.properties.put("PageUnloadMetrics", pageTimers);
        return data;
    }

    public void setView(View view) {
        this.view = view;
    }

    public int getFlutterViewId() {
        Object value = properties.get("flutterViewId");
        // -1 when the key is absent or the value is not an Integer.
        return value instanceof Integer ? ((Integer) value) : -1;
    }

    public Dialog getDialog() {
        // Null both when no dialog was set and when the weakly held dialog has been collected.
        return dialog == null ? null : dialog.get();
    }
}
