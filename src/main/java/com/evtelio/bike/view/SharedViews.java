package com.evtelio.bike.view;

import android.view.View;

/**
 * 全局共享的控件引用
 */
public class SharedViews {
	/**
	 * These static fields hold the views, and with them their Context, until they are set to null
	 * (BottomBar does that when it is detached from its window).
	 */
	public static View bottomBarView;

	public static View bikeTabView;

	public static View controlTabView;

	public static View meTabView;
}
