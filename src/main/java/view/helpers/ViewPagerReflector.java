/*
 * Reads private state of a pager class through reflection to tell whether a pager view has
 * settled. The constructor resolves the class's scroll-state and page-transformer fields once. The
 * getters then read those fields from a view and fall back to -1 or the noTransformer marker when
 * a field is missing or unreadable. isPageSettled combines the two reads, and isViewPager reports
 * whether a view belongs to the class while reflection is usable.
 */
package view.helpers;

import android.view.View;
import android.view.ViewGroup;

import app.telemetry2.CompatLoader;
import logging.Logger;
import logging.LoggerFactory;

import java.lang.reflect.Field;

public class ViewPagerReflector {
    public static final Logger LOG = LoggerFactory.getLogger(ViewPagerReflector.class);
    public static final Class<?> viewPagerClass = CompatLoader.findViewPagerClass();
    public static final Class<?> pageTransformerClass = CompatLoader.findPageTransformerClass();

    public Field scrollStateField = null;
    public Field pageTransformerField = null;
    /**
     * Marker returned by getPageTransformer when no transformer could be read; it is compared by
     * identity.
     */
    public Object noTransformer = new Object();
    public boolean isAvailable = false;

    public ViewPagerReflector() {
        try {
            isAvailable = viewPagerClass != null;
            if (isAvailable) {
                // A missing scroll-state field leaves isAvailable unchanged; getScrollState then
                // answers -1.
                scrollStateField = findField("mScrollState");
                if (scrollStateField != null) {
                    scrollStateField.setAccessible(true);
                }

                pageTransformerField = findField("mPageTransformer");
                if (pageTransformerField != null) {
                    pageTransformerField.setAccessible(true);
                }
                // When the name lookup failed, falls back to a field whose declared type exactly
                // equals the transformer class; finding none turns isAvailable off.
                findPageTransformerField();
            }
        } catch (Throwable e) {
            // Any failure, including setAccessible being refused, leaves reflection marked
            // unavailable.
            isAvailable = false;
            LOG.log('e', "Error trying Initialize Reflection ViewPager class", e);
        }
    }

    public final Field findField(String fieldName) {
        try {
            // getDeclaredField only sees fields declared on this class, not inherited ones.
            return viewPagerClass.getDeclaredField(fieldName);
        } catch (NoSuchFieldException exception) {
            LOG.logf('e', "Exception field: %s not found", fieldName, exception);
            return null;
        }
    }

    public final void findPageTransformerField() {
        if (pageTransformerClass != null && pageTransformerField == null) {
            for (Field field : viewPagerClass.getDeclaredFields()) {
                if (field.getType().equals(pageTransformerClass)) {
                    this.pageTransformerField = field;
                    break;
                }
            }
            if (pageTransformerField == null) {
                isAvailable = false;
                return;
            }
            pageTransformerField.setAccessible(true);
        }
    }

    public Object getPageTransformer(View view) {
        if (pageTransformerField != null) {
            try {
                // A null field value is returned as is, and isPageSettled treats it as settled.
                return pageTransformerField.get(view);
            } catch (IllegalAccessException e) {
                LOG.log('e', "IllegalAccessException getting ViewPager PageTransformer", e);
            } catch (IllegalArgumentException e) {
                LOG.log('e', "IllegalArgumentException getting ViewPager PageTransformer", e);
            }
        }
        LOG.logf('e', "No ViewPager to fetch PageTransformer, returning Noop");
        return noTransformer;
    }

    public Integer getScrollState(View view) {
        if (scrollStateField != null) {
            try {
                return scrollStateField.getInt(view);
            } catch (IllegalAccessException e) {
                LOG.log('e', "IllegalAccessException getting ViewPager scroll state", e);
                return -1;
            } catch (IllegalArgumentException e) {
                LOG.log('e', "IllegalArgumentException getting ViewPager scroll state", e);
                return -1;
            }
        }
        LOG.logf('e', "No ViewPager scrollState available retuning unknown state");
        return -1;
    }

    public boolean isPageSettled(View view) {
        Object transformer = getPageTransformer(view);
        if (transformer == null) {
            return true;
        }
        // The marker means the transformer could not be read, so the page is reported unsettled.
        if (transformer == noTransformer) {
            return false;
        }
        // True only when the state reads 0; a failed read gives -1 and so false.
        return getScrollState(view) == 0;
    }

    public boolean isViewPager(View view) {
        // isInstance also accepts subclasses of the pager class.
        return this.isAvailable && view instanceof ViewGroup && viewPagerClass.isInstance(view);
    }
}
