/*
 * Saves a new indicator from the add dialog. It picks the lowest unused ind_id, appends the row
 * with the next N value, refreshes that indicator, and closes the dialog with RESULT_OK.
 */
package com.welrifen.ussddualwidgetpro;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.view.View;

final class IndAddSaveListener implements View.OnClickListener
{
	private Ind_add_dlg dialog;

	IndAddSaveListener(Ind_add_dlg dlg)
	{
		dialog = dlg;
	}

	@Override
	public final void onClick(View v)
	{
		ContentValues cv = new ContentValues();
		cv.put("q_id", dialog.queryId);

		cv.put("Name", dialog.nameInput.getText().toString());

		Cursor cTemp;
		int nextNumber = 0;
		// smallest free indicator id
		cTemp = app.dataDb.rawQuery("SELECT CASE WHEN MIN(ind_id) IS NULL OR MIN(ind_id)>1 THEN 1 " +
				"ELSE (SELECT min(t1.ind_id) + 1 as ind_id FROM tbIndicator t1 " +
				"WHERE NOT EXISTS ( SELECT * FROM tbIndicator t2 WHERE t2.ind_id = t1.ind_id + 1)) END as id from tbIndicator",null);
		// Worked cases: no rows, or a lowest id of 2, give 1; ids 1, 2 and 4 give 3, the first gap
		// after the lowest id.
		cTemp.moveToFirst();
		cv.put("ind_id", cTemp.getInt(0));
		cTemp.close();

		// N is one past the current maximum, or 1 on an empty table.
		cTemp = app.dataDb.rawQuery("select ifnull(max(N),0)+1 from tbIndicator", null);
		cTemp.moveToFirst();
		nextNumber = cTemp.getInt(0);
		cTemp.close();

		cv.put("N", nextNumber);

		long rowid = app.dataDb.insert("tbIndicator", null, cv);

		if (rowid != -1)
		{
			// Stays -1 if the inserted row cannot be read back.
			int ind_id = -1;

			Cursor cTemp1 = app.dataDb.rawQuery("select ind_id from tbIndicator where rowid=" + rowid, null);

			if (cTemp1 != null)
			{
				if (cTemp1.moveToFirst())
				{
					ind_id = cTemp1.getInt(0);
				}

				cTemp1.close();
			}

			app.updateIndicator(ind_id);
		}

		dialog.setResult(Activity.RESULT_OK);
		dialog.finish();
	}
}
