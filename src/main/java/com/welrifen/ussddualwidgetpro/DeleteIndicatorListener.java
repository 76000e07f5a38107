/*
 * Confirm handler that deletes the selected indicator. It removes the indicator's tbIndicator row,
 * its tbStat rows (param holds the indicator id) and its ind_<id> preferences, then refreshes the
 * widgets and reloads the selected query's indicator list.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.DialogInterface;

final class DeleteIndicatorListener implements DialogInterface.OnClickListener {
	private USSDQuery ussdQuery;

	DeleteIndicatorListener(USSDQuery ussdQuery) {
		this.ussdQuery = ussdQuery;
	}

	@Override
	public void onClick(DialogInterface dlg, int item) {
		app.dataDb.delete("tbIndicator", "ind_id=?",
				new String[] {String.valueOf(ussdQuery.selectedIndicatorId)});
		
		app.dataDb.execSQL("delete from tbStat"+
				" where param="+ussdQuery.selectedIndicatorId);

		// clear preferences ind_x
		app.clearPreferences("ind_"+ussdQuery.selectedIndicatorId);

		// update widgets
		app.updateIndicator(ussdQuery.selectedIndicatorId);
		app.updateWidgets(ussdQuery.selectedIndicatorId);

		// The reload runs last so the rebuilt list no longer contains the deleted row.
		ussdQuery.loadIndicators(ussdQuery.selectedQueryId);

	}
}
