package com.cyvivo.microy.utils;

import android.text.TextUtils;

import com.bratetix.iuandroid.lys.KTVActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class Utils {
	private static final String[] CONSTELLATIONS = { "摩羯座", "水瓶座", "双鱼座",
			"白羊座", "金牛座", "双子座", "巨蟹座", "狮子座", "处女座", "天秤座", "天蝎座",
			"射手座", "摩羯座" };

	// first day of the next sign in each month
	private static final int[] EDGE_DAYS = { 20, 19, 21, 20, 21, 22, 23, 23,
			23, 24, 23, 22 };

	private static final Pattern FACE = Pattern.compile("\\[face(\\d+)\\]");
	private static final Pattern COLOR_BAR = Pattern.compile("@(\\d+)@");

	/**
	 * month is 0-based (0 is January). Days before the edge keep this month's sign and later days
	 * take the next one; the first and last entries are equal, so late December wraps. For month
	 * 0, day 19 gives index 0 and day 20 gives index 1.
	 */
	public static String getConstellation(int month, int day) {
		return day < EDGE_DAYS[month] ? CONSTELLATIONS[month]
				: CONSTELLATIONS[month + 1];
	}

	public static String replaceFaceAndColorBar(String content) {
		// Text is escaped first so that the tags added here stay markup. "[face12]" becomes an img
		// of face/12.png.
		String html = FACE.matcher(htmlText(content)).replaceAll(
				"<img class='face' src='face/$1.png'/>");
		Matcher m = COLOR_BAR.matcher(html);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			int n = Integer.parseInt(m.group(1));
			// "@3@" takes the third title. Numbers outside 1 to the title count stay as written.
			String bar = n >= 1 && n <= KTVActivity.mFlagTitle.length ? "<span class='bar bar" + n
					+ "'>" + KTVActivity.mFlagTitle[n - 1] + "</span>" : m.group();
			m.appendReplacement(sb, bar);
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/** a user's text as HTML text that also stays inside the double-quoted string of a
	 * "javascript:" URL: markup, quotes, backslashes, percent signs and line breaks become entities */
	public static String htmlText(String text) {
		return TextUtils.htmlEncode(text).replace("\\", "&#92;").replace("%", "&#37;")
				.replace("\n", "&#10;").replace("\r", "&#13;");
	}

	/** a quoted script string for a "javascript:" URL, whose percent signs the WebView decodes */
	public static String scriptString(String text) {
		return JSONObject.quote(text).replace("%", "%25");
	}

	public static String unescape(String src) {
		return im.apollox.utils.Utils.unescape(src);
	}
}
