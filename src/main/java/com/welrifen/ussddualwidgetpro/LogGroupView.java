/*
 * Shows the daily gains and losses of one indicator over a date range, read from vStat in the
 * app's data database. onCreate takes the indicator and range from the intent, fills the list
 * through GroupCursorAdapter and writes the totals for the whole range into two header fields.
 * Tapping a row goes to LogGroupItemClickListener. The one menu item opens LogView for the same
 * indicator and range.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class LogGroupView extends BaseActivity {
	private ListView listView;
	int indicatorId = -1;
	private long dateBegin = 0;
	private long dateEnd = 0;
	Cursor cursor;
	NumberFormat numberFormat = NumberFormat.getNumberInstance();
	private TextView deltaPositiveView;
	private TextView deltaNegativeView;
	private Cursor totalCursor;
	private GroupCursorAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_log_group);
		// Two fixed fraction digits, so 12.5 shows as 12.50 and -3 as -3.00, with separators from
		// the default locale.
		numberFormat.setMinimumFractionDigits(2);
		numberFormat.setMaximumFractionDigits(2);
		// Missing extras fall back to the epoch and the current time, so the range then covers
		// every entry up to now. A missing ind_id becomes 0.
		dateBegin = getIntent().getLongExtra("date_begin", 0);
		dateEnd = getIntent().getLongExtra("date_end", System.currentTimeMillis());
		indicatorId = getIntent().getIntExtra("ind_id", 0);
		listView = (ListView) findViewById(R.id.listView);
		deltaPositiveView = (TextView) findViewById(R.id.deltaPModAppWidgetProviderText);
		deltaNegativeView = (TextView) findViewById(R.id.deltaNModAppWidgetProviderText);
		// Date holds milliseconds, hence the /1000 for unixepoch, and localtime makes days split
		// at local midnight. Each day sums gains and losses separately, so deltas +5, -2 and +3 on
		// one day give delta_p 8 and delta_n -2. max(_id) supplies the _id column a CursorAdapter
		// needs. journalOrder 0 sorts the oldest day first, and any other value puts the newest
		// first.
		String sql = "select max(_id) as _id, "
				+ "Date(datetime(t.Date/1000, 'unixepoch','localtime')) as DayData "
				+ ",Sum(case when delta>0 then delta else 0 end) as delta_p "
				+ ",Sum(case when delta<0 then delta else 0 end) as delta_n "
				+ "from vStat t "
				+ "where param=" + indicatorId
				+ " and date between " + dateBegin + " and " + dateEnd
				+ " group by Date(datetime(t.Date/1000, 'unixepoch','localtime')) "
				+ "order by Date(datetime(t.Date/1000, 'unixepoch','localtime'))"
				+ (app.journalOrder == 0 ? "" : " desc");
		cursor = app.dataDb.rawQuery(sql, null);
		// The managed cursor follows the activity lifecycle and is not closed here, unlike
		// totalCursor below.
		startManagingCursor(cursor);
		adapter = new GroupCursorAdapter(this, R.layout.item_log_group, cursor);
		listView.setAdapter(adapter);
		// Same filter without grouping, so the header totals equal the sums over all listed days.
		sql = "select  Sum(case when delta>0 then delta else 0 end) as delta_p "
				+ ",Sum(case when delta<0 then delta else 0 end) as delta_n "
				+ "from vStat t "
				+ "where param=" + indicatorId
				+ " and date between " + dateBegin + " and " + dateEnd;
		totalCursor = app.dataDb.rawQuery(sql, null);
		if (totalCursor != null && totalCursor.moveToFirst()) {
			deltaPositiveView.setText(numberFormat.format(totalCursor.getDouble(0)));
			deltaNegativeView.setText(numberFormat.format(totalCursor.getDouble(1)));
		}
		if (totalCursor != null) {
			totalCursor.close();
		}
		listView.setOnItemClickListener(new LogGroupItemClickListener(this));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, R.string.menu_journal);
		return (true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
    final class GroupCursorAdapter extends ResourceCursorAdapter {
		private LogGroupView owner;

		public GroupCursorAdapter(Context context, int layout, Cursor c) {
			super(context, R.layout.item_log_group, c);
			owner = LogGroupView.this;
		}

		@Override
		public final void bindView(View view, Context context, Cursor cursor) {
			TextView dayText = (TextView) view.findViewById(R.id.day_text);
			TextView weekText = (TextView) view.findViewById(R.id.week_text);
			TextView deltaPositiveText = (TextView) view.findViewById(R.id.deltaPModAppWidgetProviderText);
			TextView deltaNegativeText = (TextView) view.findViewById(R.id.deltaNModAppWidgetProviderText);
			// DayData is the yyyy-MM-dd text from SQLite Date(). Parsing gives local midnight in
			// milliseconds. If parsing fails, dayDate stays 0 and the row shows the epoch day.
			String dateString = cursor.getString(cursor.getColumnIndex("DayData"));
			long dayDate = 0;
			try {
				dayDate = new SimpleDateFormat("yyyy-MM-dd").parse(dateString).getTime();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			dayText.setText(new SimpleDateFormat("dd MMMM yyyy").format(dayDate));
			weekText.setText(new SimpleDateFormat("EEEE").format(dayDate));
			deltaPositiveText.setText(owner.numberFormat.format(cursor.getDouble(cursor.getColumnIndex("delta_p"))));
			deltaNegativeText.setText(owner.numberFormat.format(cursor.getDouble(cursor.getColumnIndex("delta_n"))));
		}
	}
	
	/**
	 * The single menu item opens LogView with the same indicator and date range, listing the
	 * entries behind these daily sums.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;
		switch (item.getItemId()) {
		case Menu.FIRST:
			intent = new Intent(this, LogView.class);
			intent.putExtra("ind_id", indicatorId);
			intent.putExtra("date_begin", dateBegin);
			intent.putExtra("date_end", dateEnd);
			startActivity(intent);
			break;
		}
		return (super.onOptionsItemSelected(item));
	}
}
