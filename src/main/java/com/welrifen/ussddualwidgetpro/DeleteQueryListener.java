/*
 * Confirm handler that deletes the selected query and all data tied to it. It removes the query
 * row, the tbStat rows of its indicators, each indicator's ind_<id> preferences, the indicator
 * rows and the q_<id> preferences. It then resets the widgets, reopens the shared
 * DataService.ussdCursor, cancels the query's alarms and reloads both USSDQuery lists.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.DialogInterface;
import android.database.Cursor;

final class DeleteQueryListener implements DialogInterface.OnClickListener {
	private USSDQuery ussdQuery;

	DeleteQueryListener(USSDQuery ussdQuery) {
		this.ussdQuery = ussdQuery;
	}

	@Override
	public void onClick(DialogInterface dlg, int item) {
		String str;
		app.dataDb.delete("tbUSSDQuery", "q_id=?",
				new String[] {String.valueOf(ussdQuery.selectedQueryId)});

		// This must run before the tbIndicator rows are deleted, because the subquery reaches the
		// stat rows through them.
		app.dataDb.execSQL("delete from tbStat"+
				" where param in(select ind_id from tbIndicator where q_id="+
				ussdQuery.selectedQueryId+")");

		// clear ind_id preferences ind_x
		try {
			// The same lookup drives the per-indicator cleanup. Any exception here is swallowed so
			// the rest of the deletion still runs.
			Cursor c = app.dataDb.rawQuery("select ind_id from tbIndicator where q_id="+
					ussdQuery.selectedQueryId, null);
			if (c!=null && c.moveToFirst()) {
				do {
					app.clearPreferences("ind_"+c.getInt(0));
					app.updateIndicator(c.getInt(0));
				} while (c.moveToNext());
			}
			if (c!=null) {
				c.close();
			}
		} catch (Exception e) {
		}

		app.dataDb.delete("tbIndicator", "q_id=?",
				new String[] {String.valueOf(ussdQuery.selectedQueryId)});

		// clear preferences q_x
		app.clearPreferences("q_"+ussdQuery.selectedQueryId);

		// update widgets
		app.updateAllWidgetsDefault();

		// With serial checking on, the shared cursor holds only queries bound to either SIM's
		// serial. A missing serial becomes an empty string.
		if (app.checkSerial) {
			String serial1 = FileUtils.getSimSerialNumber(0);
			if (serial1 == null) {
				serial1 = "";
			}
			String serial2 = FileUtils.getSimSerialNumber(1);
			if (serial2 == null) {
				serial2 = "";
			}
			str = "select * from tbUSSDQuery"+" where SN in('"+serial1+"','"+serial2+"')";
		} else {
			str = "select * from tbUSSDQuery";
		}

		// The old shared cursor is closed before the reference is replaced.
		if (DataService.ussdCursor != null) {
			DataService.ussdCursor.close();
		}
		
		DataService.ussdCursor = app.dataDb.rawQuery(str, null);
		app.loadUssdQueryFlag();

		app.cancelQueryAlarms(ussdQuery.selectedQueryId);

		ussdQuery.loadQueries();
		// Indicators are reloaded only when loadQueries has left a query cursor.
		if (ussdQuery.queryCursor != null) {
			ussdQuery.loadIndicators(ussdQuery.selectedQueryId);
		}
	}
}
