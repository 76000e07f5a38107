/*
 * Dialog button handler with an empty body, so pressing the button only closes the dialog, as
 * AlertDialog buttons do by default.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.DialogInterface;

final class QueryNoOpListener implements DialogInterface.OnClickListener {
	private USSDQuery ussdQuery;

	QueryNoOpListener(USSDQuery ussdQuery) {
		this.ussdQuery = ussdQuery;
	}

	@Override
	public void onClick(DialogInterface dlg, int item) {
	}
}
