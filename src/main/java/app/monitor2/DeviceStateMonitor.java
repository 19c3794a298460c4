/*
 * Judges whether the device is fit from three inputs kept in PerformanceCounters (battery level,
 * average network throughput and average snapshot duration), plus an optional device filter. The
 * record methods feed the counters and copy fresh averages into DeviceInfo. isDeviceStateOk reads
 * the same counters, writes a performance grade and then applies the thresholds in a fixed order.
 * Thresholds keep their field defaults until applyConfig replaces them.
 */
package app.monitor2;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import config.ConfigNode;
import config.ConfigSource;
import app.config.DeviceFilter;
import app.config.DeviceFilterBuilder;
import config.FeatureFlags;
import logging.Logger;
import logging.LoggerFactory;
import app.monitor.CaptureFeature;
import app.telemetry.DeviceInfo;
import app.telemetry2.BatteryLevelProvider;

public class DeviceStateMonitor implements ConfigSource {

    public static final Logger LOG = LoggerFactory.getLogger(DeviceStateMonitor.class);
    /**
     * Field names passed with DeviceInfo to the device filter's match in isDeviceStateOk.
     */
    public static final Set<String> FILTERED_DEVICE_FIELDS = new HashSet<>(Arrays.asList(
            "manufacturer", "osName", "model", "connection", "core", "ram"));

    public final FeatureFlags featureToggles;
    public final BatteryLevelProvider batteryMonitor;
    public final PerformanceCounters counters;
    public final DeviceInfo deviceInfo;
    public DeviceFilter deviceFilter;

    public int snapshotDurationThreshold = 200; //time duration in MS
    /**
     * Lowest acceptable average bits per ms; it is only checked once at least one positive network
     * sample exists.
     */
    public int networkLevelThreshold = 5;
    public int batteryLevelThreshold = 15;
    public int bestNetworkLevelThreshold = 400;

    public DeviceStateMonitor(final BatteryLevelProvider batteryMonitor,
                              final DeviceInfo deviceInfo,
                              FeatureFlags featureToggles) {
        this.batteryMonitor = batteryMonitor;
        this.deviceInfo = deviceInfo;
        this.featureToggles = featureToggles;
        counters = new PerformanceCounters();
    }

    /**
     * Share of available left after expected, e.g. available 400 and expected 100 gives
     * (400-100)/400 = 0.75. Any negative share returns 0.
     */
    public final double computeRatio(int available, int expected) {
        // The casts make the division floating point; integer division would turn 300/400 into 0.
        final double result = (double) (available - expected) / (double) available;
        return result < 0 ? 0.0d : result;
    }

    /**
     * Averages three parts. Network is 1 minus the unused share of bestNetworkLevelThreshold,
     * snapshot speed is the unused share of snapshotDurationThreshold, and battery is 1 minus the
     * missing share of 100. With thresholds 400 and 200, 100 bits/ms, 50 ms and battery 80, the
     * score is (0.25 + 0.75 + 0.8) / 3 = 0.6.
     */
    public double computeDeviceScore(int avgScreenshotDuration, int avgBitsPerMs, int batteryLevel){
        return (
                1.0d - computeRatio(bestNetworkLevelThreshold, avgBitsPerMs) +
                        (computeRatio(snapshotDurationThreshold, avgScreenshotDuration) +
                                (1.0d - computeRatio(100, batteryLevel)))
        ) / 3d;
    }

    public void accumulateNetworkBits(int bitsPerMs) {
        LOG.log('d', "accumulateNetworkPerMsSum, bitsPerMs=%d", bitsPerMs);
        // Non-positive samples are dropped by the counters, yet the current average is still
        // written back to DeviceInfo.
        counters.addBitsPerMs(bitsPerMs);
        deviceInfo.setAvgNetwork(counters.getAvgBitsPerMs());
    }

    public void onSnapshot(long snapshotTimeInMs) {
        LOG.log('d', "onSnapshot, duration=%d", snapshotTimeInMs);
        // Every call counts, including zero durations. The average snapshot time goes to the CPU
        // field and frames per snapshot go to the memory ratio.
        counters.addScreenshotDuration(snapshotTimeInMs);
        deviceInfo.setAvgCPU(counters.getAvgScreenshotDuration());
        deviceInfo.setMemRatio(counters.getAvgScreenshotFrames());

    }

    /** The queue's per-event call; events without a snapshot duration are not counted. */
    public void recordEventDuration(Long snapshotTimeInMs) {
        if (snapshotTimeInMs != null) {
            onSnapshot(snapshotTimeInMs);
        }
    }

    public int getSnapshotDurationThreshold() {
        return snapshotDurationThreshold;
    }

    public void countScreenshot() {
        // Only the frame total grows here, not the snapshot count, so the average frames value is
        // frames divided by onSnapshot calls.
        counters.incrementScreenshotFrames();
    }

    public boolean isDeviceStateOk() {
        // The reading is multiplied by 100 and truncated, so 0.149 becomes 14 and falls below the
        // default threshold of 15.
        final int batteryLevel = (int) (batteryMonitor.getBatteryLevel() * 100.0f);
        final double score = computeDeviceScore(
                counters.getAvgScreenshotDuration(),
                counters.getAvgBitsPerMs(),
                batteryLevel
        );
        // Written before any check, so the grade updates even when the feature is off or a check
        // fails; a score of 0.6 becomes 60.
        deviceInfo.setPerformanceGrade((int)(score * 100.0));

        // With the feature off, the thresholds and the device filter are skipped entirely.
        if (!featureToggles.isEnabled(CaptureFeature.performanceThresholds)) {
            LOG.log('w', "performanceThresholds feature close - aggregator=%s", counters);
            return true;
        }

        if (batteryLevel < batteryLevelThreshold) {
            LOG.log('w', "low batteryLevel- aggregator=%s", counters);
            return false;
        }

        // Without any positive network sample the average is 0, so the count guard keeps the
        // throughput check from failing by default.
        if (counters.getNetCount() > 0 && counters.getAvgBitsPerMs() < networkLevelThreshold) {
            LOG.log('w', "low getAvgBitsPerMs - aggregator=%s", counters);
            return false;
        }

        if (counters.getAvgScreenshotDuration() > snapshotDurationThreshold) {
            LOG.log('w', "high AvgScreenshotDuration - aggregator=%s", counters);
            return false;
        }

        if (deviceFilter != null && deviceFilter.matches(deviceInfo, FILTERED_DEVICE_FIELDS)) {
            LOG.log('w', "filter aggregator=%s", counters);
            return false;
        }

        LOG.log('d', "Device state look just fine aggregator=%s", counters);
        return true;
    }

    @Override
    public Collection<Integer> getConfigKeys() {
        return ConfigNode.PERFORMANCE_FEATURE_IDS;
    }

    @Override
    public void applyConfig(ConfigNode configNode) {
        final ConfigNode featureSettingsNode = configNode.getChild("performanceThresholds");

        snapshotDurationThreshold = featureSettingsNode.getValue("cpuThreshold", 200);
        networkLevelThreshold = featureSettingsNode.getValue("networkLevel", 5);
        batteryLevelThreshold = featureSettingsNode.getValue("batteryLevel", 15);
        bestNetworkLevelThreshold = featureSettingsNode.getValue("bestNetworkLevelThreshold", 400);

        final Map<String, Object> deviceFilterMap = configNode.getMap("device");
        // A missing device map keeps any filter built by an earlier call instead of clearing it.
        if (deviceFilterMap != null) {
            this.deviceFilter = new DeviceFilterBuilder().build(deviceFilterMap);
        }

        LOG.log('d', "on config: snapshotDurationThreshold=%d, networkLevelThreshold=%d, batteryLevelThreshold=%d",
                snapshotDurationThreshold, networkLevelThreshold, batteryLevelThreshold);
    }

}
