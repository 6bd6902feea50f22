/*
 * Supplies a grid of FACE_COUNT face pictures: the item at each position is the text token "[face"
 * + position + "]" and its picture is decoded from the asset face/<position>.png, so position 3
 * yields "[face3]" and face/3.png.
 */
package com.cyvivo.model;

import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

public class FaceAdapter extends BaseAdapter {
	public static final int FACE_COUNT = 12;

	@Override
	public int getCount() {
		return FACE_COUNT;
	}

	@Override
	public Object getItem(int position) {
		return "[face" + position + "]";
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView view = (ImageView) convertView;
		// Only a newly made cell gets the 36 dp square layout, because a recycled one already has
		// it; its bitmap is replaced below either way.
		if (view == null) {
			view = new ImageView(parent.getContext());
			int size = im.apollox.utils.Utils.dp2px(36);
			view.setLayoutParams(new AbsListView.LayoutParams(size, size));
		}
		try {
			InputStream in = parent.getContext().getAssets()
					.open("face/" + position + ".png");
			view.setImageBitmap(BitmapFactory.decodeStream(in));
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return view;
	}
}
