package agent.core;

import android.content.Intent;

import java.util.Map;

import app.report.BaseJobService;
import logging.Logger;
import logging.LoggerFactory;

public final class AgentJob extends BaseJobService {

    public static final Logger LOG = LoggerFactory.getLogger(AgentJob.class);

    public AgentJob() {
        super(AgentJob.class);
        // Passes its own class to the base service constructor.
        LOG.log('d', "AcmeJob");
    }


    @Override
    public void onHandleWork(Intent intent) {
        LOG.log('d', "onHandleWork=%s",intent);
        try {
            // Extras become a map before they reach requestHandler. Any failure, including a null
            // intent, is logged and that work item is dropped.
            final Map<String, Object> bundleMap = SessionIntentService.bundleToMap(intent.getExtras());
            requestHandler.handleRequest(bundleMap);
        } catch (Throwable e) {
            LOG.logException('e', "Failed converting bundle to map", e);
        }
    }
}
