/*
 * Walks a view tree as a Traverser visitor and gathers the interactable views that are on screen
 * into clickableViews as ViewElementInfo entries. A view that is not shown has its whole subtree
 * skipped. Each visited view is registered with the ViewTracker, and views flagged to omit
 * analytics are not collected. Once a DatePicker or TimePicker is seen, later views whose id
 * selector contains the picker's selector are also collected, so the picker state depends on the
 * traversal visiting the picker before its children.
 */
package app.snapshot;

import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import agent.core.VisibilityFlags;
import app.events.ViewElementInfo;
import app.monitor.ElementGroup;
import app.monitor.MaskingManager;
import app.monitor.ViewTracker;
import view.helpers.Traverser;
import view.helpers.ViewUtils;

public class ClickableViewVisitor extends Traverser.ViewNodeAdapter {
	/**
	 * Stays true once any picker is visited and is never reset, so a new visitor is needed for
	 * each traversal; a later picker replaces pickerPath.
	 */
	public boolean pickerFound = false;
	public String pickerPath = "selectorNotSet";
	public final ViewTracker viewTracker;
	public final SelectorBuilderSettings policy;
	public final Traverser.TraversalConfig traversalOptions;
	/**
	 * Screen rectangle from the display metrics, anchored at 0,0; a view is collected only when
	 * its bounds intersect it.
	 */
	public final Rect screenBounds;
	public Collection<ViewElementInfo> clickableViews;
	public final ElementGroup scopeFilter;

	/**
	 * Instantiate with traversal data and scope filter
	 */
	public ClickableViewVisitor(ViewTracker viewTracker, DisplayMetrics displayMetrics,
			SelectorBuilderSettings policy, ElementGroup scope) {
		clickableViews = new ArrayList<ViewElementInfo>();
		this.screenBounds = new Rect(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
		this.viewTracker = viewTracker;
		this.policy = policy;
		this.scopeFilter = scope;
		Traverser.TraversalConfig.Builder builder = new Traverser.TraversalConfig.Builder();
		// Ids and class names are collected so visit receives the selectors that are used for
		// picker matching and stored in each entry.
		builder.collectIds=true;
		builder.collectClassNames=true;
		traversalOptions = builder.build();
	}


	@Override
	public SelectorBuilderSettings getOptions() {
		return policy;
	}


	@Override
	public Traverser.TraversalConfig getConfig() {
		return traversalOptions;
	}


	@Override
	public Traverser.TraversalResult visit(String idSelector, String classNameSelector, View v, int vLevel) {
		Traverser.TraversalResult result = Traverser.TraversalResult.Continue;
		if(!ViewUtils.isShownOnScreen(v)) {
			result = Traverser.TraversalResult.IgnoreChildren;
			return result;
		}
		Rect vRect = ViewUtils.getViewBounds(v);
		// Runs before the masking check, so even a view that is ignored afterwards removes earlier
		// entries it covers.
		removeOccluded(v, vRect);
		Pair<java.lang.ref.WeakReference<View>, VisibilityFlags> viewInfo = viewTracker.trackView(v, scopeFilter, idSelector);
		// The omit flag is read only when the tracker returns a valid pair; otherwise the view
		// counts as not masked.
		boolean ignoreView = MaskingManager.isValidPair(viewInfo) && viewInfo.second.isOmitAnalytics();

		if (!ignoreView) {
			if ((pickerFound && idSelector.contains(this.pickerPath)) || ViewUtils.isInteractable(v)) {
				// Rect.intersect narrows vRect to the overlap when it returns true; vRect is not
				// used again.
				if (vRect.intersect(this.screenBounds)) {
					clickableViews.add(new ViewElementInfo().fillFromView(v,idSelector, classNameSelector));
				}
			}
			if (isPicker(v)) {
				pickerFound = true;
				this.pickerPath = idSelector;
			}
		}
		return result;
	}
	
	public final void removeOccluded(View newView, Rect newViewRect){
		// A view whose alpha is not 1 does not hide what lies below it. Example: an opaque view at
		// (0,0,100,100) removes an earlier entry at (10,10,50,50), but an entry that only partly
		// overlaps it is kept.
		if (newView.getAlpha() != 1 || clickableViews.isEmpty()) {
			return;
		}
		//remove views that occluded by sibling view
		List<ViewElementInfo> removeList = new ArrayList<ViewElementInfo>();
		for (ViewElementInfo sibling: clickableViews){
			if (newViewRect.contains(sibling.getBounds())){
				removeList.add(sibling);
			}
		}
		clickableViews.removeAll(removeList);
	}


	public final boolean isPicker(View view) {
		return view instanceof DatePicker || view instanceof TimePicker;		
	}

}
