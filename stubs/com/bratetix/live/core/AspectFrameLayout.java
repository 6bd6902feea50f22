// Stand-in for the live library's preview frame (not available): keeps the preview aspect ratio.
package com.bratetix.live.core;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AspectFrameLayout extends FrameLayout {
	private double mAspectRatio;

	public AspectFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAspectRatio(double ratio) {
		mAspectRatio = ratio;
		requestLayout();
	}

	public double getAspectRatio() {
		return mAspectRatio;
	}
}
