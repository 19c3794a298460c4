/*
 * Running sums and counts for network throughput and snapshot durations, read back as averages.
 * The safe divisions return 0 while a count is 0, so every average starts at 0. Only positive
 * throughput samples are counted.
 */
package app.monitor2;

public class PerformanceCounters{

    public int netCount = 0;
    public int bitsPerMsSum = 0;
    public int screenshotCount = 0;
    public int screenshotDurationSum = 0;
    public float screenshotFrames = 0;

    public final float safeDivideFloat(float a, int b) {
        return b == 0 ? 0 : a / b;
    }

    public final int safeDivide(int a, int b) {
        // Integer division truncates: a sum of 250 over 3 samples averages 83.
        return b == 0 ? 0 : a / b;
    }

    public void addBitsPerMs(int bitsPerMs) {
        if (bitsPerMs > 0) {
            bitsPerMsSum += bitsPerMs;
            netCount += 1;
        }
    }

    public int getAvgBitsPerMs() {
        return safeDivide(bitsPerMsSum, netCount);
    }

    public void addScreenshotDuration(long snapshotTimeInMs) {
        // The compound assignment narrows the long duration to int.
        screenshotDurationSum += snapshotTimeInMs;
        screenshotCount +=1;
    }

    public int getAvgScreenshotDuration() {
        return safeDivide(screenshotDurationSum, screenshotCount);
    }

    public void incrementScreenshotFrames() {
        screenshotFrames += 1;
    }

    public float getAvgScreenshotFrames() {
        // 5 frames over 2 snapshots gives 2.5.
        return safeDivideFloat(screenshotFrames, screenshotCount);
    }

    @Override
    public String toString() {
        return String.format("[netCounter=%d; sumOfBitsPerMs=%d; screenshotCounter=%d; screenshotDurationSum=%d]",
                netCount, bitsPerMsSum, screenshotCount, screenshotDurationSum);
    }

    public int getNetCount() {
        return netCount;
    }
}
