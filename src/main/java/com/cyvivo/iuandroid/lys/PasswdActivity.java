/*
 * Lets a signed-in user change the password. On submit it checks that the new password matches its
 * confirmation, then posts the old and new passwords with the stored user id to the changepassword
 * action. mHandler shows a success or failure toast from the reply and closes the progress dialog
 * when the request ends.
 */
package com.cyvivo.iuandroid.lys;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.cyvivo.microy.utils.ApiHandler;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public class PasswdActivity extends AbsActivity implements View.OnClickListener {

	private EditText mOldView;
	private EditText mNewView;
	private EditText mVerifyView;

	private AsyncHttpResponseHandler mHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(String result) {
			JSONObject jobj = ApiHandler.parse(result);
			if (ApiHandler.isSuccess(jobj)) {
				showToast("修改成功！");
			} else {
				showToast("修改失败！");
			}
		}

		@Override
		public void onFinish() {
			dismissProgress();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.passwd);

		mOldView = (EditText) findViewById(R.id.passwd_old);
		mNewView = (EditText) findViewById(R.id.passwd_new);
		mVerifyView = (EditText) findViewById(R.id.passwd_new_verify);

		findViewById(R.id.passwd_back).setOnClickListener(this);
		findViewById(R.id.passwd_submit).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Any click other than back is treated as submit, because only the two buttons are wired
		// to this listener.
		if (v.getId() == R.id.passwd_back) {
			finish();
		} else {
			String old = mOldView.getText().toString().trim();
			String now = mNewView.getText().toString().trim();
			String verify = mVerifyView.getText().toString().trim();
			// Only equality of the trimmed values is checked; no length or emptiness rule applies
			// here.
			if (!now.equals(verify)) {
				showToast("两次输入的密码不一致");
			} else {
				showProgress("请稍等...");
				RequestParams params = new RequestParams();
				params.put("action", "changepassword");
				params.put("userid", MicroyPref.getUserId(this));
				params.put("oldpassword", old);
				params.put("newpassword", now);
				mClient.post("http://portal.example/iumobile/apis/index.php?u=0&", params, mHandler);
			}
		}
	}

}
