/*
 * Holds the gift catalogue parsed from a JSON reply in static lists. InitGift fills the categories
 * and all gifts, then rebuilds the shown list as the gifts of each listed category in category
 * order. Only after that does it mark the catalogue as loaded.
 */
package com.cyvivo.model;

import com.cyvivo.microy.utils.ApiHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Resources {
	public static class Cate {
		public String mId;
		public String mName;
	}

	/**
	 * This is set only after a complete parse, so a JSONException part way through leaves it
	 * unchanged.
	 */
	private static boolean sInited = false;
	private static final List<Cate> sCates = new ArrayList<Cate>();
	private static final List<PresentAdapter.Gift> sGifts = new ArrayList<PresentAdapter.Gift>();
	private static final List<PresentAdapter.Gift> sShown = new ArrayList<PresentAdapter.Gift>();

	public static boolean isInited() {
		return sInited;
	}

	public static void InitGift(String result) throws JSONException {
		JSONObject response = new JSONObject(result);
		// Clearing before parsing makes a second call replace the catalogue instead of appending
		// to it.
		sCates.clear();
		sGifts.clear();
		for (JSONObject obj : ApiHandler.parseList(response, "cate")) {
			Cate cate = new Cate();
			cate.mId = ApiHandler.parseString(obj, "cateid");
			cate.mName = ApiHandler.parseString(obj, "catename");
			sCates.add(cate);
		}
		for (JSONObject obj : ApiHandler.parseList(response, "gift")) {
			PresentAdapter.Gift gift = new PresentAdapter.Gift();
			gift.mId = ApiHandler.parseString(obj, "giftid");
			gift.mName = ApiHandler.parseString(obj, "giftname");
			gift.mImage = ApiHandler.parseString(obj, "giftimage");
			gift.mPrice = ApiHandler.parseInt(obj, "giftprice");
			gift.mCate = ApiHandler.parseString(obj, "giftcate");
			gift.mFlash = ApiHandler.parseString(obj, "giftflash");
			sGifts.add(gift);
		}
		// A gift whose category id is not among the listed categories stays in sGifts, so
		// getGiftById still finds it, but it is never shown. With categories A then B, all of A's
		// gifts come first.
		sShown.clear();
		for (Cate cate : sCates) {
			sShown.addAll(getGifts(cate.mId));
		}
		sInited = true;
	}

	public static List<Cate> getCates() {
		return sCates;
	}

	/** the gifts shown in the catalogue, those of a listed category: one list, refilled by InitGift */
	public static List<PresentAdapter.Gift> getGifts() {
		return sShown;
	}

	/**
	 * Returns a new list on each call, matching the category id by exact string equality.
	 */
	public static List<PresentAdapter.Gift> getGifts(String cateId) {
		List<PresentAdapter.Gift> list = new ArrayList<PresentAdapter.Gift>();
		for (PresentAdapter.Gift gift : sGifts) {
			if (gift.mCate.equals(cateId)) {
				list.add(gift);
			}
		}
		return list;
	}

	public static PresentAdapter.Gift getGiftById(String id) {
		for (PresentAdapter.Gift gift : sGifts) {
			if (gift.mId.equals(id)) {
				return gift;
			}
		}
		// An unknown id yields a placeholder instead of null: it has that id, an empty name, price
		// 0, and null image, category and flash.
		PresentAdapter.Gift unknown = new PresentAdapter.Gift();
		unknown.mId = id;
		unknown.mName = "";
		return unknown;
	}
}
