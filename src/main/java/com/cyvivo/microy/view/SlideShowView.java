/*
 * Banner that cycles through rooms every 3 seconds, showing each host's avatar, and opens the
 * shown room on tap. setRooms restarts the cycle; run shows the next room and posts itself again.
 */
package com.cyvivo.microy.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.cyvivo.iuandroid.lys.R;
import com.cyvivo.microy.utils.ApiHandler;

import im.apollox.imageloader.PhotoLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SlideShowView extends ImageView implements Runnable,
		View.OnClickListener {
	private static final long INTERVAL = 3000;

	private List<JSONObject> mRooms = new ArrayList<JSONObject>();
	/**
	 * -1 until a room is shown; taps do nothing until then.
	 */
	private int mIndex = -1;

	public SlideShowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.CENTER_CROP);
		setImageResource(R.drawable.banner_default);
		setOnClickListener(this);
	}

	public void setRooms(List<JSONObject> rooms) {
		mRooms = rooms;
		mIndex = -1;
		// Cancels a pending step so repeated calls leave only one cycle running.
		removeCallbacks(this);
		run();
	}

	@Override
	public void run() {
		// An empty list shows nothing new and stops the cycle, as nothing is posted.
		if (mRooms.isEmpty()) {
			return;
		}
		// Wraps around: with 3 rooms the index goes 0, 1, 2, 0.
		mIndex = (mIndex + 1) % mRooms.size();
		JSONObject room = mRooms.get(mIndex);
		setContentDescription(ApiHandler.parseString(room, "nickname"));
		// The default image shows until the avatar loads, instead of the previous room's picture.
		setImageResource(R.drawable.banner_default);
		PhotoLoader.getIntance().bind(
				ApiHandler.getAvatar(ApiHandler.parseString(room, "userid")),
				this);
		postDelayed(this, INTERVAL);
	}

	@Override
	public void onClick(View v) {
		if (mIndex >= 0) {
			PullToRefreshStickyScrollView.openRoom(getContext(),
					mRooms.get(mIndex));
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Stops the repeating posts once the view leaves the window.
		removeCallbacks(this);
		super.onDetachedFromWindow();
	}
}
