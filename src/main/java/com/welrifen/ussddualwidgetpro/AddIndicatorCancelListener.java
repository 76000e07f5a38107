package com.welrifen.ussddualwidgetpro;

import android.content.DialogInterface;

/**
 * Cancels the add dialog without starting it.
 */
final class AddIndicatorCancelListener implements DialogInterface.OnClickListener {
	private USSDQuery q;

	AddIndicatorCancelListener(USSDQuery p0) {
		q = p0;
	}

	@Override
	public void onClick(DialogInterface dlg, int item) {
		dlg.cancel();
	}
}
