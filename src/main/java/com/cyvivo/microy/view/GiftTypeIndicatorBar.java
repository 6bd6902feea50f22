/*
 * Gift category tab bar: it starts empty, createCateView builds one tab per category, and a tap
 * passes the tab index to the hosting KTVActivity.
 */
package com.cyvivo.microy.view;

import android.content.Context;
import android.util.AttributeSet;

import com.bratetix.iuandroid.lys.KTVActivity;
import com.cyvivo.model.Resources;

import java.util.List;

public class GiftTypeIndicatorBar extends MainAnchorIndicateView {

	public GiftTypeIndicatorBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Replaces the default tabs the parent constructor made, leaving the bar empty until
		// createCateView runs.
		setTabs(new String[0]);
	}

	public void createCateView() {
		List<Resources.Cate> cates = Resources.getCates();
		String[] names = new String[cates.size()];
		// Categories are taken in list order, the same order GiftViewPager uses for its pages.
		for (int i = 0; i < names.length; i++) {
			names[i] = cates.get(i).mName;
		}
		setTabs(names);
	}

	@Override
	protected void onTabClick(int index) {
		((KTVActivity) getContext()).onGiftChange(index);
	}
}
