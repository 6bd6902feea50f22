/*
 * Pager of gift grids, one NestedGiftPage per category in Resources order. setAdapterData builds
 * the pages and adapter; setPage jumps to a category.
 */
package com.cyvivo.microy.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.cyvivo.model.Resources;

import java.util.ArrayList;
import java.util.List;

public class GiftViewPager extends ViewPager {
	public List<NestedGiftPage> listNestedGift = new ArrayList<NestedGiftPage>();

	public GiftViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdapterData() {
		// Cleared first so a repeat call rebuilds the pages instead of appending to them.
		listNestedGift.clear();
		for (Resources.Cate cate : Resources.getCates()) {
			listNestedGift.add(new NestedGiftPage(getContext(), Resources
					.getGifts(cate.mId)));
		}
		setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return listNestedGift.size();
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// Pages are built once and kept in the list, so a page paged out and back keeps
				// its selection.
				container.addView(listNestedGift.get(position));
				return listNestedGift.get(position);
			}

			@Override
			public void destroyItem(ViewGroup container, int position,
					Object object) {
				container.removeView((View) object);
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// The object returned by instantiateItem is the page view itself.
				return view == object;
			}
		});
	}

	public void setPage(int page) {
		setCurrentItem(page);
	}
}
