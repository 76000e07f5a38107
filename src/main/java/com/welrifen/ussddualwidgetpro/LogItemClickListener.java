/*
 * Click handler for LogView rows: it reads the row's answer_id, looks up the text through
 * app.getAnswer and shows it in a plain alert owned by the log screen.
 */
package com.welrifen.ussddualwidgetpro;

import android.app.AlertDialog;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;

/**
 * Shows the stored answer of the tapped record; the close button only dismisses.
 */
final class LogItemClickListener implements AdapterView.OnItemClickListener {
	private LogView owner;

	LogItemClickListener(LogView view) {
		owner = view;
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Cursor c = (Cursor) parent.getItemAtPosition(position);
		// A position with no cursor row shows nothing.
		if (c == null)
			return;
		String answer = app.getAnswer(c.getLong(c.getColumnIndex("answer_id")));
		new AlertDialog.Builder(owner).setMessage(answer).setPositiveButton(R.string.BtnClose, null).create().show();
	}
}
