/*
 * Flags a tap or long press as a dead click when the touched root view looks clickable but neither
 * it nor any of its nearest five ancestor groups has a click listener. accepts runs these checks,
 * and execute then attaches a DEAD_CLICK struggle action to the event. The owning
 * StruggleDetectorSet builds this detector for the DEAD_CLICK kind.
 */
package app.snapshot;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioGroup;

import app.events.DeadClickAction;
import app.events.DeadClickAction.DeadClickKind;
import app.events.EventInfo;
import app.events2.EventAction;
import view.helpers.ViewUtils;

public class DeadClickDetector implements StruggleDetectorSet.Detector {

    public final StruggleDetectorSet owner;

    public DeadClickDetector(StruggleDetectorSet owner) {
        this.owner = owner;
    }

    @SuppressLint("NewApi")
    public final boolean hasClickableParent(View view) {
        // Walks at most five levels up and stops early at the top of the hierarchy. A listener on
        // the third parent returns true; one on the sixth parent is never seen.
        for (int i = 0; i < 5; i++) {
            view = ViewUtils.getParentGroup(view);
            if (view == null) {
                break;
            }

            if (view.hasOnClickListeners()) {
                return true;
            }
        }
        return false;
    }

    public final boolean isTapOrLongPress(EventAction actionType) {
        return EventAction.Tap == actionType || EventAction.LongPress == actionType;
    }

    @Override
    public void execute(EventInfo curr) {
        StruggleDetectorSet.getLogger().log('d', "DeadClick action %s", DeadClickKind.DEAD_CLICK);
        curr.setStruggle(new DeadClickAction(DeadClickKind.DEAD_CLICK, true, null));
    }

    public final boolean shouldHaveClickListener(View view) {
        // CompoundButton subclasses such as CheckBox and Switch do not count through the Button
        // case.
        boolean shouldHaveClickListener =
                view != null && (
                        view instanceof Button && !(view instanceof CompoundButton) ||
                                view instanceof RadioGroup ||
                                view instanceof ImageButton ||
                                ViewUtils.looksClickable(view));

        StruggleDetectorSet.getLogger().log('d', "shouldHaveClickListener %s", shouldHaveClickListener);

        return shouldHaveClickListener;
    }

    @Override
    @SuppressLint("NewApi")
    public boolean accepts(EventInfo curr) {
        // The cheap action-type test runs first. The null check on the root view must come before
        // the listener and parent checks, which would otherwise call into a null view.
        boolean shouldAccept = isTapOrLongPress(curr.getActionType()) &&
                curr.getRootView() != null && shouldHaveClickListener(curr.getRootView()) &&
                !curr.getRootView().hasOnClickListeners() && !hasClickableParent(curr.getRootView());

        StruggleDetectorSet.getLogger().log('d', "DeadClick accept %s", shouldAccept);

        return shouldAccept;
    }

    @Override
    public String toString() {
        return "deadClick";
    }

}
