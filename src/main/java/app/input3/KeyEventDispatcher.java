/*
 * Queues key events from any thread and hands them, in arrival order, to every registered listener
 * on one background thread, which the singleton starts when it is first created. Producers add to
 * a lock-free queue. The dispatch loop polls that queue, sleeping between checks while it is
 * empty, and calls listeners while holding the list's lock, which registration also takes.
 */
package app.input3;

import android.view.KeyEvent;

import dordaNo.keyevents.KeyInjectionBlocker;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class KeyEventDispatcher {

    private static final int KEY_EVENTS_HANDLING_INTERVAL = 20;

    private final ConcurrentLinkedQueue<ViewKeyEvent> keyEventsQueue = new ConcurrentLinkedQueue<>();
    private final List<KeyEventListener> keyEventsCallbackList = new ArrayList<>();

    private KeyEventDispatcher() {
        startDispatchThread();
    }

    public static KeyEventDispatcher getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public static boolean shouldHandleKeyEvent(final KeyEvent keyEvent) {
        return KeyInjectionBlocker.isPlainKeyEvent(keyEvent) && KeyInjectionBlocker.isKeyInjectionBlocked();
    }

    public void handleKeyEvent(final ViewKeyEvent viewKeyEvent) {
        keyEventsQueue.add(viewKeyEvent);
    }

    public void registerForKeyEvents(final KeyEventListener keyEventsListener) {
        synchronized (keyEventsCallbackList) {
            keyEventsCallbackList.add(keyEventsListener);
        }
    }

    /**
     * Runs forever. Events polled while no listener is registered are dropped, and an interrupt
     * during the sleep ends the thread through a RuntimeException.
     */
    private void processKeyEvents() {
        do {
            if (keyEventsQueue.isEmpty()) {
                try {
                    Thread.sleep(KEY_EVENTS_HANDLING_INTERVAL);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            while (!keyEventsQueue.isEmpty()) {
                final ViewKeyEvent viewKeyEvent = keyEventsQueue.poll();
                synchronized (keyEventsCallbackList) {
                    for (final KeyEventListener keyEventListener : keyEventsCallbackList) {
                        keyEventListener.handleKeyEvent(viewKeyEvent);
                    }
                }
            }
        } while (true);
    }

    private void startDispatchThread() {
        new Thread(() -> processKeyEvents()).start();
    }

    /**
     * The holder class delays creating the instance, and so starting the thread, until the first
     * getInstance call.
     */
    private static class InstanceHolder {
        private static final KeyEventDispatcher INSTANCE = new KeyEventDispatcher();
    }
}
