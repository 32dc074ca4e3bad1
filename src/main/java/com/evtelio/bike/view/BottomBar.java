/*
 * Builds a three-tab bar by inflating a layout and publishing its root and tab views in static
 * SharedViews fields, which onDetachedFromWindow clears again. Each tab carries its index as an
 * Integer tag. A click reads that tag and asks the registered TabSelectListener, through
 * canSelectTab, whether the switch is allowed. Only then does selectTab move the selected state
 * from the previous tab to the new one. Without a listener no tab is ever selected.
 */
package com.evtelio.bike.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.evtelio.bike.util.ToastUtil;
import com.evtelio.kupper.R;

import java.util.ArrayList;
import java.util.List;

public class BottomBar extends LinearLayout implements View.OnClickListener {

	private Context context;

	private static final int TAB_BIKE = 0;
	private static final int TAB_CONTROL = 1;
	private static final int TAB_ME = 2;

	private TabSelectListener listener;

	/**
	 * -1 means no tab is selected yet, which deselectTab treats as nothing to clear.
	 */
	private int selectedIndex = -1; 

	private List<View> tabViews;

	public BottomBar(Context context) {
		super(context);
		this.context = context;
		initView();
	}

	public BottomBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initView();
	}

	private void initView() {

		// Inflated with no parent, so the layout's own root params are not applied; weighted
		// params are set here before addView.
		SharedViews.bottomBarView = LayoutInflater.from(context).inflate(
				R.layout.widget_bottom_bar, null);
		SharedViews.bottomBarView.setLayoutParams(new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));

		SharedViews.bikeTabView = SharedViews.bottomBarView
				.findViewById(R.id.buttom_layout_bike);
		SharedViews.controlTabView = SharedViews.bottomBarView
				.findViewById(R.id.buttom_layout_control);
		SharedViews.meTabView = SharedViews.bottomBarView
				.findViewById(R.id.buttom_layout_me);

		SharedViews.bikeTabView.setOnClickListener(this);
		SharedViews.controlTabView.setOnClickListener(this);
		SharedViews.meTabView.setOnClickListener(this);

		// These tags are the positions onClick casts back to int and the indexes into tabViews, so
		// the add order below must match them.
		SharedViews.bikeTabView.setTag(TAB_BIKE);
		SharedViews.controlTabView.setTag(TAB_CONTROL);
		SharedViews.meTabView.setTag(TAB_ME);

		tabViews = new ArrayList<View>();
		tabViews.add(SharedViews.bikeTabView);
		tabViews.add(SharedViews.controlTabView);
		tabViews.add(SharedViews.meTabView);
		addView(SharedViews.bottomBarView);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The screen is gone: the static fields drop this bar's views, and with them its Context.
		if (SharedViews.bottomBarView != null && SharedViews.bottomBarView.getParent() == this) {
			// Cleared only when the shared root still belongs to this bar, so a newer bar's
			// published views stay in place.
			SharedViews.bottomBarView = null;
			SharedViews.bikeTabView = null;
			SharedViews.controlTabView = null;
			SharedViews.meTabView = null;
		}
	}

	@Override
	public void onClick(View view) {
		// Clicks that ToastUtil.isFastClick flags are ignored; the three cases act the same, each
		// subject to the listener's veto.
		if (!ToastUtil.isFastClick(view)) {
			int position = (Integer) view.getTag();

			switch (position) {
			case TAB_BIKE:

				if (canSelectTab(position))
					selectTab(position);

				break;
			case TAB_CONTROL:

				if (canSelectTab(position))
					selectTab(position);

				break;
			case TAB_ME:

				if (canSelectTab(position))
					selectTab(position);

				break;
			}
		}
	}

	public boolean canSelectTab(int position) {
		if (position != -1 && listener != null) {
			if (position > tabViews.size()) {
				throw new RuntimeException(
						"the value of default bar item can not bigger than string array's length");
			}
			return listener.onTabSelect(position);
		}
		return false;
	}

	public void selectTab(int position) {
		if (position != -1 && listener != null) {
			if (position > tabViews.size()) {
				throw new RuntimeException(
						"the value of default bar item can not bigger than string array's length");
			}
			// The old tab is cleared before the new one is set, so at most one tab is selected;
			// reselecting the current tab clears and sets the same view.
			deselectTab(selectedIndex);
			tabViews.get(position).setSelected(true);
			selectedIndex = position;
		}
	}

	private void deselectTab(int position) {
		if (position != -1) {
			if (position > tabViews.size()) {
				throw new RuntimeException(
						"the value of default bar item can not bigger than string array's length");
			}
			tabViews.get(position).setSelected(false);
		}
	}

	public void setTabSelectListener(TabSelectListener listener) {
		this.listener = listener;
	}

	public interface TabSelectListener {

		boolean onTabSelect(int position);
	}
}
