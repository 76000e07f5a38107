package com.welrifen.ussddualwidgetpro;

import android.content.DialogInterface;

/**
 * Cancels the delete dialog and leaves all data unchanged.
 */
final class DeleteIndicatorCancelListener implements DialogInterface.OnClickListener {
	private USSDQuery q;

	DeleteIndicatorCancelListener(USSDQuery p0) {
		q = p0;
	}

	@Override
	public void onClick(DialogInterface dlg, int item) {
		dlg.cancel();
	}
}
