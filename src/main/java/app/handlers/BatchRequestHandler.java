package app.handlers;

import android.content.Context;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

import app.events.BaseEvent;
import app.events.Event;
import app.network.ResponseListener;
import app.report.EventManager;
import app.report.HttpUploadClient;
import app.report.ServiceRequest;
import app.report.SessionService;
import config.ChallengeKeySource;
import config.SessionConfigManager;
import logging.Logger;
import logging.LoggerFactory;
import results.RequestResult;

/**
 * Uploads a request's events in order to the report server of the agent metadata; the first event
 * that can't be sent stops the upload. The sink stores the events left unsent, unless it is a
 * batch sink, whose events came from the store.
 */
public class BatchRequestHandler<E extends BaseEvent> implements AsyncRequestHandler {

    public static final Logger LOG = LoggerFactory.getLogger(BatchRequestHandler.class);

    public final Context context;
    public final EventManager.RequestData requestData;
    public final BatchSink<E> sink;
    public final ResponseListener listener;

    public interface BatchSink<E> {
        boolean isBatchEnabled();

        void saveAll(Iterable<E> items);
    }

    public BatchRequestHandler(Context context, EventManager.RequestData requestData, BatchSink<E> sink) {
        this.context = context;
        this.requestData = requestData;
        this.sink = sink;
        this.listener = (status, body) -> SessionService.storeResponse(context, status, body);
    }

    @SuppressWarnings("unchecked")
    @Override
    public RequestResult handle(ServiceRequest request) {
        long start = SystemClock.elapsedRealtime();
        List<E> items = request.getItems();
        HttpUploadClient client = new HttpUploadClient(requestData,
                new ChallengeKeySource(SessionConfigManager.createCurrentConfig(), context, requestData));
        int sent = 0;
        int size = 0;
        for (E item : items) {
            // an event that could not be read back is dropped
            if (item != null && !item.send(client, listener)) {
                break;
            }
            sent++;
            size += item != null ? item.getSize() : 0;
        }
        List<E> unsent = new ArrayList<>(items.subList(sent, items.size()));
        if (!unsent.isEmpty() && !sink.isBatchEnabled()) {
            LOG.log('d', "storing %d unsent events", unsent.size());
            sink.saveAll(unsent);
        }
        return new RequestResult(unsent.isEmpty(), sent, size, (int) (SystemClock.elapsedRealtime() - start));
    }

    @Override
    public void send(List<Event> events) {
        handle(new ServiceRequest<>(0, events));
    }
}
