/*
 * Backs a gift grid from a list of Gift records that the caller supplies, and highlights at most
 * one cell. setSelected stores a position and redraws, and getView marks only the cell at that
 * position as selected.
 */
package com.cyvivo.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvivo.iuandroid.lys.R;

import im.apollox.imageloader.PhotoLoader;

import java.util.List;

public class PresentAdapter extends BaseAdapter {
	public static class Gift {
		public String mId;
		public String mName;
		public String mImage;
		public int mPrice;
		public String mCate;
		public String mFlash;
	}

	private final Context mContext;
	private final List<Gift> mGifts;
	/**
	 * The value -1 matches no position, so no cell is selected until setSelected is called.
	 */
	private int mSelected = -1;

	public PresentAdapter(Context context, List<Gift> gifts) {
		mContext = context;
		mGifts = gifts;
	}

	/**
	 * Any value outside 0..count-1, such as -1, clears the highlight.
	 */
	public void setSelected(int position) {
		mSelected = position;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mGifts.size();
	}

	@Override
	public Object getItem(int position) {
		return mGifts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.gift_item, parent, false);
		}
		Gift gift = mGifts.get(position);
		ImageView image = (ImageView) convertView.findViewById(R.id.gift_image);
		// The default picture is set first, so a recycled cell does not keep showing the previous
		// gift's image while this gift's mImage is being fetched.
		image.setImageResource(R.drawable.gift_default);
		PhotoLoader.getIntance().bind(
				"http://media.example/static_data/gift/" + gift.mImage, image);
		((TextView) convertView.findViewById(R.id.gift_name)).setText(gift.mName);
		((TextView) convertView.findViewById(R.id.gift_price)).setText(String
				.valueOf(gift.mPrice));
		// This is set on every bind, not only on select, because a recycled view may still carry
		// the selected state of another position.
		convertView.setSelected(position == mSelected);
		return convertView;
	}
}
