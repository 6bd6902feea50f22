/*
 * Checks the dashboard as user 1001: the ranking page it loads with the user's token, and the
 * slide-out menu. The menu opens and closes with horizontal drags, and its entries cover the user,
 * the ranking, other screens and logout.
 */
package com.cyvivo.iuandroid.lys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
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
		// The content root holds a sliding container, and the MenuBar is that container's last
		// child.
		ViewGroup sliding = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		return (MenuBar) sliding.getChildAt(sliding.getChildCount() - 1);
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
		// A rightward drag from near the left edge opens the menu, and a leftward drag from
		// mid-screen closes it.
		drag(screen, 40, 200, 300, 200);
		assertEquals(View.VISIBLE, menu.getVisibility());
		drag(screen, 180, 200, 20, 200);
		assertEquals(View.GONE, menu.getVisibility());
		drag(screen, 40, 200, 300, 200);
		// Child 0 shows the logged-in user's name, and child 1 shows the ranking label.
		assertEquals("路人甲", ((TextView) menu.getChildAt(0)).getText().toString());
		assertEquals(a.getString(R.string.ranking), ((TextView) menu.getChildAt(1)).getText().toString());
		menu.getChildAt(1).performClick();
		assertEquals(View.GONE, menu.getVisibility());
		// After backHome, the same ranking WebView instance must again be the root's first child.
		a.backHome();
		assertEquals(ranking, root.getChildAt(0));

		a.showMenu(true);
		// open hides the menu and starts the given screen for a result.
		a.open(ChargeActivity.class);
		assertEquals(View.GONE, menu.getVisibility());
		ShadowActivity.IntentForResult charge = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(ChargeActivity.class.getName(), charge.intent.getComponent().getClassName());

		// Child 2 asks for confirmation; confirming and then running posted work logs out, clears
		// the stored user id and finishes the screen.
		menu.getChildAt(2).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(MicroyPref.getUserId(a));
		assertTrue(a.isFinishing());
	}
}
