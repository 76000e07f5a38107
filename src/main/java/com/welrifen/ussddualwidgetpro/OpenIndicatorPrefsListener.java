package com.welrifen.ussddualwidgetpro;

import android.content.Intent;
import android.view.View;

final class OpenIndicatorPrefsListener implements View.OnClickListener {
	private USSDQuery.IndicatorAdapter holder;
	private final int indicatorId;

	OpenIndicatorPrefsListener(USSDQuery.IndicatorAdapter p0, int p1) {
		holder = p0;
		indicatorId = p1;
	}

	/**
	 * Uses the indicator id captured when the row was bound, not the current selection.
	 */
	@Override
	public void onClick(View view) {
		// Open the prefs dlg
		Intent intent = new Intent(holder.owner, PrefInd.class);
		intent.putExtra("ind_id", indicatorId);
		holder.owner.startActivity(intent);
	}
}
