/*
 * Weak reference to a view whose hash is captured at creation, so the hash survives the view being
 * collected.
 */
package view.helpers;

import android.view.View;

import java.lang.ref.WeakReference;

public class WeakViewRef extends WeakReference<View> {

    public final int viewHash;

    public WeakViewRef(View view) {
        super(view);
        this.viewHash = view != null ? view.hashCode() : 0;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof WeakViewRef)) {
            return false;
        }
        View left = this.get();
        View right = ((WeakViewRef) other).get();
        // Once either view is collected this is false, so a cleared reference equals only itself.
        return left != null && right != null && (left.equals(right));
    }

    @Override
    public int hashCode() {
        return this.viewHash;
    }

}
