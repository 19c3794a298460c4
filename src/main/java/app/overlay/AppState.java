package app.overlay;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.telemetry.FragmentInfo;

/**
 * The activity state of the application: the current activity, its fragments and whether the
 * application is in the background. The activity lifecycle callbacks keep it up to date.
 */
public class AppState implements ViewState {

    public WeakReference<Activity> activityRef = new WeakReference<>(null);
    public final List<FragmentInfo> fragments = new ArrayList<>();
    public volatile boolean inBackground = true;

    public Activity getActivity() {
        return activityRef.get();
    }

    public String getActivityName() {
        Activity activity = getActivity();
        return activity == null ? null : activity.getClass().getSimpleName();
    }

    public List<FragmentInfo> getFragments() {
        return fragments;
    }

    public boolean isInBackground() {
        return inBackground;
    }

    @Override
    public ViewDelegate getState() {
        return inBackground ? ViewDelegate.Background : ViewDelegate.Foreground;
    }
}
