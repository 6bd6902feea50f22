/*
 * Edits the user's profile: the nickname, a birthday chosen on a DatePicker side that PageFlipper
 * swaps with the main side, and an avatar picked from the gallery. init fills the fields from
 * MicroyPref and asks the server for the current birthday. checkValid validates the input, then
 * either scales the picked images in mImageTask first or goes straight to request, which posts
 * everything to the full action. mHandler saves name and birthday locally on success, then always
 * closes the activity, opening IndexActivity first when launched with fromLogin.
 */
package com.cyvivo.iuandroid.lys;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvivo.microy.utils.ApiHandler;
import com.cyvivo.microy.utils.FileHelper;
import com.cyvivo.microy.utils.PageFlipper;
import com.cyvivo.microy.utils.Utils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import im.apollox.imageloader.DiscCache;
import im.apollox.imageloader.PhotoLoader;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

import org.json.JSONObject;

public class ProfileActivity extends AbsActivity implements View.OnClickListener,
		DatePicker.OnDateChangedListener {

	/**
	 * Intent extra; when it is true the profile_finish button is hidden.
	 */
	public static final String REQUEST_EDIT = "request_edit";

	/**
	 * Request code for the avatar pick; it is also the avatar's slot in mPaths and the suffix of
	 * its scaled file name, img0.
	 */
	private static final int AVATAR = 0;

	private PageFlipper mPageFlipper;

	private View mProfileSide;

	private View mBirthdaySide;

	private ImageView mAvatarView;

	private EditText mNickName;

	private TextView mBirthdayView;

	private String mUserId;

	private String mUserName;

	private String mBirthday;

	private Calendar mCalendar;

	private TextView mAgeView;

	private TextView mConstellationView;

	private DatePicker mDatePicker;
	private boolean fromLogin;

	/**
	 * Picked image paths indexed by request code, so any request code must stay below 5.
	 */
	private String[] mPaths = new String[5];
	/**
	 * Set once any image is picked; it decides whether checkValid scales images before uploading.
	 */
	private boolean hasFile;

	private AsyncHttpResponseHandler mHandler = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(String result) {
			JSONObject jobj = ApiHandler.parse(result);
			if (ApiHandler.isSuccess(jobj)) {
				// Local copies change only when the server accepts the update, after which the
				// image disc cache is cleared.
				MicroyPref.setUserName(ProfileActivity.this, mUserName);
				MicroyPref.setBirthday(ProfileActivity.this, mBirthday);
				DiscCache.clear();
			}
		}

		@Override
		public void onFinish() {
			dismissProgress();
			if (fromLogin) {
				Intent intent = new Intent(getApplicationContext(),
						IndexActivity.class);
				startActivity(intent);
			}
			finish();

		}
	};
	/**
	 * Replaces the birthday label with the server's value, which checkValid later requires to be
	 * non-empty.
	 */
	private AsyncHttpResponseHandler mInfoHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(String result) {
			JSONObject jobj = ApiHandler.parse(result);
			if (ApiHandler.isSuccess(jobj)) {
				JSONObject infoObj = ApiHandler.parseJson(jobj, "info");
				mBirthdayView.setText(ApiHandler.parseString(infoObj,
						"birthday"));
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile);

		mProfileSide = findViewById(R.id.profile_side);
		mBirthdaySide = findViewById(R.id.birthday_side);

		mPageFlipper = new PageFlipper(mProfileSide, mBirthdaySide);

		mAvatarView = (ImageView) findViewById(R.id.profile_avatar);
		mNickName = (EditText) findViewById(R.id.profile_nickname);
		mBirthdayView = (TextView) findViewById(R.id.profile_birthday);

		mAvatarView.setOnClickListener(this);
		mBirthdayView.setOnClickListener(this);
		findViewById(R.id.profile_commit).setOnClickListener(this);

		mAgeView = (TextView) findViewById(R.id.profile_age);
		mConstellationView = (TextView) findViewById(R.id.profile_constellation);
		mDatePicker = (DatePicker) findViewById(R.id.birthday_date_picker);

		findViewById(R.id.birthday_back_btn).setOnClickListener(this);
		View finish = findViewById(R.id.profile_finish);
		finish.setOnClickListener(this);
		if (getIntent().getBooleanExtra(REQUEST_EDIT, false)) {
			finish.setVisibility(View.GONE);
		}
		fromLogin = getIntent().getBooleanExtra("fromLogin", false);
		init();
	}

	private void init() {
		FileHelper.initialze(this);
		mCalendar = Calendar.getInstance();
		// The picker starts at 1 January 2010, since months are zero-based, and reports changes to
		// onDateChanged; mBirthday keeps the stored value until the user moves the picker.
		mDatePicker.init(2010, 0, 1, this);

		mUserId = MicroyPref.getUserId(this);
		mUserName = MicroyPref.getUserName(this);
		mBirthday = MicroyPref.getBirthday(this);

		PhotoLoader.getIntance().bind(ApiHandler.getAvatar(mUserId),
				mAvatarView);

		if (!TextUtils.isEmpty(mUserName)) {
			mNickName.setText(mUserName);
			mNickName.setSelection(mUserName.length());
		}
		if (!TextUtils.isEmpty(mBirthday)) {
			mBirthdayView.setText(mBirthday);
			// The age field shows the stored birthday string until onDateChanged replaces it with
			// a number.
			mAgeView.setText(mBirthday);
		} else {
			mAgeView.setText(R.string.birthday_hint);
		}
		RequestParams params = new RequestParams();
		params.put("action", "getuserinfo");
		params.put("userid", mUserId);
		mClient.get("http://portal.example/iumobile/apis/index.php?u=0&", params, mInfoHandler);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			String[] path = { MediaStore.Images.Media.DATA };
			Cursor cursor = getContentResolver().query(data.getData(), path,
					null, null, null);
			cursor.moveToFirst();
			int column = cursor.getColumnIndex(path[0]);
			String filePath = "file://" + cursor.getString(column);
			cursor.close();

			switch (requestCode) {
			case AVATAR:
				PhotoLoader.getIntance().bind(filePath, mAvatarView, 200);
				break;
			default:
				break;
			}
			// The path is stored for any request code, so the code must fit one of mPaths' five
			// slots.
			mPaths[requestCode] = filePath;
			hasFile = true;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.profile_finish:
			finish();
			break;
		case R.id.birthday_back_btn:
			// Restores the label to mBirthday, which onDateChanged has already set to the picked
			// date if the picker moved.
			mBirthdayView.setText(mBirthday);
			// falls through to flip back to the profile side
		case R.id.profile_birthday:
			mPageFlipper.flipit();
			break;
		case R.id.profile_commit:
			checkValid();
			break;
		case R.id.profile_avatar:
			pickPhoto(AVATAR);
			break;
		default:
			break;
		}
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// Example: today is 15 March and the picked date is 20 May, ten years back; age starts at
		// 10 and drops to 9 because month 4 is after month 2.
		int cy = mCalendar.get(Calendar.YEAR);
		int cm = mCalendar.get(Calendar.MONTH);
		int cd = mCalendar.get(Calendar.DAY_OF_MONTH);
		int age = cy - year;
		// birthday not reached yet this year
		if (monthOfYear > cm || (monthOfYear == cm && dayOfMonth > cd)) {
			age -= 1;
		}
		// Stored as year-month-day without zero padding and with the zero-based month shifted, so
		// month 4 day 7 becomes ...-5-7.
		mBirthday = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
		mAgeView.setText(String.valueOf(age));
		mConstellationView.setText(Utils.getConstellation(monthOfYear,
				dayOfMonth));
	}

	private void pickPhoto(int code) {
		Intent i = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		i.setType("image/*");
		startActivityForResult(i, code);
	}

	private void checkValid() {
		mUserName = mNickName.getText().toString();
		if (TextUtils.isEmpty(mUserName)) {
			showToast(R.string.nickname_empty);
		} else if (im.apollox.utils.Utils.length(mUserName) < 4) {
			showToast(getString(R.string.nicknamelimit));
		}
		else if (TextUtils.isEmpty(mBirthdayView.getText().toString())) {
			showToast(R.string.birthday_hint);
		} else if (hasFile) {
			// An AsyncTask can run only once, so the task is started only while it is still
			// PENDING; another commit during or after scaling does nothing.
			if (mImageTask.getStatus() == AsyncTask.Status.PENDING) {
				mImageTask.execute();
			}
		} else {
			request();
		}
	}

	/**
	 * Scales each picked image into a file named img plus its slot, then sends the profile request
	 * from onPostExecute on the main thread.
	 */
	private AsyncTask<Void, Void, Void> mImageTask = new AsyncTask<Void, Void, Void>() {

		@Override
		protected Void doInBackground(Void... params) {
			for (int i = 0; i < mPaths.length; i++) {
				if (mPaths[i] != null) {
					FileHelper.scaleImage(mPaths[i], "img" + i);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			request();
		}
	};

	private void request() {
		showProgress(R.string.updating);
		RequestParams params = new RequestParams();
		params.put("action", "full");
		params.put("userid", mUserId);
		params.put("nickname", mUserName);
		params.put("birthday", mBirthday);
		try {
			// The avatar is attached only if a scaled img0 file exists; an IOException from
			// FileHelper just leaves it out.
			File avatar = FileHelper.getImageFile("img" + AVATAR);
			if (avatar.exists()) {
				params.put("avatar", avatar);
			}
		} catch (IOException e) {
		}

		// This update carries the stored token in the URL, unlike the getuserinfo request in init.
		mClient.post("http://portal.example/iumobile/apis/index.php?u=0&token=" + MicroyPref.getToken(this), params,
				mHandler);
	}
}
