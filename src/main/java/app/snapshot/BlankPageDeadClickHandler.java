package app.snapshot;

import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.util.Collection;

import app.events.DeadClickAction;
import app.events.EventInfo;
import app.events.ViewElementInfo;
import app.events2.EventAction;
import app.monitor2.ScreenTracker;

/** Reports a blank-page dead click on an activity whose changed elements show no text and no image covering most of the screen. */
public class BlankPageDeadClickHandler implements StruggleDetectorSet.Detector {
  public final StruggleDetectorSet owner;

  public BlankPageDeadClickHandler(StruggleDetectorSet detector) {
    owner = detector;
  }

  @Override
  public void execute(EventInfo event) {
    StruggleDetectorSet.getLogger().log('d', "DeadClick action %s", DeadClickAction.DeadClickKind.BLANK_PAGE);
    event.setStruggle(new DeadClickAction(DeadClickAction.DeadClickKind.BLANK_PAGE, true, null));
  }

  @Override
  public boolean accepts(EventInfo event) {
    // Only activity actions can be a blank-page dead click.
    if (event.getActionType() != EventAction.Activity) {
      return false;
    }
    Collection<ViewElementInfo> changedElements = event.getChangedElements();
    // This applies only when there are changed elements and none of them has non-empty text. A
    // null or empty collection never qualifies.
    if (changedElements != null
      && !changedElements.isEmpty()
      && !changedElements.stream().
      map(ViewElementInfo::getText).
      filter(text -> !TextUtils.isEmpty(text)).
      findAny().
      isPresent()) {
      DisplayMetrics metrics = (DisplayMetrics) StruggleDetectorSet.getDisplayMetrics(owner).get();
      // Without display metrics, coverage cannot be computed, so no dead click is reported.
      if (metrics == null) {
        return false;
      }
      int displayWidth = metrics.widthPixels;
      int displayHeight = metrics.heightPixels;

      // A media-class element whose coverage of the display is at least 0.8 counts as visible
      // content.
      boolean imageCoversScreen = changedElements.stream().
        filter(element -> !TextUtils.isEmpty(element.getClassName())).
        filter(element -> StruggleDetectorSet.getMediaViewClasses().contains(element.getClassName())).
        map(ViewElementInfo::getBounds).
        // Check if there are images that cover most of the screen
        filter(rect -> StruggleDetectorSet.coverage(displayWidth, displayHeight, rect) >= 0.8).
        findAny().
        isPresent();

      if (imageCoversScreen) {
        ScreenTracker.ScreenNamesState locator = event.getLocatorInfo();
        StruggleDetectorSet.LOGGER.log('i', "Discarding Blank page struggle on screen %s as an image cover most of the screen", locator != null ? locator.activityName : "NULL");
      }
      // A dead click is reported only when no such covering element exists.
      return !imageCoversScreen;
    }
    return false;
  }
}
