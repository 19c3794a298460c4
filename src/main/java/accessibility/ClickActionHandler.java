/*
 * Declares a handler contract: performAction receives the host View and one of several typed
 * argument holders, each of which carries a Bundle set through setArguments, and returns a
 * boolean.
 */
package accessibility;

import android.os.Bundle;
import android.view.View;

public interface ClickActionHandler {
    abstract class ActionArguments {
        /**
         * Package-private and null until setArguments is called; none of the subclasses add fields
         * of their own.
         */
        Bundle arguments;

        public void setArguments(Bundle arguments) {
            this.arguments = arguments;
        }
    }

    public final class SetTextAction extends ActionArguments { }

    public final class LongClickAction extends ActionArguments {
    }

    public final class ScrollAction extends ActionArguments {
    }

    public final class SelectAction extends ActionArguments {
    }

    public final class ClickAction extends ActionArguments {
    }

    public final class DismissAction extends ActionArguments {
    }

    public final class FocusAction extends ActionArguments {
    }

    public boolean performAction(View host, ActionArguments actionArguments);
}
