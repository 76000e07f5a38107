/*
 * Dialog button handler that only cancels the dialog it belongs to, so nothing is added and the
 * screen stays as it was.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.DialogInterface;

final class AddIndicatorCancelListener implements DialogInterface.OnClickListener {
	private USSDQuery ussdQuery;

	AddIndicatorCancelListener(USSDQuery ussdQuery) {
		this.ussdQuery = ussdQuery;
	}

	@Override
	public void onClick(DialogInterface dlg, int item) {
		dlg.cancel();
	}
}
