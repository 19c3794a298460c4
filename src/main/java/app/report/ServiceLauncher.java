/*
 * Launches requests as JobIntentService work. createRequest builds an Intent addressed to
 * serviceClass and wraps it in IntentArgs, callers fill extras through the LaunchArgs setters, and
 * send enqueues that Intent. Because getTransport returns the wrapped Intent itself, extras put
 * after createRequest travel with the enqueued work.
 */
package app.report;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import java.util.ArrayList;

import androidx.core.app.JobIntentService;

/**
 * Hands each request to JobIntentService as work for serviceClass, carried by an Intent.
 */
public class ServiceLauncher implements PluginApi.Launcher<Intent> {

    public final Class<? extends Service> serviceClass;

    public ServiceLauncher(Class<? extends Service> serviceClass) {
        this.serviceClass = serviceClass;
    }

    @Override
    public void send(Context context, PluginApi.LaunchArgs<Intent> request) {
        // 4859 is the job id used for the enqueued work
        JobIntentService.enqueueWork(context, serviceClass, 4859, request.getTransport());
    }

    @Override
    public PluginApi.LaunchArgs<Intent> createRequest(Context context) {
        return new IntentArgs(new Intent(context, serviceClass));
    }

    public static class IntentArgs implements PluginApi.LaunchArgs<Intent> {

        /**
         * Each put method writes straight into this Intent as an extra under the given key.
         */
        public final Intent intent;

        public IntentArgs(Intent intent) {
            this.intent = intent;
        }

        @Override
        public void putInt(String key, int i) {
            intent.putExtra(key, i);
        }

        @Override
        public void putString(String key, String value) {
            intent.putExtra(key,value);
        }

        @Override
        public void putParcelableList(String key, ArrayList<Parcelable> extraList) {
            intent.putParcelableArrayListExtra(key,extraList);
        }

        @Override
        public void putIntegerList(String key, ArrayList<Integer> integerList) {
            intent.putIntegerArrayListExtra(key,integerList);
        }

        @Override
        public void putParcelable(String key, Parcelable parcelable) {
            intent.putExtra(key,parcelable);
        }

        @Override
        public Intent getTransport() {
            return intent;
        }
    }
}
