package app.report;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import app.errors.TaskException;
import app.events.BaseEvent;
import app.events2.EventSource;
import app.tasks.TaskScheduler;
import logging.Logger;
import logging.LoggerFactory;

/**
 * The dispatch loop: every interval it takes the next batch from the event source (its stored
 * event ids where the source keeps a database, a batch that failed again first, else the events),
 * hands it to the report service, and answers the source with the result: success when every
 * event was completed, the completed count and the kilobytes sent. One batch is out at a time.
 */
public class DispatchLoop implements Runnable {

    public static final Logger LOG = LoggerFactory.getLogger(DispatchLoop.class);

    public final EventSource source;
    public final EventManager reportService;
    public final TaskScheduler scheduler;
    public final long intervalMs;
    public final AtomicBoolean inFlight = new AtomicBoolean(false);

    public DispatchLoop(EventSource source, EventManager reportService, TaskScheduler scheduler, long intervalMs) {
        this.source = source;
        this.reportService = reportService;
        this.scheduler = scheduler;
        this.intervalMs = intervalMs;
    }

    public void start() {
        try {
            scheduler.scheduleRepeating(this, TaskScheduler.TaskType.Service, intervalMs, intervalMs);
        } catch (TaskException e) {
            LOG.logException('e', "dispatch loop not started", e);
        }
    }

    public void stop() {
        scheduler.cancelTask(TaskScheduler.TaskType.Service);
    }

    @Override
    public void run() {
        // the report service answers through its receiver, which is there once its thread runs
        if (!reportService.isEnabled() || !inFlight.compareAndSet(false, true)) {
            return;
        }
        int count = 0;
        try {
            if (source.supportsDb()) {
                Pair<String, List<Integer>> batch = source.getPendingBatch();
                if (batch == null) {
                    batch = source.nextEventsBulk();
                }
                count = batch == null ? 0 : batch.second.size();
                if (count > 0) {
                    reportService.requestEvents(new ArrayList<>(batch.second), batch.first, new Result(count));
                }
            } else {
                List<? extends BaseEvent> events = source.nextEvents();
                count = events == null ? 0 : events.size();
                if (count > 0) {
                    reportService.sendBatch(new ArrayList<>(events), new Result(count));
                }
            }
        } catch (RuntimeException e) {
            LOG.logException('e', "dispatch failed", e);
            if (count > 0) {
                source.updateResultForDispatch(false, 0, 0);
            }
            count = 0;
        } finally {
            if (count == 0) {
                inFlight.set(false);
            }
        }
    }

    public class Result implements EventManager.ResultCallback {
        public final int count;

        public Result(int count) {
            this.count = count;
        }

        @Override
        public void onResult(EventManager.ValueLookup result) {
            int completed = Math.min(result.getInt("completedEvents"), count);
            LOG.log('d', "dispatched %d of %d events", completed, count);
            answer(completed == count, completed, result.getInt("size") / 1024);
        }

        @Override
        public void onFailure(Throwable throwable) {
            LOG.log('w', "dispatch failed: %s", throwable.getMessage());
            answer(false, 0, 0);
        }

        public void answer(boolean success, int completed, int kb) {
            try {
                source.updateResultForDispatch(success, completed, kb);
            } finally {
                inFlight.set(false);
            }
        }
    }
}
