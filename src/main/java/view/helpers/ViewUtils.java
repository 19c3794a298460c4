package view.helpers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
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

    /** The text, or null when it is null or empty. */
    public static String nonEmptyString(CharSequence text) {
        return TextUtils.isEmpty(text) ? null : text.toString();
    }

    /** The view's bounds on screen. */
    public static Rect getViewBounds(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    public static boolean isInteractable(View view) {
        return view.isEnabled() && (view.isClickable() || view.isLongClickable());
    }

    /** The input class of an EditText's input type ("text", "number", "phone", "datetime"). */
    public static String getInputTypeName(int inputType) {
        switch (inputType & InputType.TYPE_MASK_CLASS) {
            case InputType.TYPE_CLASS_TEXT:
                return "text";
            case InputType.TYPE_CLASS_NUMBER:
                return "number";
            case InputType.TYPE_CLASS_PHONE:
                return "phone";
            case InputType.TYPE_CLASS_DATETIME:
                return "datetime";
            default:
                return null;
        }
    }

    /** The window's decor view, or null without a window. */
    public static View getRootView(Window window) {
        return window == null ? null : window.getDecorView();
    }

    /** The rectangle's top-left corner; (0, 0) for null. */
    public static Point getTopLeft(Rect rect) {
        return rect == null ? new Point() : new Point(rect.left, rect.top);
    }

    public static String describeRect(Rect rect) {
        return rect == null ? "null" : rect.toShortString();
    }

    /** "EditText#12 (login)": class, id and id name, for logs. */
    public static String describeView(View view) {
        if (view == null) {
            return "null";
        }
        String name = getResourceEntryName(view);
        return view.getClass().getSimpleName() + "#" + view.getId() + (name == null ? "" : " (" + name + ")");
    }

    /** The view's id, which stays the same when the view is made again. */
    public static int getStableId(View view) {
        return view.getId();
    }

    /** The id resource of the app's package named idName, or -1. */
    public static int getIdResourceId(Context context, String idName) {
        int id = context.getResources().getIdentifier(idName, "id", context.getPackageName());
        return id == 0 ? -1 : id;
    }

    /** True when the object's class is the app's own, not Android's, AndroidX's or Java's. */
    public static boolean isNonFrameworkClass(Object object) {
        String name = object.getClass().getName();
        return !(name.startsWith("android.") || name.startsWith("androidx.") || name.startsWith("java.")
                || name.startsWith("com.android."));
    }

    /** "Button@1a2b3c": class and identity, for logs that must not hold the view; "null" for none. */
    public static String getPlaceholder(View view) {
        return view == null ? "null" : view.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(view));
    }

    /** The view's parent when that is a view group, else null. */
    public static View getParentGroup(View view) {
        ViewParent parent = view == null ? null : view.getParent();
        return parent instanceof ViewGroup ? (View) parent : null;
    }

    /** True for views that take clicks (clickable) but no text input, as buttons do. */
    public static boolean looksClickable(View view) {
        return view.isClickable() && !(view instanceof android.widget.EditText);
    }

    /** The first of the view and its parents, up to levels parents up, that matches; null when none does. */
    public static Object findAncestor(View view, int levels, java.util.function.Predicate<Object> match) {
        View current = view;
        for (int i = 0; i <= levels && current != null; i++) {
            if (match.test(current)) {
                return current;
            }
            current = getParentGroup(current);
        }
        return null;
    }

    /** True when the view and all its parents are visible and it is attached to a window. */
    public static boolean isShownOnScreen(View view) {
        return view != null && view.isShown() && view.isAttachedToWindow();
    }

    /** True when the view is shown and some part of it is on screen. */
    public static boolean isVisibleToUser(View view) {
        return isShownOnScreen(view) && view.getGlobalVisibleRect(new Rect());
    }

    /** True when the view's bounds on screen overlap rect. */
    public static boolean intersects(View view, Rect rect) {
        return rect != null && Rect.intersects(getViewBounds(view), rect);
    }

    /** True when the view's bounds on screen lie inside one of rects. */
    public static boolean isContainedInAny(View view, java.util.Collection<Rect> rects) {
        if (rects == null || rects.isEmpty()) {
            return false;
        }
        Rect bounds = getViewBounds(view);
        for (Rect rect : rects) {
            if (rect.contains(bounds)) {
                return true;
            }
        }
        return false;
    }

    /** The part of the view that is visible on screen, or null when none is. */
    public static Rect getVisibleBounds(View view) {
        Rect rect = new Rect();
        return view.getGlobalVisibleRect(rect) ? rect : null;
    }

    /** The view's bounds on screen; only the visible part when visibleOnly. */
    public static Rect getBounds(View view, boolean visibleOnly) {
        if (visibleOnly) {
            Rect visible = getVisibleBounds(view);
            return visible != null ? visible : new Rect();
        }
        return getViewBounds(view);
    }

    /** The text a TextView shows, or null for other views and empty text. */
    public static String getTextOf(View view) {
        return view instanceof android.widget.TextView ? nonEmptyString(((android.widget.TextView) view).getText()) : null;
    }

    /** The view's parent view, or null. */
    public static View getParentView(View view) {
        ViewParent parent = view == null ? null : view.getParent();
        return parent instanceof View ? (View) parent : null;
    }

    public static final ViewPagerReflector VIEW_PAGERS = new ViewPagerReflector();

    /** True for a ViewPager, whose pages scroll sideways. */
    public static boolean isViewPager(View view) {
        return ViewPagerReflector.viewPagerClass != null && ViewPagerReflector.viewPagerClass.isInstance(view);
    }

    /** True when the ViewPager has no page transformer of its own, or is not between pages. */
    public static boolean hasDefaultTransformer(View view) {
        Object transformer = VIEW_PAGERS.getPageTransformer(view);
        Integer state = VIEW_PAGERS.getScrollState(view);
        return transformer == null || transformer == VIEW_PAGERS.noTransformer || state == null || state <= 0;
    }

    /** The centre of the view on screen. */
    public static Point getCenterOnScreen(View view) {
        Rect bounds = getViewBounds(view);
        return new Point(bounds.centerX(), bounds.centerY());
    }

    /** True for a group that can scroll in some direction now, or a ViewPager. */
    public static boolean isScrollable(ViewGroup group) {
        return group.canScrollVertically(1) || group.canScrollVertically(-1) || group.canScrollHorizontally(1)
                || group.canScrollHorizontally(-1) || isViewPager(group);
    }

    /** True for a clickable group with no clickable view inside: the group is the control itself. */
    public static boolean isGroupWithoutInteractables(View view) {
        if (!(view instanceof ViewGroup)) {
            return false;
        }
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (isInteractable(child) || child instanceof ViewGroup && !isGroupWithoutInteractables(child)) {
                return false;
            }
        }
        return true;
    }

    /** True for views that describe themselves (ViewDescriptor). */
    public static boolean isViewDescriptor(View view) {
        return view instanceof ViewDescriptor;
    }

    /** True for the app's own view classes. */
    public static boolean isCustomView(View view) {
        return isNonFrameworkClass(view);
    }

    /** A hash of the characters that ignores case, so "Hello" and "HELLO" hash alike. */
    public static int hashIgnoreCase(char[] chars) {
        int hash = 0;
        for (char c : chars) {
            hash = 31 * hash + Character.toLowerCase(c);
        }
        return hash;
    }

    /** True for a view that takes clicks: enabled and clickable. */
    public static boolean isClickTarget(View view) {
        return view.isEnabled() && view.isClickable();
    }

    /** The content view of the view's window (android.R.id.content), else its root. */
    public static View getContentRoot(View view) {
        if (view == null) {
            return null;
        }
        View content = view.getRootView().findViewById(android.R.id.content);
        return content != null ? content : view.getRootView();
    }

    /** The first of the view and its descendants, up to levels down, that matches; null when none does. */
    public static View findDescendant(View view, int levels, java.util.function.Predicate<View> match) {
        if (view == null) {
            return null;
        }
        if (match.test(view)) {
            return view;
        }
        if (levels > 0 && view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findDescendant(group.getChildAt(i), levels - 1, match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
