/*
 * Toggles two views: after each flipit call one is VISIBLE and the other GONE, and a front that
 * isn't VISIBLE counts as showing the back.
 */
package com.cyvivo.microy.utils;

import android.view.View;

public class PageFlipper {
	private final View mFront;
	private final View mBack;

	public PageFlipper(View front, View back) {
		mFront = front;
		mBack = back;
	}

	public void flipit() {
		boolean front = mFront.getVisibility() == View.VISIBLE;
		mFront.setVisibility(front ? View.GONE : View.VISIBLE);
		mBack.setVisibility(front ? View.VISIBLE : View.GONE);
	}
}
