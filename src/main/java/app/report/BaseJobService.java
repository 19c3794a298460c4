package app.report;

import android.app.Service;

import androidx.core.app.JobIntentService;

import agent.core.JobRequestHandler;

/**
 * The report job service's base: the work the system hands it goes to the request handler
 * (requestHandler), created and initialised with the service.
 */
public abstract class BaseJobService extends JobIntentService {

    public final Class<? extends Service> serviceClass;
    public JobRequestHandler requestHandler;

    public BaseJobService(Class<? extends Service> serviceClass) {
        this.serviceClass = serviceClass;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        requestHandler = new JobRequestHandler(this);
        requestHandler.init();
    }
}
