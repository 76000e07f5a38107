/*
 * Renames an existing indicator by writing the dialog's name text to the tbIndicator rows whose
 * ind_id matches. It then reports RESULT_OK and closes the dialog; no other column changes.
 */
package com.welrifen.ussddualwidgetpro;

import android.app.Activity;
import android.content.ContentValues;
import android.view.View;

final class IndEditSaveListener implements View.OnClickListener
{
	private Ind_add_dlg dialog;
	private final int indId;

	IndEditSaveListener(Ind_add_dlg dlg, final int id)
	{
		dialog = dlg;
		indId = id;
	}

	@Override
	public final void onClick(View v)
	{
		ContentValues cv = new ContentValues();
		cv.put("Name", dialog.nameInput.getText().toString());
		app.dataDb.update("tbIndicator", cv, "ind_id=?", new String[]{String.valueOf(indId)});
		dialog.setResult(Activity.RESULT_OK);
		dialog.finish();
	}
}
