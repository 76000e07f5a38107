/*
 * Fills the journal's summary text views from the current row of the view's stats cursor: byte
 * counts in whole kilobytes, call durations through FileUtils.formatDuration, and SMS and MMS
 * counts as plain numbers.
 */
package com.welrifen.ussddualwidgetpro;

import android.widget.TextView;

final class JournalStatsUpdater implements Runnable
{
	private JournalView view;

	JournalStatsUpdater(JournalView view1)
	{
		view = view1;
	}

	/**
	 * Must run on the UI thread because it changes views, and the stats cursor must already sit on
	 * a row. Kilobytes round to the nearest value, so an Rx_delta of 1536 gives 1.5, shown as 2Kb.
	 */
	@Override
	public final void run()
	{
		((TextView) view.findViewById(R.id.TVWiiKb)).setText(Math.round((double) view.statsCursor.getLong(view.statsCursor.getColumnIndex("Rx_delta")) / 1024) + "Kb");
		((TextView) view.findViewById(R.id.TVWioKb)).setText(Math.round((double) view.statsCursor.getLong(view.statsCursor.getColumnIndex("Tx_delta")) / 1024) + "Kb");
		((TextView) view.findViewById(R.id.TVCInCount)).setText(FileUtils.formatDuration(view.statsCursor.getInt(view.statsCursor.getColumnIndex("call_in"))));
		((TextView) view.findViewById(R.id.TVCOutCount)).setText(FileUtils.formatDuration(view.statsCursor.getInt(view.statsCursor.getColumnIndex("call_out"))));
		((TextView) view.findViewById(R.id.TVSInCount)).setText("" + view.statsCursor.getInt(view.statsCursor.getColumnIndex("sms_in")));
		((TextView) view.findViewById(R.id.TVSOutCount)).setText("" + view.statsCursor.getInt(view.statsCursor.getColumnIndex("sms_out")));
		((TextView) view.findViewById(R.id.TVMInCount)).setText("" + view.statsCursor.getInt(view.statsCursor.getColumnIndex("mms_in")));
		((TextView) view.findViewById(R.id.TVMOutCount)).setText("" + view.statsCursor.getInt(view.statsCursor.getColumnIndex("mms_out")));
	}
}
