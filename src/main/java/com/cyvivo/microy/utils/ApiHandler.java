/*
 * Static helpers for the server's JSON replies. Each accessor accepts null and falls back to a
 * default (0, "", an empty object or an empty list), so callers can chain them without null
 * checks.
 */
package com.cyvivo.microy.utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiHandler {

	public static JSONObject parse(String result) {
		try {
			// A null or malformed body yields an empty object, for which isSuccess is false.
			return new JSONObject(result);
		} catch (JSONException e) {
			return new JSONObject();
		} catch (NullPointerException e) {
			return new JSONObject();
		}
	}

	public static boolean isSuccess(JSONObject obj) {
		// Success means "isok" is exactly 1; a missing field or any other value counts as failure.
		return parseInt(obj, "isok") == 1;
	}

	public static int parseInt(JSONObject obj, String key) {
		return obj == null ? 0 : obj.optInt(key, 0);
	}

	public static String parseString(JSONObject obj, String key) {
		// An explicit JSON null also maps to "".
		return obj == null || obj.isNull(key) ? "" : obj.optString(key, "");
	}

	public static JSONObject parseJson(JSONObject obj, String key) {
		JSONObject result = obj == null ? null : obj.optJSONObject(key);
		return result == null ? new JSONObject() : result;
	}

	public static List<JSONObject> parseList(JSONObject obj, String key) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONArray array = obj == null ? null : obj.optJSONArray(key);
		// Entries that are not objects are skipped, e.g. [{...}, 5, null] yields one item.
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject item = array.optJSONObject(i);
			if (item != null) {
				list.add(item);
			}
		}
		return list;
	}

	public static String getAvatar(String userId) {
		// Builds the avatar image address for a user id by appending the id to a fixed query.
		return "http://media.example/avatar.php?uid=" + userId;
	}
}
