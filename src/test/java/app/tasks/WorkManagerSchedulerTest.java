/*
 * Initialises WorkManager through WorkerExample, counts the work tagged with the BackgroundWorker
 * class name, enqueues through WorkManagerScheduler, and expects exactly one more tagged entry,
 * with every listed entry SUCCEEDED.
 */
package app.tasks;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import tasks.WorkerExample;

import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class WorkManagerSchedulerTest {

    @Test
    public void enqueuedWorkerSucceeds() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WorkManager workManager = WorkerExample.initWorkManager(context);
        // Counting before enqueueing keeps the check valid even when earlier work with the same
        // tag is still recorded.
        int before = workManager.getWorkInfosByTag(BackgroundWorker.class.getName()).get().size();
        new WorkManagerScheduler(context).enqueue();
        List<WorkInfo> infos = WorkerExample.awaitWork(workManager);
        assertEquals(before + 1, infos.size());
        for (WorkInfo info : infos) {
            assertEquals(WorkInfo.State.SUCCEEDED, info.getState());
        }
    }
}
