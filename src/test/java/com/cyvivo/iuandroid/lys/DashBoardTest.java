package com.cyvivo.iuandroid.lys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.cyvivo.microy.view.MenuBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

public class DashBoardTest extends AppTest {

	private static MenuBar menu(Activity a) {
		ViewGroup sliding = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		return (MenuBar) sliding.getChildAt(sliding.getChildCount() - 1);
	}

	/** a finger's swipe across the screen, at mid-height */
	private static void swipe(View screen, float from, float to) {
		long t = SystemClock.uptimeMillis();
		float y = screen.getHeight() / 2f;
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_MOVE, (from + to) / 2, y, 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, to, y, 0));
	}

	@Test
	public void theMenuShowsRankingOpensScreensAndExits() {
		loginAs("1001", "路人甲", "tok1001", "0");
		DashBoard a = Robolectric.setupActivity(DashBoard.class);
		ViewGroup root = (ViewGroup) a.findViewById(R.id.dash_board_root);
		WebView ranking = (WebView) root.getChildAt(0);
		assertEquals("http://app.example/iumobile/top.php?languages=zh_cn&isiphone=1&token=tok1001",
				RecordingWebView.urls(ranking).get(0));

		MenuBar menu = menu(a);
		assertEquals(View.GONE, menu.getVisibility());
		View screen = a.getWindow().getDecorView();
		swipe(screen, 40, 300);
		assertEquals(View.VISIBLE, menu.getVisibility());
		swipe(screen, 180, 20);
		assertEquals(View.GONE, menu.getVisibility());
		swipe(screen, 40, 300);
		assertEquals("路人甲", ((TextView) menu.getChildAt(0)).getText().toString());
		assertEquals(a.getString(R.string.ranking), ((TextView) menu.getChildAt(1)).getText().toString());
		menu.getChildAt(1).performClick();
		assertEquals(View.GONE, menu.getVisibility());
		a.backHome();
		assertEquals(ranking, root.getChildAt(0));

		a.showMenu(true);
		a.open(ChargeActivity.class);
		assertEquals(View.GONE, menu.getVisibility());
		ShadowActivity.IntentForResult charge = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(ChargeActivity.class.getName(), charge.intent.getComponent().getClassName());

		menu.getChildAt(2).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(MicroyPref.getUserId(a));
		assertTrue(a.isFinishing());
	}
}
