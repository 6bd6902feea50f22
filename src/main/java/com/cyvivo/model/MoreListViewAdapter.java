/*
 * Shows a list of text rows, each with an icon to the left of its text, built from a list of More
 * entries that set replaces and redraws.
 */
package com.cyvivo.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyvivo.iuandroid.lys.R;

import java.util.ArrayList;
import java.util.List;

public class MoreListViewAdapter extends BaseAdapter {
	/**
	 * mImg is a drawable resource id, and 0 means no icon, which is how
	 * setCompoundDrawablesWithIntrinsicBounds treats it.
	 */
	public static class More {
		public int mImg;
		public String mText;
	}

	private final Context mContext;
	private List<More> mList = new ArrayList<More>();

	public MoreListViewAdapter(Context context) {
		mContext = context;
	}

	/**
	 * The given list is kept by reference, so later changes to it appear whenever rows are drawn
	 * again.
	 */
	public void set(List<More> list) {
		mList = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The more_list_item layout must have a TextView as its root, because both the recycled
		// view and the inflated view are cast to one.
		TextView view = (TextView) convertView;
		if (view == null) {
			view = (TextView) LayoutInflater.from(mContext).inflate(
					R.layout.more_list_item, parent, false);
		}
		More more = mList.get(position);
		view.setText(more.mText);
		view.setCompoundDrawablesWithIntrinsicBounds(more.mImg, 0, 0, 0);
		return view;
	}
}
