package app.profiling;

import android.os.Process;
import android.os.SystemClock;

/**
 * Samples the CPU time of this process (ResourceMonitor runs sample() every 250 ms) and gives the
 * share of one core used between the last two samples, in percent.
 */
public class CpuProfiler {

    public long lastCpuMillis = -1;
    public long lastWallMillis = -1;
    public volatile double usage = -1;

    public boolean isAvailable() {
        return Process.getElapsedCpuTime() >= 0;
    }

    public synchronized void sample() {
        long cpu = Process.getElapsedCpuTime();
        long wall = SystemClock.elapsedRealtime();
        if (lastWallMillis >= 0 && wall > lastWallMillis) {
            usage = 100.0 * (cpu - lastCpuMillis) / (wall - lastWallMillis);
        }
        lastCpuMillis = cpu;
        lastWallMillis = wall;
    }

    /** The last measured use in percent, or -1 before two samples. */
    public double getUsage() {
        return usage;
    }
}
