/*
 * Shows a payment page in a WebView for the signed-in user and the requested amount. It closes
 * with RESULT_OK once the page navigates to the payment-done address. onCreate wires the back
 * button, both WebView clients and the settings, then builds and loads the URL. The chrome client
 * copies the page title into the header while the page loads.
 */
package com.cyvivo.iuandroid.lys;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

public class ChargeWebView extends AbsActivity {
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
						finish();
					}
				});

		mWebView.setWebChromeClient(new MyChromeClient());
		mWebView.setWebViewClient(new MyWebViewClient());

		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setUseWideViewPort(true);

		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		// The amount comes from the int extra "price" and defaults to 6 when it is absent, so a
		// caller passing price 30 loads ...&money=30.
		String url = String.format(
				"http://app.example/iumobile/yee/pay.php?userid=%s&money=%d",
				MicroyPref.getUserId(this),
				getIntent().getIntExtra("price", 6));
		mWebView.loadUrl(url);
	}

	public class MyChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// Runs on every progress step, so the header follows the page title as soon as the
			// page reports one.
			mTitleView.setText(view.getTitle());
			super.onProgressChanged(view, newProgress);
		}
	}

	public class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean result;
			// The address counts as completion with or without a trailing slash. Returning true
			// stops the WebView from loading it, and any other URL falls back to the default
			// handling.
			if ("http://paydone.example".equals(url) || "http://paydone.example/".equals(url)) {
				showToast("充值成功！");
				setResult(RESULT_OK);
				finish();
				result = true;
			} else {
				result = super.shouldOverrideUrlLoading(view, url);
			}
			return result;
		}
	}
}
