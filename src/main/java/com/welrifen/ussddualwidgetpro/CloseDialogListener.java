/*
 * Click handler that finishes the USSD_add_dlg activity it was built with, which closes that
 * screen.
 */
package com.welrifen.ussddualwidgetpro;

import android.view.View;

final class CloseDialogListener implements View.OnClickListener {
	private USSD_add_dlg dialog;

	CloseDialogListener(USSD_add_dlg dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View view) {
		dialog.finish();
	}
}
