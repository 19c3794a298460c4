package tasks;

import android.content.Context;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.tasks.BackgroundWorker;
import app.tasks.WorkManagerScheduler;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Enqueues BackgroundWorker through WorkManagerScheduler on a real WorkManager and prints how the request ended. */
@RunWith(RobolectricTestRunner.class)
public class WorkerExample {

    /** The host app's part: WorkManager initialized once with its default configuration. */
    public static WorkManager initWorkManager(Context context) {
        if (!WorkManager.isInitialized()) {
            WorkManager.initialize(context, new Configuration.Builder().build());
        }
        return WorkManager.getInstance(context);
    }

    /** The BackgroundWorker requests (by its class-name tag), once none is waiting or running (at most 10 s). */
    public static List<WorkInfo> awaitWork(WorkManager workManager) throws Exception {
        List<WorkInfo> infos = workManager.getWorkInfosByTag(BackgroundWorker.class.getName()).get();
        for (int i = 0; i < 100 && infos.stream().anyMatch(info -> !info.getState().isFinished()); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            infos = workManager.getWorkInfosByTag(BackgroundWorker.class.getName()).get();
        }
        return infos;
    }

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WorkManager workManager = initWorkManager(context);
        new WorkManagerScheduler(context).enqueue();
        for (WorkInfo info : awaitWork(workManager)) {
            System.out.println("work " + info.getId() + " tags " + info.getTags() + " -> " + info.getState());
        }
    }
}
