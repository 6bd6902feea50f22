/*
 * Floating-heart overlay: each addHeart call adds a heart at the bottom center, drifts it upward
 * and sideways while fading it out, and removes it when the animation ends.
 */
package com.cyvivo.iuandroid.lys.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cyvivo.iuandroid.lys.R;

import java.util.Random;

public class PeriscopeLayout extends RelativeLayout {
	private static final long DURATION = 2000;

	private final Random mRandom = new Random();

	public PeriscopeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addHeart() {
		final ImageView heart = new ImageView(getContext());
		heart.setImageResource(R.drawable.heart);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lp.addRule(ALIGN_PARENT_BOTTOM);
		lp.addRule(CENTER_HORIZONTAL);
		addView(heart, lp);
		// Rises two thirds of the layout's height and shifts by a random amount up to a quarter of
		// the width either side; e.g. width 800 gives -200 to 200 px.
		heart.animate().translationY(-getHeight() * 2 / 3f)
				.translationX((mRandom.nextFloat() - 0.5f) * getWidth() / 2)
				.alpha(0f).setDuration(DURATION).withEndAction(new Runnable() {
					@Override
					public void run() {
						// Removing the view at the end keeps repeated hearts from piling up as
						// children.
						removeView(heart);
					}
				});
	}
}
