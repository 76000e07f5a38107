/*
 * Click handler for the notify dialog: the row is matched by n_id against dialog.notifyId passed
 * as a string argument, and setResult comes before finish so the result reaches the caller.
 */
package com.welrifen.ussddualwidgetpro;

import android.app.Activity;
import android.view.View;

/**
 * Deletes the edited tbNotify row and closes with RESULT_OK.
 */
final class DeleteClickListener implements View.OnClickListener {
	private Notify_add_dlg dialog;

	DeleteClickListener(Notify_add_dlg dlg) {
		dialog = dlg;
	}

	@Override
	public final void onClick(View v) {
		app.dataDb.delete("tbNotify", "n_id=?", new String[] { String.valueOf(dialog.notifyId) });
		dialog.setResult(Activity.RESULT_OK);
		dialog.finish();
	}
}
