/*
 * Runs an anchor's live broadcast screen against the stub server, often with a viewer's room from
 * KtvTest open beside it. It checks the stream address, chat lines, hardware toggles, server
 * pushes, and lifecycle calls as they reach the Publisher. goLive logs in as seeded anchor 2001,
 * whose room is 8001, and waits for the anchor's own entry line, which shows that chat is
 * connected. State is read through the chat list's adapter, and the publisher through a private
 * field.
 */
package com.cyvivo.iuandroid.lys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.bratetix.iuandroid.lys.KTVActivity;
import com.bratetix.live.core.Publisher;
import com.cyvivo.iuandroid.lys.camera.CameraStreamingActivity;
import com.cyvivo.model.ChatAdapter;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import tv.danmaku.ijk.media.widget.IjkVideoView;

public class CameraStreamingTest extends AppTest {

	/**
	 * Returns the controller instead of the activity so a test can drive pause, resume and
	 * destroy.
	 */
	private ActivityController<CameraStreamingActivity> goLive() {
		loginAs("2001", "小美", "tok2001", "8001");
		ActivityController<CameraStreamingActivity> c = Robolectric.buildActivity(CameraStreamingActivity.class,
				new Intent().putExtra("usernumber", "8001")).setup();
		waitFor(() -> has(c.get(), "小美 进入"));
		return c;
	}

	/**
	 * Matches whole message texts exactly, across every adapter item and not only the rows on
	 * screen.
	 */
	private static boolean has(CameraStreamingActivity a, String line) {
		ListView list = (ListView) a.findViewById(R.id.listview);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((ChatAdapter.MsgEntity) list.getAdapter().getItem(i)).mMessage.equals(line)) {
				return true;
			}
		}
		return false;
	}

	private static Publisher publisher(CameraStreamingActivity a) {
		// Reads the activity's private mPublisher field by reflection.
		return ReflectionHelpers.getField(a, "mPublisher");
	}

	@Test
	public void goingLiveShowsTheStreamToViewersAndPublishes() throws Exception {
		// The first seeded room becomes a KTV-skin room that is not live, so the viewer starts on
		// the offline picture.
		server.store().getJSONArray("rooms").getJSONObject(0).put("skin", "ktv").put("live", false)
				.put("endtime", "2026-12-12 01:00:00");
		KTVActivity viewer = KtvTest.enter("1001", "8001", false);
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.offline_tips_image).getVisibility());

		CameraStreamingActivity a = goLive().get();
		// The viewer's video player sits in the first page of its video pager.
		IjkVideoView video = (IjkVideoView) ((ViewGroup) viewer.findViewById(R.id.video_pager)).getChildAt(0)
				.findViewById(R.id.ktv_room_video);
		// Playback begins only after the anchor goes live, and it happens off the main thread, so
		// it is awaited.
		waitFor(video::isPlaying);
		assertEquals("rtmp://media.example:11935/live/8001", video.getVideoURI().toString());
		assertEquals(View.GONE, viewer.findViewById(R.id.offline_tips_image).getVisibility());
		// Going live must also mark the room as live in the server's store.
		assertTrue(server.store().getJSONArray("rooms").getJSONObject(0).getBoolean("live"));
		assertTrue(KtvTest.has(viewer, "小美</a> 进入房间"));
		waitFor(() -> "rtmp://media.example:11935/live/8001".equals(publisher(a).getPublishUrl()));
		waitForToast("已连接 rtmp://media.example:11935/live/8001");
	}

	@Test
	public void torchBeautyCameraAndInputControls() {
		// Camera 0 is registered as back-facing and camera 1 as front-facing, so the camera switch
		// has a front camera to move to.
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamera.addCameraInfo(1, front);
		CameraStreamingActivity a = goLive().get();
		View torch = a.findViewById(R.id.btn_flash);
		torch.performClick();
		// The torch's pressed state changes asynchronously, so it is awaited before the publisher
		// is checked.
		waitFor(torch::isPressed);
		assertTrue(publisher(a).isTorchOn());
		torch.performClick();
		waitFor(() -> !torch.isPressed());
		assertFalse(publisher(a).isTorchOn());

		a.findViewById(R.id.btn_beautify).performClick();
		// Beauty starts on, so the first click turns it off and leaves the button unpressed.
		assertFalse(publisher(a).isBeautyOn());
		assertFalse(a.findViewById(R.id.btn_beautify).isPressed());
		a.findViewById(R.id.btn_beautify).performClick();
		assertTrue(publisher(a).isBeautyOn());

		a.findViewById(R.id.btn_switchcamera).performClick();
		// Moving to the front camera, id 1, hides the torch, and moving back shows it again.
		assertEquals(1, publisher(a).getCamraId());
		assertEquals(View.GONE, torch.getVisibility());
		a.findViewById(R.id.btn_switchcamera).performClick();
		assertEquals(View.VISIBLE, torch.getVisibility());

		// Opening the comment box swaps it with the camera buttons, and a tap on the content area
		// swaps them back.
		a.findViewById(R.id.btn_showcomment).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout_input_view).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.camera_button_holder).getVisibility());
		a.findViewById(R.id.content).performClick();
		assertEquals(View.GONE, a.findViewById(R.id.layout_input_view).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.camera_button_holder).getVisibility());
	}

	@Test
	public void chatWithTheViewersEntriesAndGifts() throws Exception {
		CameraStreamingActivity a = goLive().get();
		EditText input = (EditText) a.findViewById(R.id.live_room_input);
		a.findViewById(R.id.live_room_send_btn).performClick();
		// An empty message is refused locally with a toast, so no wait is needed.
		assertEquals("消息内容不能为空！", ShadowToast.getTextOfLatestToast());
		KTVActivity viewer = KtvTest.enter("1001", "8001", false);
		waitFor(() -> has(a, "路人甲 进入"));
		// A bare chat client joins room 8001 as a guest with user number 0.
		join("8001", "Guest_1234567890123", "0", "0");
		// The anchor is expected to show the guest as the guest label followed by 90123, the last
		// five characters of the name Guest_1234567890123.
		waitFor(() -> has(a, a.getString(R.string.guest) + "90123 进入"));
		input.setText("欢迎大家");
		a.findViewById(R.id.live_room_send_btn).performClick();
		// One message shows as an HTML-bearing line in the viewer's chat and as name plus text on
		// the anchor's side.
		waitFor(() -> KtvTest.has(viewer, "小美</a> 说：欢迎大家"));
		waitFor(() -> has(a, "小美 欢迎大家"));

		((EditText) viewer.findViewById(R.id.ktv_room_input)).setText("主播好");
		viewer.findViewById(R.id.ktv_room_send_btn).performClick();
		waitFor(() -> has(a, "路人甲 主播好"));
		((android.widget.CheckBox) viewer.findViewById(R.id.ktv_room_checkbox)).setChecked(true);
		((EditText) viewer.findViewById(R.id.ktv_room_input)).setText("悄悄说");
		// With the private checkbox ticked, the message still reaches the anchor as a plain
		// name-plus-text line.
		viewer.findViewById(R.id.ktv_room_send_btn).performClick();
		waitFor(() -> has(a, "路人甲 悄悄说"));

		// Sending from the gift popup without changing anything is expected to appear to the
		// anchor as a one-item gift line.
		viewer.findViewById(R.id.ktv_room_gift_btn).performClick();
		View popup = KtvTest.popup().getContentView();
		((View) popup.findViewById(R.id.sendgift_button)).performClick();
		waitFor(() -> has(a, "路人甲 送1个 玫瑰"));
	}

	@Test
	public void heartsAlertsAndBeingSentOut() {
		CameraStreamingActivity a = goLive().get();
		// An array holds the added and removed counts because the anonymous listener cannot assign
		// to a local variable.
		int[] hearts = new int[2];
		((ViewGroup) a.findViewById(R.id.periscope)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			public void onChildViewAdded(View parent, View child) {
				hearts[0]++;
			}

			public void onChildViewRemoved(View parent, View child) {
				hearts[1]++;
			}
		});
		// A kickbackResult push adds one heart view, and after three seconds of looper time that
		// heart has been removed.
		server.push("8001", "kickbackResult", "1001");
		waitFor(() -> hearts[0] == 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(1, hearts[1]);

		// An infoAlert push puts its text into the chat list as its own line.
		server.push("8001", "infoAlert", "请文明直播");
		waitFor(() -> has(a, "请文明直播"));
		// A kickOut push closes the broadcast screen with a toast.
		server.push("8001", "kickOut");
		waitFor(a::isFinishing);
		assertEquals("您已经被踢出房间", ShadowToast.getTextOfLatestToast());

		// A fresh broadcast is needed because the first one has finished, and a blockIP push
		// closes this one too.
		CameraStreamingActivity b = goLive().get();
		server.push("8001", "blockIP");
		waitFor(b::isFinishing);
	}

	@Test
	public void pauseResumeAndLeaveReachThePublisher() {
		ActivityController<CameraStreamingActivity> c = goLive();
		KTVActivity viewer = KtvTest.enter("1001", "8001", false);
		Publisher publisher = publisher(c.get());
		// Waiting for the publish address ensures streaming has begun before the screen is paused.
		waitFor(() -> publisher.getPublishUrl() != null);
		assertTrue(publisher.isCameraRunning());
		// The activity's pause and resume reach the publisher directly, so they are checked
		// without waiting.
		c.pause();
		assertTrue(publisher.isPaused());
		c.resume();
		assertFalse(publisher.isPaused());
		// Destroying the screen stops the camera and clears the address, and the viewer is told to
		// remove the anchor through a delPeople script call.
		c.pause().stop().destroy();
		assertFalse(publisher.isCameraRunning());
		assertEquals(null, publisher.getPublishUrl());
		waitFor(() -> KtvTest.has(viewer, "javascript:delPeople(8001)"));
	}
}
