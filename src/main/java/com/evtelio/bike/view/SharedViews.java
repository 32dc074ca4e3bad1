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
	public static View firstSharedView;

	public static View secondSharedView;

	public static View thirdSharedView;

	public static View fourthSharedView;
}
