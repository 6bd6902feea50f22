/*
 * Drives the app in Robolectric as a user would. It finds the manifest's launcher activity, builds
 * it and dumps its visible texts and a PNG. It then fills in and submits the login form, waits for
 * that activity to finish, and builds the activity it started. It dumps that screen only once the
 * room list has rows. The waitFor polling is inherited from AppTest.
 */
package com.cyvivo.iuandroid.lys;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part, as the phone would play it: starts the replacement servers, launches the
 * manifest's LAUNCHER activity, prints the screen's visible texts and writes a PNG of it; then logs
 * in with the seeded viewer and shows the room list the same way. Run with -Dtest=StartApp.
 */
public class StartApp extends AppTest {

	@Test
	public void start() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(main, 0);
		// Only the first match is used; if the manifest has no LAUNCHER activity, get(0) throws.
		main.setClassName(launchers.get(0).activityInfo.packageName, launchers.get(0).activityInfo.name);
		// The class is loaded by name, so the test follows whatever activity the manifest
		// declares.
		Activity login = Robolectric.buildActivity(
				Class.forName(main.getComponent().getClassName()).asSubclass(Activity.class), main).setup().get();
		show(login, "target/screen-login.png");

		login.findViewById(R.id.login_login_btn).performClick();
		((EditText) login.findViewById(R.id.login_phone_number)).setText("13800000001");
		((EditText) login.findViewById(R.id.login_passwd)).setText("123456");
		login.findViewById(R.id.login_inner_login).performClick();
		// Robolectric does not launch the next activity by itself, so the test waits for login to
		// finish and then builds the Intent it started.
		waitFor(() -> login.isFinishing());
		Intent next = shadowOf(login).getNextStartedActivity();
		Activity index = Robolectric.buildActivity(IndexActivity.class, next).setup().get();
		// Rooms arrive asynchronously, so the screen is captured only after the list has at least
		// one child.
		waitFor(() -> ((ViewGroup) index.findViewById(R.id.room_list)).getChildCount() > 0);
		show(index, "target/screen-index.png");
	}

	private static void show(Activity activity, String png) throws Exception {
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + activity.getClass().getSimpleName());
		printTexts(root);
		// The decor view's laid-out size is used; a zero width or height makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("== screen written to " + png);
	}

	private static void printTexts(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// An empty field prints its hint instead, so blank form inputs still show up in the
			// dump.
			CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
			if (shown != null && shown.length() > 0) {
				System.out.println(shown);
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
