package com.welrifen.ussddualwidgetpro;

import android.content.DialogInterface;

final class SelectItemListener implements DialogInterface.OnClickListener {
	private ShowSelectionDialogListener parent;
	private final String[] items;

	SelectItemListener(ShowSelectionDialogListener p0, String[] p1) {
		parent = p0;
		items = p1;
	}

	@Override
	public void onClick(DialogInterface d, int i) {
		// i indexes the same array the dialog displayed.
		parent.dialog.codeField.setText(items[i]);
	}
}
