package com.welrifen.ussddualwidgetpro;

import android.content.DialogInterface;

final class DeleteIndicatorListener implements DialogInterface.OnClickListener {
	private USSDQuery q;

	DeleteIndicatorListener(USSDQuery p0) {
		q = p0;
	}

	/**
	 * Removes the indicator row, its stats and its ind_ preferences. It then refreshes the
	 * indicator, the widgets, and the list for the still-selected query.
	 */
	@Override
	public void onClick(DialogInterface dlg, int item) {
		app.dataDb.delete("tbIndicator", "ind_id=?",
				new String[] {String.valueOf(q.selectedIndicatorId)});
		
		app.dataDb.execSQL("delete from tbStat"+
				" where param="+q.selectedIndicatorId);

		// clear preferences ind_x
		app.clearPreferences("ind_"+q.selectedIndicatorId);

		// update widgets
		app.updateIndicator(q.selectedIndicatorId);
		app.updateWidgets(q.selectedIndicatorId);

		q.loadIndicators(q.selectedQueryId);

	}
}
