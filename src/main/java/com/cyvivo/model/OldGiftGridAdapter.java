package com.cyvivo.model;

import android.content.Context;

/**
 * A grid over the whole shown catalogue, across every listed category.
 */
public class OldGiftGridAdapter extends PresentAdapter {

	/** the catalogue may arrive after the grid is made: Resources refills the same list */
	public OldGiftGridAdapter(Context context) {
		super(context, Resources.getGifts());
	}
}
