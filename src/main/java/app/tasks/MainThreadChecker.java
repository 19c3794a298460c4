package app.tasks;

import android.os.Looper;

/**
 * Class used to verify running on main thread.
 */
public class MainThreadChecker implements UiExecutor.ThreadChecker {

    @Override
    public boolean isOnUiThread() {
        // myLooper() is null on threads without a looper, so such threads count as not the UI
        // thread.
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
