package touchtarget;

import android.view.View;
import android.view.ViewGroup;

public class ViewClassMatcher {
    /**
     * Checks if a {@code View} is of an exact class type.
     * <p>
     * This means that the result will only be true if it has a {@code getClass()} that
     * matches the class exactly. Subclasses will not be included. Use {@code instanceof}
     * or {@code class.isAssignableFrom} to cover subclasses in the check.
     */
    public boolean isExactClass(View view, Class<? extends ViewGroup> clazz) {
        // A null view throws NullPointerException from getClass. A null clazz simply gives false.
        return clazz == view.getClass();
    }
}
