/*
 * Shows the web page given by the "url" extra, mirrors its title in the header and watches the
 * links it follows. A link containing "ios/func/" ends the screen: the text after that marker
 * becomes an integer "result" and a string "info", returned to the caller with RESULT_OK.
 */
package com.cyvivo.iuandroid.lys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import im.apollox.utils.MyWebChromeClient;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class RoomWebview extends AbsActivity {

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

		mWebView.setWebChromeClient(new MyWebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Set on every progress step, so the header follows the page title once it is
				// known.
				mTitleView.setText(view.getTitle());
				super.onProgressChanged(view, newProgress);
			}
		});
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setUseWideViewPort(true);

		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				int at = url.indexOf("ios/func/");
				// Other URLs return false, so the WebView loads them itself.
				if (at < 0) {
					return false;
				}
				// the page answers "RESULT|INFO"
				String[] tmp;
				try {
					// 9 is the length of "ios/func/". Example: "ios/func/0%7Cdone" decodes to
					// "0|done", giving result 0 and info "done"; the limit 2 keeps any further '|'
					// inside info.
					tmp = URLDecoder.decode(url.substring(at + 9), "utf-8")
							.split("\\|", 2);
				} catch (UnsupportedEncodingException e) {
					return false;
				}
				Intent data = new Intent();
				try {
					data.putExtra("result", Integer.parseInt(tmp[0]));
				} catch (NumberFormatException e) {
					// A result that is not a number is reported as -1 instead of dropping the
					// answer.
					data.putExtra("result", -1);
				}
				data.putExtra("info", tmp.length > 1 ? tmp[1] : "");
				setResult(RESULT_OK, data);
				finish();
				return true;
			}
		});
		mWebView.loadUrl(getIntent().getStringExtra("url"));
	}
}
