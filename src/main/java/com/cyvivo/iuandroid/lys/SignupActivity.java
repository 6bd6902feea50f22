/*
 * Registration screen: checks the phone number and password, sends them with the nickname as a
 * "register" request, and on success stores the login and opens ProfileActivity. The progress
 * dialog shown before the request is dismissed in the handler's onFinish.
 */
package com.cyvivo.iuandroid.lys;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.cyvivo.microy.utils.ApiHandler;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public class SignupActivity extends AbsActivity implements View.OnClickListener {

	private EditText mPhoneNumber;
	private EditText mPasswd;
	private EditText mNickName;

	/**
	 * Held in a field for the activity's lifetime; onSuccess runs for an HTTP success, and then
	 * the reply's "isok" decides between logging in and the failure toast.
	 */
	private AsyncHttpResponseHandler mSignupHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(String result) {
			JSONObject jobj = ApiHandler.parse(result);
			if (ApiHandler.isSuccess(jobj)) {
				JSONObject infoObj = ApiHandler.parseJson(jobj, "info");
				// The user id and nickname come from the nested "info" object, while the token and
				// the "isshower" value sit at the top level of the reply.
				MicroyPref.login(getApplicationContext(),
						ApiHandler.parseString(infoObj, "userid"),
						ApiHandler.parseString(infoObj, "nickname"),
						ApiHandler.parseString(jobj, "token"),
						ApiHandler.parseString(jobj, "isshower"));
				MicroyPref.setBirthday(getApplicationContext(),
						ApiHandler.parseString(infoObj, "birthday"));

				Intent i = new Intent(SignupActivity.this, ProfileActivity.class);
				// Tells ProfileActivity it was reached straight after signing in.
				i.putExtra("fromLogin", true);
				startActivity(i);
				finish();
			} else {
				showToast(R.string.signup_failed);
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
		setContentView(R.layout.signup);

		mPhoneNumber = (EditText) findViewById(R.id.signup_phone_number);
		mPasswd = (EditText) findViewById(R.id.signup_passwd);
		mNickName = (EditText) findViewById(R.id.signup_nickname);
		findViewById(R.id.signup_back_btn).setOnClickListener(this);
		findViewById(R.id.signup_submit).setOnClickListener(this);
	}

	@Override
	public void onBackPressed() {
		startActivity(new Intent(this, LoginActivity.class));
		finish();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.signup_back_btn) {
			onBackPressed();
			return;
		}
		String tel = mPhoneNumber.getText().toString().trim();
		String passwd = mPasswd.getText().toString().trim();
		// Requires at least 11 characters after trimming; the password is checked only once the
		// number passes.
		if (tel.length() < 11) {
			showToast(R.string.recovery_tel_tip);
		} else if (TextUtils.isEmpty(passwd)) {
			showToast(R.string.passwd_format);
		} else {
			showProgress(R.string.waiting);
			RequestParams params = new RequestParams();
			params.put("action", "register");
			params.put("mobileno", tel);
			params.put("password", passwd);
			// The nickname is sent as typed, even when empty.
			params.put("nickname", mNickName.getText().toString().trim());
			mClient.get("http://portal.example/iumobile/apis/index.php?u=0&", params, mSignupHandler);
		}
	}
}
