/*
 * Keeps the signed-in user's session in one private SharedPreferences file named by TAG. login
 * writes user id, name, token, SNS flag and isshower together, setters update name and birthday
 * one at a time, and static getters read them back. A stored user id is what isLogin treats as
 * being signed in, and clear wipes every key at once. Each write is saved synchronously with
 * commit().
 */
package com.cyvivo.iuandroid.lys;

import android.content.Context;
import android.content.SharedPreferences;

public class MicroyPref {
	private static final String TAG = "com.bratetix.microy.pref";

	/**
	 * Key names inside the preferences file; renaming one leaves values stored under the old name
	 * unreadable.
	 */
	private static final String USER_ID = "user_id";
	private static final String USER_NAME = "user_name";
	private static final String TOKEN = "token";
	private static final String IS_SNS = "is_sns";
	private static final String BIRTHDAY = "birthday";
	private static final String IS_SHOWER = "is_shower";

	public static void clear(Context context) {
		SharedPreferences pref = context.getSharedPreferences(TAG,
				Context.MODE_PRIVATE);
		pref.edit().clear().commit();
	}

	public static void login(Context context, String userId, String userName,
			String token, String isshower) {
		// Overload for phone-number logins, which stores isSns as false.
		login(context, userId, userName, false, token, isshower);
	}

	public static void login(Context context, String userId, String userName,
			boolean isSns, String token, String isshower) {
		SharedPreferences.Editor editor = context.getSharedPreferences(TAG,
				Context.MODE_PRIVATE).edit();
		// All five values go into one editor and are saved by the commit at the end of the chain,
		// so they are written together.
		editor.putString(USER_ID, userId);
		editor.putString(USER_NAME, userName);
		editor.putString(TOKEN, token);
		editor.putBoolean(IS_SNS, isSns);
		editor.putString(IS_SHOWER, isshower).commit();
	}

	public static void setUserName(Context context, String userName) {
		context.getSharedPreferences(TAG, Context.MODE_PRIVATE).edit()
				.putString(USER_NAME, userName).commit();
	}

	public static void setBirthday(Context context, String birthday) {
		context.getSharedPreferences(TAG, Context.MODE_PRIVATE).edit()
				.putString(BIRTHDAY, birthday).commit();
	}

	/**
	 * True as soon as any user id string is stored, even an empty one; clear removes it.
	 */
	public static boolean isLogin(Context context) {
		return context.getSharedPreferences(TAG, Context.MODE_PRIVATE)
				.getString(USER_ID, null) != null;
	}

	public static boolean isSns(Context context) {
		return context.getSharedPreferences(TAG, Context.MODE_PRIVATE)
				.getBoolean(IS_SNS, false);
	}

	/**
	 * isShower and getRoomnumber read the same IS_SHOWER key and differ only in their default: "0"
	 * here, null there.
	 */
	public static String isShower(Context context) {
		return context.getSharedPreferences(TAG, Context.MODE_PRIVATE)
				.getString(IS_SHOWER, "0");
	}

	/**
	 * 返回房间号码（string类型）
	 */
	public static String getRoomnumber(Context context) {
		return context.getSharedPreferences(TAG, Context.MODE_PRIVATE)
				.getString(IS_SHOWER, null);
	}

	public static String getUserId(Context context) {
		return context.getSharedPreferences(TAG, Context.MODE_PRIVATE)
				.getString(USER_ID, null);
	}

	public static String getToken(Context context) {
		return context.getSharedPreferences(TAG, Context.MODE_PRIVATE)
				.getString(TOKEN, null);
	}

	public static String getUserName(Context context) {
		return context.getSharedPreferences(TAG, Context.MODE_PRIVATE)
				.getString(USER_NAME, null);
	}

	public static String getBirthday(Context context) {
		return context.getSharedPreferences(TAG, Context.MODE_PRIVATE)
				.getString(BIRTHDAY, null);
	}
}
