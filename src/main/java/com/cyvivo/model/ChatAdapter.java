/*
 * List adapter for chat lines: messages are appended with add, and each row is a TextView showing
 * the message with its first nameLength characters in yellow and a background taken from dw.
 */
package com.cyvivo.model;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyvivo.iuandroid.lys.R;

import java.util.ArrayList;
import java.util.List;

public class ChatAdapter extends BaseAdapter {
	/**
	 * One chat line; nameLength is the length of the prefix of mMessage drawn in yellow.
	 */
	public static class MsgEntity {
		public String mAvatar;
		public int dw;
		public String mMessage;
		public int mMsgType;
		public int nameLength;
	}

	private final Context mContext;
	private final List<MsgEntity> mList = new ArrayList<MsgEntity>();

	public ChatAdapter(Context context) {
		mContext = context;
	}

	public void add(MsgEntity entity) {
		mList.add(entity);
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
		// Recycled rows are reused, so the item layout's root must be a TextView for this cast.
		TextView view = (TextView) convertView;
		if (view == null) {
			view = (TextView) LayoutInflater.from(mContext).inflate(
					R.layout.live_chat_item, parent, false);
		}
		MsgEntity entity = mList.get(position);
		SpannableString text = new SpannableString(entity.mMessage);
		// Clamped to the text length, e.g. nameLength 10 with a 4-character message colors all 4.
		text.setSpan(new ForegroundColorSpan(Color.YELLOW), 0,
				Math.min(entity.nameLength, text.length()),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		view.setText(text);
		// dw is passed as a drawable resource id.
		view.setBackgroundResource(entity.dw);
		return view;
	}
}
