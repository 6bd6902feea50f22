// Stand-in for the apollox utility library (not available): only the members the app calls.
package im.apollox.utils;

import android.content.res.Resources;

public class Utils {

	public static int dp2px(int dp) {
		return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
	}

	public static int getWidth() {
		return Resources.getSystem().getDisplayMetrics().widthPixels;
	}

	public static int getHeight() {
		return Resources.getSystem().getDisplayMetrics().heightPixels;
	}

	/** length for display limits: a CJK (non-ASCII) character counts 2 */
	public static int length(String s) {
		int length = 0;
		for (int i = 0; i < s.length(); i++) {
			length += s.charAt(i) < 0x80 ? 1 : 2;
		}
		return length;
	}

	/** JavaScript unescape(): %XX and %uXXXX sequences */
	public static String unescape(String src) {
		StringBuilder sb = new StringBuilder(src.length());
		int i = 0;
		while (i < src.length()) {
			char c = src.charAt(i);
			if (c == '%' && isHex(src, i + 2, 4) && src.charAt(i + 1) == 'u') {
				sb.append((char) Integer.parseInt(src.substring(i + 2, i + 6), 16));
				i += 6;
			} else if (c == '%' && isHex(src, i + 1, 2)) {
				sb.append((char) Integer.parseInt(src.substring(i + 1, i + 3), 16));
				i += 3;
			} else {
				sb.append(c);
				i++;
			}
		}
		return sb.toString();
	}

	private static boolean isHex(String s, int from, int count) {
		if (from + count > s.length()) {
			return false;
		}
		for (int i = from; i < from + count; i++) {
			if (Character.digit(s.charAt(i), 16) < 0) {
				return false;
			}
		}
		return true;
	}
}
