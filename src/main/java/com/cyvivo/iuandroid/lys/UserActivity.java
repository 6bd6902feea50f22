/*
 * Profile screen for the user whose id comes in the "user_id" extra: it binds the avatar image for
 * that id at once, then fetches the user's info and fills in nickname and birthday when the reply
 * arrives.
 */
package com.cyvivo.iuandroid.lys;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvivo.microy.utils.ApiHandler;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import im.apollox.imageloader.PhotoLoader;

import org.json.JSONObject;

public class UserActivity extends AbsActivity {
	private TextView mNickName;
	private TextView mBirthday;

	private AsyncHttpResponseHandler mInfoHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(String result) {
			JSONObject jobj = ApiHandler.parse(result);
			// On a reply without "isok" equal to 1 both fields keep whatever the layout shows.
			if (ApiHandler.isSuccess(jobj)) {
				JSONObject infoObj = ApiHandler.parseJson(jobj, "info");
				mNickName.setText(ApiHandler.parseString(infoObj, "nickname"));
				mBirthday.setText(ApiHandler.parseString(infoObj, "birthday"));
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user);

		mNickName = (TextView) findViewById(R.id.user_nickname);
		mBirthday = (TextView) findViewById(R.id.user_birthday);
		findViewById(R.id.user_back_btn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});

		String userId = getIntent().getStringExtra("user_id");
		// The avatar loads through PhotoLoader apart from the info request, so it can appear
		// before the text or without it.
		PhotoLoader.getIntance().bind(ApiHandler.getAvatar(userId),
				(ImageView) findViewById(R.id.user_avatar));

		RequestParams params = new RequestParams();
		params.put("action", "getuserinfo");
		params.put("userid", userId);
		mClient.get("http://portal.example/iumobile/apis/index.php?u=0&", params, mInfoHandler);
	}
}
