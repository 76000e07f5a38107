/*
 * Save handler of Notify_add_dlg in edit mode; it reuses SaveNewListener.notifyValues so new and
 * edited rules write the same columns, and it matches the row by the dialog's notifyId.
 */
package com.welrifen.ussddualwidgetpro;

import android.app.Activity;
import android.view.View;

/**
 * Writes the dialog's fields over the edited tbNotify row and closes with RESULT_OK.
 */
final class SaveEditListener implements View.OnClickListener {
	private Notify_add_dlg dialog;

	SaveEditListener(Notify_add_dlg dlg) {
		dialog = dlg;
	}

	@Override
	public final void onClick(View v) {
		app.dataDb.update("tbNotify", SaveNewListener.notifyValues(dialog), "n_id=?",
				new String[] { String.valueOf(dialog.notifyId) });
		dialog.setResult(Activity.RESULT_OK);
		dialog.finish();
	}
}
