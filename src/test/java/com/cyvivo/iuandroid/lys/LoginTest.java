package com.cyvivo.iuandroid.lys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends AppTest {

	private LoginActivity openForm() {
		LoginActivity a = Robolectric.setupActivity(LoginActivity.class);
		a.findViewById(R.id.login_login_btn).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.form_side).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.login_side).getVisibility());
		return a;
	}

	private void fill(LoginActivity a, String phone, String passwd) {
		((EditText) a.findViewById(R.id.login_phone_number)).setText(phone);
		((EditText) a.findViewById(R.id.login_passwd)).setText(passwd);
		a.findViewById(R.id.login_inner_login).performClick();
	}

	@Test
	public void logsInAndOpensTheRoomList() {
		LoginActivity a = openForm();
		fill(a, "13900000001", "654321");
		waitFor(() -> shadowOf(a).getNextStartedActivity() != null || a.isFinishing());
		assertEquals("2001", MicroyPref.getUserId(a));
		assertEquals("小美", MicroyPref.getUserName(a));
		assertEquals("tok2001", MicroyPref.getToken(a));
		assertEquals("8001", MicroyPref.getRoomnumber(a));
		assertEquals("1999-3-8", MicroyPref.getBirthday(a));
		assertEquals(true, a.isFinishing());
	}
}
