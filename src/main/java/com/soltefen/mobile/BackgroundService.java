package com.soltefen.mobile;

import android.app.IntentService;
import android.content.Intent;

import agent.core.JobRequestHandler;
import agent.core.SessionIntentService;

/**
 * The IntentService base of the report service: each Intent goes through the processor to the
 * same request handling as the report job (AgentJob).
 */
public abstract class BackgroundService extends IntentService {

    public interface Processor {
        void process(Intent intent);
    }

    public Processor processor;

    public BackgroundService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        JobRequestHandler handler = new JobRequestHandler(this);
        handler.init();
        processor = intent -> handler.handleRequest(SessionIntentService.bundleToMap(intent.getExtras()));
    }
}
