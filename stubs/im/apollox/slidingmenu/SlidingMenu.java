// Stand-in for the SlidingMenu library (not available): a frame that holds the activity's
// content and a menu view shown over it on showMenu() and hidden on showContent(). With touch mode
// 1 (the whole content) a swipe to the right opens the menu and one to the left closes it; 2: none.
package im.apollox.slidingmenu;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	private View mMenu;
	private int mBehindOffset;
	private int mTouchModeAbove;
	private float mDownX, mDownY;

	public SlidingMenu(Context context) {
		super(context);
	}

	public void setMenu(View menu) {
		mMenu = menu;
		menu.setVisibility(GONE);
	}

	public void setMode(int mode) {
	}

	public void setShadowWidth(int width) {
	}

	public void setShadowDrawable(int resId) {
	}

	public void setBehindOffset(int offset) {
		mBehindOffset = offset;
	}

	public void setFadeDegree(float degree) {
	}

	public void setTouchModeAbove(int mode) {
		mTouchModeAbove = mode;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mDownX = ev.getX();
			mDownY = ev.getY();
		} else if (ev.getAction() == MotionEvent.ACTION_UP && mTouchModeAbove == 1) {
			float dx = ev.getX() - mDownX;
			if (Math.abs(dx) > Math.abs(ev.getY() - mDownY)
					&& Math.abs(dx) > ViewConfiguration.get(getContext()).getScaledPagingTouchSlop()) {
				if (dx > 0) {
					showMenu();
				} else {
					showContent();
				}
			}
		}
		// it takes the swipe even where nothing under the finger does
		return super.dispatchTouchEvent(ev) || mTouchModeAbove == 1;
	}

	public void showMenu() {
		mMenu.setVisibility(VISIBLE);
		mMenu.bringToFront();
	}

	public void showContent() {
		mMenu.setVisibility(GONE);
	}

	public boolean isMenuShowing() {
		return mMenu.getVisibility() == VISIBLE;
	}

	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		while (content.getChildCount() > 0) {
			View child = content.getChildAt(0);
			content.removeViewAt(0);
			addView(child);
		}
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lp.rightMargin = mBehindOffset;
		addView(mMenu, lp);
		content.addView(this);
	}
}
