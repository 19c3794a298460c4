/*
 * Dispatches each incoming request to a handler chosen by its action id, in a fixed map built by
 * create. Ids 0 and 5 share one sink with batching off, and id 1 has its own sink with batching
 * on; these are the same numbers that ReportService puts under "Request". Each sink saves items
 * through a store it creates from EventStoreFactory.
 */
package app.report;

import android.content.Context;

import app.events.Event;
import app.handlers.AsyncRequestHandler;
import app.handlers.BatchRequestHandler;
import app.handlers.RequestHandler;
import results.RequestResult;
import logging.Logger;
import logging.LoggerFactory;
import analytics.store.EventStoreFactory;

import java.util.HashMap;
import java.util.Map;

public class RequestRouterImpl implements ItemProvider {

    public static final Logger LOGGER = LoggerFactory.getLogger(RequestRouterImpl.class);
    public final Map<Integer, RequestHandler> handlers;

    public RequestRouterImpl(Map<Integer, RequestHandler> handlers) {
        this.handlers = handlers;
    }

    public static RequestRouterImpl create(Context context, EventManager.RequestData agent) {
        Map<Integer, RequestHandler> result = new HashMap<>();
        LOGGER.log('d', "populate request handlers map");
        // One sink instance serves both 0 and 5, so the RPC and non-RPC batch paths save their
        // items the same way.
        BatchSinkHandler sinkHandler = new BatchSinkHandler(context, false);
        result.put(0, new BatchRequestHandler<>(context, agent, sinkHandler));
        result.put(5, new BatchRequestHandler<>(context, agent, sinkHandler));
        result.put(1, new BatchRequestHandler<>(context, agent, new BatchSinkHandler(context, true)));
        return new RequestRouterImpl(result);
    }

    @Override
    public RequestResult handle(ServiceRequest request) {
        // An id with no handler is logged and answered with RequestResult(false) rather than an
        // exception.
        RequestHandler requestHandler = getHandler(request.getActionId());
        if (requestHandler != null) {
            return requestHandler.handle(request);
        }
        LOGGER.log('w', "No handler for request handler %s", request.getActionId());
        return new RequestResult(false);
    }

    @Override
    public AsyncRequestHandler getAsyncHandler(int actionId) {
        // Returns null both when the id is unknown and when its handler is not an
        // AsyncRequestHandler.
        RequestHandler handler = getHandler(actionId);
        if (handler instanceof AsyncRequestHandler) {
            return (AsyncRequestHandler) handler;
        }
        return null;
    }

    public RequestHandler getHandler(int actionId) {
        return handlers.get(actionId);
    }

    public static class BatchSinkHandler implements BatchRequestHandler.BatchSink<Event> {
        public final Context context;
        public final boolean batch;

        public BatchSinkHandler(Context context, boolean batch) {
            this.context = context;
            this.batch = batch;
        }

        @Override
        public boolean isBatchEnabled() {
            return batch;
        }

        @Override
        public void saveAll(Iterable<Event> items) {
            // A new store is created on every call, and no store is kept between saves.
            new EventStoreFactory(context)
                    .createStore()
                    .saveAll(items);
        }
    }
}
