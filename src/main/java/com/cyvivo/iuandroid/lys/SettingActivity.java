/*
 * Settings screen with three tappable views: password and feedback each open their own activity,
 * and the back button closes the screen.
 */
package com.cyvivo.iuandroid.lys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class SettingActivity extends AbsActivity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);

		findViewById(R.id.setting_back_btn).setOnClickListener(this);
		findViewById(R.id.setting_passwd).setOnClickListener(this);
		findViewById(R.id.setting_feedback).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.setting_passwd) {
			startActivity(new Intent(this, PasswdActivity.class));
		} else if (id == R.id.setting_feedback) {
			startActivity(new Intent(this, FeedBackActivity.class));
		} else {
			finish();
		}
	}
}
