/*
 * Collects free-text feedback and posts it to the server, reporting the outcome with a toast.
 */
package com.cyvivo.iuandroid.lys;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class FeedBackActivity extends AbsActivity implements
		View.OnClickListener {
	private EditText mInputView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);

		mInputView = (EditText) findViewById(R.id.feedback_input);
		findViewById(R.id.feedback_back_btn).setOnClickListener(this);
		findViewById(R.id.feedback_confirm).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.feedback_back_btn) {
			finish();
		} else if (id == R.id.feedback_confirm) {
			confirm();
		}
	}

	private void confirm() {
		// The text is trimmed first, so input of only spaces counts as empty and is answered with
		// a prompt instead of being sent.
		String content = mInputView.getText().toString().trim();
		if (TextUtils.isEmpty(content)) {
			showToast("请输入需要反馈的内容！");
		} else {
			RequestParams params = new RequestParams();
			params.put("action", "feedback");
			params.put("line1", content);
			// Sent as action=feedback with the text in line1; mHandler handles the reply
			// asynchronously.
			mClient.post("http://app.example/iumobile/apis/index.php?u=0&", params, mHandler);
		}
	}

	private AsyncHttpResponseHandler mHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(String result) {
			showToast("您的反馈我们已经收到，非常感谢!");
		}

		@Override
		public void onFailure(Throwable error, String content) {
			showToast("反馈提交失败，请稍后再试");
		}
	};
}
