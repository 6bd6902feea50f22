/*
 * Vertical side menu for DashBoard: a profile item at the top, then one item per menu tab and an
 * optional exit item. Each item's tag is its tab index or EXIT; taps switch the selected tab and
 * send selected, unselected and reselected calls to the MenuTab objects.
 */
package com.cyvivo.microy.view;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvivo.iuandroid.lys.DashBoard;
import com.cyvivo.iuandroid.lys.MicroyPref;
import com.cyvivo.iuandroid.lys.R;

import im.apollox.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class MenuBar extends LinearLayout implements View.OnClickListener {
	private static final int EXIT = -1;

	private final DashBoard mDashBoard;
	private final TextView mProfileView;
	private final List<DashBoard.MenuTab> mTabs = new ArrayList<DashBoard.MenuTab>();
	/**
	 * -1 until the first tab is added and selected.
	 */
	private int mCurrent = -1;

	public MenuBar(DashBoard dashBoard) {
		super(dashBoard);
		mDashBoard = dashBoard;
		setOrientation(VERTICAL);
		setBackgroundResource(R.color.menu_bg);
		// A null tag leaves the profile item without a click listener; it only shows the user
		// name.
		mProfileView = addItem(R.drawable.menu_profile, 0, null);
		setProfile();
	}

	public void addMenu(int drawable, int text, DashBoard.MenuTab tab) {
		// The tag is taken before the tab is added, so it equals the tab's index in mTabs.
		addItem(drawable, text, mTabs.size());
		mTabs.add(tab);
		if (mTabs.size() == 1) {
			// The first tab is selected as soon as it exists.
			select(0);
		}
	}

	public void bindExit() {
		// Items appear in call order, so exit sits below everything added before it.
		addItem(R.drawable.menu_exit, R.string.exit, EXIT);
	}

	private TextView addItem(int drawable, int text, Integer tag) {
		TextView item = new TextView(getContext());
		int padding = Utils.dp2px(16);
		item.setPadding(padding, padding, padding, padding);
		item.setCompoundDrawablePadding(padding);
		item.setCompoundDrawablesWithIntrinsicBounds(drawable, 0, 0, 0);
		item.setTextColor(0xffffffff);
		if (text != 0) {
			item.setText(text);
		}
		if (tag != null) {
			item.setTag(tag);
			item.setOnClickListener(this);
		}
		addView(item);
		return item;
	}

	@Override
	public void onClick(View v) {
		int index = (Integer) v.getTag();
		if (index == EXIT) {
			mDashBoard.exit();
		} else {
			select(index);
		}
	}

	private void select(int index) {
		if (index == mCurrent) {
			// Tapping the current tab again triggers onTabReSelected instead of a second select.
			mTabs.get(index).onTabReSelected();
			return;
		}
		if (mCurrent >= 0) {
			mTabs.get(mCurrent).onTabUnSelected();
		}
		mCurrent = index;
		mTabs.get(index).onTabSelected();
	}

	public void backHome() {
		select(0);
	}

	public void setProfile() {
		mProfileView.setText(MicroyPref.getUserName(getContext()));
	}
}
