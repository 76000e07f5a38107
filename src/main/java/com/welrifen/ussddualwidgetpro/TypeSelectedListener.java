/*
 * Type spinner listener of Notify_add_dlg that turns valueEdit on or off by position.
 */
package com.welrifen.ussddualwidgetpro;

import android.view.View;
import android.widget.AdapterView;

/**
 * Only rule types 3..6 compare against a value, so the value field is enabled for them alone.
 */
final class TypeSelectedListener implements AdapterView.OnItemSelectedListener {
	private Notify_add_dlg dialog;

	TypeSelectedListener(Notify_add_dlg dlg) {
		dialog = dlg;
	}

	@Override
	public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Positions 0 to 2 disable the field and 3 and above enable it, so position 4 enables and
		// 2 disables; the text entered stays either way.
		dialog.valueEdit.setEnabled(position >= 3);
	}

	@Override
	public final void onNothingSelected(AdapterView<?> parent) {
	}
}
