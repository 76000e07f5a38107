/*
 * Turns a tap on a per-day summary row of LogGroupView into a LogView request covering that whole
 * day, passing the owner's indicatorId so the opened list is limited to one indicator.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Opens the records of the tapped day (DayData, yyyy-MM-dd in local time) for the same indicator.
 */
final class LogGroupItemClickListener implements AdapterView.OnItemClickListener {
	private LogGroupView owner;

	LogGroupItemClickListener(LogGroupView view) {
		owner = view;
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Cursor c = (Cursor) parent.getItemAtPosition(position);
		// A position with no cursor row opens nothing.
		if (c == null)
			return;
		long dayBegin;
		try {
			// The format uses the default time zone, so the result is local midnight of that day
			// in milliseconds.
			dayBegin = new SimpleDateFormat("yyyy-MM-dd").parse(c.getString(c.getColumnIndex("DayData"))).getTime();
		} catch (ParseException e) {
			// A DayData value that does not parse opens nothing.
			return;
		}
		Intent intent = new Intent(owner, LogView.class);
		intent.putExtra("ind_id", owner.indicatorId);
		intent.putExtra("date_begin", dayBegin);
		// 24 * 60 * 60 * 1000 is 86,400,000 ms; minus 1 makes the end the last millisecond before
		// the next midnight, so the window is inclusive at both ends.
		intent.putExtra("date_end", dayBegin + 24 * 60 * 60 * 1000L - 1);
		owner.startActivity(intent);
	}
}
