package app.report;

import android.content.Context;

/**
 * Runs report requests in the report job process; the event queue only keeps it.
 */
public class SessionService {

    public final Context context;

    public SessionService(Context context) {
        this.context = context;
    }
}
