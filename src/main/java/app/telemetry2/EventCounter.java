package app.telemetry2;

/**
 * Counts how often a class is on the current thread's call stack. A window callback wrapped twice
 * sees its own class twice when an event passes through both wrappers (InputWindowCallback).
 */
public final class EventCounter {

    private EventCounter() {
    }

    public static int count(String className) {
        int count = 0;
        for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
            if (className.equals(element.getClassName())) {
                count++;
            }
        }
        return count;
    }
}
