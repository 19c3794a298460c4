package view.helpers;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;

/**
 * View helpers for selectors and view info.
 */
public final class ViewUtils {

    private ViewUtils() {
    }

    /** The entry name of the view's id ("login_button"), or null without a resource id. */
    public static String getResourceEntryName(View view) {
        int id = view.getId();
        if (id == View.NO_ID || (id >>> 24) == 0) {
            return null;
        }
        try {
            return view.getResources().getResourceEntryName(id);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    /** The view's index among its parent's children, or 0 outside a ViewGroup. */
    public static int getIndexInParent(View view, ViewParent parent) {
        return parent instanceof ViewGroup ? Math.max(((ViewGroup) parent).indexOfChild(view), 0) : 0;
    }

    /** True for parents that lay out a list of similar items. */
    public static boolean isListParent(ViewParent parent) {
        return parent instanceof AdapterView || (parent != null && isRecyclerView(parent.getClass()));
    }

    public static boolean isRecyclerView(Class<?> type) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            if ("androidx.recyclerview.widget.RecyclerView".equals(c.getName())) {
                return true;
            }
        }
        return false;
    }
}
