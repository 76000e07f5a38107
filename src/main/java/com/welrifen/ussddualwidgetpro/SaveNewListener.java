/*
 * Save handler of Notify_add_dlg for a new rule. notifyValues reads the dialog's spinners, value
 * field, sound box and sound URI into one ContentValues and is shared with SaveEditListener.
 */
package com.welrifen.ussddualwidgetpro;

import android.app.Activity;
import android.content.ContentValues;
import android.view.View;

/**
 * Inserts a new tbNotify row from the dialog's fields and closes with RESULT_OK.
 */
final class SaveNewListener implements View.OnClickListener {
	private Notify_add_dlg dialog;

	SaveNewListener(Notify_add_dlg dlg) {
		dialog = dlg;
	}

	/** The row's values as the dialog shows them; a value that does not parse is stored as 0. */
	static ContentValues notifyValues(Notify_add_dlg dlg) {
		ContentValues cv = new ContentValues();
		// ind_id takes the selected item's id, not its position, so it follows the indicator
		// adapter's row ids.
		cv.put("ind_id", dlg.indicatorSpinner.getSelectedItemId());
		// type is the spinner position, so its numbers follow the order of the spinner's entries.
		cv.put("type", dlg.typeSpinner.getSelectedItemPosition());
		double value = 0;
		try {
			// Text "2.5" stores 2.5, while "" or "2,5" throws NumberFormatException and leaves 0.
			value = Double.parseDouble(dlg.valueEdit.getText().toString());
		} catch (NumberFormatException e) {
		}
		cv.put("value", value);
		cv.put("bSound", dlg.soundCheck.isChecked() ? 1 : 0);
		cv.put("Sound", dlg.soundUri);
		return cv;
	}

	@Override
	public final void onClick(View v) {
		app.dataDb.insert("tbNotify", null, notifyValues(dialog));
		dialog.setResult(Activity.RESULT_OK);
		dialog.finish();
	}
}
