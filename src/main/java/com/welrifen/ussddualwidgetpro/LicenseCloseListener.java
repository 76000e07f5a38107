/*
 * Close handler that ends the license dialog activity by calling finish on it.
 */
package com.welrifen.ussddualwidgetpro;

import android.view.View;

final class LicenseCloseListener implements View.OnClickListener
{
	private LicenseDialog dialog;

	LicenseCloseListener(LicenseDialog dlg)
	{
		dialog = dlg;
	}

	@Override
	public final void onClick(View v)
	{
		dialog.finish();
	}
}
