/*
 * Attaches resource metrics to each non-debug event. These are memory figures from the latest
 * stored snapshot, CPU usage and duration, battery level, and page or text-focus timings depending
 * on the event kind. Memory is sampled by a repeating scheduler task and published through an
 * AtomicReference, while CPU sampling runs as a separate task. startProfiling creates both tasks
 * afresh, and applyConfig reads the monitorMetrics flags and then restarts them. Every flag is
 * enabled until a configuration turns it off.
 */
package app.snapshot;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import config.ConfigNode;
import config.ConfigSource;
import config.FeatureFlags;
import app.errors.TaskException;
import app.events.EventTrigger.EventKind;
import app.events.EventInfo;
import app.events.ViewSegmentTracker;
import app.events2.EventAction;
import logging.Logger;
import logging.LoggerFactory;
import app.monitor.CaptureFeature;
import app.monitor2.PageTimers;
import app.overlay.PluginRegistry;
import app.profiling.CpuProfiler;
import app.tasks.TaskScheduler;
import app.tasks.TaskScheduler.TaskType;
import app.telemetry.SystemMetrics;
import app.telemetry2.BatteryLevelProvider;
import app.telemetry2.JsonUtils;

import java.util.Collection;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

public class ResourceMonitor extends BaseEventProcessor implements ConfigSource {
  public static final Logger LOGGER = LoggerFactory.getLogger(ResourceMonitor.class);
  public static final Locale LOCALE = Locale.US;
  public static final String TAG = ResourceMonitor.class.getSimpleName();

  public final CpuProfiler cpuProfiler;
  public final BatteryLevelProvider batteryManager;
  public final Context context;
  public final ActivityManager activityManager;
  public final TaskScheduler scheduler;
  public final FeatureFlags featureChecker;
  public final AtomicReference<MemoryState> memoryState;
  /**
   * Boxed flags read by processEvent and startProfiling and replaced by applyConfig.
   */
  public Boolean cpuEnabled = true;
  public Boolean memoryEnabled = true;
  public Boolean batteryEnabled = true;

  public ResourceMonitor(PluginRegistry services, CpuProfiler cpuProfiler) {
    super(services);
    // All -1 until the first memory sample is stored, so events processed before then carry -1 for
    // total, used and free.
    this.memoryState = new AtomicReference<>(new MemoryState(-1, -1, -1));
    this.cpuProfiler = cpuProfiler;
    this.batteryManager = (BatteryLevelProvider) services.getPlugin(23);
    this.context = (Context) services.getPlugin(6);
    // A null context under key 6 makes this line throw NullPointerException.
    this.activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    this.featureChecker = (FeatureFlags) services.getPlugin(12);
    this.scheduler = (TaskScheduler) services.getPlugin(10);
  }

  @Override
  public ProcessResult processEvent(EventKind kind, EventInfo event, ViewSegmentTracker tracker) {
    // Debug events pass through with no metrics attached.
    if (EventKind.Debug == kind) {
      return ProcessResult.Processed;
    }
    // Reads the latest whole snapshot that the memory task published, so total, used and free
    // always come from the same sample.
    MemoryState state = memoryState.get();
    SystemMetrics usage = new SystemMetrics(state.total, state.used, state.free);
    if (cpuEnabled) {
      usage.addCpuUsage(this.cpuProfiler.getUsage());
      // cpuTime is added only for a positive duration; null and zero durations are skipped.
      if (event.getDuration() != null && event.getDuration() > 0) {
        JsonUtils.safePut(usage.json, "cpuTime", event.getDuration());
      }
    }
    if (batteryEnabled) {
      Float level = batteryManager.getBatteryLevel();
      JsonUtils.safePut(usage.json, "batteryLevel", level);
    }
    switch (kind) {
      case PageUnload: {
        PageTimers pageTimers = event.getUnloadedPage();
        if (pageTimers != null) {
          // The primary and secondary timers become renderTime and dwellTime, and each is written
          // only when positive.
          long renderTime = pageTimers.getPrimaryTimer().getElapsed();
          if (renderTime > 0) {
            JsonUtils.safePut(usage.json, "renderTime", renderTime);
          }
          long dwellTime = pageTimers.getSecondaryTimer().getElapsed();
          if (dwellTime > 0) {
            JsonUtils.safePut(usage.json, "dwellTime", dwellTime);
          }
        }
      }
        // This line sits outside the braces, so fragment timings are added for every PageUnload
        // event, even one without page timers.
        usage.addTimings("fragmentsMetrics", event.getPageMap());
        break;

      case View: {
        // For text entry, focusTime is set to the event's timestamp.
        if (event.getActionType() == EventAction.SetText) {
          JsonUtils.safePut(usage.json, "focusTime", event.getTimestamp());
        }
      }
    }
    // Every non-debug event gets a metrics object, even when all three flags are off.
    event.setMetrics(usage);
    return ProcessResult.Processed;
  }

  public final long getTotalMemory() {
    ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
    activityManager.getMemoryInfo(info);
    // Total device memory in bytes, taken from ActivityManager.MemoryInfo.totalMem.
    return info.totalMem;
  }

  public final int getTotalPssBytes() {
    Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
    Debug.getMemoryInfo(memoryInfo); // meminfo: PSS: PRIVATE: SHARED
    if (LOGGER.isEnabled()) {
      LOGGER.log('d', "Process Metrics for application %s is %s",
          context.getPackageName(),
          String.format(LOCALE, "[dalvikPss : %d; dalvikPrivateDirty : %d; dalvikSharedDirty : %d; "
                  + "nativePss : %d nativePrivateDirty : %d; nativeSharedDirty : %d; "
                  + "nativePrivateDirty : %d; nativeSharedDirty : %d ]",
              memoryInfo.dalvikPss, memoryInfo.dalvikPrivateDirty, memoryInfo.dalvikSharedDirty,
              memoryInfo.nativePss, memoryInfo.nativePrivateDirty, memoryInfo.nativeSharedDirty,
              memoryInfo.nativePrivateDirty, memoryInfo.nativeSharedDirty)
      );
    }
    // getTotalPss is in kilobytes and the product is computed in int, so it wraps for values above
    // 2,097,151 KB.
    return memoryInfo.getTotalPss() * 1024;
  }

  // Start the resource monitoring tasks.
  // The cpu profiling task is only started if cpu monitoring is enabled and the profiler is available.
  public final void startProfiling() {
    // Cancelling first keeps repeated calls, such as one per applyConfig, from stacking duplicate
    // tasks. Resetting the state makes memory read as -1 until the new task stores a sample.
    this.scheduler.cancelTask(TaskType.ProfileCpu);
    this.scheduler.cancelTask(TaskType.ProfileMemory);
    memoryState.set(new MemoryState(-1, -1, -1));

    // CPU sampling runs every 250 starting at once, and only when it is enabled and the profiler
    // is available. Scheduling failures are logged, not thrown.
    if (cpuEnabled && cpuProfiler.isAvailable()) {
      try {
        this.scheduler.scheduleRepeating(cpuProfiler::sample,
            TaskType.ProfileCpu, 0, 250);
      } catch (TaskException err) {
        LOGGER.logThrowable('e', "Could not schedule cpu profiling task due to exception", err);
      }
    }

    // Memory sampling is skipped when it is disabled or no ActivityManager was obtained.
    if (memoryEnabled && activityManager != null) {
      try {
        // Runs on the scheduler with a period of 3000 after a delay of 5. It builds a new snapshot
        // each time and swaps it in atomically for processEvent to read.
        this.scheduler.scheduleRepeating(() -> {
              MemoryState state = new MemoryState(getTotalMemory(),
                  Debug.getNativeHeapFreeSize(), getTotalPssBytes());
              memoryState.set(state);
              LOGGER.log('d', "calc state=%s", state);
            },
            TaskType.ProfileMemory, 5, 3000);
      } catch (TaskException err) {
        LOGGER.logThrowable('e', "Could not schedule memory profiling task due to exception", err);
      }
    }
  }

  @Override
  public Collection<Integer> getConfigKeys() {
    return ConfigNode.DEFAULT_CAPABILITIES;
  }

  @Override
  public String toString() {
    return TAG;
  }

  @Override
  public void applyConfig(ConfigNode config) {
    ConfigNode metrics = config.getChild("monitorMetrics");
    // Each flag defaults to true when its key is absent, and cpu also requires the cpuProfiling
    // feature.
    this.cpuEnabled = metrics.getBoolean("cpu", true)
        && this.featureChecker.isEnabled(CaptureFeature.cpuProfiling);
    this.memoryEnabled = metrics.getBoolean("memory", true);
    this.batteryEnabled = metrics.getBoolean("battery", true);
    // Restarting applies the new task flags at once; processEvent reads the new flags on its next
    // call.
    this.startProfiling();
  }

  /**
   * Immutable memory snapshot. The constructor order is (total, free, used), which differs from
   * the field order. The monitor passes total device memory, native heap free size and total PSS
   * in bytes.
   */
  public static class MemoryState {
    public final long free;
    public final int used;
    public final long total;

    public MemoryState(long total, long free, int used) {
      this.total = total;
      this.free = free;
      this.used = used;
    }

    @Override
    public String toString() {
      return "MemoryState{"
          + "level=" + total
          + ", free=" + free
          + ", used=" + used
          + '}';
    }
  }
}
