/*
 * Dialog button handler that only cancels the dialog it belongs to, so the query and its data are
 * kept.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.DialogInterface;

final class DeleteQueryCancelListener implements DialogInterface.OnClickListener {
	private USSDQuery ussdQuery;

	DeleteQueryCancelListener(USSDQuery ussdQuery) {
		this.ussdQuery = ussdQuery;
	}

	@Override
	public void onClick(DialogInterface dlg, int item) {
		dlg.cancel();
	}
}
