/*
 * Background loader that waits for GoogleApi instances to release it. loadInBackground counts the
 * apis whose isReadyFor accepts this loader, then waits up to five seconds for that many permits.
 * Each onRelease adds one permit, and onReset drains any leftover permits and cancels the load.
 * The load result is always null.
 */
package app.signin;

import android.content.Context;
import android.util.Log;

import api.GoogleApi;
import apiimpl.ReleaseListener;
import encoded.strings.StringDecoder;
import loader.AsyncLoader;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public final class SemaphoreLoader extends AsyncLoader implements ReleaseListener {
    private final Set apis;
    private final Semaphore permits = new Semaphore(0);

    public SemaphoreLoader(Context context, Set apis) {
        super(context);
        this.apis = apis;
    }

    @Override
    public final Object loadInBackground() {
        int count = 0;
        Iterator iterator = this.apis.iterator();

        while(iterator.hasNext()) {
            GoogleApi api = (GoogleApi)iterator.next();
            if (api.isReadyFor(this)) {
                ++count;
            }
        }

        try {
            // The boolean result is ignored, so a timeout ends the wait without an error; with a
            // count of zero the call returns at once.
            this.permits.tryAcquire(count, 5L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Log.i(StringDecoder.decode("JkwZ"), StringDecoder.decode("Jkwj"), e);
            // Restores the interrupt flag that was cleared when the exception was thrown, so
            // callers further up can still see it.
            Thread.currentThread().interrupt();
        }

        return null;
    }

    @Override
    public final void onRelease() {
        this.permits.release();
    }

    @Override
    protected final void onReset() {
        this.permits.drainPermits();
        this.cancelLoad();
    }
}
