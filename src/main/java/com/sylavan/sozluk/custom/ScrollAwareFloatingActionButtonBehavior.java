/*
 * Hides a floating action button while content scrolls toward its end and shows it again when
 * content scrolls back, acting as the button's CoordinatorLayout behavior. onStartNestedScroll
 * opts in to vertical nested scrolls, so CoordinatorLayout then passes each onNestedScroll with
 * the distances already consumed, and the sign of dyConsumed picks hide or show.
 */
package com.sylavan.sozluk.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class ScrollAwareFloatingActionButtonBehavior 
   extends FloatingActionButton.Behavior {

	/**
	 * This two-argument signature lets CoordinatorLayout create the behavior when it is named in a
	 * layout attribute.
	 */
	public ScrollAwareFloatingActionButtonBehavior(Context context, AttributeSet attrs) { }

	@Override
	public void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child,
			View target, int dxConsumed, int dyConsumed, int dxUnconsumed,
			int dyUnconsumed) {
		super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
		
		// A positive dyConsumed hides a visible button (for example 12 pixels consumed downward),
		// a negative one shows a hidden button, and zero changes nothing.
		if(dyConsumed > 0)
		{
	        if(child.getVisibility() == View.VISIBLE)
	        	// Hidden as INVISIBLE, not GONE: CoordinatorLayout passes no nested scroll to a
	        	// GONE child, so the button could never be shown again.
	        	child.hide(new FloatingActionButton.OnVisibilityChangedListener() {
	        		@Override
	        		public void onHidden(FloatingActionButton fab) {
	        			fab.setVisibility(View.INVISIBLE);
	        		}
	        	});
		}
        else if(dyConsumed < 0 && child.getVisibility() != View.VISIBLE) 
        	child.show();
	}

	@Override
	public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout,
			FloatingActionButton child, View directTargetChild, View target,
			int nestedScrollAxes) {
		 // Accepts only scrolls whose axes equal exactly the vertical flag; any other axes are
		 // left to the superclass to decide.
		 return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL
		            || super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target,
		            nestedScrollAxes);
	}

}
