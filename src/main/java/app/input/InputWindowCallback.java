/*
 * Wraps a window callback so that input and window events can be observed before each one is
 * passed on to the wrapped callback through the superclass. Touch events are compared with the
 * last forwarded touch, and only new ones reach the touch detector. Key, detach, panel and focus
 * events are acted on only when EventCounter.count for this class name returns 1 or less, and they
 * then fan out to the registered listeners. Each handled event is recorded with the tracker as
 * genuine or repeated, and any Throwable is logged and swallowed so the wrapped callback is still
 * called.
 */
package app.input;

import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import app.monitor.TouchEventHandler;
import app.monitor.ObjectStateListener;
import app.telemetry2.EventCounter;
import logging.Logger;
import logging.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper for window manager's callback used for input events.
 */
public class InputWindowCallback extends CallbackWrapper {

    public static final Logger log = LoggerFactory.getLogger(InputWindowCallback.class);

    public final int windowId;

    /**
     * Receives only motion events that differ from the previously forwarded one; the constructor
     * rejects null.
     */
    public final TouchEventDetector touchDetector;

    /**
     * Notified in insertion order on detach and on focus gained or lost.
     */
    public final List<TouchEventHandler> lifecycleListeners = new ArrayList<>();

    /**
     * Notified only for back and menu key codes.
     */
    public final List<ObjectStateListener> keyListeners = new ArrayList<>();

    public final KeyFilter keyFilter;

    /**
     * Passed as the first argument of every tracker record, grouping counts per activity.
     */
    public final String activityName;

	public final ErrorReporter tracker;

    /**
     * @param original original callback
     * @param touchDetector touch detector to which we will send motion events for processing
     * @param windowId id of a window to which this callback was registered
     */
    public InputWindowCallback(Window.Callback original, TouchEventDetector touchDetector, String activityName, int windowId, ErrorReporter tracker) {
        super(original);
        // Fails before any field is assigned, so no half-built callback exists.
        if (touchDetector == null) {
            throw new NullPointerException("TouchEventDetector can't be null");
        }
        this.windowId = windowId;
        this.touchDetector = touchDetector;
        this.keyFilter = new KeyFilter();
        this.activityName = activityName;
		this.tracker = tracker;

        log.write('d', "Create window callback for a window associated with Activity %s", activityName);
    }

    /**
     * Any other key code reaches no listener. With no listeners registered the loop does nothing.
     */
    public final void notifyKeyListeners(int keyCode) {
        for (ObjectStateListener listener : keyListeners) {
            // Back maps to onBackPressed and menu to onMenuPressed. Any other key code notifies nobody.
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    listener.onBackPressed(this);
                    break;
                case KeyEvent.KEYCODE_MENU:
                    listener.onMenuPressed(this);
                    break;
            }
        }
    }

    /**
     * Null listeners are silently dropped, so the loops never meet a null entry.
     */
    public void addKeyListener(ObjectStateListener listener) {
        if (listener != null) {
            this.keyListeners.add(listener);
        }
    }

    public void addLifecycleListener(TouchEventHandler listener) {
        if (listener != null) {
            this.lifecycleListeners.add(listener);
        }
    }

	@Override
	public boolean dispatchKeyEvent(KeyEvent keyEvent) {
		try {
			log.write('d', "dispatchKeyEvent keyEvent = %s  this.hash() = %s", keyEvent.getEventTime(), InputWindowCallback.this.hashCode());
			// Listeners run only when the count is 1 or less; otherwise the event is only recorded
			// as repeated.
			if(EventCounter.count(InputWindowCallback.class.getName())<=1) {
				log.write('d', "dispatchKeyEvent not duplicate!! keyEvent = %s  this.hash() = %s", keyEvent.getEventTime(), InputWindowCallback.this.hashCode());
				recordEvent("dispatchKeyEvent", true);
				// Only key-down of back or menu passes, so one press notifies once rather than on
				// both down and up.
				if (keyFilter.isBackOrMenuPress(keyEvent)) {
					notifyKeyListeners(keyEvent.getKeyCode());
				}
			} else {
				recordEvent("dispatchKeyEvent", false);
			}
		} catch (Throwable e) {
			log.writeThrowable('e', "failed to dispatchKeyEvent", e);
		}
		// Runs even if tracking or a listener threw, so the wrapped callback always sees the
		// event.
		return super.dispatchKeyEvent(keyEvent);
	}

	@Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
		try {
			log.write('d', "dispatchTouchEvent motionEvent EventTime = %s this.hash() =  %s", motionEvent.getEventTime(), InputWindowCallback.this.hashCode());
			// A touch is a repeat when its time, coordinates and action all equal the last
			// forwarded one. For example, an ACTION_DOWN at time 1000 at (10, 20) seen twice is
			// forwarded once and recorded as repeated the second time.
			if (lastEventTime == motionEvent.getEventTime()
					&& motionEvent.getX() == lastTouchX
					&& motionEvent.getY() == lastTouchY
					&& motionEvent.getAction() == lastAction) {
				recordEvent("dispatchTouchEvent", false);
			} else {
				recordEvent("dispatchTouchEvent", true);
				// The stored values change only for a genuine touch, so a repeat is compared
				// against the touch that was forwarded.
				lastEventTime = motionEvent.getEventTime();
				lastTouchX = motionEvent.getX();
				lastTouchY = motionEvent.getY();
				lastAction = motionEvent.getAction();
				log.write('d', "dispatchTouchEvent not duplicate!! motionEvent EventTime = %s this.hash() =  %s", motionEvent.getEventTime(), InputWindowCallback.this.hashCode());
				touchDetector.onTouchEvent(motionEvent);
			}
		} catch (Throwable throwable) {
			log.writeThrowable('e', "failed to handle touch event", throwable);
		}
		return super.dispatchTouchEvent(motionEvent);
    }
	/**
	 * Static, so the comparison spans every instance of this class, not just one window.
	 */
	public static long lastEventTime;
	public static float lastTouchX;
	public static float lastTouchY;
	public static int lastAction;

	public final void recordEvent(String eventName, boolean genuine) {
		// Builds names such as "onPreparePanel_genuineEvents" or
		// "dispatchTouchEvent_repeatedEvents".
		String eventPostFix = genuine ? "genuineEvents" : "repeatedEvents";
		tracker.record(activityName, eventName + "_" + eventPostFix);
	}

	public int getWindowId() {
        return windowId;
    }

    /**
     * Called from onDetachedFromWindow once the count check passes.
     */
    public final void dispatchDetached() {
        for (TouchEventHandler handler : lifecycleListeners) {
            handler.onDetached(this);
        }
    }

    public final void dispatchFocusGained() {
        for (TouchEventHandler handler : lifecycleListeners) {
            handler.onFocusGained(this);
        }
    }

    public final void dispatchFocusLost() {
        for (TouchEventHandler handler : lifecycleListeners) {
            handler.onFocusLost(this);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        try {
            log.write('d', "onDetachedFromWindow  this.hash() = %s", InputWindowCallback.this.hashCode());
			// Same count gate as key events; detach listeners run only when it passes.
			if (EventCounter.count(InputWindowCallback.class.getName()) <= 1) {
				log.write('d', "onDetachedFromWindow not duplicate!!  this.hash() = %s", InputWindowCallback.this.hashCode());
				recordEvent("onDetachedFromWindow", true);
				dispatchDetached();
			} else {
				recordEvent("onDetachedFromWindow", false);
			}
        } catch (Throwable e) {
            log.writeThrowable('e', "failed to onDetachedFromWindow", e);
        }
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        try {
            log.write('d', "onPreparePanel view = %s  menu = %s this.hash() = %s", view, menu, InputWindowCallback.this.hashCode());
			if (EventCounter.count(InputWindowCallback.class.getName()) <= 1) {
				log.write('d', "onPreparePanel not duplicate!! view = %s  menu = %s this.hash() = %s", view, menu, InputWindowCallback.this.hashCode());
				recordEvent("onPreparePanel", true);
				// Preparing a panel is reported to listeners as a loss of focus, not a separate
				// event.
				this.dispatchFocusLost();
			} else {
				recordEvent("onPreparePanel", false);
			}
        } catch (Throwable throwable) {
            log.writeThrowable('e', "failed to handle prepare panel", throwable);
        }
        return super.onPreparePanel(featureId, view, menu);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        try {
            log.write('d', "onWindowFocusChanged hasFocus = %s this.hash() = %s", hasFocus, InputWindowCallback.this.hashCode());
			if (EventCounter.count(InputWindowCallback.class.getName()) <= 1) {
				log.write('d', "onWindowFocusChanged not duplicate!! hasFocus = %s this.hash() = %s", hasFocus, InputWindowCallback.this.hashCode());
				recordEvent("onWindowFocusChanged", true);
				// False goes to focus-lost listeners and true to focus-gained listeners.
				if (!hasFocus) {
					log.write('d', "Window lost focus");
					dispatchFocusLost();
				} else {
					log.write('d', "Window gained focus");
					dispatchFocusGained();
				}
			} else {
				recordEvent("onWindowFocusChanged", false);
			}
        } catch (Throwable throwable) {
            log.writeThrowable('e', "failed to handle focus lost", throwable);
        }
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Accepts only key-down events of the back or menu key.
     */
    public static class KeyFilter {
        public KeyFilter() {
        }

        /**
         * Any action other than ACTION_DOWN returns false without checking the key code.
         */
        public boolean isBackOrMenuPress(KeyEvent keyEvent) {
            boolean result = false;
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                result = KeyEvent.KEYCODE_BACK == keyEvent.getKeyCode() || KeyEvent.KEYCODE_MENU == keyEvent.getKeyCode();
            }
            return result;
        }

    }
}
