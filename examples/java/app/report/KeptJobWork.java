package app.report;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.util.ArrayList;
import java.util.List;

/**
 * The Android system's part of enqueued job work: Robolectric's JobScheduler keeps the job but
 * drops its work items; this shadow also keeps each work Intent, for the caller to hand to the
 * job service.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class KeptJobWork extends ShadowJobScheduler.ShadowJobSchedulerImpl {

    public static final List<Intent> WORK = new ArrayList<>();

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem work) {
        synchronized (WORK) {
            WORK.add(work.getIntent());
        }
        return super.enqueue(job, work);
    }

    /** The work enqueued since the last call. */
    public static List<Intent> take() {
        synchronized (WORK) {
            List<Intent> taken = new ArrayList<>(WORK);
            WORK.clear();
            return taken;
        }
    }
}
