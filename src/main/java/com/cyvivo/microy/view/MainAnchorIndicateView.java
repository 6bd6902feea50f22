/*
 * Row of equal-width text tabs. setTabs rebuilds the children from the names and selects the
 * first; a tap reads the tab's index from its tag and hands it to onTabClick, which by default
 * switches IndexActivity's page.
 */
package com.cyvivo.microy.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvivo.iuandroid.lys.IndexActivity;
import com.cyvivo.iuandroid.lys.R;

public class MainAnchorIndicateView extends LinearLayout implements
		View.OnClickListener {
	/**
	 * Labels of the current tabs, kept so subclasses can rewrite a tab's text from its base name.
	 */
	protected String[] mNames = new String[0];

	public MainAnchorIndicateView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setTabs(getResources().getStringArray(R.array.anchor_tabs));
	}

	protected void setTabs(String[] names) {
		mNames = names;
		removeAllViews();
		int padding = im.apollox.utils.Utils.dp2px(10);
		for (int i = 0; i < names.length; i++) {
			TextView tab = new TextView(getContext());
			tab.setText(names[i]);
			tab.setGravity(Gravity.CENTER);
			tab.setPadding(0, padding, 0, padding);
			tab.setTextColor(getResources().getColorStateList(R.color.tab_text));
			tab.setTag(i);
			tab.setOnClickListener(this);
			// Width 0 with weight 1 gives each tab an equal share of the row.
			addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
		setPage(0);
	}

	public void setPage(int page) {
		for (int i = 0; i < getChildCount(); i++) {
			// Only the selected state changes; the tab_text color list makes the highlight
			// visible.
			getChildAt(i).setSelected(i == page);
		}
	}

	@Override
	public void onClick(View v) {
		onTabClick((Integer) v.getTag());
	}

	protected void onTabClick(int index) {
		((IndexActivity) getContext()).setPage(index);
	}
}
