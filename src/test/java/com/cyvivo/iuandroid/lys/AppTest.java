package com.cyvivo.iuandroid.lys;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The tests' common part: the replacement servers, fresh from their seed for each test. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { RecordingWebView.class, PlayedGames.class })
public abstract class AppTest {
	// A new server for each test. It starts from the stubs directory (system property stubs.dir,
	// default "stubs") and loads its seed, so no test sees another test's changes.
	protected StubServer server;

	@Before
	public void startServers() throws Exception {
		server = StubServer.start(new File(System.getProperty("stubs.dir", "stubs")));
		server.load();
		// The shadow's static record of played games would otherwise carry over from one test to
		// the next.
		PlayedGames.played.clear();
	}

	/** runs the main looper until the condition holds: answers arrive from other threads */
	public static void waitFor(BooleanSupplier condition) {
		// The wait is capped at ten seconds. Each pass drains the main looper, then sleeps 20 ms
		// so replies from other threads can arrive.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** a finger put down at (x, y), moved to (toX, toY) and lifted, as the screen sends it */
	public static void drag(View view, float x, float y, float toX, float toY) {
		long t = SystemClock.uptimeMillis();
		// All three events share one downTime, which makes them a single gesture. The move passes
		// through the midpoint at 150 ms, and the lift comes at 300 ms.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_MOVE, (x + toX) / 2, (y + toY) / 2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, toX, toY, 0));
	}

	/** another phone's chat client, which only joins the room under that name */
	public static void join(String room, String name, String usernumber, String userId) {
		com.cyvivo.chat.UltraNetConnection conn = new com.cyvivo.chat.UltraNetConnection();
		conn.client(new Object());
		conn.connect("rtmp://chat.example/Chat_test/" + room, name, "", usernumber, userId);
	}

	public static void waitForToast(String text) {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** logs in as the seeded user with that phone, as LoginActivity does */
	public static void loginAs(String userId, String name, String token, String isshower) {
		Context context = RuntimeEnvironment.getApplication();
		// isshower is "0" for a viewer, "-1" for big-room mode, or the anchor's room number, as
		// IndexTest's go-live checks use it.
		MicroyPref.login(context, userId, name, token, isshower);
	}
}
