/*
 * Accumulating stopwatch: start() backdates its offset by time already counted, so each stop()
 * stores the total across all start and stop pairs.
 */
package app.monitor2;

public class DurationTimer {
    public long startOffset = 0;
    public long elapsedTime = 0;
    public volatile boolean running = false;

    public long getElapsed() {
        return elapsedTime;
    }

    public void stop() {
        if(running) {
            running = false;
            elapsedTime = System.currentTimeMillis() - startOffset;
        }
    }

    public void start() {
        running = true;
        startOffset = System.currentTimeMillis() - elapsedTime;
    }
}
