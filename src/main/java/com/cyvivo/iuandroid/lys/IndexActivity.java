/*
 * Runs the main screen: a pull-to-refresh list and three WebViews loaded from top.php, find.php
 * and ucenter.php with the user's token, switched by four bottom tabs, plus a go-live button.
 * onCreate binds the views, gives all three WebViews one shared client that turns special URLs
 * into native actions, loads the pages and asks the server for an update. onClick and
 * onBackPressed switch between the list and a web page by toggling visibility. mAbsShow carries
 * whether the floating tab bar was shown, so it can be restored. Back steps through a page's
 * history to its start URL, then returns to the list, and from the list asks to quit.
 */
package com.cyvivo.iuandroid.lys;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvivo.iuandroid.lys.camera.CameraStreamingActivity;
import com.cyvivo.microy.utils.ApiHandler;
import com.cyvivo.microy.view.MainAnchorIndicateView;
import com.cyvivo.microy.view.PullToRefreshStickyScrollView;
import com.cyvivo.microy.view.SlideShowView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import im.apollox.utils.MyWebChromeClient;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONObject;

public class IndexActivity extends AbsActivity implements View.OnClickListener {
	/**
	 * Read once in onCreate and appended to all three start URLs.
	 */
	private String mToken;
	private PullToRefreshStickyScrollView mPTRView;
	private MainAnchorIndicateView mTabView;
	private WebView mWebView;
	private LinearLayout mWebWrapper;
	public EditText mSearchEdit;
	/**
	 * Holds whether the floating bar mTabViewAbs was visible the last time a tab was clicked while
	 * the list was showing. It is used to restore the bar on returning to the list.
	 */
	private boolean mAbsShow = false;

	private String mUrl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main2);
		mToken = MicroyPref.getToken(this);
		mTabView = (MainAnchorIndicateView) findViewById(R.id.main_anchor_tab_layout);
		mPTRView = (PullToRefreshStickyScrollView) findViewById(R.id.main_scroll_view_bobo);
		mPTRView.mSlide = (SlideShowView) findViewById(R.id.slideshowView);

		mWebView = (WebView) findViewById(R.id.index_webview);
		mWebWrapper = (LinearLayout) findViewById(R.id.index_webview_wrapper);
		mWebViewOne = (WebView) findViewById(R.id.index_webview_one);
		mWebWrapperOne = (LinearLayout) findViewById(R.id.index_webview_wrapper_one);
		// Only this wrapper is hidden here; the others keep the visibility the layout gives them.
		mWebWrapperOne.setVisibility(View.GONE);
		mWebViewTwo = (WebView) findViewById(R.id.index_webview_two);
		mWebWrapperTwo = (LinearLayout) findViewById(R.id.index_webview_wrapper_two);

		// Marks tab one as selected at start with the same pressed icon and colour that setNav
		// uses. Bounds must be set because setCompoundDrawables draws with the drawable's bounds.
		Drawable topDrawable = getResources().getDrawable(
				R.drawable.main_tab1_pressed);
		topDrawable.setBounds(0, 0, topDrawable.getMinimumWidth(),
				topDrawable.getMinimumHeight());
		TextView tabtxtOne = (TextView) findViewById(R.id.main_tab1);
		tabtxtOne.setTextColor(0xffeb2f8d);
		tabtxtOne.setCompoundDrawables(null, topDrawable, null, null);

		// One chrome client and one WebViewClient are shared by all three WebViews, so URL
		// interception behaves the same on every page.
		MyWebChromeClient wcc = new MyWebChromeClient();

		WebViewClient wvc = new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returns true for every matched pattern, including unknown ios/func commands, so
				// those URLs are never loaded. Only other URLs fall through to normal loading.
				boolean intercept = true;
				if (url.contains("ucenter_edit")) {
					Intent i = new Intent(IndexActivity.this,
							ProfileActivity.class);
					startActivity(i);
				} else if (url.contains("ios/func")) {
					String command = url.replace("http://app.example/", "")
							.substring(9);
					try {
						command = URLDecoder.decode(command, "utf-8");
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}
					if (command.equals("exit")) {
						exit();
					} else if (command.equals("topay")) {
						Intent i = new Intent(IndexActivity.this,
								ChargeActivity.class);
						startActivity(i);
					} else if (command.equals("avatargraph")) {

					} else if (command.equals("avatarselect")) {

					} else if (command.startsWith("alert")) {
						// The text after the five characters of "alert" is decoded a second time.
						// For example, alert%2520hi becomes alert%20hi after the first decode, and
						// then " hi" is shown.
						try {
							new AlertDialog.Builder(IndexActivity.this)
									.setTitle("提示信息")
									.setMessage(
											URLDecoder.decode(
													command.substring(5), "utf-8"))
									.show();
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
				} else {
					intercept = false;
				}

				return intercept;
			}
		};

		mWebView.setWebViewClient(wvc);
		mWebView.setWebChromeClient(wcc);

		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		mWebViewOne.setWebViewClient(wvc);
		mWebViewOne.setWebChromeClient(wcc);

		WebSettings webSettingsOne = mWebViewOne.getSettings();
		webSettingsOne.setJavaScriptEnabled(true);

		mWebViewTwo.setWebViewClient(wvc);
		mWebViewTwo.setWebChromeClient(wcc);

		WebSettings webSettingsTwo = mWebViewTwo.getSettings();
		webSettingsTwo.setJavaScriptEnabled(true);

		// The start URLs are kept in fields because onBackPressed compares the current page
		// against them.
		mUrl = "http://app.example/iumobile/top.php?languages=zh_cn&isiphone=1&token="
				+ mToken;
		mUrlOne = "http://app.example/iumobile/find.php?languages=zh_cn&isiphone=1&token="
				+ mToken;
		mUrlTwo = "http://app.example/iumobile/ucenter.php?languages=zh_cn&android=1&isiphone=1&token="
				+ mToken;
		mWebView.loadUrl(mUrl);
		mWebViewOne.loadUrl(mUrlOne);
		mWebViewTwo.loadUrl(mUrlTwo);

		// 搜索框
		mSearchEdit = (EditText) findViewById(R.id.search_edit);
		// Search runs on the keyboard's search action or on an Enter key event; event may be null
		// for IME actions, hence the check. Focus is cleared and the keyboard hidden before the
		// trimmed query goes to the list. Returning true consumes the action.
		mSearchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					mSearchEdit.clearFocus();
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mSearchEdit.getWindowToken(), 0);
					mPTRView.searchViewPager(mSearchEdit.getText().toString()
							.trim());
					handled = true;
				}
				return handled;
			}
		});

		checkUpdate();

	}
	
	private String mUrlOne;
	private String mUrlTwo;
	private WebView mWebViewOne;
	private LinearLayout mWebWrapperOne;
	private LinearLayout mWebWrapperTwo;
	private WebView mWebViewTwo;

	@SuppressWarnings("deprecation")
	private void checkUpdate() {
		RequestParams params = new RequestParams();
		params.put("action", "update");
		params.put("platform", "android");
		// The client version is sent as a fixed string, not read from the package.
		params.put("version", "1.7");
		mClient.get("http://app.example/iumobile/apis/index.php?u=0&", params, mUpdateHandler);
	}

	private AsyncHttpResponseHandler mUpdateHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(String result) {
			// An update is offered only when the API reports success and returns a non-empty url.
			JSONObject response = ApiHandler.parse(result);
			if (ApiHandler.isSuccess(response)) {
				String downUrl = ApiHandler.parseString(response, "url");
				if(!downUrl.equals("")){
					showUpdate(downUrl);
				}
			}
		}

		@Override
		public void onFinish() {
			dismissProgress();
		}
	};

	private void showUpdate(final String downUrl) {
		new AlertDialog.Builder(IndexActivity.this)
				.setTitle("有新版本" + "，现在去下载")
				.setPositiveButton("下载",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// A VIEW intent with the download URL lets the system choose an
								// app to open it.
								Intent i = new Intent("android.intent.action.VIEW");
								i.setData(Uri.parse(downUrl));
								IndexActivity.this.startActivity(i);

							}
						})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 点击"取消"后的操作,这里不设置没有任何操作
					}
				}).show();
	}

	public void exit() {
		new AlertDialog.Builder(this)
				.setTitle("确认退出吗？")
				.setIcon(android.R.drawable.ic_dialog_info)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Unlike the quit dialog in onBackPressed, this one clears the stored
						// preferences before finishing with RESULT_OK.
						MicroyPref.clear(IndexActivity.this);
						setResult(RESULT_OK);
						finish();
					}
				})
				.setNegativeButton("返回", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 点击"返回"后的操作,这里不设置没有任何操作
					}
				}).show();
	}

	/**
	 * Keeps the inline indicator, the scroll view and the floating indicator on the same page. The
	 * floating view is looked up on first use and cached on mPTRView.
	 */
	public void setPage(int whichpage) {
		mTabView.setPage(whichpage);
		mPTRView.setPage(whichpage);
		if (mPTRView.mTabViewAbs == null) {
			mPTRView.mTabViewAbs = (MainAnchorIndicateView) findViewById(R.id.abs_layout);
		}
		mPTRView.mTabViewAbs.setPage(whichpage);
	}

	/**
	 * Highlights the tab at index whichTab (0 to 3) with its pressed icon and colour, and resets
	 * the other three to their defaults. A value outside 0..3 leaves all four tabs unhighlighted.
	 */
	public void setNav(int whichTab) {
		int[] navdefIds = { R.drawable.main_tab1_default,
				R.drawable.main_tab2_default, R.drawable.main_tab3_default,
				R.drawable.main_tab4_default };

		int[] navdrawIds = { R.drawable.main_tab1_pressed,
				R.drawable.main_tab2_pressed, R.drawable.main_tab3_pressed,
				R.drawable.main_tab4_pressed };

		int[] navtxtIds = { R.id.main_tab1, R.id.main_tab2, R.id.main_tab3,
				R.id.main_tab4 };

		for (int i = 0; i < 4; i++) {
			Drawable topDrawable;
			TextView tabtxt = (TextView) findViewById(navtxtIds[i]);
			if (i == whichTab) {
				topDrawable = getResources().getDrawable(navdrawIds[i]);
				tabtxt.setTextColor(0xffeb2f8d);
			} else {
				topDrawable = getResources().getDrawable(navdefIds[i]);
				tabtxt.setTextColor(0xff282828);
			}
			topDrawable.setBounds(0, 0, topDrawable.getMinimumWidth(),
					topDrawable.getMinimumHeight());
			tabtxt.setCompoundDrawables(null, topDrawable, null, null);
		}
	}

	@Override
	public void onClick(View v) {
		
		int id = v.getId();
		// Looked up lazily because the tab branches below and onBackPressed use the floating bar.
		if (mPTRView.mTabViewAbs == null) {
			mPTRView.mTabViewAbs = (MainAnchorIndicateView) findViewById(R.id.abs_layout);
		}
		// mAbsShow is refreshed only while the list is on screen, so after switching to a web tab
		// it still remembers what to restore.
		if (mPTRView.getVisibility() == View.VISIBLE && mPTRView.mTabViewAbs != null) {
			mAbsShow = mPTRView.mTabViewAbs.getVisibility() != View.GONE;
		}
		// Tab one shows the list and hides all web wrappers. Tabs two to four show mWebWrapper,
		// mWebWrapperOne and mWebWrapperTwo respectively, and hide the list and the floating bar.
		if (id == R.id.main_tab1) {
			setNav(0);
			mWebWrapper.setVisibility(View.GONE);
			mWebWrapperOne.setVisibility(View.GONE);
			mWebWrapperTwo.setVisibility(View.GONE);
			mPTRView.setVisibility(View.VISIBLE);
			if (mAbsShow) {
				mPTRView.mTabViewAbs.setVisibility(View.VISIBLE);
			}
		} else if (id == R.id.main_tab2) {
			setNav(1);
			mWebWrapper.setVisibility(View.VISIBLE);
			mWebWrapperOne.setVisibility(View.GONE);
			mWebWrapperTwo.setVisibility(View.GONE);
			mPTRView.setVisibility(View.GONE);
			mPTRView.mTabViewAbs.setVisibility(View.GONE);
		} else if (id == R.id.main_tab3) {
			setNav(2);
			mWebWrapper.setVisibility(View.GONE);
			mWebWrapperOne.setVisibility(View.VISIBLE);
			mWebWrapperTwo.setVisibility(View.GONE);
			mPTRView.setVisibility(View.GONE);
			mPTRView.mTabViewAbs.setVisibility(View.GONE);
		} else if (id == R.id.main_tab4) {
			setNav(3);
			mWebWrapper.setVisibility(View.GONE);
			mWebWrapperOne.setVisibility(View.GONE);
			mWebWrapperTwo.setVisibility(View.VISIBLE);
			mPTRView.setVisibility(View.GONE);
			mPTRView.mTabViewAbs.setVisibility(View.GONE);
		} else if (id == R.id.recharge_button) {
			Intent i = new Intent(this, ChargeActivity.class);
			startActivity(i);
		} else if (id == R.id.index_search_icon) {
			EditText edit = (EditText) findViewById(R.id.search_edit);
			mPTRView.searchViewPager(edit.getText().toString().trim());
		} else if (id == R.id.main_tab5) { // 开播
			// A user with code "0" is told they are not a streamer, and one with "-1" that
			// big-room mode can only queue from a PC. The Android 4.3 (API 18) minimum is checked
			// next. Only then does the camera screen open with the room number.
			if (MicroyPref.isShower(this).equals("0")) {
				showToast("您不是主播，无法开播");
			} else if (MicroyPref.isShower(this).equals("-1")) {
				showToast("大房间模式只能通过PC端排麦");
			} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
				showToast("需要Android4.3以上版本才能开播");
			}else{
				// 跳转到开播界面
				Intent i = new Intent(this, CameraStreamingActivity.class);
				i.putExtra("usernumber", MicroyPref.getRoomnumber(this));
				startActivity(i);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// exitApp and toList are decided separately. A visible list asks to quit, while a visible
		// web page either goes back one step or, at its start, sets toList.
		boolean exitApp = false;
		boolean toList = false;
		if (mPTRView.getVisibility() == View.VISIBLE) {
			exitApp = true;
		}

		if (mWebWrapper.getVisibility() == View.VISIBLE) {
			// A null URL, or one equal to the start URL ignoring case, counts as the page's
			// starting point. For example, after following a link from top.php, back calls goBack;
			// once top.php shows again, the next press returns to the list.
			if (mWebView.getUrl() == null || mWebView.getUrl().equalsIgnoreCase(mUrl)) {
				toList = true;
			} else {
				mWebView.goBack();
			}
		}

		if (mWebWrapperOne.getVisibility() == View.VISIBLE) {
			if (mWebViewOne.getUrl() == null || mWebViewOne.getUrl().equalsIgnoreCase(mUrlOne)) {
				toList = true;
			} else {
				mWebViewOne.goBack();
			}
		}
		
		if (mWebWrapperTwo.getVisibility() == View.VISIBLE) {
			if (mWebViewTwo.getUrl() == null || mWebViewTwo.getUrl().equalsIgnoreCase(mUrlTwo)) {
				toList = true;
			} else {
				mWebViewTwo.goBack();
			}
		}

		if (exitApp) {
			new AlertDialog.Builder(this)
					.setTitle("确认退出吗？")
					.setIcon(android.R.drawable.ic_dialog_info)
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									setResult(RESULT_OK);
									finish();
								}
							})
					.setNegativeButton("返回",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// 点击"返回"后的操作,这里不设置没有任何操作
								}
							}).show();
		}
		// Restores the list view as the tab one click does, including the floating bar if mAbsShow
		// recorded it as shown.
		if (toList) {
			setNav(0);
			mWebWrapper.setVisibility(View.GONE);
			mWebWrapperOne.setVisibility(View.GONE);
			mWebWrapperTwo.setVisibility(View.GONE);
			mPTRView.setVisibility(View.VISIBLE);
			if (mAbsShow) {
				mPTRView.mTabViewAbs.setVisibility(View.VISIBLE);
			}
		}

	}

}
