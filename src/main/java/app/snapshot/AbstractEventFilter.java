/*
 * Keeps a time-bounded window of recent event records and decides, through a subclass's
 * checkAcceptance, whether the current window counts as a match. Each accepts call first prunes
 * the deque against the newest record's timestamp. It then runs the subclass check only when at
 * least frameCount records remain, and it tracks consecutive matches in acceptCounter. The deque
 * is supplied by the caller and is only read and pruned here; accepts never adds the event it is
 * given.
 */
package app.snapshot;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import app.events.EventInfo;
import logging.Logger;
import logging.LoggerFactory;
import view.helpers.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.Deque;
import java.util.Iterator;
import java.util.Locale;

public abstract class AbstractEventFilter implements StruggleDetectorSet.Detector {
  /**
   * Describes the properties of an event
   */
  public static class EventRecord {
    public final long timestamp;
    public final Point location;
    /**
     * Held weakly so a buffered record never keeps a view alive; getBounds and getView return null
     * once the view has been collected.
     */
    public final WeakReference<View> viewRef;

    public EventRecord(EventInfo event) {
      this.timestamp = event.getStartTime();
      this.location = event.getLayoutPosition();
      this.viewRef = new WeakReference<>(event.getRootView());
    }

    /**
     * Bounds are read from the view's left, top, right and bottom, relative to its parent, at call
     * time rather than when the record was made.
     */
    public Rect getBounds() {
      View view = viewRef.get();
      if (view != null) {
        return new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
      }
      return null;
    }

    public long getTimestamp() {
      return timestamp;
    }

    public View getView() {
      return viewRef.get();
    }

    @Override
    public String toString() {
      return String.format(Locale.getDefault(),
          "[timeStamp : %d; location : %s; weakView : %s]"
          , timestamp, location, ViewUtils.getPlaceholder(viewRef.get()));
    }
  }

  public static final Logger LOGGER = LoggerFactory.getLogger(StruggleDetector.class);
  public final Deque<EventRecord> events;
  public final int frameCount;
  public final int timeRangeMs;
  /**
   * Zero while not matching. It jumps to frameCount on the first match of a run and grows by one
   * on each further consecutive match.
   */
  public int acceptCounter;

  public AbstractEventFilter(Deque<EventRecord> events, int frameCount, int timeRangeMs) {
    this.events = events;
    this.frameCount = frameCount;
    this.timeRangeMs = timeRangeMs;
    acceptCounter = 0;
  }

  /**
   * Called by accepts only after pruning and only when the deque holds at least frameCount
   * records, so implementations may rely on that many entries.
   */
  public abstract boolean checkAcceptance();

  @Override
  public boolean accepts(EventInfo event) {
    boolean isAccepted = false;
    //check Time-Range and remove events that exceed the time range
    removeInvalidEvents();
    // apply matching criteria to the events
    if (events.size() >= frameCount) {
      isAccepted = checkAcceptance();
      // Worked example with frameCount 3: a first match sets 3, the next match 4, the next 5, and
      // any miss resets to 0. So isAcceptLimitReached holds only on the first match of each run.
      acceptCounter = isAccepted ? ((acceptCounter == 0) ? frameCount : acceptCounter + 1) : 0;
      LOGGER.log('d', "isAccepted = %b, acceptCounter = %d", isAccepted, acceptCounter);
    } else {
      // Set the accept counter to zero to start multiple occurrences of the event
      acceptCounter = 0;
    }
    return isAccepted;
  }


  /**
   * Discard the events that have exceeded the time frame for processing
   */
  public void removeInvalidEvents() {
    if (!events.isEmpty()) {
      // The newest record is taken to be the deque's last element, and every record older than
      // timeRangeMs relative to it is dropped.
      long timeStamp = events.getLast().timestamp;
      Iterator<EventRecord> iterator = events.iterator();
      // The whole deque is scanned instead of stopping at the first kept record, so removal does
      // not depend on the records being in time order.
      while (iterator.hasNext()) {
        EventRecord event = iterator.next();
        long viewDuration = timeStamp - event.getTimestamp();
        // Strict comparison: with timeRangeMs 1000 and the newest at 5000, a record at 4000 stays,
        // while one at 3999, which is 1001 ms older, is removed.
        if (timeRangeMs < viewDuration) {
          LOGGER.log('d', "removeInvalidEvents - view duration = %d", viewDuration);
          iterator.remove();
        }
      }
    }
  }

  /**
   * Denotes wether the accept counter has reached the allowed maximum value.
   *
   * @return true if the reached limit else false
   */
  public boolean isAcceptLimitReached() {
    // Uses equality, not at-least, so this is true only at the moment a run of matches starts;
    // later consecutive matches push the counter past frameCount.
    return acceptCounter == frameCount;
  }

  public int getAcceptCounter() {
    return acceptCounter;
  }

  public Deque<EventRecord> getEvents() {
    return events;
  }

  @Override
  public String toString() {
    return String.format("events=%s ,frame=%d ,timeRange=%d ,acceptCounter=%d",
        events, frameCount, timeRangeMs, acceptCounter);
  }
}
