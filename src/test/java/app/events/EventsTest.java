/*
 * Checks two pieces of the events package in isolation: that an EventImpl wrapped in
 * ParcelableEvent comes back equal after a write to and read from an Android Parcel, and how
 * EventSynchronizer pairs native and hybrid EventInfo objects when drained. The synchronizer tests
 * build events through info(), which sets the action, sequence and start time the pairing depends
 * on.
 */
package app.events;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.events2.EventAction;
import app.events2.EventType;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    @Test
    public void parcelableEventRoundTrips() {
        EventImpl event = new EventImpl("s1", EventType.domEvent, "{\"a\":1}", new Payload(new byte[]{1, 2, 3}, 3),
                5, null, "enc", 2, "int");
        Parcel parcel = Parcel.obtain();
        new ParcelableEvent(event).writeToParcel(parcel, 0);
        // Rewinds the parcel, so CREATOR reads from the start what writeToParcel wrote; without
        // this the read would begin after the written data.
        parcel.setDataPosition(0);
        Event back = ParcelableEvent.CREATOR.createFromParcel(parcel).getEvent();
        // Beyond equality, the description, snapshot bytes and batch count are each read back to
        // confirm they crossed the parcel.
        assertEquals(event, back);
        assertEquals("{\"a\":1}", back.getDesc());
        assertArrayEquals(new byte[]{1, 2, 3}, back.getSnapshot().getBytes());
        assertEquals(2, back.getNumEventsInBatch());
    }

    EventInfo info(EventAction action, int sequence, long time) {
        EventInfo info = new EventInfo("e", EventType.clickMap);
        info.setActionType(action);
        info.setSequence(sequence);
        info.setStartTime(time);
        return info;
    }

    @Test
    public void synchronizerMergesNativeAndHybridInOrder() {
        EventSynchronizer sync = new EventSynchronizer();
        // Traced inputs: a native tap with sequence 6 at time 100, a native swipe with sequence 2
        // at time 50, and a hybrid tap with sequence 1 at time 120.
        EventInfo nativeTap = info(EventAction.Tap, 6, 100);
        nativeTap.setPageState(new Payload(new byte[4], 4));
        nativeTap.setEventSource(new app.input.PointerPosition(new android.graphics.Point(1, 2)));
        EventInfo nativeSwipe = info(EventAction.Swipe, 2, 50);
        EventInfo hybridTap = info(EventAction.Tap, 1, 120);
        sync.enqueue(nativeTap);
        sync.enqueue(nativeSwipe);
        sync.enqueue(hybridTap);
        List<EventInfo> out = new ArrayList<>();
        sync.drainReadyEvents(out);
        // the hybrid tap takes the native tap's time and state and replaces it
        assertEquals(2, out.size());
        assertEquals(nativeSwipe, out.get(0));
        assertEquals(hybridTap, out.get(1));
        assertEquals(100, hybridTap.getStartTime());
        assertEquals(nativeTap.getPageState(), hybridTap.getPageState());
        assertEquals(0, sync.getPendingEventCount());
    }

    @Test
    public void hybridWithoutStartTimeTakesNoNative() {
        EventSynchronizer sync = new EventSynchronizer();
        sync.enqueue(info(EventAction.Tap, 6, 100));
        // With a start time of -1, no event is drained, and the synchronizer reports one event
        // still pending.
        sync.enqueue(info(EventAction.Tap, 1, -1));
        List<EventInfo> out = new ArrayList<>();
        sync.drainReadyEvents(out);
        assertEquals(0, out.size());
        assertEquals(1, sync.getPendingEventCount());
    }
}
