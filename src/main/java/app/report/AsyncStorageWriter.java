/*
 * Carries report requests inside the process. createRequest gives a MapArgs over a fresh HashMap,
 * and its put methods store each extra under its key as the object itself. send passes that map to
 * JobRequestHandler.handleRequest on one shared background thread. The handler is built lazily on
 * that thread with the application context and is initialised once before its first request.
 */
package app.report;

import android.content.Context;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import agent.core.JobRequestHandler;

/**
 * The in-process transport: a request's extras stay a map and are handled by the report request
 * handler on a background thread of this process, with no job service between (id 5's events
 * travel in ServiceRequest.pendingItems).
 */
public class AsyncStorageWriter implements PluginApi.Launcher<Map<String, Object>> {

    /**
     * Static, so every instance shares one thread and requests run one after another in the order
     * send queued them.
     */
    public static final ExecutorService EXECUTOR =
            Executors.newSingleThreadExecutor(r -> new Thread(r, "AsyncStorageWriter"));

    public JobRequestHandler handler;

    @Override
    public PluginApi.LaunchArgs<Map<String, Object>> createRequest(Context context) {
        return new MapArgs(new HashMap<>());
    }

    @Override
    public void send(Context context, PluginApi.LaunchArgs<Map<String, Object>> request) {
        Map<String, Object> map = request.getTransport();
        // The handler is looked up inside the task, so its creation and init run on the executor
        // thread, not the caller's.
        EXECUTOR.execute(() -> handler(context).handleRequest(map));
    }

    public synchronized JobRequestHandler handler(Context context) {
        // Checked under the instance lock so only one handler is created and init runs once, even
        // when called from several threads.
        if (handler == null) {
            handler = new JobRequestHandler(context.getApplicationContext());
            handler.init();
        }
        return handler;
    }

    public static class MapArgs implements PluginApi.LaunchArgs<Map<String, Object>> {

        public final Map<String, Object> map;

        public MapArgs(Map<String, Object> map) {
            this.map = map;
        }

        @Override
        public void putString(String key, String value) {
            map.put(key, value);
        }

        @Override
        public void putInt(String key, int value) {
            map.put(key, value);
        }

        @Override
        public void putIntegerList(String key, ArrayList<Integer> value) {
            map.put(key, value);
        }

        @Override
        public void putParcelableList(String key, ArrayList<Parcelable> events) {
            map.put(key, events);
        }

        @Override
        public void putParcelable(String key, Parcelable value) {
            map.put(key, value);
        }

        @Override
        public Map<String, Object> getTransport() {
            return map;
        }
    }
}
