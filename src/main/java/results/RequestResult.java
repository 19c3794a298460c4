package results;

/**
 * The outcome of a report request: how many of its events were sent (from the start), their
 * bytes and how long it took.
 */
public class RequestResult {

    public static final RequestResult FAILED = new RequestResult(false);

    public final boolean success;
    public final int completedEvents;
    public final int size;
    public final int duration;
    public boolean securityBreach;
    public String customData;

    public RequestResult(boolean success) {
        this(success, 0, 0, 0);
    }

    public RequestResult(boolean success, int completedEvents, int size, int duration) {
        this.success = success;
        this.completedEvents = completedEvents;
        this.size = size;
        this.duration = duration;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isSecurityBreach() {
        return securityBreach;
    }

    public int getCompletedEvents() {
        return completedEvents;
    }

    public int getDuration() {
        return duration;
    }

    public int getSize() {
        return size;
    }

    public String getCustomData() {
        return customData;
    }
}
