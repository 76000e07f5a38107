/*
 * Cancel button of the rule dialog: it closes without setting a result, so the caller receives
 * RESULT_CANCELED.
 */
package com.welrifen.ussddualwidgetpro;

import android.view.View;

final class CancelClickListener implements View.OnClickListener {
	private Notify_add_dlg dialog;

	CancelClickListener(Notify_add_dlg dlg) {
		dialog = dlg;
	}

	@Override
	public final void onClick(View v) {
		dialog.finish();
	}
}
