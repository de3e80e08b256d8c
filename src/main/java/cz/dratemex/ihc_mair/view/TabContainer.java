/*
 * Holds a linear run of tab views; addView makes each one clickable and ties it to its index
 * through a TabClickListener. A click selects that tab through setCurrentTab, then reports the
 * index to the listener from setTabSelectionListener. The selected index also changes the drawing
 * order, so that tab is painted over its neighbours.
 */
package cz.dratemex.ihc_mair.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.LinearLayout;

public class TabContainer extends LinearLayout {

	/** Callback for {@link TabContainer} */
	public interface OnTabSelectionChanged {
		/** One of the tabs was clicked */
		public void onTabSelectionChanged(int whichTab, boolean animate);
	}

	/**
	 * -1 means no tab is selected; the drawing order and the deselection step both test for it.
	 */
	private int mSelectedTab = -1;
	private OnTabSelectionChanged mSelectionChangedListener;

	public TabContainer(Context context, AttributeSet attrs) {
		super (context, attrs);
		// Lets getChildDrawingOrder draw the selected tab last.
		setChildrenDrawingOrderEnabled(true);
	}

	private class TabClickListener implements View.OnClickListener {
		
		private final int mTabIndex;
		
		private TabClickListener(int tabIndex) {
			mTabIndex = tabIndex;
		}
		
		@Override public void onClick(View v) {
			setCurrentTab(mTabIndex);
			mSelectionChangedListener.onTabSelectionChanged(mTabIndex, true);
		}
	}

	@Override
	public void addView(View child) {
		child.setFocusable(true);
		child.setClickable(true);
		super.addView(child);
		// Read after super.addView, so count minus one is the new child's position. Children added
		// through other addView overloads get no click listener.
		child.setOnClickListener(new TabClickListener(getChildCount() - 1));
	}
	
	@Override
	protected int getChildDrawingOrder(int childCount, int i) {
		// Draws the selected tab last and shifts the tabs after it forward one slot. With 4
		// children and tab 1 selected, slots 0 to 3 draw children 0, 2, 3 and 1.
		if (mSelectedTab != -1)
			if (i == childCount - 1)
				i = mSelectedTab;
			else if (i >= mSelectedTab)
				i++;
		return i;
	}
	
	public void setTabSelectionListener(OnTabSelectionChanged listener) {
		mSelectionChangedListener = listener;
	}
	
	public void setCurrentTab(int index) {
		// Out-of-range indices and the already selected one return early, so no state change or
		// event follows.
		if (index < 0 || index >= getChildCount())
			return;
		if (index == mSelectedTab)
			return;
		
		/* Update selected view state */
		if (mSelectedTab != -1)
			getChildAt(mSelectedTab).setSelected(false);
		mSelectedTab = index;
		getChildAt(mSelectedTab).setSelected(true);
		
		/* Only fire AccessibilityEvent if this container is currently shown */
		if (isShown())
			sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
	}
}
