/*
 * Four-column grid for one category's gifts that records the tapped gift in mSelPos and highlights
 * it through the adapter.
 */
package com.cyvivo.microy.view;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.cyvivo.model.PresentAdapter;

import java.util.List;

public class NestedGiftPage extends GridView implements
		AdapterView.OnItemClickListener {
	public PresentAdapter adapter;
	public int mSelPos;

	public NestedGiftPage(Context context, List<PresentAdapter.Gift> gifts) {
		super(context);
		setNumColumns(4);
		adapter = new PresentAdapter(context, gifts);
		// Agrees with mSelPos, which starts at 0, so the first gift counts as chosen before any
		// tap.
		adapter.setSelected(0);
		setAdapter(adapter);
		setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		mSelPos = position;
		adapter.setSelected(position);
	}
}
