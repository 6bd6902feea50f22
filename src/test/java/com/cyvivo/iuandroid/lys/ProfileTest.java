/*
 * Robolectric tests for ProfileActivity in edit mode, opened for user 1001 with a stored birthday.
 * They cover nickname checks, the birthday picker filling age and star sign, the sign boundaries
 * of Utils.getConstellation, and an avatar picked from the gallery, uploaded, then shown on
 * UserActivity.
 */
package com.cyvivo.iuandroid.lys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvivo.microy.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowToast;

public class ProfileTest extends AppTest {

	private ProfileActivity open() {
		// Login and birthday are stored before the activity is built, so setup reads them.
		loginAs("1001", "路人甲", "tok1001", "0");
		MicroyPref.setBirthday(org.robolectric.RuntimeEnvironment.getApplication(), "1995-5-20");
		return Robolectric.buildActivity(ProfileActivity.class,
				new Intent().putExtra(ProfileActivity.REQUEST_EDIT, true)).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheUserAndChecksTheNickname() {
		ProfileActivity p = open();
		assertEquals("路人甲", text(p, R.id.profile_nickname));
		waitFor(() -> text(p, R.id.profile_birthday).equals("1995-5-20"));
		((EditText) p.findViewById(R.id.profile_nickname)).setText("");
		p.findViewById(R.id.profile_commit).performClick();
		// An empty nickname is refused.
		assertEquals(p.getString(R.string.nickname_empty), ShadowToast.getTextOfLatestToast());
		((EditText) p.findViewById(R.id.profile_nickname)).setText("阿b");
		p.findViewById(R.id.profile_commit).performClick();
		// A two-character nickname is refused with nicknamelimit.
		assertEquals(p.getString(R.string.nicknamelimit), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theDatePickerSetsAgeAndSign() {
		ProfileActivity p = open();
		p.findViewById(R.id.profile_birthday).performClick();
		((DatePicker) p.findViewById(R.id.birthday_date_picker)).updateDate(2000, 6, 23);
		java.util.Calendar now = java.util.Calendar.getInstance();
		// Age is years since 2000, less 1 when today falls before 23 July; e.g. on 1 March 2025 it
		// is 25 - 1 = 24.
		int age = now.get(java.util.Calendar.YEAR) - 2000
				- (now.get(java.util.Calendar.MONTH) < 6 || now.get(java.util.Calendar.MONTH) == 6
						&& now.get(java.util.Calendar.DAY_OF_MONTH) < 23 ? 1 : 0);
		assertEquals(String.valueOf(age), text(p, R.id.profile_age));
		assertEquals("狮子座", text(p, R.id.profile_constellation));
		p.findViewById(R.id.birthday_back_btn).performClick();
		// The birthday is shown with a one-based month and no padding.
		assertEquals("2000-7-23", text(p, R.id.profile_birthday));
	}

	@Test
	public void signsChangeOnTheirFirstDay() {
		// The signs run from January on, with a 13th entry so month 11 can look one ahead.
		String[] signs = { "摩羯座", "水瓶座", "双鱼座", "白羊座", "金牛座", "双子座", "巨蟹座", "狮子座", "处女座", "天秤座",
				"天蝎座", "射手座", "摩羯座" };
		// first[m] is the day in month m on which the next sign begins; e.g. month 0, day 19 gives
		// signs[0] and day 20 gives signs[1].
		int[] first = { 20, 19, 21, 20, 21, 22, 23, 23, 23, 24, 23, 22 };
		for (int month = 0; month < 12; month++) {
			assertEquals(signs[month], Utils.getConstellation(month, first[month] - 1));
			assertEquals(signs[month + 1], Utils.getConstellation(month, first[month]));
		}
	}

	@Test
	public void uploadsAPickedAvatarThatTheUserPageShows() throws Exception {
		ProfileActivity p = open();
		File picked = new File(p.getCacheDir(), "picked.png");
		FileOutputStream out = new FileOutputStream(picked);
		// A 1200 by 900 PNG stands for the picked photo.
		Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		Uri row = Uri.parse("content://gallery/images/7");
		// Any query on the gallery URI yields the file's path from column 0, so the activity can
		// turn the picked URI into a file.
		shadowOf(p.getContentResolver()).setCursor(row, new BaseCursor() {
			public boolean moveToFirst() {
				return true;
			}

			public int getColumnIndex(String column) {
				return 0;
			}

			public String getString(int column) {
				return picked.getPath();
			}

			public void close() {
			}
		});
		p.findViewById(R.id.profile_avatar).performClick();
		Intent pick = shadowOf(p).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The pick result carries the gallery URI as its data.
		shadowOf(p).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(row));
		((EditText) p.findViewById(R.id.profile_nickname)).setText("路人甲乙");
		p.findViewById(R.id.profile_commit).performClick();
		p.findViewById(R.id.profile_commit).performClick();
		waitFor(p::isFinishing);
		assertEquals("路人甲乙", MicroyPref.getUserName(p));

		InputStream in = new URL("http://media.example/avatar.php?uid=1001").openStream();
		Bitmap avatar = BitmapFactory.decodeStream(in);
		in.close();
		assertEquals(300, avatar.getWidth());
		// The server stores the avatar at 300 by 225, a quarter of each side, keeping 4:3.
		assertEquals(225, avatar.getHeight());

		UserActivity u = Robolectric.buildActivity(UserActivity.class, new Intent().putExtra("user_id", "1001"))
				.setup().get();
		// The user page shows the new nickname, the same birthday and the 300-wide avatar.
		waitFor(() -> text(u, R.id.user_nickname).equals("路人甲乙"));
		assertEquals("1995-5-20", text(u, R.id.user_birthday));
		ImageView view = (ImageView) u.findViewById(R.id.user_avatar);
		waitFor(() -> ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == 300);
		// Deleting the file also checks that it was still there.
		assertTrue(picked.delete());
	}
}
