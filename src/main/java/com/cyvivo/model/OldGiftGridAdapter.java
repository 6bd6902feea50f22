package com.cyvivo.model;

import android.content.Context;

import java.util.List;

public class OldGiftGridAdapter extends PresentAdapter {

	public OldGiftGridAdapter(Context context) {
		super(context, null);
	}

	/** the catalogue may arrive after the grid is made: read it each time */
	@Override
	protected List<Gift> gifts() {
		return Resources.getGifts();
	}
}
