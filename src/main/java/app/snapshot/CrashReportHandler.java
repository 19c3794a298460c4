/*
 * Turns a crash event into a CrashEvent capture. It takes the exception from the event info,
 * formats its trace and the traces of every recorded thread, adds build values read from app
 * string resources at construction, and attaches the result to the event with setCapture. Events
 * of any other kind pass on unchanged as Processed, and a crash event without a throwable is
 * discarded.
 */
package app.snapshot;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import logging.Logger;
import logging.LoggerFactory;
import app.telemetry.CrashEvent;
import app.telemetry.DeviceInfo;
import app.events.EventTrigger.EventKind;
import app.events.EventInfo;
import app.events.ViewSegmentTracker;
import app.overlay.PluginRegistry;
import app.telemetry2.ResourceStrings;
import app.telemetry2.StackTraceFormatter;

public class CrashReportHandler extends BaseEventProcessor {
  public static final Logger log = LoggerFactory.getLogger(CrashReportHandler.class);
  public final String taskVersion;
  public final String versionName;
  public final String uuid;
  public final String enableR8FullMode;
  public final String enableR8;

  /**
   * Build values are read once here and reused for every crash this instance handles.
   */
  public CrashReportHandler(PluginRegistry registry) {
    Context context = (Context) registry.getPlugin(6);
    this.versionName = ((DeviceInfo) registry.getPlugin(13)).getAppVersion();
    this.uuid = ResourceStrings.getStringResource(context, "GLASSBOX_UUID");
    this.taskVersion = ResourceStrings.getStringResource(context, "GLASSBOX_TASK_VERSION");
    this.enableR8 = ResourceStrings.getStringResource(context, "GLASSBOX_EnableR8");
    this.enableR8FullMode =
        ResourceStrings.getStringResource(context, "GLASSBOX_EnableR8FullMode");
  }

  @Override
  public ProcessResult processEvent(EventKind type, @NonNull EventInfo info, ViewSegmentTracker extra) {
    // Non-crash events are left as they are and reported as Processed so the chain carries on.
    if (type != EventKind.Crash) {
      return ProcessResult.Processed;
    }

    Throwable throwable = info.getException();
    if (throwable == null) {
      log.logMessage('e', "Throwable object is null, aborting...");
      return ProcessResult.Discard;
    }

    log.logThrowable('d', "Processing application crash for throwable object", throwable);

    // getCanonicalName returns null for anonymous and local exception classes, so exceptionType
    // can be null.
    String exceptionType = throwable.getClass().getCanonicalName();
    String exceptionMessage = throwable.getMessage();
    String throwableString = StackTraceFormatter.throwableToString(throwable);
    String crashThreadName = info.getCrashThread().getName();
    // Collects the traces of all threads the event recorded, not only the crashing one.
    Collection<ThreadInfo> threadInfos = collectThreads(info.getThreadStackTraces());
    CrashEvent crashEvent =
        new CrashEvent(
            exceptionType,
            exceptionMessage,
            throwableString,
            crashThreadName,
            threadInfos,
            info.getCrashTime(),
            info.getStatus(),
            info.isCrashed());
    // Build fields are added after construction, so every crash from this handler carries the same
    // five values.
    addBuildInfo(crashEvent);

    info.setCapture(crashEvent);
    log.logMessage('d', "handle crashEvent=%s", crashEvent);
    return ProcessResult.Processed;
  }

  /**
   * A null map yields an empty list; entries follow the map's iteration order, and the state is
   * the Thread.State constant name, for example RUNNABLE.
   */
  public final Collection<ThreadInfo> collectThreads(
      @Nullable Map<Thread, StackTraceElement[]> stackTraces) {
    ArrayList<ThreadInfo> result = new ArrayList<>();
    if (stackTraces != null) {
      for (Map.Entry<Thread, StackTraceElement[]> entry : stackTraces.entrySet()) {
        Thread thread = entry.getKey();
        String stackTrace = StackTraceFormatter.stackTraceToString(entry.getValue());
        result.add(new ThreadInfo(thread.getName(), thread.getState().name(), stackTrace));
      }
    }
    return result;
  }

  public final void addBuildInfo(CrashEvent crashEvent) {
    crashEvent.addField("uuid", uuid);
    crashEvent.addField("glassboxTaskVersion", taskVersion);
    crashEvent.addField("versionName", versionName);
    crashEvent.addField("enableR8", enableR8);
    crashEvent.addField("enableR8FullMode", enableR8FullMode);
  }

  public static class ThreadInfo {
    public final String threadName;
    public final String stackTrace;
    public final String state;

    /**
     * The argument order is name, state, trace, which differs from the field order; collectThreads
     * passes them in that order.
     */
    public ThreadInfo(String threadName, String state, String stackTrace) {
      this.threadName = threadName;
      this.stackTrace = stackTrace;
      this.state = state;
    }

    public String getThreadName() {
      return threadName;
    }

    public String getStackTrace() {
      return stackTrace;
    }

    public String getState() {
      return state;
    }
  }
}
