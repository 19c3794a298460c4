package app.report;

import java.util.ArrayList;
import java.util.List;

/**
 * A report request as the job side handles it: its action id (0 events, 1 stored event ids, 5
 * in-process events) and its events.
 */
public class ServiceRequest<T> {

    /**
     * The in-process hand-over of id 5's events; raw, as ReportService writes events of any
     * BaseEvent type and JobRequestHandler reads them back.
     */
    @SuppressWarnings("rawtypes")
    public static volatile List pendingItems;

    public final int actionId;
    public final List<T> items;

    public ServiceRequest(int actionId) {
        this(actionId, new ArrayList<>());
    }

    public ServiceRequest(int actionId, List<T> items) {
        this.actionId = actionId;
        this.items = items;
    }

    public int getActionId() {
        return actionId;
    }

    public List<T> getItems() {
        return items;
    }
}
