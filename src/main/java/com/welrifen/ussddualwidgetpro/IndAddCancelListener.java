/*
 * Cancel handler for the indicator-add dialog: finishes it with no database write and no result
 * set.
 */
package com.welrifen.ussddualwidgetpro;

import android.view.View;

final class IndAddCancelListener implements View.OnClickListener
{
	private Ind_add_dlg dialog;

	IndAddCancelListener(Ind_add_dlg dlg)
	{
		dialog = dlg;
	}

	@Override
	public final void onClick(View v)
	{
		dialog.finish();
	}

}
