/*
 * Measures wall-clock milliseconds between start() and end(); startTime holds -1 while idle, and
 * end() resets it so each start() is used once.
 */
package app.telemetry2;

public class ElapsedTimer implements Timer {

    public long startTime = -1;

    @Override
    public void start() {
        startTime = System.currentTimeMillis();
    }

    @Override
    public long end() {
        // Without a prior start(), end() returns -1 rather than a duration.
        if (startTime == -1)
            return startTime;

        long result = System.currentTimeMillis() - startTime;
        startTime = -1;
        return result;
    }
}
