/*
 * Exercises the main index screen as seeded user 1001 with different anchor values. It covers the
 * room list by category, search and pull-to-refresh, room and banner clicks, and the bottom tabs
 * with their web pages and back handling. It also covers page link callbacks, the update offer and
 * the go-live button. Rooms arrive from the stub server on another thread, so open waits for the
 * first rows and later list checks use waitFor.
 */
package com.cyvivo.iuandroid.lys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.bratetix.iuandroid.lys.KTVActivity;
import com.cyvivo.iuandroid.lys.camera.CameraStreamingActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class IndexTest extends AppTest {

	/**
	 * The isshower value is what goLiveOnlyForAnAnchorWithARoom varies: "0", "-1" or a room
	 * number.
	 */
	private IndexActivity open(String isshower) {
		loginAs("1001", "路人甲", "tok1001", isshower);
		IndexActivity a = Robolectric.setupActivity(IndexActivity.class);
		waitFor(() -> rooms(a).size() > 0);
		return a;
	}

	private static List<String> rooms(IndexActivity a) {
		ViewGroup list = (ViewGroup) a.findViewById(R.id.room_list);
		List<String> rooms = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			rooms.add(((TextView) list.getChildAt(i)).getText().toString().split("　")[1]);
		}
		return rooms;
	}

	private static String started(IndexActivity a) {
		// Returns the class name of the screen started by the preceding click.
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	/** a finger's pull down the list, from over its first room row */
	private static void pull(View list, float by) {
		View row = ((ViewGroup) list.findViewById(R.id.room_list)).getChildAt(0);
		int[] at = new int[2];
		int[] rowAt = new int[2];
		list.getLocationInWindow(at);
		row.getLocationInWindow(rowAt);
		// The row's window offset from the list, plus half the row's height, gives the row's
		// centre in the list's own coordinates. For example, a list at y 100 with an 80-high row
		// at y 160 gives 160 - 100 + 40 = 100.
		float y = rowAt[1] - at[1] + row.getHeight() / 2f;
		drag(list, 10, y, 10, y + by);
	}

	@Test
	public void listsTheRoomsByCategorySearchAndPull() throws Exception {
		IndexActivity a = open("0");
		assertEquals(List.of("房间8001", "房间8003"), rooms(a));
		ViewGroup tabs = (ViewGroup) a.findViewById(R.id.main_anchor_tab_layout);
		// Tab 1 holds only room 8002 and becomes selected, and the first child of the abs_layout
		// bar switches back to the first category.
		tabs.getChildAt(1).performClick();
		assertEquals(List.of("房间8002"), rooms(a));
		assertTrue(tabs.getChildAt(1).isSelected());
		((ViewGroup) a.findViewById(R.id.abs_layout)).getChildAt(0).performClick();
		assertEquals(List.of("房间8001", "房间8003"), rooms(a));

		EditText search = (EditText) a.findViewById(R.id.search_edit);
		search.setText("手机");
		// A search runs both from the keyboard's search action and from the search icon, and a
		// term that matches nothing empties the list.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor(() -> rooms(a).equals(List.of("房间8003")));
		search.setText("8002");
		a.findViewById(R.id.index_search_icon).performClick();
		waitFor(() -> rooms(a).equals(List.of("房间8002")));
		search.setText("没有这个人");
		a.findViewById(R.id.index_search_icon).performClick();
		waitFor(() -> rooms(a).isEmpty());
		tabs.getChildAt(0).performClick();
		waitFor(() -> rooms(a).size() == 2);

		// The second seeded room is moved into category 0 on the server, so only a refresh can
		// bring it into the list.
		JSONObject room = server.store().getJSONArray("rooms").getJSONObject(1);
		room.put("cate", 0);
		View list = a.findViewById(R.id.main_scroll_view_bobo);
		// A 20-pixel pull is too short to refresh, so after 300 ms and a looper run there are
		// still two rooms.
		pull(list, 20);
		SystemClock.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, rooms(a).size());
		// A 500-pixel pull reloads the list and brings in the moved room as the third.
		pull(list, 500);
		waitFor(() -> rooms(a).size() == 3);

		View abs = a.findViewById(R.id.abs_layout);
		// The abs_layout bar shows once the list is scrolled down by 400 and hides again at the
		// top.
		list.scrollTo(0, 400);
		assertEquals(View.VISIBLE, abs.getVisibility());
		list.scrollTo(0, 0);
		assertEquals(View.GONE, abs.getVisibility());
		// No alert dialog may have appeared at any point in this test.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void aRoomOrTheBannerOpensTheRoom() {
		IndexActivity a = open("0");
		((ViewGroup) a.findViewById(R.id.room_list)).getChildAt(1).performClick();
		Intent room = shadowOf(a).getNextStartedActivity();
		assertEquals(KTVActivity.class.getName(), room.getComponent().getClassName());
		assertEquals("8003", room.getStringExtra("roomnumber"));
		assertTrue(room.getBooleanExtra("ismobilelive", false));

		View banner = a.findViewById(R.id.slideshowView);
		assertEquals("小美", banner.getContentDescription());
		// The banner moves to its next slide after three seconds of looper time, and its
		// description follows the slide. Clicking it opens the room shown, 8002, with ismobilelive
		// false.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("大房间", banner.getContentDescription());
		banner.performClick();
		room = shadowOf(a).getNextStartedActivity();
		assertEquals("8002", room.getStringExtra("roomnumber"));
		assertFalse(room.getBooleanExtra("ismobilelive", true));
	}

	@Test
	public void bottomTabsShowThePagesAndBackReturnsToTheList() {
		IndexActivity a = open("0");
		WebView top = (WebView) a.findViewById(R.id.index_webview);
		assertEquals("http://app.example/iumobile/top.php?languages=zh_cn&isiphone=1&token=tok1001",
				RecordingWebView.urls(top).get(0));
		assertEquals("http://app.example/iumobile/find.php?languages=zh_cn&isiphone=1&token=tok1001",
				RecordingWebView.urls((WebView) a.findViewById(R.id.index_webview_one)).get(0));
		assertEquals("http://app.example/iumobile/ucenter.php?languages=zh_cn&android=1&isiphone=1&token=tok1001",
				RecordingWebView.urls((WebView) a.findViewById(R.id.index_webview_two)).get(0));
		int[] tabs = { R.id.main_tab2, R.id.main_tab3, R.id.main_tab4 };
		int[] pages = { R.id.index_webview_wrapper, R.id.index_webview_wrapper_one, R.id.index_webview_wrapper_two };
		// Each bottom tab shows its own page wrapper, hides the room list and takes the highlight
		// colour.
		for (int i = 0; i < 3; i++) {
			a.findViewById(tabs[i]).performClick();
			assertEquals(View.VISIBLE, a.findViewById(pages[i]).getVisibility());
			assertEquals(View.GONE, a.findViewById(R.id.main_scroll_view_bobo).getVisibility());
			assertEquals(0xffeb2f8d, ((TextView) a.findViewById(tabs[i])).getCurrentTextColor());
		}
		a.findViewById(R.id.main_tab2).performClick();
		// Two history entries give the ranking page somewhere to go back to, so the first back
		// press steps back once inside the page and leaves the page shown.
		shadowOf(top).pushEntryToHistory("http://app.example/iumobile/top.php?languages=zh_cn&isiphone=1&token=tok1001");
		shadowOf(top).pushEntryToHistory("http://app.example/iumobile/top.php?page=2");
		a.onBackPressed();
		assertEquals(1, shadowOf(top).getGoBackInvocations());
		assertEquals(View.VISIBLE, a.findViewById(R.id.index_webview_wrapper).getVisibility());
		// With no page history left, back returns to the room list, and back on the list asks
		// whether to quit; confirming finishes the screen.
		a.onBackPressed();
		assertEquals(View.VISIBLE, a.findViewById(R.id.main_scroll_view_bobo).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.index_webview_wrapper).getVisibility());
		a.onBackPressed();
		AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确认退出吗？", shadowOf(quit).getTitle());
		quit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
	}

	@Test
	public void pageCallbacksOpenScreensAskAndAlert() {
		IndexActivity a = open("0");
		WebView page = (WebView) a.findViewById(R.id.index_webview_two);
		// Links that the app takes over are expected to return true: the profile edit page opens
		// ProfileActivity, and topay opens ChargeActivity.
		assertTrue(RecordingWebView.click(page, "http://app.example/iumobile/ucenter_edit.php"));
		assertEquals(ProfileActivity.class.getName(), started(a));
		assertTrue(RecordingWebView.click(page, "http://app.example/ios/func/topay"));
		assertEquals(ChargeActivity.class.getName(), started(a));
		// The URL-encoded text after alert becomes the alert dialog's message.
		assertTrue(RecordingWebView.click(page, "http://app.example/ios/func/alert%E4%BD%99%E9%A2%9D%E4%B8%8D%E8%B6%B3"));
		assertEquals("余额不足", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// An ordinary page link is expected to return false, which leaves it to the page.
		assertFalse(RecordingWebView.click(page, "http://app.example/iumobile/find.php"));
		// exit asks for confirmation, then logs out and finishes the screen, like the dashboard's
		// logout.
		assertTrue(RecordingWebView.click(page, "http://app.example/ios/func/exit"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(MicroyPref.getUserId(a));
		assertTrue(a.isFinishing());
	}

	@Test
	public void offersANewerVersion() throws Exception {
		// The stored version is raised before the screen opens, so the screen's version check
		// finds a newer one.
		server.store().put("version", "1.10");
		IndexActivity a = open("0");
		// The dialog appears only after the server answers, so the test waits for it.
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("有新版本，现在去下载", shadowOf(update).getTitle());
		update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent download = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		// Confirming opens a view intent for the download address.
		assertEquals("http://app.example/download/lys.apk", download.getDataString());
	}

	@Test
	public void goLiveOnlyForAnAnchorWithARoom() {
		// Each case calls open again, logging in with a different isshower value and building a
		// new screen.
		IndexActivity a = open("0");
		a.findViewById(R.id.main_tab5).performClick();
		// An isshower of "0" gets a not-an-anchor toast, "-1" gets a toast that big-room mode is
		// arranged only from a PC, and a room number starts the broadcast screen for that room.
		assertEquals("您不是主播，无法开播", ShadowToast.getTextOfLatestToast());
		a = open("-1");
		a.findViewById(R.id.main_tab5).performClick();
		assertEquals("大房间模式只能通过PC端排麦", ShadowToast.getTextOfLatestToast());
		a = open("8001");
		a.findViewById(R.id.main_tab5).performClick();
		Intent live = shadowOf(a).getNextStartedActivity();
		assertEquals(CameraStreamingActivity.class.getName(), live.getComponent().getClassName());
		assertEquals("8001", live.getStringExtra("usernumber"));
		a.findViewById(R.id.recharge_button).performClick();
		assertEquals(ChargeActivity.class.getName(), started(a));
	}
}
