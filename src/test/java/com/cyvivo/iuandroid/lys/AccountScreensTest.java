/*
 * Drives the password, feedback, settings and recharge screens against the stub server while
 * logged in as seeded user 1001. Each test checks both the toasts shown and what the server
 * stored. Checks that depend only on local input read the latest toast at once. Results that
 * depend on a server reply are awaited with waitForToast or waitFor.
 */
package com.cyvivo.iuandroid.lys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AccountScreensTest extends AppTest {

	@Before
	public void logIn() {
		loginAs("1001", "路人甲", "tok1001", "0");
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void changesThePasswordOnlyWithTheRightOldOne() throws Exception {
		PasswdActivity a = Robolectric.setupActivity(PasswdActivity.class);
		type(a, R.id.passwd_old, "123456");
		type(a, R.id.passwd_new, "abcdef");
		type(a, R.id.passwd_new_verify, "abcdeg");
		a.findViewById(R.id.passwd_submit).performClick();
		// Mismatched new passwords are rejected before any request is sent, so the toast is
		// already there without waiting.
		assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
		type(a, R.id.passwd_old, "999999");
		type(a, R.id.passwd_new_verify, "abcdef");
		a.findViewById(R.id.passwd_submit).performClick();
		// A wrong old password with matching new ones reaches the server, which refuses the
		// change.
		waitForToast("修改失败！");
		type(a, R.id.passwd_old, "123456");
		a.findViewById(R.id.passwd_submit).performClick();
		waitForToast("修改成功！");
		// The test relies on the seeded old password being 123456; the first stored user must now
		// hold the new one.
		assertEquals("abcdef", server.store().getJSONArray("users").getJSONObject(0).getString("password"));
	}

	@Test
	public void sendsFeedbackThatTheServerKeeps() throws Exception {
		FeedBackActivity a = Robolectric.setupActivity(FeedBackActivity.class);
		a.findViewById(R.id.feedback_confirm).performClick();
		assertEquals("请输入需要反馈的内容！", ShadowToast.getTextOfLatestToast());
		type(a, R.id.feedback_input, "房间里声音太小");
		a.findViewById(R.id.feedback_confirm).performClick();
		waitForToast("您的反馈我们已经收到，非常感谢!");
		// The stored feedback is polled for because the request finishes off the main thread.
		waitFor(() -> server.store().optJSONArray("feedback").length() == 1);
		assertEquals("房间里声音太小", server.store().getJSONArray("feedback").getString(0));
	}

	@Test
	public void settingsOpenPasswordAndFeedback() {
		SettingActivity a = Robolectric.setupActivity(SettingActivity.class);
		a.findViewById(R.id.setting_passwd).performClick();
		// Each click's started screen is read right after that click, so the two checks stay
		// paired with their buttons.
		assertEquals(PasswdActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		a.findViewById(R.id.setting_feedback).performClick();
		assertEquals(FeedBackActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void rechargeOpensThePayPageAndClosesWhenPaid() throws Exception {
		ChargeActivity a = Robolectric.setupActivity(ChargeActivity.class);
		ListView list = (ListView) a.findViewById(R.id.charge_list);
		// Row 1 is expected to be the 30 option, which the pay intent carries as its price extra.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent pay = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(30, pay.getIntExtra("price", 0));

		// The pay screen is built from that same intent so it sees the price, and the first page
		// it loads carries the user id and the amount.
		ChargeWebView web = Robolectric.buildActivity(ChargeWebView.class, pay).setup().get();
		WebView view = (WebView) web.findViewById(R.id.charge_webview);
		assertEquals("http://app.example/iumobile/yee/pay.php?userid=1001&money=30", RecordingWebView.urls(view).get(0));
		// The pay screen is expected to take over the payment-done link, then toast, set RESULT_OK
		// and finish.
		assertTrue(RecordingWebView.click(view, "http://paydone.example/"));
		assertEquals("充值成功！", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
		assertTrue(web.isFinishing());

		// Passing RESULT_OK back closes the recharge screen as well; the balance check reads what
		// the stub server recorded.
		shadowOf(a).receiveResult(pay, Activity.RESULT_OK, null);
		assertTrue(a.isFinishing());
		assertEquals(5000, server.store().getJSONArray("users").getJSONObject(0).getInt("balance"));
	}
}
