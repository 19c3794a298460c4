package app.monitor;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import app.events2.EventData;
import app.events2.EventDispatcher;
import app.events2.EventRouter;
import app.input.ErrorReporter;
import app.monitor2.AppBackgroundTracker;
import app.monitor2.PageTracker;
import app.monitor2.ReferrerTracker;
import app.monitor2.ScreenTracker;
import app.overlay.AppState;
import app.report.ConfigSource;
import app.report.PluginApi;
import app.tasks.ScheduledTaskManager;
import app.telemetry.DeviceInfo;

/**
 * The capture parts joined as the composition root joins them, with every bus event recorded.
 */
public class CaptureFixture {

    public final Application application = RuntimeEnvironment.getApplication();
    public final EventRouter bus = new EventRouter();
    public final List<EventData> events = Collections.synchronizedList(new ArrayList<EventData>());
    public final AppState appState = new AppState();
    public final ScheduledTaskManager tasks = new ScheduledTaskManager();
    public final WeakCallbackHolder screenCallbacks = new WeakCallbackHolder();
    public final PageTracker pageTracker = new PageTracker(bus);
    public final ScreenTracker screenTracker;
    public final DeviceInfo deviceInfo = new DeviceInfo();
    public final ReferrerTracker referrerTracker = new ReferrerTracker(deviceInfo);
    public final AppBackgroundTracker backgroundTracker = new AppBackgroundTracker(bus);
    public final ActivityLifecycleAdapter adapter = new ActivityLifecycleAdapter(appState, bus, new ErrorReporter(), true, true);

    public CaptureFixture(Map<String, Object> meta) {
        for (EventDispatcher.EventType type : EventDispatcher.EventType.allTypes()) {
            bus.registerCallback(type, events::add);
        }
        screenCallbacks.setCallback(pageTracker);
        screenTracker = new ScreenTracker(bus, appState, tasks, false, metaConfig(meta), screenCallbacks);
        adapter.addListener(pageTracker);
        adapter.addListener(screenTracker);
        adapter.addListener(referrerTracker);
        adapter.addListener(backgroundTracker);
        adapter.install(application);
    }

    public void close() {
        adapter.uninstall(application);
        tasks.close();
    }

    public List<EventData> events(EventDispatcher.EventType type) {
        List<EventData> found = new ArrayList<>();
        synchronized (events) {
            for (EventData event : events) {
                if (event.getEventType() == type) {
                    found.add(event);
                }
            }
        }
        return found;
    }

    /** The startup metadata (ServiceMetaConfig's part) as a map. */
    public static ConfigSource metaConfig(final Map<String, Object> meta) {
        return new ConfigSource() {
            public String getProcessName() {
                return null;
            }

            public PluginApi.Launcher<?> getLauncher() {
                return null;
            }

            @SuppressWarnings("unchecked")
            public <T> T getMetaValue(String key) {
                return (T) meta.get(key);
            }

            @SuppressWarnings("unchecked")
            public <T> T getMetaValueOrDefault(String key, T defaultValue) {
                return meta.containsKey(key) ? (T) meta.get(key) : defaultValue;
            }

            public boolean isOtherProcess() {
                return false;
            }

            public <T> void putMetaValue(String key, T value) {
                meta.put(key, value);
            }
        };
    }
}
