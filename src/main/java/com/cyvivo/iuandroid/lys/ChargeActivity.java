/*
 * Lists the charge amounts from resources and, when one is tapped, opens ChargeWebView with that
 * amount; a successful result from that screen closes this one too.
 */
package com.cyvivo.iuandroid.lys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class ChargeActivity extends AbsActivity implements
		AdapterView.OnItemClickListener {
	private static final int CHARGE_REQUEST = 1;

	private int[] mAmounts;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.charge);

		// Kept as a field so a tapped row position maps back to its amount; rows are added in the
		// same order as this array.
		mAmounts = getResources().getIntArray(R.array.charge_amounts);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.spinner_item_s);
		for (int amount : mAmounts) {
			// Each row's string gets the amount and that amount times 100, e.g. 10 and 1000.
			adapter.add(getString(R.string.charge_item, amount, amount * 100));
		}
		ListView list = (ListView) findViewById(R.id.charge_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		findViewById(R.id.charge_back_btn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent i = new Intent(this, ChargeWebView.class);
		i.putExtra("price", mAmounts[position]);
		startActivityForResult(i, CHARGE_REQUEST);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other result, or a result for another request code, leaves the list open.
		if (requestCode == CHARGE_REQUEST && resultCode == RESULT_OK) {
			finish();
		}
	}
}
