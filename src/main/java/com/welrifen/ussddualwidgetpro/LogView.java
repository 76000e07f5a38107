/*
 * Lists the single journal entries of one indicator within a date range, each with its balance,
 * its change and optional answer text, and writes the same rows to a text file. onCreate reads the
 * indicator and range from the intent and calls reloadList, which queries the app's data database
 * and attaches LogCursorAdapter. The options menu toggles hideZero and reloads. The options and
 * context menus both lead to exportToFile, which walks the cursor field set by the last reload.
 */
package com.welrifen.ussddualwidgetpro;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;

public class LogView extends BaseActivity {
	private ListView listView;
	int indicatorId = 0;
	private long dateBegin = 0;
	private long dateEnd = 0;
	Cursor cursor;
	NumberFormat numberFormat = NumberFormat.getNumberInstance();
	private LogCursorAdapter adapter;
	private boolean hideZero = false;

	/**
	 * Each call builds a new query, cursor and adapter from the current hideZero flag. The left
	 * join keeps entries without an Answerlog row, whose Answer is then null.
	 */
	private void reloadList() {
		String sql = "select vStat.*,Answerlog.Answer  "
				+ "from vStat left join Answerlog on vStat.answer_id=Answerlog.id "
				+ "where param=" + indicatorId
				+ " and vStat.date between " + dateBegin + " and " + dateEnd;
		if (hideZero) {
			sql += " and delta<>0";
		}
		// journalOrder 0 lists the oldest entry first, and any other value puts the newest first.
		sql += " order by vStat.date" + (app.journalOrder == 0 ? "" : " desc");
		cursor = app.dataDb.rawQuery(sql, null);
		startManagingCursor(cursor);
		adapter = new LogCursorAdapter(this, R.layout.item_log, cursor);
		listView.setAdapter(adapter);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_log);
		numberFormat.setMinimumFractionDigits(2);
		numberFormat.setMaximumFractionDigits(2);
		// As in the daily view, missing extras mean from the epoch until now.
		dateBegin = getIntent().getLongExtra("date_begin", 0);
		dateEnd = getIntent().getLongExtra("date_end", System.currentTimeMillis());
		indicatorId = getIntent().getIntExtra("ind_id", 0);
		listView = (ListView) findViewById(R.id.listView);
		reloadList();
		registerForContextMenu(listView);
		listView.setOnItemClickListener(new LogItemClickListener(this));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The placeholder title is replaced in onPrepareOptionsMenu before the menu is shown.
		menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, "HIDE_ZERO");
		menu.add(Menu.NONE, Menu.FIRST + 1, Menu.NONE,
				R.string.export);
		return (true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case Menu.FIRST:
			hideZero = !hideZero;
			reloadList();
			break;
		case Menu.FIRST + 1:
			exportToFile();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Index 0 is the hide-zero item because onCreateOptionsMenu adds it first. Its title names
		// the action a tap will take.
		MenuItem item = menu.getItem(0);
		if (hideZero) {
			item.setTitle(R.string.show_zero);
		} else {
			item.setTitle(R.string.hide_zero);
		}
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Uses the same id as the export option, so both menus end in exportToFile.
		menu.add(Menu.FIRST, Menu.FIRST + 1, Menu.NONE, R.string.export);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		super.onContextItemSelected(item);
		switch (item.getItemId()) {
		case Menu.FIRST + 1:
			exportToFile();
			break;
		}
		return false;
	}

	final class LogCursorAdapter extends ResourceCursorAdapter {
		private LogView owner;

		public LogCursorAdapter(Context context, int layout, Cursor c) {
			super(context, R.layout.item_log, c);
			owner = LogView.this;
		}

		@Override
		public final void bindView(View view, Context context, Cursor cursor) {
			TextView dayText = (TextView) view.findViewById(R.id.date_text);
			TextView timeText = (TextView) view.findViewById(R.id.time_text);
			TextView balanceText = (TextView) view.findViewById(R.id.balance_text);
			TextView deltaText = (TextView) view.findViewById(R.id.delta_text);
			// Date is in milliseconds and is formatted in the default time zone and locale.
			dayText.setText(new SimpleDateFormat("dd.MM.yyyy, EEEE").format(cursor.getLong(cursor.getColumnIndex("Date"))));
			timeText.setText(new SimpleDateFormat("HH:mm:ss").format(cursor.getLong(cursor.getColumnIndex("Date"))));
			balanceText.setText("=" + owner.numberFormat.format(cursor.getDouble(cursor.getColumnIndex("VALUE"))));
			Double delta = cursor.getDouble(cursor.getColumnIndex("delta"));
			// Positive values get "+", negatives keep the formatter's own minus, and zero gets
			// "-". So 2.5 shows as +2.50, -1 as -1.00 and 0 as -0.00 in white.
			String sign = "";
			if (delta  > 0.0) {
				sign = "+";
			} else if (delta == 0.0) {
				sign = "-";
			}
			deltaText.setText(sign + owner.numberFormat.format(delta));
			if (delta > 0.0) {
				deltaText.setTextColor(Color.GREEN);
			} else if (delta < 0.0) {
				deltaText.setTextColor(Color.RED);
			} else if (delta == 0.0) {
				deltaText.setTextColor(Color.WHITE);
			}
			TextView answerText = (TextView) view.findViewById(R.id.answer_text);
			// GONE removes the line from the layout when answers are off, and the Answer column is
			// read only when the line is shown.
			answerText.setVisibility((app.showAnswers ? View.VISIBLE : View.GONE));
			if (app.showAnswers) {
				answerText.setText(cursor.getString(cursor.getColumnIndex("Answer")));
			}
		}
	}

	private void exportToFile() {
		// On API 23 and up, lacking either storage permission only triggers a request with code 1,
		// and this call returns without writing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
				checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
			requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
		} else {
			PrintWriter pw = null;
			try {
				// mkdirs also creates any missing parent folders under storagePath.
				File dir = new File(app.storagePath + "/Journal");
				if (!dir.exists()) {
					dir.mkdirs();
				}
				// The name is UDW_, the indicator name, then the begin and end dates as
				// dd.MM.yyyy. Exporting the same range again therefore targets the same file,
				// which the false append flag overwrites.
				String f = dir + "/UDW_" + app.getIndicatorName(indicatorId) + " "
						+ new SimpleDateFormat("dd.MM.yyyy").format(dateBegin) + "-"
						+ new SimpleDateFormat("dd.MM.yyyy").format(dateEnd) + ".txt";
				pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(f,
						false)));
				// Per-indicator settings choose the value column. With neither flag, value and
				// delta are written. pDate writes VALUE through FileUtils.formatDateValue and wins
				// over pText. pText alone writes TVALUE.
				SharedPreferences pref = getApplicationContext().getSharedPreferences(
						"ind_" + indicatorId, Context.MODE_PRIVATE);
				boolean pDate = pref.getBoolean("pDate", false);
				boolean pText = pref.getBoolean("pText", false);
				// Reads the list's own cursor, so the hide-zero filter and sort order also apply
				// to the file. With no rows shown, the file is left empty.
				if (cursor.moveToFirst()) do {
					long date = cursor.getLong(cursor.getColumnIndex("Date"));
					String s = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(date) + "\t";
					if (!pDate && !pText) {
						s += numberFormat.format(cursor.getDouble(cursor.getColumnIndex("VALUE")))
								+ "\t" + numberFormat.format(cursor.getDouble(cursor.getColumnIndex("delta"))) + "\t";
					} else if (pDate) {
						s += FileUtils.formatDateValue(cursor.getDouble(cursor.getColumnIndex("VALUE"))) + "\t";
					} else if (pText) {
						s += cursor.getString(cursor.getColumnIndex("TVALUE")) + "\t";
					}
					// Each line ends with the answer text looked up by answer_id, with tabs
					// between fields.
					s += app.getAnswer(cursor.getLong(cursor.getColumnIndex("answer_id")));
					pw.println(s);
					pw.flush();
				} while (cursor.moveToNext());
				// Shows the written file's path on success. Any exception instead shows its
				// message, and finally closes the writer on both paths.
				Toast.makeText(getApplicationContext(), f, Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), e.getMessage(),
						Toast.LENGTH_SHORT).show();

			} finally {
				if (pw != null) pw.close();
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}
}
