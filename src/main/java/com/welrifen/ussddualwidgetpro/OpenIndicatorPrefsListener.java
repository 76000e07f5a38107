/*
 * Click handler bound to one indicator row by its id. It opens PrefInd from the adapter's owner
 * activity and passes that id as ind_id.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.Intent;
import android.view.View;

final class OpenIndicatorPrefsListener implements View.OnClickListener {
	private USSDQuery.IndicatorAdapter adapter;
	private final int indicatorId;

	OpenIndicatorPrefsListener(USSDQuery.IndicatorAdapter adapter, int indicatorId) {
		this.adapter = adapter;
		// The id is fixed when the row's listener is built, so each row opens its own indicator.
		this.indicatorId = indicatorId;
	}

	@Override
	public void onClick(View view) {
		// Open the prefs dlg
		Intent intent = new Intent(adapter.owner, PrefInd.class);
		intent.putExtra("ind_id", indicatorId);
		adapter.owner.startActivity(intent);
	}
}
