/*
 * Runs as an Android service that hands each incoming intent to the inherited processor and, when
 * bound, returns a local binder with no members of its own.
 */
package com.soltefen.mobile;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import logging.Logger;
import logging.LoggerFactory;

/**
 * Service used for background operations.
 */
public final class SoltefenService extends BackgroundService {

    public static final Logger logger = LoggerFactory.getLogger(SoltefenService.class);


    public IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {

    }

    public SoltefenService() {
        // Android creates services through this no-argument constructor, which supplies a fixed
        // name to the superclass.
        this("Soltefen.BackgroundWorker.Thread");
    }

    public SoltefenService(String name) {
        super(name);
        logger.log('d',"SoltefenService");
    }

    @Override
    public void onHandleIntent(Intent intent) {
        // The processor field comes from the superclass.
        processor.process(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        logger.log('d',"onBind");
        //dummy
        return binder;
    }

    @Override
    public void onCreate() {
        // The superclass's creation steps run first.
        super.onCreate();
        logger.log('d',"onCreate");
    }
}
