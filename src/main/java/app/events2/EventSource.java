/*
 * Declares the queue operations: adding events, pulling a batch one by one or in bulk, reporting
 * the dispatch result, and a final flush on termination; as a ConfigSource it also takes
 * configuration.
 */
package app.events2;

import android.util.Pair;

import app.events.BaseEvent;
import app.events.EventInfo;

import java.util.List;

import config.ConfigSource;

public interface EventSource extends ConfigSource {

    Pair<String, List<Integer>> nextEventsBulk();

    Pair<String, List<Integer>> getPendingBatch();

    List<? extends BaseEvent> nextEvents();

    boolean supportsDb();

    void addEvent(EventInfo event);

    void updateResultForDispatch(boolean dispatchSuccess, int sizeDispatchedOnSuccess, int dataSentKb);

    void onApplicationTerminate(EventInfo shutdownEvent);
}
