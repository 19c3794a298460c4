/*
 * Contract for testing whether a view is eligible and matches a filter.
 */
package view.helpers;

import android.view.View;

import errors.FilterException;

public interface ViewFilter {
    boolean matches(View view) throws FilterException;

    boolean isEligible(View view);
}
