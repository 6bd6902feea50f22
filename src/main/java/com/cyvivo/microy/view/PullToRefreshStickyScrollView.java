/*
 * Room list that loads rooms from the server, filters them by the selected category tab, and
 * supports keyword search and a pull-down refresh. load sends the request; mListHandler stores the
 * rooms and the keyword they belong to, feeds the banner, and calls show to rebuild the rows.
 * While scrolling it shows the floating tab bar once the inline one scrolls out of view.
 */
package com.cyvivo.microy.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bratetix.iuandroid.lys.KTVActivity;
import com.cyvivo.iuandroid.lys.R;
import com.cyvivo.microy.utils.ApiHandler;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import im.apollox.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PullToRefreshStickyScrollView extends ScrollView {
	/**
	 * Assigned from outside; when set, it receives the full list after each keyword-free load.
	 */
	public SlideShowView mSlide;
	public MainAnchorIndicateView mTabViewAbs;

	private final AsyncHttpClient mClient = new AsyncHttpClient();
	/**
	 * Latest rooms from the server, replaced on each successful load.
	 */
	private List<JSONObject> mRooms = new ArrayList<JSONObject>();
	/**
	 * Keyword of the list now held; empty means the full list, filtered by category.
	 */
	private String mKeyword = "";
	private int mPage;
	private LinearLayout mList;
	/**
	 * Y of a touch that began at the top of the scroll, or -1 when no pull is being tracked.
	 */
	private float mDownY = -1;

	public PullToRefreshStickyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mList = (LinearLayout) findViewById(R.id.room_list);
		// The first load starts once the layout's children exist, since show needs mList.
		load("");
	}

	/**
	 * Keyword of the request in flight; it becomes mKeyword only when a reply arrives.
	 */
	private String mLoading = "";

	// a field: the client keeps only a weak reference to its handler
	private final AsyncHttpResponseHandler mListHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(String result) {
			mKeyword = mLoading;
			mRooms = ApiHandler.parseList(ApiHandler.parse(result), "list");
			// Search results do not replace the banner's rooms.
			if (mSlide != null && mKeyword.length() == 0) {
				mSlide.setRooms(mRooms);
			}
			show();
		}
	};

	private void load(String keyword) {
		mLoading = keyword;
		RequestParams params = new RequestParams();
		params.put("action", "roomlist");
		// An empty keyword sends no "keyword" parameter, asking for the full list.
		if (keyword.length() > 0) {
			params.put("keyword", keyword);
		}
		mClient.get("http://app.example/iumobile/apis/index.php?u=0&", params,
				mListHandler);
	}

	public void setPage(int page) {
		mPage = page;
		// Leaving a search reloads the full list; otherwise only the rows are rebuilt for the new
		// category.
		if (mKeyword.length() > 0) {
			load("");
		} else {
			show();
		}
	}

	public void searchViewPager(String keyword) {
		load(keyword);
	}

	private void show() {
		mList.removeAllViews();
		int padding = Utils.dp2px(12);
		for (final JSONObject room : mRooms) {
			// Search results show whatever their category; without a keyword, on page 2 only rooms
			// whose "cate" is 2 stay.
			if (mKeyword.length() == 0
					&& ApiHandler.parseInt(room, "cate") != mPage) {
				continue;
			}
			TextView item = new TextView(getContext());
			item.setText(getContext().getString(R.string.room_item,
					ApiHandler.parseString(room, "nickname"),
					ApiHandler.parseString(room, "roomnumber"),
					ApiHandler.parseInt(room, "usernum")));
			item.setPadding(padding, padding, padding, padding);
			item.setBackgroundResource(R.drawable.room_item_bg);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openRoom(getContext(), room);
				}
			});
			mList.addView(item);
		}
	}

	public static void openRoom(Context context, JSONObject room) {
		Intent i = new Intent(context, KTVActivity.class);
		i.putExtra("roomnumber", ApiHandler.parseString(room, "roomnumber"));
		// True only when "ismobilelive" is 1.
		i.putExtra("ismobilelive",
				ApiHandler.parseInt(room, "ismobilelive") == 1);
		context.startActivity(i);
	}

	// here, not in onTouchEvent: a row or the banner takes the finger's ACTION_DOWN
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// Tracking starts only when the view is scrolled to the very top.
			mDownY = getScrollY() == 0 ? ev.getY() : -1;
		} else if (ev.getAction() == MotionEvent.ACTION_UP) {
			// Dragging more than 80 dp down from that point and lifting reloads with the current
			// keyword.
			if (mDownY >= 0 && ev.getY() - mDownY > Utils.dp2px(80)) {
				load(mKeyword);
			}
			mDownY = -1;
		}
		// Every event is still passed on, so rows keep scrolling and receiving taps.
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (mTabViewAbs == null) {
			// Looked up from the root view once and then cached.
			mTabViewAbs = (MainAnchorIndicateView) getRootView().findViewById(
					R.id.abs_layout);
		}
		View inline = findViewById(R.id.main_anchor_tab_layout);
		// Example: with the inline tab bar's top at 300 px, a scroll of 301 shows the floating bar
		// and 300 hides it.
		mTabViewAbs.setVisibility(t > inline.getTop() ? View.VISIBLE
				: View.GONE);
	}
}
