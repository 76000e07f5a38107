/*
 * Slot spinner listener of USSD_add_dlg. For a new entry it calls fillFields with the selected
 * type and the chosen slot's operator; in edit mode it does nothing, so stored values stay as they
 * are.
 */
package com.welrifen.ussddualwidgetpro;

import android.view.View;
import android.widget.AdapterView;

final class SlotSelectedListener implements AdapterView.OnItemSelectedListener {
	private USSD_add_dlg dialog;

	SlotSelectedListener(USSD_add_dlg dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// A slot change refills defaults only for new entries and keeps the current type. Position
		// 0 uses app.simOperator0 and the others use app.simOperator1.
		if (!dialog.editMode) {
			dialog.fillFields(
				dialog.typeSpinner.getSelectedItemPosition(),
				position == 0 ? app.simOperator0 : app.simOperator1);
		}
	}

	/**
	 * Clearing the selection leaves the fields unchanged.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
