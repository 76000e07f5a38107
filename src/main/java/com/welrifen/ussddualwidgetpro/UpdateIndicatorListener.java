package com.welrifen.ussddualwidgetpro;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Stores the number typed in the dialog as N of the indicator, then reloads the list so it shows
 * the new order, with the selected id and position on the same row.
 */
final class UpdateIndicatorListener implements DialogInterface.OnClickListener {
	private USSDQuery ussdQuery;
	private final EditText editText;
	private final int indicatorId;

	UpdateIndicatorListener(USSDQuery ussdQuery, EditText editText, int indicatorId) {
		this.ussdQuery = ussdQuery;
		this.editText = editText;
		this.indicatorId = indicatorId;
	}

	@Override
	public void onClick(DialogInterface dlg, int item) {
		int n;
		// A field that holds no number, such as an empty one, keeps the stored order.
		try {
			n = Integer.valueOf(editText.getText().toString()).intValue();
		} catch (NumberFormatException e) {
			return;
		}
		app.dataDb.execSQL("update tbIndicator set N="+n+" where ind_id="+indicatorId);
		ussdQuery.loadIndicators(ussdQuery.selectedQueryId);
	}
}
