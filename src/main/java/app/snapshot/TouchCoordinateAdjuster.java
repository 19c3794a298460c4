/*
 * Rewrites touch coordinates and render size for each non-debug event according to the current
 * window. In dialogs and floating windows, touches are shifted from the root view's bounds to the
 * target's. Popup touches are offset by the popup root's top-left corner. When a plugin tracker is
 * active during recording, positions are scaled from the root view's size to the plugin activity's
 * bounds. The render resolution is updated for every non-debug event, and every adjustment mutates
 * the event's Point objects in place.
 */
package app.snapshot;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import app.events.EventTrigger.EventKind;
import app.events.EventInfo;
import app.events.ViewSegmentTracker;
import app.events2.EventAction;
import app.input.PointerPosition;
import logging.Logger;
import logging.LoggerFactory;
import app.overlay.PluginRegistry;
import app.overlay.AppState;
import app.overlay.RootWindow;
import app.plugins.PluginTracker;
import app.plugins.ViewContext;
import app.telemetry.DeviceInfo;
import view.helpers.ViewUtils;

/**
 * Adjust touch coordinates according to changed root view. This is required for pop-up and Dialog
 * windows.
 */
public class TouchCoordinateAdjuster extends BaseEventProcessor {
  public static final Logger LOGGER = LoggerFactory.getLogger(TouchCoordinateAdjuster.class);
  public final boolean enabled;
  /**
   * Field initializers run after super(services) returns, so services can be read here.
   */
  public final AppState rootContainer = (AppState) services.getPlugin(2);
  /**
   * Receives the render resolution set in updateRenderSize.
   */
  public final DeviceInfo renderSizeTracker = (DeviceInfo) services.getPlugin(13);

  public TouchCoordinateAdjuster(PluginRegistry services, boolean enabled) {
    super(services);
    this.enabled = enabled;
  }

  @Override
  public ProcessResult processEvent(EventKind kind, EventInfo event, ViewSegmentTracker tracker) {
    if (EventKind.Debug == kind) {
      return ProcessResult.Processed;
    }

    View rootView = rootContainer.getRootView();
    RootWindow.ViewDelegate type = rootContainer.getWindowType();

    if (EventKind.Touch == kind) {
      // The window type must be non-null here, because a switch on a null enum throws
      // NullPointerException. Other window types leave touches unchanged.
      switch (type) {
        case Dialog:
        case FloatingWindow:
          adjustDialogTouch(event, rootView);
          break;
        case Popup:
          adjustPopupTouch(event);
          break;
      }
    }

    PluginTracker manager = event.getPluginTracker();
    // The plugin path needs both a recording event and an active tracker.
    boolean useManager = event.isRecording() && manager.isActive();
    Rect rootRect = ViewUtils.getViewBounds(rootView);
    Rect activityRect = useManager ? getActivityBounds(manager) : null;
    // Falls back to the root bounds when the plugin path is off or no F-Plugin_Activity view
    // context exists. In that case both rects are equal, so scaling leaves points unchanged.
    Rect displayRect = activityRect != null ? activityRect : rootRect;
    updateRenderSize(displayRect);

    // Adjust touch coordinates according to ActivityPlugin view visible bounds
    if (useManager && EventKind.Touch == kind) {
      adjustActivityTouch(event, rootRect, displayRect);
    }

    return ProcessResult.Processed;
  }

  public final int scaleCoordinate(int value, int sourceSize, int destSize) {
    // Scale is dest/source: a page 1080 wide shown in 540 maps x = 200 to 100. Callers return
    // early on empty rects, so sourceSize is never zero here.
    float scale = (float) destSize / (float) sourceSize;
    // Example: scaling x = 333 from 1080 to 540 gives 166.5, which rounds to 167.
    return Math.round(value * scale);
  }

  public final Rect getActivityBounds(PluginTracker manager) {
    ViewContext pluginView = manager.findViewContext("F-Plugin_Activity");
    return pluginView != null ? pluginView.getBounds() : null;
  }

  public final void adjustTouchPoint(Point location, Rect oldBounds, Rect newBounds) {
    // Shifts by the change of the top-left corner: with old left 0, new left 100 and x 50, x
    // becomes 150.
    int newX = location.x + (newBounds.left - oldBounds.left);
    int newY = location.y + (newBounds.top - oldBounds.top);
    LOGGER.log('d', "Adjusting touch location from (%d, %d) to (%d, %d)",
        location.x, location.y, newX, newY);
    location.x = newX;
    location.y = newY;
  }

  public final void updateRenderSize(Rect displaySize) {
    // An empty rect, including the zero bounds of a missing root view, leaves the previous
    // resolution in place.
    if (displaySize.isEmpty()) {
      LOGGER.log('e', "Cant update render size root view is null");
      return;
    }
    renderSizeTracker.setRenderResolution(displaySize.width(), displaySize.height());
  }

  public final void adjustPopupTouch(EventInfo event) {
    View root = event.getTargetView();
    // Without a target view there is no popup offset, so the event is left unchanged.
    if (root == null) {
      LOGGER.log('w', "Root view for popup window is null!");
      return;
    }

    Rect visibleBounds = ViewUtils.getViewBounds(root);
    Point offset = new Point(visibleBounds.left, visibleBounds.top);

    // event location is set to the popup root offset.
    event.setLocation(offset);

    // Shift the layout position by the popup root offset.
    Point layoutPosition = event.getLayoutPosition();
    // Example: a popup root at (300, 600) and a layout position of (20, 40) give (320, 640).
    layoutPosition.x = offset.x + layoutPosition.x;
    layoutPosition.y = offset.y + layoutPosition.y;
  }

  public final void adjustActivityTouch(EventInfo event, Rect pageSize,
                                        Rect displaySize) {
    // The early return on empty rects keeps the divisor in scaleCoordinate non-zero.
    if (pageSize.isEmpty() || displaySize.isEmpty()) {
      return;
    }
    LOGGER.log('d', "Adjusting ActivityPod visibleBounds Width:%d, Height:%d)", pageSize.width(), pageSize.height());
    LOGGER.log('d', "Adjusting pluginViewPos visibleBounds Width:%d, Height:%d)", displaySize.width(), displaySize.height());

    final Point layoutPosition = event.getLayoutPosition();
    int newX = scaleCoordinate(layoutPosition.x, pageSize.width(), displaySize.width());
    int newY = scaleCoordinate(layoutPosition.y, pageSize.height(), displaySize.height());
    LOGGER.log('d', "Adjusting touch location from (%d, %d) to (%d, %d)",
        layoutPosition.x, layoutPosition.y, newX, newY);
    layoutPosition.x = newX;
    layoutPosition.y = newY;

    final Point firstLocation = event.getEventSource().getFirstLocation();
    // Reference check: if the first location is the same Point as the layout position, it was
    // already scaled above and must not be scaled twice.
    if (firstLocation != layoutPosition) {
      int newFirstX = scaleCoordinate(firstLocation.x, pageSize.width(), displaySize.width());
      int newFirstY = scaleCoordinate(firstLocation.y, pageSize.height(), displaySize.height());
      LOGGER.log('d', "Adjusting getFirstLocation from (%d, %d) to (%d, %d)",
          firstLocation.x, firstLocation.y, newFirstX, newFirstY);
      firstLocation.x = newFirstX;
      firstLocation.y = newFirstY;
    }
  }

  public final void adjustDialogTouch(EventInfo event, View root) {
    View target = event.getTargetView();
    if (target == null) {
      // Without a target view there are no bounds to shift toward, so the touch is left as is.
      return;
    }

    // Adjust event.layoutPosition according to the position of root in rootRoot.
    Rect rootBounds = ViewUtils.getViewBounds(root);
    Rect targetBounds = ViewUtils.getViewBounds(target);
    // The root's bounds act as the old origin and the target's as the new one.
    adjustTouchPoint(event.getLayoutPosition(), rootBounds, targetBounds);

    if (EventAction.isSwipeGroup(event.getActionType())) {
      PointerPosition source = event.getEventSource();
      PointerPosition previousSource = event.getPreviousSource();
      // For swipe gestures, every pointer's previous location is shifted, but current locations
      // are shifted only for pointers after the first.
      for (int i = 0; i < source.getPointerCount(); i++) {
        Point sourcePoint = source.getLocation(i);
        Point previousPoint = previousSource.getLocation(i);
        if (i > 0) {
          adjustTouchPoint(sourcePoint, rootBounds, targetBounds);
        }
        adjustTouchPoint(previousPoint, rootBounds, targetBounds);
      }
    }
  }
}
