package app.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.events2.EventData;
import app.events2.EventDispatcher.EventType;
import app.monitor2.PageTimers;
import app.monitor2.ScreenTracker;
import app.telemetry.FragmentInfo;
import errors.EventFilterException;

/**
 * The rules the capture jobs rest on: fragment exclusion, repeated crashes, page timers.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureRulesTest {

    final List<CaptureFixture> fixtures = new ArrayList<>();

    CaptureFixture capture(Object... meta) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < meta.length; i += 2) {
            map.put((String) meta[i], meta[i + 1]);
        }
        CaptureFixture fixture = new CaptureFixture(map);
        fixtures.add(fixture);
        return fixture;
    }

    @After
    public void close() {
        for (CaptureFixture fixture : fixtures) {
            fixture.close();
        }
    }

    @Test
    public void fragmentsExcludeScreensByFirstOrAnyNameAndAFilterStopsTheRest() {
        ScreenTracker firstOnly = capture("screensToExclude", Arrays.asList("Cart")).screenTracker;
        ScreenTracker any = capture("screensToExclude", Arrays.asList("Cart"), "useMultipleFragmentsForExclusion", true).screenTracker;
        List<FragmentInfo> fragments = Arrays.asList(new FragmentInfo("Menu"), new FragmentInfo("Cart"));
        ScreenTracker.ScreenNamesState state = new ScreenTracker.ScreenNamesState(null, fragments, "Main");
        assertFalse(firstOnly.shouldExclude(state));
        assertTrue(any.shouldExclude(state));
        assertTrue(firstOnly.shouldExclude(new ScreenTracker.ScreenNamesState(null, fragments.subList(1, 2), "Main")));

        CaptureFixture filtered = fixtures.get(0);
        filtered.adapter.fragmentDispatcher.listeners.clear();
        filtered.adapter.addListener(new FragmentListener() {
            @Override
            public void onResumed(String tag, EventData data) {
                throw new EventFilterException("filtered", true);
            }
        });
        filtered.adapter.addListener(filtered.adapter);
        filtered.adapter.fragmentDispatcher.notifyResumed(new EventData(Activity.class, "Cart", "Main", null, null));
        assertTrue(filtered.appState.getFragments().isEmpty());
    }

    @Test
    public void theSameCrashTwiceIsReportedAndHandedOnOnce() {
        CaptureFixture capture = capture();
        List<Throwable> previous = new ArrayList<>();
        CrashExceptionHandler crashes = new CrashExceptionHandler(new CrashReportBuilder(capture.bus));
        crashes.previousHandler = (thread, error) -> previous.add(error);
        RuntimeException crash = new RuntimeException("once");
        crashes.uncaughtException(Thread.currentThread(), crash);
        crashes.uncaughtException(Thread.currentThread(), crash);
        crashes.uncaughtException(Thread.currentThread(), new RuntimeException("other"));
        assertEquals(2, capture.events(EventType.Error).size());
        assertEquals(2, previous.size());
    }

    @Test
    public void pageTimersRunFromLoadToUnload() {
        CaptureFixture capture = capture();
        Robolectric.buildActivity(Activity.class).setup().pause().stop();
        PageTimers activity = (PageTimers) capture.events(EventType.PageUnload).get(0).properties.get("PageUnloadMetrics");
        assertFalse(activity.getPrimaryTimer().running || activity.getSecondaryTimer().running);
        assertNull(capture.events(EventType.PageUnload).get(0).properties.get("PageUnloadFragmentsMetrics"));

        capture.pageTracker.onScreenUnload("Never");
        capture.pageTracker.onScreenLoaded("Late");
        capture.pageTracker.onScreenUnload("Late");
        assertEquals(2, capture.events(EventType.PageUnload).size());
        PageTimers late = (PageTimers) capture.events(EventType.PageUnload).get(1).properties.get("PageUnloadMetrics");
        assertEquals(0, late.getPrimaryTimer().getElapsed());
        capture.pageTracker.stop();
        capture.pageTracker.onScreenLoadBegin("After");
        capture.pageTracker.onScreenUnload("After");
        assertEquals(2, capture.events(EventType.PageUnload).size());
    }

    static class FragmentListener implements FragmentEventListener {
        public void onCreated(String tag) {
        }

        public void onStarted(String tag) {
        }

        public void onPaused(String tag, EventData data) {
        }

        public void onResumed(String tag, EventData data) {
        }

        public void onDestroyed(String tag, EventData data) {
        }
    }
}
