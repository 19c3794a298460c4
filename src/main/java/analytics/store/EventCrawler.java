/*
 * Runs one pass over stored events, session by session, handing each session's events to a
 * CrawlCoordinator and deleting the sessions it accepts. run wraps crawl, so any Throwable is
 * logged and reported through onCrawlFailed. The pass stops when the coordinator declines to
 * continue, when a delete fails, or when sessions run out.
 */
package analytics.store;

import android.content.Context;

import java.util.Collection;

/**
 * Crawls the event records stored in the database, session by session.
 */
public class EventCrawler implements Runnable {

    public static final logging.Logger LOG = logging.LoggerFactory.getLogger(EventCrawler.class);
    public final CrawlCoordinator<app.events.Event> coordinator;
    public final Context context;
    /**
     * Stays null until crawl creates one through EventStoreFactory, unless it is set beforehand;
     * once set, later crawls and clearDatabase reuse it.
     */
    public EventDatabase database;

    public EventCrawler(CrawlCoordinator<app.events.Event> coordinator, Context context) {
        this.coordinator = coordinator;
        this.context = context;
    }

    @Override
    public void run() {
        try {
            crawl();
        } catch (Throwable t) {
            LOG.logException('e', "Crawling task failed", t);
            coordinator.onCrawlFailed();
        }
    }

    public final void crawl() {
        if (database == null) {
            LOG.log('d', "create database instance");
            database = new EventStoreFactory(context).createStore();
        }
        if (database.isEmpty()) {
            LOG.log('d', "No events stored in the db. aborting.");
            return;
        }

        final Iterable<String> sessionIds = database.getSessionIds();
        if (sessionIds == null || !sessionIds.iterator().hasNext()) {
            LOG.log('d', "No events in database...");
            return;
        }
        LOG.log('i', "Detected records in the db, proceeding with fetching database records");
        for (String sessionId : sessionIds) {
            final Collection<app.events.Event> events = database.getEvents(sessionId);
            // A session with null events is skipped without asking shouldContinue; an empty
            // collection is still passed to the coordinator.
            if (events == null) {
                LOG.log('w', "no events for session %s in db", sessionId);
                continue;
            }

            boolean accepted = false;
            try {
                accepted = coordinator.acceptChunk(events);
                if (!accepted) {
                    LOG.log('w', "coordinator did not accept data chunk number %d", 1);
                }
            } catch (Exception e) {
                // An exception here leaves accepted false, so the session is kept rather than
                // deleted.
                LOG.logException('e', "Coordinator raised exception on datachunck %s", e, events);
            }

            // A chunk the coordinator did not take stays stored for a later crawl.
            if (accepted && !database.deleteSession(sessionId)) {
                // After a failed delete, the whole store is cleared and the pass ends; the result
                // of clear is not checked.
                LOG.log('w', "Failed deleting session %s", sessionId);
                clearDatabase();
                break;
            }

            boolean shouldContinue;
            try {
                shouldContinue = coordinator.shouldContinue();
            } catch (Exception e) {
                LOG.logException('e', "coordinator threw exception when asked if crawling should continue, aborting task", e);
                // A coordinator that throws is treated as a request to stop.
                shouldContinue = false;
            }
            if (!shouldContinue) {
                break;
            }
        }
    }

    public final void clearDatabase() {
        if (database != null) {
            database.clear();
        }
    }
}
