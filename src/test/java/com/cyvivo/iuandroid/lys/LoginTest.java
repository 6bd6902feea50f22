/*
 * Robolectric tests for LoginActivity, QQ web login, signup and profile completion, run against
 * AppTest's server. Each test drives the screen through clicks, then checks the toast, the session
 * values MicroyPref stores and the next activity started, which is IndexActivity on success.
 */
package com.cyvivo.iuandroid.lys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {

	private LoginActivity openForm() {
		LoginActivity a = Robolectric.setupActivity(LoginActivity.class);
		// The login button flips from the login side to the form side; both visibilities are
		// checked.
		a.findViewById(R.id.login_login_btn).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.form_side).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.login_side).getVisibility());
		return a;
	}

	/**
	 * Fills phone and password, then clicks the given button, either login or recovery.
	 */
	private void fill(LoginActivity a, String phone, String passwd, int button) {
		((EditText) a.findViewById(R.id.login_phone_number)).setText(phone);
		((EditText) a.findViewById(R.id.login_passwd)).setText(passwd);
		a.findViewById(button).performClick();
	}

	@Test
	public void logsInAndOpensTheRoomList() {
		LoginActivity a = openForm();
		fill(a, "13900000001", "654321", R.id.login_inner_login);
		// A correct login finishes the screen and stores id, name, token, room and birthday for
		// user 2001.
		waitFor(a::isFinishing);
		assertEquals("2001", MicroyPref.getUserId(a));
		assertEquals("小美", MicroyPref.getUserName(a));
		assertEquals("tok2001", MicroyPref.getToken(a));
		assertEquals("8001", MicroyPref.getRoomnumber(a));
		assertEquals("1999-3-8", MicroyPref.getBirthday(a));
		assertEquals(IndexActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void refusesAnEmptyOrWrongPasswordAndFlipsBack() throws Exception {
		LoginActivity a = openForm();
		fill(a, "13900000001", " ", R.id.login_inner_login);
		// A password that is only a space is refused locally, with no wait.
		assertEquals(a.getString(R.string.passwd_format), ShadowToast.getTextOfLatestToast());
		fill(a, "13900000001", "000000", R.id.login_inner_login);
		waitForToast(a.getString(R.string.login_error));
		// A wrong password stores no user id.
		assertEquals(null, MicroyPref.getUserId(a));
		// Puts a string where the users list was, after which the next login ends in the
		// network_error toast.
		server.store().put("users", "down");
		fill(a, "13900000001", "654321", R.id.login_inner_login);
		waitForToast(a.getString(R.string.network_error));
		// The progress dialog is no longer showing after the failure.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Back from the form flips to the login side instead of leaving.
		a.onBackPressed();
		assertEquals(View.VISIBLE, a.findViewById(R.id.login_side).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.form_side).getVisibility());
	}

	@Test
	public void recoveryWantsElevenDigitsOfAKnownPhone() {
		LoginActivity a = openForm();
		fill(a, "1380000", "", R.id.login_inner_passwd);
		// A 7-digit number is refused locally with the recovery tip.
		assertEquals(a.getString(R.string.recovery_tel_tip), ShadowToast.getTextOfLatestToast());
		fill(a, "13811112222", "", R.id.login_inner_passwd);
		// An 11-digit number that is not on record is refused by the server.
		waitForToast(a.getString(R.string.phone_number_no_exist));
	}

	@Test
	public void qqLoginTakesTheUserFromThePageCallback() {
		LoginActivity a = Robolectric.setupActivity(LoginActivity.class);
		a.findViewById(R.id.login_qq_btn).performClick();
		Intent qq = shadowOf(a).getNextStartedActivity();
		// The QQ page is built from the intent that the button started.
		QQLoginWebview web = Robolectric.buildActivity(QQLoginWebview.class, qq).setup().get();
		WebView view = (WebView) web.findViewById(R.id.charge_webview);
		assertEquals("http://portal.example/opensns/qq/index.php?u=0&from=mobile_new&isiphone=1",
				RecordingWebView.urls(view).get(0));
		// A link on another host is not handled (false) and stores nothing.
		assertFalse(RecordingWebView.click(view, "http://open.example/wiki/ios/func/index.html"));
		assertEquals(null, MicroyPref.getUserId(web));
		// The callback link is handled, and the session values checked next are taken from its
		// path.
		assertTrue(RecordingWebView.click(view, "http://portal.example/ios/func/tok1001%7C1001%7C%E8%B7%AF%E4%BA%BA%E7%94%B2%7C0"));
		assertEquals("1001", MicroyPref.getUserId(web));
		assertEquals("路人甲", MicroyPref.getUserName(web));
		assertEquals("tok1001", MicroyPref.getToken(web));
		assertEquals(IndexActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());

		QQLoginWebview again = Robolectric.buildActivity(QQLoginWebview.class, qq).setup().get();
		// Back from a fresh QQ page returns to LoginActivity.
		again.onBackPressed();
		assertEquals(LoginActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void signsUpThenFillsTheProfileThenTheRoomList() {
		SignupActivity s = Robolectric.setupActivity(SignupActivity.class);
		((EditText) s.findViewById(R.id.signup_phone_number)).setText("13712345678");
		((EditText) s.findViewById(R.id.signup_passwd)).setText("abcdef");
		((EditText) s.findViewById(R.id.signup_nickname)).setText("新来的人");
		s.findViewById(R.id.signup_submit).performClick();
		waitFor(s::isFinishing);
		assertEquals("新来的人", MicroyPref.getUserName(s));
		Intent profile = shadowOf(s).getNextStartedActivity();
		// After signup the profile screen is opened with fromLogin set.
		assertTrue(profile.getBooleanExtra("fromLogin", false));

		ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class, profile).setup().get();
		p.findViewById(R.id.profile_birthday).performClick();
		((DatePicker) p.findViewById(R.id.birthday_date_picker)).updateDate(2000, 4, 20);
		p.findViewById(R.id.birthday_back_btn).performClick();
		p.findViewById(R.id.profile_commit).performClick();
		waitFor(p::isFinishing);
		assertEquals(IndexActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());

		s = Robolectric.setupActivity(SignupActivity.class);
		((EditText) s.findViewById(R.id.signup_phone_number)).setText("13712345678");
		((EditText) s.findViewById(R.id.signup_passwd)).setText("abcdef");
		s.findViewById(R.id.signup_submit).performClick();
		// Signing up with the same phone again fails.
		waitForToast(s.getString(R.string.signup_failed));
	}
}
