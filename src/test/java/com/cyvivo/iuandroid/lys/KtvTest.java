/*
 * Robolectric tests that drive KTVActivity, the room screen, against the server that AppTest
 * holds. enter logs a seeded user in and builds the room from an intent carrying the room number
 * and mobile flag. For a non-mobile room it also fires the chat WebView's page-finished callback
 * and waits for that user's welcome item. Chat state is read from the URLs RecordingWebView
 * recorded (has), or by replaying them through chat.html's own script in Rhino (shown). Played
 * effects come from PlayedGames.played, and balances and lists from server.store(). Tests that
 * open several rooms do so to watch one user's action arrive at another.
 */
package com.cyvivo.iuandroid.lys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.bratetix.iuandroid.lys.KTVActivity;
import com.cyvivo.microy.view.GiftViewPager;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.mozilla.javascript.Scriptable;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import tv.danmaku.ijk.media.widget.IjkVideoView;

public class KtvTest extends AppTest {
	/**
	 * Seeded id and display-name pairs; enter takes the login name and the expected welcome text
	 * from here.
	 */
	private static final String[][] USERS = { { "1001", "路人甲" }, { "1002", "小乙" }, { "1003", "阿丙" },
			{ "2001", "小美" } };

	/**
	 * Controller of the room most recently built by enter, overwritten on every call, so a test
	 * that needs an earlier room's controller must copy it before entering again.
	 */
	private static ActivityController<KTVActivity> last;

	/** enters a room as the seeded user: the page finishes loading and the user's welcome arrives */
	static KTVActivity enter(String userId, String room, boolean mobile) {
		String name = "";
		// Keeps the last matching pair's name: "1002" gives its name, while an id not listed
		// leaves name as "".
		for (String[] u : USERS) {
			name = u[0].equals(userId) ? u[1] : name;
		}
		// The token is built from the id, e.g. "tok1001", which LoginTest also expects for the
		// same user.
		loginAs(userId, name, "tok" + userId, "0");
		// setup() takes the activity through create, start and resume, so the room is fully
		// running when it is returned.
		last = Robolectric.buildActivity(KTVActivity.class,
				new Intent().putExtra("roomnumber", room).putExtra("ismobilelive", mobile)).setup();
		KTVActivity a = last.get();
		// Mobile rooms are returned without waiting on the chat page.
		if (!mobile) {
			WebView chat = chat(a);
			// Robolectric never loads the asset, so the test calls the client's onPageFinished
			// itself so the room treats chat.html as ready.
			shadowOf(chat).getWebViewClient().onPageFinished(chat, "file:///android_asset/chat.html");
			// Expected fragment of the welcome item, e.g. for 1001 it starts
			// "chat_appenditem:1001:" followed by the name.
			String welcome = "chat_appenditem:" + userId + ":" + name + "'>" + name + "</a> 进入房间";
			// && binds tighter than ||, so this waits for a finishing room (a barred user) or for
			// both the welcome and a recorded call containing "'0','',".
			waitFor(() -> a.isFinishing() || has(a, welcome) && has(a, "'0','',"));
		}
		return a;
	}

	static WebView chat(Activity a) {
		return (WebView) a.findViewById(R.id.ktv_room_content);
	}

	static boolean has(Activity a, String part) {
		// Checks every URL recorded for the chat view by substring and stops at the first hit; if
		// nothing was recorded it returns false.
		for (String url : RecordingWebView.urls(chat(a))) {
			if (url.contains(part)) {
				return true;
			}
		}
		return false;
	}

	/** the HTML of chat.html's items, a line each, after its script ran the room's appendItem and addPeople calls */
	static String shown(KTVActivity a) throws Exception {
		// The asset is read as UTF-8 bytes so the Chinese text in the page survives.
		String page = new String(a.getAssets().open("chat.html").readAllBytes(), "utf-8");
		// Rhino's Context.enter is paired with exit in finally, so the context is released even
		// when a script throws.
		org.mozilla.javascript.Context js = org.mozilla.javascript.Context.enter();
		try {
			Scriptable scope = js.initStandardObjects();
			// Stubs stand in for the DOM: appendChild pushes each element's innerHTML into items,
			// and getElementById returns the list only for "pub", "pri" or "user" and null
			// otherwise. The replaceAll keeps only the script body, with (?s) letting . span
			// lines; given several script blocks, only the last one's body survives.
			js.evaluateString(scope, "var items = [], list = { appendChild: function(e) { items.push(e.innerHTML); } };"
					+ "var window = { location: {} }, document = { createElement: function() { return {}; },"
					+ " getElementById: function(id) { return /^(pub|pri|user)$/.test(id) ? list : null; } };"
					+ page.replaceAll("(?s).*<script>|</script>.*", ""), "chat.html", 1, null);
			// Only addPeople and appendItem calls are replayed, in recorded order, so calls such
			// as delPeople or showchat have no effect on the result.
			for (String url : RecordingWebView.urls(chat(a))) {
				if (url.startsWith("javascript:addPeople(") || url.startsWith("javascript:appendItem(")) {
					// Drops the "javascript:" prefix so Rhino evaluates just the call.
					js.evaluateString(scope, url.substring("javascript:".length()), url, 1, null);
				}
			}
			// One line per appended item; with no items the result is "".
			return js.evaluateString(scope, "items.join('\\n')", "items", 1, null).toString();
		} finally {
			org.mozilla.javascript.Context.exit();
		}
	}

	/** the user list's link for that user, as chat.html's addPeople builds it */
	static String userLink(KTVActivity a, String op, String userId) throws Exception {
		// "','<id>'," is how the id sits inside an addPeople argument list, e.g.
		// addPeople('1001','1001',...), so the user is listed before the page HTML is built.
		waitFor(() -> has(a, "','" + userId + "',"));
		// op is a link scheme such as chat_chatto or chat_giftto; the match runs to the closing
		// quote of the href. op and userId go into the regex unquoted.
		Matcher link = Pattern.compile("href=\"(" + op + ":" + userId + ":[^\"]*)\"").matcher(shown(a));
		// Fails here if the user list has no such link, instead of throwing from group(1).
		assertTrue(link.find());
		return link.group(1);
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	private static void say(KTVActivity a, String words) {
		((EditText) a.findViewById(R.id.ktv_room_input)).setText(words);
		a.findViewById(R.id.ktv_room_send_btn).performClick();
	}

	private static IjkVideoView video(View page) {
		// Takes a pager page rather than the activity, because each page holds its own video (the
		// mic test reads pages 0 and 1).
		return (IjkVideoView) page.findViewById(R.id.ktv_room_video);
	}

	static android.widget.PopupWindow popup() {
		// Tests read the popup straight after the click that opened it, relying on it being the
		// latest one.
		return ((ShadowApplication) org.robolectric.shadow.api.Shadow.extract(org.robolectric.RuntimeEnvironment.getApplication())).getLatestPopupWindow();
	}

	private static void idle() {
		// Runs the main looper's pending tasks, so work posted by a selection or a click takes
		// effect before the next message is sent.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void entersARoomAndPlaysIt() {
		KTVActivity a = enter("1001", "8001", false);
		// The chat page is given the media host through setAddress.
		assertTrue(has(a, "javascript:setAddress('http://media.example/')"));
		assertEquals("小美", text(a.findViewById(R.id.id_live_star_name)));
		IjkVideoView video = video(a.findViewById(R.id.video_pager));
		// The stream URL ends in the room number, here 8001.
		assertEquals("rtmp://media.example:11935/live/8001", video.getVideoURI().toString());
		assertTrue(video.isPlaying());
		assertFalse(video.isMuted());
		assertEquals(View.GONE, a.findViewById(R.id.offline_tips_image).getVisibility());
		assertTrue(has(a, "javascript:addPeople('1001','1001',\"路人甲\",'1','0','3')"));
		// Tab 2 counts the audience: one user (1001) is in the room.
		assertEquals("观众(1)", text(((ViewGroup) a.findViewById(R.id.ktv_room_tabs)).getChildAt(2)));
		a.findViewById(R.id.ktv_room_gift_btn).performClick();
		View popup = popup().getContentView();
		// 1001 starts with 5000 coins; later tests derive their expected balances from this.
		assertEquals("余额：5000金币", text(popup.findViewById(R.id.my_coins)));

		KTVActivity offline = enter("1002", "8002", false);
		// Room 8002 has no stream, so the offline image shows and the pager still has 3 pages.
		assertEquals(View.VISIBLE, offline.findViewById(R.id.offline_tips_image).getVisibility());
		assertEquals(3, ((ViewPager) offline.findViewById(R.id.video_pager)).getAdapter().getCount());

	}

	@Test
	public void backStopsThePlayersAndLeavesTheChat() throws Exception {
		KTVActivity a = enter("1001", "8001", false);
		// The controller is kept before anything else can replace last.
		ActivityController<KTVActivity> room = last;
		IjkVideoView video = video(a.findViewById(R.id.video_pager));
		a.onBackPressed();
		room.pause().stop().destroy();
		assertFalse(video.isPlaying());
		// usersIn asks the server for the room's user count, which must reach 0 once the room is
		// destroyed.
		waitFor(() -> usersIn("8001") == 0);
	}

	private static int usersIn(String room) {
		try (java.io.InputStream in = new java.net.URL(
				"http://media.example/ajax/get_room_users.php?action=getuserlist&roomnumber=" + room).openStream()) {
			return new org.json.JSONObject(new String(in.readAllBytes(), "UTF-8")).getInt("usernum");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void barredUsersLeaveAndMutedOnesCannotSpeak() throws Exception {
		KTVActivity barred = enter("1003", "8001", false);
		// 1003 is barred from 8001; enter returned because the room is finishing.
		assertTrue(barred.isFinishing());
		assertEquals("您不允许进入此房间", ShadowToast.getTextOfLatestToast());

		KTVActivity muted = enter("1002", "8001", false);
		// 1002 is muted in 8001, so sending shows the mute toast.
		say(muted, "大家好");
		assertEquals("您在此房间已经被禁言", ShadowToast.getTextOfLatestToast());
		KTVActivity anchor = enter("2001", "8001", false);
		// The host clicks 1002's item in the chat, which opens the user menu popup whose shut_up
		// entry toggles the mute.
		RecordingWebView.click(chat(anchor), "chat_appenditem:1002:%E5%B0%8F%E4%B9%99");
		((View) popup().getContentView().findViewById(R.id.shut_up)).performClick();
		waitForToast("您已经被解除禁言");
		say(muted, "大家好");
		// After the unmute, the same words reach the host's chat.
		waitFor(() -> has(anchor, "小乙</a> 对 <a href='chat_appenditem:2001:小美'>小美</a> 说：大家好"));
		// The server's first room (8001 in the seed) ends with an empty muted list.
		assertEquals(0, server.store().getJSONArray("rooms").getJSONObject(0).getJSONArray("muted").length());
	}

	@Test
	public void publicChatToAllOrToOneWithFacesAndBars() throws Exception {
		KTVActivity a = enter("1001", "8001", false);
		// An empty message is refused locally with a toast.
		say(a, "");
		assertEquals("消息内容不能为空！", ShadowToast.getTextOfLatestToast());
		((android.widget.Spinner) a.findViewById(R.id.ktv_room_people)).setSelection(0);
		((android.widget.CheckBox) a.findViewById(R.id.ktv_room_checkbox)).setChecked(true);
		// Lets the spinner and checkbox changes take effect before sending; item 0 is "everyone",
		// so a private message is refused.
		idle();
		say(a, "悄悄话");
		assertEquals("不能向所有人发送悄悄话！", ShadowToast.getTextOfLatestToast());
		((android.widget.CheckBox) a.findViewById(R.id.ktv_room_checkbox)).setChecked(false);

		// "[face1]" turns into a face image and "@2@" into a bar span of class bar2; the trailing
		// 0 marks a public item, against 1 in the private test.
		say(a, "你好[face1]@2@");
		waitFor(() -> has(a, "javascript:appendItem(\"<a href='chat_appenditem:1001:路人甲'>路人甲</a> 说：你好"
				+ "<img class='face' src='face/1.png'/><span class='bar bar2'>你真棒</span>\",0)"));
		say(a, "他说\"好\"");
		waitFor(() -> has(a, "说：他说"));
		// The recorded URL is matched only up to the quote; replaying the script shows the quotes
		// rendered as &quot;.
		assertTrue(shown(a).contains("说：他说&quot;好&quot;"));

		a.findViewById(R.id.ktv_room_brow_btn).performClick();
		AdapterView<?> faces = (AdapterView<?>) a.findViewById(R.id.ktv_room_brow_grid);
		assertEquals(View.VISIBLE, faces.getVisibility());
		// Grid position 3 inserts "[face3]" into the input.
		faces.performItemClick(null, 3, 3);
		assertEquals("[face3]", text(a.findViewById(R.id.ktv_room_input)));
		a.findViewById(R.id.ktv_room_banner_btn).performClick();
		AlertDialog bars = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(10, bars.getListView().getAdapter().getCount());
		// Dialog index 4 sends bar5 at once, without say.
		shadowOf(bars).clickOnItem(4);
		waitFor(() -> has(a, "说：<span class='bar bar5'>啪啪啪</span>"));

		KTVActivity anchor = enter("2001", "8001", false);
		// The user-list link for the host sets the target of the next message.
		RecordingWebView.click(chat(a), userLink(a, "chat_chatto", "2001"));
		idle();
		say(a, "唱得好");
		waitFor(() -> has(anchor, "路人甲</a> 对 <a href='chat_appenditem:2001:小美'>小美</a> 说：唱得好"));

		// A user 1009 whose name has an apostrophe joins 8001.
		join("8001", "Lily's", "8009", "1009");
		RecordingWebView.click(chat(a), userLink(a, "chat_chatto", "1009"));
		idle();
		say(a, "欢迎");
		// The apostrophe must appear as &#39; in both the href and the text, so it cannot end the
		// single-quoted attribute.
		waitFor(() -> has(a, "对 <a href='chat_appenditem:1009:Lily&#39;s'>Lily&#39;s</a> 说：欢迎"));
	}

	@Test
	public void privateChatReachesOnlyTheOtherUserAndCountsUnread() {
		KTVActivity a = enter("1001", "8001", false);
		// b is in another room (8003) and must not see the private message.
		KTVActivity b = enter("1003", "8003", false);
		KTVActivity anchor = enter("2001", "8001", false);
		RecordingWebView.click(chat(a), "chat_appenditem:2001:%E5%B0%8F%E7%BE%8E");
		idle();
		((View) popup().getContentView().findViewById(R.id.private_chat))
				.performClick();
		assertTrue(((android.widget.CheckBox) a.findViewById(R.id.ktv_room_checkbox)).isChecked());
		say(a, "私下说");
		// The sender sees "you whisper" with flag 1, while the host sees "whispers to you".
		assertTrue(has(a, "你悄悄对 <a href='chat_appenditem:2001:小美'>小美</a> 说：私下说\",1)"));
		waitFor(() -> has(anchor, "路人甲</a> 悄悄对你说：私下说\",1)"));
		ViewGroup tabs = (ViewGroup) anchor.findViewById(R.id.ktv_room_tabs);
		// Tab 1 counts unread private items; clicking it clears the count and switches the page to
		// the 'pri' list.
		assertEquals("私聊(1)", text(tabs.getChildAt(1)));
		tabs.getChildAt(1).performClick();
		assertEquals("私聊", text(tabs.getChildAt(1)));
		assertTrue(has(anchor, "javascript:showchat('pri')"));
		assertFalse(has(b, "私下说"));
	}

	@Test
	public void giftsAreChargedShownAndPlayed() throws Exception {
		KTVActivity a = enter("1001", "8001", false);
		a.findViewById(R.id.ktv_room_gift_btn).performClick();
		View popup = popup().getContentView();
		ViewGroup cates = (ViewGroup) popup.findViewById(R.id.gift_type_indicator_bar);
		assertEquals("热门", text(cates.getChildAt(0)));
		assertEquals("豪华", text(cates.getChildAt(1)));
		GiftViewPager pager = (GiftViewPager) popup.findViewById(R.id.id_gift_content_pager);
		assertEquals(3, pager.listNestedGift.get(0).getAdapter().getCount());
		((View) popup.findViewById(R.id.id_sure_btn)).performClick();
		// id_sure_btn opens the charge screen.
		assertEquals(ChargeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		((EditText) popup.findViewById(R.id.count_edit)).setText("");
		((View) popup.findViewById(R.id.sendgift_button)).performClick();
		// An empty count is refused with a toast before any request.
		assertEquals("请输入礼物数量", ShadowToast.getTextOfLatestToast());
		((EditText) popup.findViewById(R.id.count_edit)).setText("50");
		((View) popup.findViewById(R.id.sendgift_button)).performClick();
		// Sending 50 of the first hot gift plays one type-2 effect, and the balance drops by 50
		// from 5000 to 4950.
		waitFor(() -> PlayedGames.played.size() == 1);
		assertTrue(has(a, "路人甲</a> 送给 <a href='chat_appenditem:2001:小美'>小美</a> 50个 "
				+ "<img class='gift' src='http://media.example/static_data/gift/1.png'/>"));
		assertTrue(PlayedGames.played.get(0).startsWith("2 {\"image\":"));
		waitFor(() -> text(popup.findViewById(R.id.my_coins)).equals("余额：4950金币"));

		cates.getChildAt(1).performClick();
		assertEquals(1, pager.getCurrentItem());
		((EditText) popup.findViewById(R.id.count_edit)).setText("1");
		// The popup is shown again before sending from the luxury page.
		a.showPopupWindow();
		((View) popup.findViewById(R.id.sendgift_button)).performClick();
		waitFor(() -> PlayedGames.played.size() == 2);
		// The luxury gift plays a type-0 animation whose JSON has imageNum 2.
		assertTrue(PlayedGames.played.get(1).startsWith("0 {\"plistName\":"));
		assertTrue(PlayedGames.played.get(1).contains("\"imageNum\":2"));

		((ViewGroup) a.findViewById(R.id.ktv_room_tabs)).getChildAt(3).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.ktv_room_box_frame).getVisibility());
		a.findViewById(R.id.ktv_room_box_rate).performClick();
		AdapterView<?> grid = (AdapterView<?>) a.findViewById(R.id.ktv_room_grid);
		idle();
		assertEquals(4, grid.getAdapter().getCount());
		grid.performItemClick(null, 1, 1);
		a.findViewById(R.id.ktv_room_gift_send).performClick();
		waitFor(() -> PlayedGames.played.size() == 3);
		assertTrue(PlayedGames.played.get(2).startsWith("3 {\"image\":"));
		// 4950 minus 4440 means the luxury gift and grid gift 1 cost 510 together.
		assertEquals(4440, server.store().getJSONArray("users").getJSONObject(0).getInt("balance"));

		KTVActivity poor = enter("1002", "8001", false);
		poor.findViewById(R.id.ktv_room_gift_btn).performClick();
		View poorPopup = popup().getContentView();
		((EditText) poorPopup.findViewById(R.id.count_edit)).setText("11");
		((View) poorPopup.findViewById(R.id.sendgift_button)).performClick();
		// User 1002 has 10 coins, so 11 of a gift is refused with the nomoney dialog and the
		// stored balance stays 10.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(poor.getString(R.string.nomoney), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(10, server.store().getJSONArray("users").getJSONObject(1).getInt("balance"));
	}

	private static int bottom(View v) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		// Bottom edge in window coordinates: top y plus height, compared with the decor view's
		// height.
		return at[1] + v.getHeight();
	}

	@Test
	@Config(qualifiers = "w360dp-h740dp")
	public void onAPhoneTheChatInputAndAFullRowOfOldGiftsFit() throws Exception {
		KTVActivity a = enter("1001", "8001", false);
		int screen = a.getWindow().getDecorView().getHeight();
		// The chat area must keep at least 120 px and the send button must stay on screen.
		assertTrue(((View) chat(a).getParent()).getHeight() >= 120);
		assertTrue(bottom(a.findViewById(R.id.ktv_room_send_btn)) <= screen);

		((ViewGroup) a.findViewById(R.id.ktv_room_tabs)).getChildAt(3).performClick();
		a.findViewById(R.id.ktv_room_box_rate).performClick();
		idle();
		ViewGroup grid = (ViewGroup) a.findViewById(R.id.ktv_room_grid);
		View gift = grid.getChildAt(1);
		assertTrue(gift.getBottom() <= grid.getHeight());
		float x = gift.getLeft() + gift.getWidth() / 2f;
		float y = gift.getTop() + gift.getHeight() / 2f;
		// A drag that starts and ends at the gift's centre, so it acts as a tap on grid item 1.
		drag(grid, x, y, x, y);
		// Lets delayed UI work run for a second before the send button is measured.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		View send = a.findViewById(R.id.ktv_room_gift_send);
		assertTrue(bottom(send) <= bottom(a.findViewById(R.id.ktv_room_gift_frame)));
		send.performClick();
		waitFor(() -> PlayedGames.played.size() == 1);
		// Grid gift 1 cost 10 here: 5000 became 4990.
		assertEquals(4990, server.store().getJSONArray("users").getJSONObject(0).getInt("balance"));
	}

	@Test
	public void aSeatIsTakenForSofasAndTheFavouriteToggles() throws Exception {
		KTVActivity a = enter("1001", "8001", false);
		View seat = a.findViewById(R.id.sofa2);
		seat.findViewById(R.id.id_grad_sofa).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// Taking sofa2 asks for confirmation first.
		assertEquals("您需要个1沙发才能抢座，确定要抢吗？", shadowOf(ask).getMessage());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> text(seat.findViewById(R.id.id_sofa_status_text)).equals("路人甲"));
		assertEquals(1, seat.findViewById(R.id.id_grad_sofa).getTag());
		// Taking the seat cost 100: 5000 became 4900, and the button's tag is 1.
		assertEquals(4900, server.store().getJSONArray("users").getJSONObject(0).getInt("balance"));

		a.findViewById(R.id.live_focus_icon).performClick();
		// The favourite toggles an entry in user 0's fav list; re-entering shows the selected
		// icon, and clicking again empties the list.
		waitFor(() -> server.store().optJSONArray("users").optJSONObject(0).optJSONArray("fav").length() == 1);
		KTVActivity again = enter("1001", "8001", false);
		assertEquals(shadowOf(((android.widget.ImageView) again.findViewById(R.id.live_focus_icon)).getDrawable())
				.getCreatedFromResId(), R.drawable.img_favorite_selected);
		again.findViewById(R.id.live_focus_icon).performClick();
		waitFor(() -> server.store().optJSONArray("users").optJSONObject(0).optJSONArray("fav").length() == 0);
	}

	@Test
	public void theMoreMenuOpensPagesAndTheirResultsPlay() throws Exception {
		KTVActivity a = enter("1001", "8001", false);
		a.findViewById(R.id.ktv_room_more_btn).performClick();
		AdapterView<?> more = (AdapterView<?>) popup().getContentView();
		// The more menu has 6 entries: 5 opens settings, 3 a ranking page whose url carries the
		// room number, 1 the song page and 0 the announcement.
		assertEquals(6, more.getAdapter().getCount());
		more.performItemClick(null, 5, 5);
		assertEquals(SettingActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		more.performItemClick(null, 3, 3);
		assertEquals("http://media.example/iumobile/room_top.php?languages=zh_cn&roomnumber=8001",
				shadowOf(a).getNextStartedActivity().getStringExtra("url"));

		more.performItemClick(null, 1, 1);
		Intent song = shadowOf(a).getNextStartedActivityForResult().intent;
		// The song page is built from the started intent and loads the song URL first.
		RoomWebview page = Robolectric.buildActivity(RoomWebview.class, song).setup().get();
		WebView view = (WebView) page.findViewById(R.id.charge_webview);
		assertEquals("http://media.example/iumobile/room_song.php?languages=zh_cn&isiphone=1&roomnumber=8001",
				RecordingWebView.urls(view).get(0));
		// Clicking the func link is handled (true) and finishes the page; its result intent is
		// then fed back to the room.
		assertTrue(RecordingWebView.click(view, "http://media.example/ios/func/17%7C"));
		assertTrue(page.isFinishing());
		shadowOf(a).receiveResult(song, Activity.RESULT_OK, shadowOf(page).getResultIntent());
		waitFor(() -> has(a, "路人甲</a> 点了一首歌\",0)"));
		// Ordering a song costs 50: 5000 became 4950.
		assertEquals(4950, server.store().getJSONArray("users").getJSONObject(0).getInt("balance"));

		more.performItemClick(null, 0, 0);
		Intent ann = shadowOf(a).getNextStartedActivityForResult().intent;
		// An announcement result (result 1 plus the text) plays a type-1 text effect of
		// "name:text".
		shadowOf(a).receiveResult(ann, Activity.RESULT_OK, new Intent().putExtra("result", 1).putExtra("info", "今晚八点开唱"));
		waitFor(() -> PlayedGames.played.size() == 1);
		assertTrue(PlayedGames.played.get(0).startsWith("1 {\"text\":\"路人甲:今晚八点开唱\""));

		// A red-packet push gives the sender name and packet id 9001 to fhb, after which the
		// qhb:9001 link grabs it.
		server.push("8001", "userInfoUpdate", "HBF", "小美,|9001");
		waitFor(() -> has(a, "javascript:fhb(\"小美\",\"9001\")"));
		RecordingWebView.click(chat(a), "qhb:9001");
		waitForToast("抢到25个金币");
		waitFor(() -> PlayedGames.played.size() == 2);
		assertTrue(PlayedGames.played.get(1).contains("恭喜 路人甲抢了25 个金币"));
		a.findViewById(R.id.ktv_room_gift_btn).performClick();
		View coins = popup().getContentView().findViewById(R.id.my_coins);
		// From 4950, the announcement and the 25-coin packet together leave 4875, a net drop of
		// 75.
		waitFor(() -> text(coins).equals("余额：4875金币"));
		RecordingWebView.click(chat(a), "qhb:9001");
		// A second grab of the same packet is refused.
		waitForToast("您已经抢过这个红包了");
	}

	@Test
	public void theUserMenuActsOnTheChosenUser() throws Exception {
		KTVActivity a = enter("2001", "8001", false);
		KTVActivity b = enter("1001", "8001", false);
		// The host waits until 1001's welcome appears before clicking it.
		waitFor(() -> has(a, "chat_appenditem:1001:路人甲'>路人甲</a> 进入房间"));
		RecordingWebView.click(chat(a), "chat_appenditem:1001:%E8%B7%AF%E4%BA%BA%E7%94%B2");
		View menu = popup().getContentView();
		assertEquals("路人甲", text(menu.findViewById(R.id.name)));
		// send_gift from the user menu opens the gift popup aimed at that user.
		menu.findViewById(R.id.send_gift).performClick();
		View popup = popup().getContentView();
		assertEquals("路人甲", text(popup.findViewById(R.id.target_text)));

		// chat_profile opens the user page with the id in "user_id".
		RecordingWebView.click(chat(a), "chat_profile:1001");
		Intent profile = shadowOf(a).getNextStartedActivity();
		assertEquals(UserActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals("1001", profile.getStringExtra("user_id"));
		// chat_jb reports the user: a toast, then one entry in the server's reports.
		RecordingWebView.click(chat(a), "chat_jb:1001");
		assertEquals("举报提交成功，如经核实该用户将被禁言或禁播", ShadowToast.getTextOfLatestToast());
		waitFor(() -> server.store().optJSONArray("reports").length() == 1);
		// The user-list gift link aims the gift popup at that user as well.
		RecordingWebView.click(chat(a), userLink(a, "chat_giftto", "1001"));
		assertEquals("路人甲", text(popup.findViewById(R.id.target_text)));

		RecordingWebView.click(chat(a), "chat_appenditem:1001:%E8%B7%AF%E4%BA%BA%E7%94%B2");
		// Kicking 1001 finishes b's room with a toast.
		menu.findViewById(R.id.kick_out).performClick();
		waitFor(b::isFinishing);
		assertEquals("您已经被踢出房间", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void serverPushesAlertBlockFlyLeaveAndMics() throws Exception {
		KTVActivity a = enter("1001", "8002", false);
		KTVActivity b = enter("1002", "8002", false);
		server.push("8002", "infoAlert", "房间将在十分钟后关闭");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("房间将在十分钟后关闭", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// The FLY push leads to two plays, the first a type-1 text effect.
		server.push("8002", "sendGiftResult", "FLY7,|%u665A%u4E0A%u597D");
		waitFor(() -> PlayedGames.played.size() == 2);
		assertTrue(PlayedGames.played.get(0).startsWith("1 {\"text\":\"晚上好\""));

		// last is b's room (1002), so destroying it makes a's chat drop 1002 and the audience
		// return to 1.
		last.destroy();
		waitFor(() -> has(a, "javascript:delPeople(1002)"));
		assertEquals("观众(1)", text(((ViewGroup) a.findViewById(R.id.ktv_room_tabs)).getChildAt(2)));

		// Two mics come from the push: page 0 streams room 8001 and page 1 room 8003.
		server.push("8002", "userInfoUpdate", "micUpdateList",
				"[{\"usernumber\":\"8001\",\"isup\":\"1\"},{\"usernumber\":\"8003\",\"isup\":\"2\"}]");
		ViewPager pager = (ViewPager) a.findViewById(R.id.video_pager);
		waitFor(() -> video(pager.getChildAt(1)).isPlaying());
		assertEquals("rtmp://media.example:11935/live/8001", video(pager.getChildAt(0)).getVideoURI().toString());
		assertEquals("rtmp://media.example:11935/live/8003", video(pager.getChildAt(1)).getVideoURI().toString());
		// At first page 0 is muted and page 1 is heard.
		assertTrue(video(pager.getChildAt(0)).isMuted());
		assertFalse(video(pager.getChildAt(1)).isMuted());
		// Moving to page 1 and back to 0, with 600 ms of idling after each, leaves page 0 heard
		// and page 1 muted.
		pager.setCurrentItem(1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		pager.setCurrentItem(0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertFalse(video(pager.getChildAt(0)).isMuted());
		assertTrue(video(pager.getChildAt(1)).isMuted());

		// A blockIP push closes the room.
		server.push("8002", "blockIP");
		waitFor(a::isFinishing);
	}

	@Test
	public void aMobileLiveRoomPlaysFullHeight() {
		KTVActivity a = enter("1001", "8003", true);
		IjkVideoView video = video(a.findViewById(R.id.video_pager));
		assertEquals("rtmp://media.example:11935/live/8003", video.getVideoURI().toString());
		assertTrue(video.isPlaying());
		// In a mobile room the video frame is as tall as Utils.getHeight() reports.
		assertEquals(im.apollox.utils.Utils.getHeight(), a.findViewById(R.id.ktv_room_video_frame).getLayoutParams().height);
	}
}
