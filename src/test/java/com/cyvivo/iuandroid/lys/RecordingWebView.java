package com.cyvivo.iuandroid.lys;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/** A WebView under Robolectric loads nothing: this keeps every URL (javascript: too) it is given. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
	/**
	 * Kept in call order across the test, so later checks see every earlier URL too.
	 */
	public final List<String> urls = new ArrayList<String>();

	@Implementation
	@Override
	protected void loadUrl(String url) {
		urls.add(url);
		super.loadUrl(url);
	}

	public static List<String> urls(WebView view) {
		// Throws ClassCastException unless the test's config installs this shadow for WebView.
		return ((RecordingWebView) Shadow.extract(view)).urls;
	}

	/** plays the page: a link or a page's callback reaching the WebViewClient */
	public static boolean click(WebView view, String url) {
		return ((RecordingWebView) Shadow.extract(view)).getWebViewClient().shouldOverrideUrlLoading(view, url);
	}
}
