package app.events;

import java.util.ArrayList;
import java.util.List;

import app.telemetry.FragmentInfo;

/**
 * Per-event pipeline state handed to every stage: the fragments shown when the event was taken.
 */
public class ViewSegmentTracker {

    public final List<FragmentInfo> fragments = new ArrayList<>();

    public void collectFromFragments(List<FragmentInfo> shown) {
        if (shown != null) {
            fragments.addAll(shown);
        }
    }
}
