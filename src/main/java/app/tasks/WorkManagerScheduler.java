/*
 * Enqueues one-time background work through Android WorkManager, using a manager obtained once in
 * the constructor from the application context. If obtaining it throws, the field stays null and
 * enqueue does nothing.
 */
package app.tasks;

import android.content.Context;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import logging.Logger;
import logging.LoggerFactory;

public class WorkManagerScheduler implements WorkScheduler{


    /** Default logger instance. */
    public final static Logger LOG = LoggerFactory.getLogger(WorkManagerScheduler.class);

    /** Android work manager instance. */
    public WorkManager workManager;

    /**
     * Default constructor.
     * @param context context to instantiate the work manager instance with.
     */
    public WorkManagerScheduler(Context context){

        // Catching Throwable means construction itself never fails here.
        try {
            this.workManager = WorkManager.getInstance(context.getApplicationContext());
        } catch (Throwable e) {
            LOG.logException('s', "error initializing work manager", e);
        }

    }

    @Override
    public void enqueue() {
        // The field is read once into a local, so the null check and the enqueue use the same
        // reference.
        WorkManager manager = this.workManager;

        if (manager != null) {
            OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(BackgroundWorker.class)
                    .addTag("GlassboxWorkTag")
                    .build();

            manager.enqueue(workRequest);
        }
    }
}
