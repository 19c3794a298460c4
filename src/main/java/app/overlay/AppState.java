package app.overlay;

import android.app.Activity;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import app.telemetry.FragmentInfo;
import app.window.ActivityViewSource;

/**
 * The activity state of the application: the current activity, its fragments and whether the
 * application is in the background. The activity lifecycle callbacks keep it up to date.
 */
public class AppState implements ViewState {

    public WeakReference<Activity> activityRef = new WeakReference<>(null);
    public final List<FragmentInfo> fragments = new ArrayList<>();
    public volatile boolean inBackground = true;
    /** The UI plug-in hosts (pods) of the app's activities, as a plug-in registers them. */
    public final List<ActivityViewSource> viewSources = new CopyOnWriteArrayList<>();
    /** True while the session is paused (Agent.pauseSession); EventProcessor then lets only crashes through. */
    public volatile boolean paused;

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

    public List<ActivityViewSource> getElements() {
        return viewSources;
    }

    public List<ActivityViewSource> getActivityViewSources() {
        return viewSources;
    }

    public List<ActivityViewSource> getPods() {
        return viewSources;
    }

    /** The root view of the current activity's window, or null. */
    public View getRootView() {
        Activity activity = getActivity();
        return activity == null || activity.getWindow() == null ? null : activity.getWindow().peekDecorView();
    }

    /** The kind of window the root view is: the tracked windows are the activities'. */
    public RootWindow.ViewDelegate getWindowType() {
        return RootWindow.ViewDelegate.Activity;
    }

    /** True when the current window draws through render nodes (hardware acceleration). */
    public boolean isHardwareAccelerated() {
        View root = getRootView();
        return root != null && root.isHardwareAccelerated();
    }

    public boolean isPaused() {
        return paused;
    }

    /** The screen shown now: the current activity, and whether its fragments are known. */
    public Screen getCurrentScreen() {
        return new Screen(getActivityName(), !fragments.isEmpty(), getActivity());
    }

    public Screen getScreenState() {
        return getCurrentScreen();
    }

    public static class Screen {
        public final String name;
        public final boolean fragmentResolved;
        public final WeakReference<Activity> activity;

        public Screen(String name, boolean fragmentResolved, Activity activity) {
            this.name = name;
            this.fragmentResolved = fragmentResolved;
            this.activity = new WeakReference<>(activity);
        }

        public String getName() {
            return name;
        }

        public boolean isFragmentResolved() {
            return fragmentResolved;
        }

        /** The view that has the focus in the current activity, or null. */
        public View getFocusedView() {
            Activity current = activity.get();
            return current == null ? null : current.getCurrentFocus();
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Screen && Objects.equals(name, ((Screen) o).name);
        }

        @Override
        public int hashCode() {
            return name == null ? 0 : name.hashCode();
        }
    }
}
