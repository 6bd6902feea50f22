/*
 * Drives the sign-in screen: PageFlipper swaps a landing side with a phone/password form, and
 * other buttons leave for sign-up or a web-based login. A login request goes to the server's login
 * action, and on success mLoginHandler stores the returned user id, nickname, token and isshower
 * value through MicroyPref before opening IndexActivity and finishing. Password recovery sends the
 * phone number to the findpassword action and reports through mPasswdHandler. Both requests show a
 * progress dialog first, and the handlers or onDestroy dismiss it.
 */
package com.cyvivo.iuandroid.lys;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.cyvivo.microy.utils.ApiHandler;
import com.cyvivo.microy.utils.PageFlipper;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public class LoginActivity extends AbsActivity implements View.OnClickListener {

	/**
	 * Request codes that onActivityResult tells apart: recovery only shows a toast, while profile
	 * moves on to IndexActivity.
	 */
	private static final int RECOVERY_REQUEST = 1;
	private static final int PROFILE_REQUEST = 2;

	private PageFlipper mPageFlipper;

	private View mLoginSide;

	private View mFormSide;

	private EditText mPhoneNumber;

	private EditText mPasswd;
	/**
	 * Phone number that recoveryPasswd captures and sends with the recovery request.
	 */
	private String mMobileNumber;

	@SuppressLint("HandlerLeak")
	private AsyncHttpResponseHandler mPasswdHandler = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(String result) {
			JSONObject jobj = ApiHandler.parse(result);
			int isok = ApiHandler.parseInt(jobj, "isok");

			if (isok != 1) {
				showToast(R.string.phone_number_no_exist);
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
		setContentView(R.layout.login);

		mPhoneNumber = (EditText) findViewById(R.id.login_phone_number);
		mPasswd = (EditText) findViewById(R.id.login_passwd);

		findViewById(R.id.login_weibo_btn).setOnClickListener(this);
		findViewById(R.id.login_qq_btn).setOnClickListener(this);
		findViewById(R.id.login_renren_btn).setOnClickListener(this);
		findViewById(R.id.login_login_btn).setOnClickListener(this);
		findViewById(R.id.login_signup_btn).setOnClickListener(this);
		findViewById(R.id.login_back_btn).setOnClickListener(this);
		findViewById(R.id.login_inner_login).setOnClickListener(this);
		findViewById(R.id.login_inner_passwd).setOnClickListener(this);

		mLoginSide = findViewById(R.id.login_side);
		mFormSide = findViewById(R.id.form_side);

		mPageFlipper = new PageFlipper(mLoginSide, mFormSide);

	}

	@Override
	public void onBackPressed() {
		// Back first returns from the form side to the landing side; only from the landing side
		// does it close the activity.
		if (mFormSide.getVisibility() == View.VISIBLE) {
			mPageFlipper.flipit();
		} else {
			finish();
		}
	}
	/**
	 * Platform code set by the social login buttons in onClick: 1, 6 or 7.
	 */
	private  int platid;
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RECOVERY_REQUEST) {
			if (resultCode == RESULT_OK) {
				showToast(R.string.passwd_change_succeed);
			} else {
				showToast(R.string.passwd_change_failed);
			}
		} else if (requestCode == PROFILE_REQUEST) {
			// After the profile screen returns, the user goes on to IndexActivity whatever the
			// result code.
			Intent intent = new Intent(LoginActivity.this, IndexActivity.class);
			startActivity(intent);
			finish();
		}

	}

	@Override
	public void onDestroy() {
		// Closes a progress dialog that a pending request may have left open.
		dismissProgress();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_inner_login:
			login();
			break;
		case R.id.login_weibo_btn:
			
			platid=1;
			break;
		case R.id.login_qq_btn:
			// Opens the web-based login page and finishes this screen; QQLoginWebview starts a new
			// LoginActivity when the user backs out.
			Intent intent = new Intent(this,QQLoginWebview.class);
			intent.putExtra("url", "http://portal.example/opensns/qq/index.php?u=0&from=mobile_new&isiphone=1");
			startActivity(intent);
			finish();
			platid=6;
			break;
		case R.id.login_renren_btn:
			platid=7;
			break;
		// The outer login button and the back button both just flip sides, so the outer one only
		// reveals the form.
		case R.id.login_login_btn:
		case R.id.login_back_btn:
			mPageFlipper.flipit();
			break;
		case R.id.login_inner_passwd:
			recoveryPasswd();
			break;
		case R.id.login_signup_btn: {
			Intent i = new Intent(this, SignupActivity.class);
			startActivity(i);
			finish();
			break;
		}
		default:
			break;
		}
	}

	private void login() {
		// The phone number is sent as typed, without trimming; only the trimmed password is
		// checked, and an empty one stops the request.
		String tel = mPhoneNumber.getText().toString();
		String passwd = mPasswd.getText().toString().trim();
		if (TextUtils.isEmpty(passwd)) {
			showToast(R.string.passwd_format);
		} else {
			showProgress(R.string.login_processing);
			RequestParams params = new RequestParams();
			params.put("action", "login");
			params.put("mobileno", tel);
			params.put("password", passwd);
			// mLoginHandler closes the dialog on its failure paths, while its success path
			// finishes the activity.
			mClient.get("http://portal.example/iumobile/apis/index.php?u=0&", params, mLoginHandler);
		}
	}

	private void recoveryPasswd() {
		mMobileNumber = mPhoneNumber.getText().toString();
		// A number shorter than 11 characters, e.g. 10 digits, is rejected before any request is
		// sent.
		if (TextUtils.isEmpty(mMobileNumber) || mMobileNumber.length() < 11) {
			showToast(R.string.recovery_tel_tip);
		} else {
			showProgress(R.string.waiting);
			RequestParams params = new RequestParams();
			params.put("action", "findpassword");
			params.put("mobileno", mMobileNumber);
			mClient.get("http://portal.example/iumobile/apis/index.php?u=0&", params, mPasswdHandler);
		}
	}

	/**
	 * Parses the login reply: name and birthday sit under the nested info object, while token and
	 * isshower are read from the top level.
	 */
	private AsyncHttpResponseHandler mLoginHandler = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(String response) {
			Log.d("info", "login");

			JSONObject jobj = ApiHandler.parse(response);
			if (ApiHandler.isSuccess(jobj)) {
				JSONObject infoObj = ApiHandler.parseJson(jobj, "info");

				String userId = ApiHandler.parseString(infoObj, "userid");
				String userName = ApiHandler.parseString(infoObj, "nickname");
				String birthday = ApiHandler.parseString(infoObj, "birthday");
				// The top-level isshower value becomes login's fourth argument, which MicroyPref
				// also returns from getRoomnumber.
				String roomnumber = ApiHandler.parseString(jobj, "isshower");

				String token = ApiHandler.parseString(jobj, "token");
				// The five-argument login records isSns as false, which marks a phone-number
				// login.
				MicroyPref.login(getApplicationContext(), userId, userName,
						token, roomnumber);
				MicroyPref.setBirthday(getApplicationContext(), birthday);
				MicroyPref.setUserName(getApplicationContext(), userName);

				Intent i = new Intent(LoginActivity.this, IndexActivity.class);
				startActivity(i);
				finish();
			} else {
				// Only the failure paths close the dialog here; on success it is left to onDestroy
				// after finish.
				dismissProgress();
				showToast(R.string.login_error);
			}
		}

		@Override
		public void onFailure(Throwable error, String content) {
			dismissProgress();
			showToast(R.string.network_error);
		}
	};
}
