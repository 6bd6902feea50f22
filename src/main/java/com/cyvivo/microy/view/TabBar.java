package com.cyvivo.microy.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.cyvivo.iuandroid.lys.R;

/**
 * Room tabs built from R.array.room_tabs. Tab 1 is the private tab and tab 2 the people tab, whose
 * labels gain a count in parentheses; taps highlight a tab and notify an optional listener.
 */
public class TabBar extends MainAnchorIndicateView {
	public interface OnTabClickListener {
		void onBoxSelected(int index);
	}

	private static final int PRIVATE = 1;
	private static final int PEOPLE = 2;

	public View mPrivateBtn;
	private OnTabClickListener mListener;
	private int mPeopleNum;

	public TabBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Replaces the anchor tabs the parent constructor created.
		setTabs(getResources().getStringArray(R.array.room_tabs));
		mPrivateBtn = getChildAt(PRIVATE);
	}

	public void setOnTabClickListener(OnTabClickListener listener) {
		mListener = listener;
	}

	@Override
	protected void onTabClick(int index) {
		setPage(index);
		if (mListener != null) {
			mListener.onBoxSelected(index);
		}
	}

	/**
	 * Only highlights the tab; unlike a tap, it does not notify the listener.
	 */
	public void setSelected(int index) {
		setPage(index);
	}

	public void toPrivate() {
		// Goes through the click path, so the listener hears it as a tap.
		onClick(mPrivateBtn);
	}

	public void toPublic() {
		onClick(getChildAt(0));
	}

	public void setTotalPeopleNum(int num) {
		mPeopleNum = num;
		setCount(PEOPLE, num);
	}

	public void setPeopleNum(int delta) {
		// Adds delta to the running total, e.g. 5 and -1 gives 4.
		setTotalPeopleNum(mPeopleNum + delta);
	}

	public void setUnreadnum(int num) {
		setCount(PRIVATE, num);
	}

	/**
	 * Built from the stored name each time so counts don't stack; a count of 0 or less shows the
	 * bare name, and 3 gives the name followed by (3).
	 */
	private void setCount(int index, int num) {
		((TextView) getChildAt(index)).setText(num > 0 ? mNames[index] + "("
				+ num + ")" : mNames[index]);
	}
}
