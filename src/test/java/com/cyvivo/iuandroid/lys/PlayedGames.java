package com.cyvivo.iuandroid.lys;

import com.bratetix.iuandroid.lys.KTVActivity;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Keeps what the room hands the game engine (its native playGame) as "type json". */
@Implements(KTVActivity.class)
public class PlayedGames extends ShadowActivity {
	/**
	 * Static, so it outlives a test. The counts tests wait for assume the list is empty when they
	 * start.
	 */
	public static final List<String> played = new ArrayList<String>();

	@Implementation
	protected static void playGame(int type, String params) {
		played.add(type + " " + params);
	}
}
