/*
 * Contract for a start/stop stopwatch whose end() returns the elapsed time as a long.
 */
package app.telemetry2;

public interface Timer {
    void start();
    long end();
}
