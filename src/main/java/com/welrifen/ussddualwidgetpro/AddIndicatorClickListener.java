/*
 * Dialog button handler that opens Ind_add_dlg for the query currently selected in USSDQuery,
 * passing that query's id as q_id.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.DialogInterface;
import android.content.Intent;

final class AddIndicatorClickListener implements DialogInterface.OnClickListener {
	private USSDQuery ussdQuery;

	AddIndicatorClickListener(USSDQuery ussdQuery) {
		this.ussdQuery = ussdQuery;
	}

	@Override
	public void onClick(DialogInterface dlg, int item) {
		Intent intent = new Intent(ussdQuery, Ind_add_dlg.class);
		intent.putExtra("q_id", ussdQuery.selectedQueryId);
		// Starting with indicatorRequestCode sends the result back to USSDQuery's onActivityResult
		// under that code.
		ussdQuery.startActivityForResult(intent, ussdQuery.indicatorRequestCode);
	}
}
