/*
 * Click handler bound to one LicenseDialog, which supplies both the package name for the store
 * link and the activity that launches it and is then finished.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Opens the app's store page, where the licence can be had, and closes the dialog.
 */
final class LicenseAcceptListener implements View.OnClickListener {
	private LicenseDialog dialog;

	LicenseAcceptListener(LicenseDialog dlg) {
		dialog = dlg;
	}

	@Override
	public final void onClick(View v) {
		// A failed launch is ignored, so the dialog still closes below.
		try {
			dialog.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + dialog.getPackageName())));
		} catch (Exception e) {
		}
		dialog.finish();
	}
}
