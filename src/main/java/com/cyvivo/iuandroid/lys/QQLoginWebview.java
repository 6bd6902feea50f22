/*
 * Shows a web login page whose address comes from the url extra and watches its navigations. When
 * the page redirects under the server's ios/func/ path, the rest of the URL is decoded into
 * pipe-separated fields. Those fields are saved as the session through MicroyPref, and
 * IndexActivity opens in place of this screen. Back, from the button or the key, starts a new
 * LoginActivity, because LoginActivity finished itself before opening this screen.
 */
package com.cyvivo.iuandroid.lys;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import im.apollox.utils.MyWebChromeClient;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class QQLoginWebview extends AbsActivity {

	private WebView mWebView;
	private TextView mTitleView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.charge_webview);
		mWebView = (WebView) findViewById(R.id.charge_webview);
		mTitleView = (TextView) findViewById(R.id.webview_title);
		findViewById(R.id.webview_back_btn).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getApplicationContext(),LoginActivity.class);
						startActivity(intent);
						finish();
					}
				});

		// Keeps the title bar in step with the page title as loading progresses.
		mWebView.setWebChromeClient(new MyChromeClient());

		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		// 该设置的作用是使WebView符合手机分辨率
		webSettings.setUseWideViewPort(true);

		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		// 设置滚动条无边框
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		mWebView.loadUrl(getIntent().getStringExtra("url"));
		WebViewClient wvc = new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean isNavigate = false;
				// Only this prefix is intercepted; every other URL returns false and loads in the
				// WebView as usual.
				if (url.startsWith("http://portal.example/ios/func/")) {
					String url1 = url.replace("http://portal.example/", "");
					Log.d("ass", "ass");
					// skip the "ios/func/" prefix; the rest is "token|userid|name|isshower"
					url1 = url1.substring(9);
					try {
						// Fields arrive as token, user id, name, isshower and are reordered into
						// login's arguments, e.g. "T|42|Ann|0" stores user 42, name Ann, token T;
						// fewer than four fields throws ArrayIndexOutOfBoundsException.
						String[] tmp = URLDecoder.decode(url1, "utf-8").split("\\|");
						MicroyPref.login(getApplicationContext(),
								tmp[1],
								tmp[2],
								tmp[0],
								tmp[3]);
						
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					// Returning true keeps the WebView from loading the callback URL while this
					// screen finishes.
					isNavigate = true;
					Intent intent = new Intent(getApplicationContext(),IndexActivity.class);
					startActivity(intent);
					finish();
				}
				return isNavigate;
			}
		};

		mWebView.setWebViewClient(wvc);
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent(this, LoginActivity.class);
		finish();
		startActivity(intent);
	}

	public class MyChromeClient extends MyWebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			mTitleView.setText(view.getTitle());
			super.onProgressChanged(view, newProgress);
		}
	}
}
