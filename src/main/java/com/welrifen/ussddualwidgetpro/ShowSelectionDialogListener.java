/*
 * Click handler that shows a one-item list holding the SIM serial for the slot picked in
 * slotSpinner. Choosing that item fills the serial field through SelectItemListener.
 */
package com.welrifen.ussddualwidgetpro;

import android.app.AlertDialog;
import android.view.View;

final class ShowSelectionDialogListener implements View.OnClickListener {
	USSD_add_dlg dialog;

	ShowSelectionDialogListener(USSD_add_dlg dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(dialog);
		// The slot spinner's position is used directly as the SIM index, so position 0 reads the
		// first SIM.
		final String[] items = {FileUtils.getSimSerialNumber(dialog.slotSpinner.getSelectedItemPosition())};

		builder.setItems(items, new SelectItemListener(this, items));

		builder.create().show();
	}
}
