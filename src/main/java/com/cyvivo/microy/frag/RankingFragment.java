/*
 * Fragment whose whole view is a WebView showing the ranking page, with the stored login token
 * appended to the page address.
 */
package com.cyvivo.microy.frag;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyvivo.iuandroid.lys.MicroyPref;

public class RankingFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		WebView view = new WebView(getActivity());
		view.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// a browser.
		view.setWebViewClient(new WebViewClient());
		view.loadUrl("http://app.example/iumobile/top.php?languages=zh_cn&isiphone=1&token="
				+ MicroyPref.getToken(getActivity()));
		return view;
	}
}
