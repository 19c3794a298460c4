package app.tasks;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Background work manager worker.
 */
// this is implicity used by WM framework.
public class BackgroundWorker extends Worker {

    /**
     * Constructor called by the work manager framework.
     */
    public BackgroundWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Returns success at once without doing any work, so WorkManager marks the request finished
     * and does not retry it.
     */
    @Override
    public Result doWork() {
        return Result.success();
    }
}
