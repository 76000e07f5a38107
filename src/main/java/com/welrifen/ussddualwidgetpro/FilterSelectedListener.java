package com.welrifen.ussddualwidgetpro;

import android.view.View;
import android.widget.AdapterView;

final class FilterSelectedListener implements AdapterView.OnItemSelectedListener {
	private USSD_add_dlg dialog;

	FilterSelectedListener(USSD_add_dlg dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// A slot change refills defaults only for new entries and keeps the current type. Position
		// 0 uses sim1Defaults and the others use sim2Defaults.
		if (!dialog.editMode) {
			dialog.fillFields(
				dialog.typeSpinner.getSelectedItemPosition(),
				position == 0 ? app.simOperator0 : app.simOperator1);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
