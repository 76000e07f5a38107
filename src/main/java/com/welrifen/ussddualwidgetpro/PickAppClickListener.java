/*
 * Click handler that opens AppListDialog from USSD_add_dlg, passing the current pushPackage as pkg
 * when one is set.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.Intent;
import android.view.View;

final class PickAppClickListener implements View.OnClickListener {
	private USSD_add_dlg dialog;

	PickAppClickListener(USSD_add_dlg dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(dialog, AppListDialog.class);
		if (dialog.pushPackage != null) {
			intent.putExtra("pkg", dialog.pushPackage);
		}
		// The result returns to USSD_add_dlg under request code 1.
		dialog.startActivityForResult(intent, 1);

	}
}
