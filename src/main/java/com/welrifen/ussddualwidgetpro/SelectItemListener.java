/*
 * Item handler for the serial choice list. It copies the chosen string into the serialField of the
 * USSD_add_dlg held by the parent listener.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.DialogInterface;

final class SelectItemListener implements DialogInterface.OnClickListener {
	private ShowSelectionDialogListener parent;
	private final String[] items;

	SelectItemListener(ShowSelectionDialogListener parent, String[] items) {
		this.parent = parent;
		this.items = items;
	}

	@Override
	public void onClick(DialogInterface d, int i) {
		parent.dialog.serialField.setText(items[i]);
	}
}
