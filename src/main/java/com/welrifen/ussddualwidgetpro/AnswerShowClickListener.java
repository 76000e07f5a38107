/*
 * Shows the stored answer for one Answerlog row when a journal entry is clicked; the row id is
 * fixed at construction and the text is read again on each click.
 */
package com.welrifen.ussddualwidgetpro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;

final class AnswerShowClickListener implements View.OnClickListener
{
	private JournalView.JournalAdapter holder;
	private final long rowId;

	AnswerShowClickListener(JournalView.JournalAdapter jAdapter, long logRowId)
	{
		holder = jAdapter;
		rowId = logRowId;
	}

	@Override
	public final void onClick(View view)
	{
		Cursor cAnswer = app.dataDb.rawQuery("select Answer from Answerlog where rowid=" + rowId, null);
		String sAnswer = null;

		// If no row matches the id, no dialog appears; the cursor is closed on both paths.
		if (cAnswer != null && cAnswer.moveToFirst())
		{
			sAnswer = cAnswer.getString(cAnswer.getColumnIndex("Answer"));
			new AlertDialog.Builder(holder.owner).setMessage(sAnswer).setPositiveButton(R.string.BtnClose, new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
				}
			}).create().show();
		}

		if (cAnswer != null) cAnswer.close();
	}
}
