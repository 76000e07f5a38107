/*
 * Exercises the journal screens against rows written straight into app.dataDb. UnLoadActivity
 * picks an indicator and a date range, LogGroupView shows per-day sums, LogView shows one day's
 * records, GraphActivity draws the chart and JournalPref holds the kind filter. Each screen
 * receives ind_id plus date_begin and date_end in epoch milliseconds, where the end is the last
 * millisecond before the next midnight. setUp starts the app, zeroes DataService.socketCount and
 * adds one query with one indicator. The helpers build timestamps within one fixed month and
 * insert stat and log rows.
 */
package com.welrifen.ussddualwidgetpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The journal range screen, daily totals and records, the chart, the kind filter and the deletes. */
@RunWith(RobolectricTestRunner.class)
public class JournalTest {

	private int q;
	private int ind;

	@Before
	public void setUp() {
		Fixtures.grantAndStart();
		DataService.socketCount = 0;
		q = Fixtures.addQuery("*100#", 0, 0);
		ind = Fixtures.addIndicator(q, "Balance");
	}

	static long at(int day, int hour) {
		Calendar c = Calendar.getInstance();
		// clear() drops the current time's minutes, seconds and milliseconds, so the result is
		// exact to the hour and equal across calls.
		c.clear();
		c.set(2024, Calendar.MARCH, day, hour, 0);
		return c.getTimeInMillis();
	}

	static void stat(int param, long date, double value) {
		ContentValues v = new ContentValues();
		v.put("Date", date);
		v.put("Sim_slot", 0);
		v.put("param", param);
		v.put("VALUE", value);
		// Every row uses SIM slot 0 and type 0.
		v.put("type", 0);
		app.dataDb.insert("tbStat", null, v);
	}

	static long count(String table) {
		// Counts every row of the table, with no condition.
		return DatabaseUtils.queryNumEntries(app.dataDb, table);
	}

	private UnLoadActivity unload() {
		// Opened with only ind_id; range() fills in the dates.
		return Robolectric.buildActivity(UnLoadActivity.class, new Intent().putExtra("ind_id", ind)).setup().get();
	}

	private static void range(UnLoadActivity u, String d1, String d2) {
		u.journalBeginDate.setText(d1);
		u.journalEndDate.setText(d2);
	}

	/** Stat menu -> range screen; the date picker sets and keeps the begin date; a bad date shows its message. */
	@Test
	public void rangeScreen() {
		StatActivity st = Robolectric.buildActivity(StatActivity.class).setup().get();
		// Menu item 1 of the statistics screen opens the range screen with the only indicator
		// preselected.
		shadowOf(st).clickMenuItem(1);
		Intent in = shadowOf(st).getNextStartedActivity();
		assertEquals(UnLoadActivity.class.getName(), in.getComponent().getClassName());
		UnLoadActivity u = Robolectric.buildActivity(UnLoadActivity.class, in).setup().get();
		assertEquals(ind, u.indicatorSpinner.getSelectedItemId());

		u.findViewById(R.id.SelectBeginDateButton).performClick();
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Choosing day 4 and confirming sets the begin field and also stores it as date1 in the
		// default preferences.
		d.updateDate(2024, Calendar.MARCH, 4);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Fixtures.idle();
		assertEquals("04.03.2024", u.journalBeginDate.getText().toString());
		assertEquals("04.03.2024", PreferenceManager.getDefaultSharedPreferences(u).getString("date1", ""));

		u.journalEndDate.setText("05.03.2024");
		u.findViewById(R.id.SearchButton).performClick();
		Intent next = shadowOf(u).getNextStartedActivity();
		assertEquals(LogGroupView.class.getName(), next.getComponent().getClassName());
		assertEquals(ind, next.getIntExtra("ind_id", 0));
		// Day 4 to day 5 inclusive becomes at(4,0) through at(6,0)-1, so the whole end day is
		// covered.
		assertEquals(at(4, 0), next.getLongExtra("date_begin", 0));
		assertEquals(at(6, 0) - 1, next.getLongExtra("date_end", 0));

		// An unparsable end date keeps the chart from opening and shows the parser's message as a
		// toast.
		u.journalEndDate.setText("5 March");
		u.findViewById(R.id.ShowGraphButton).performClick();
		assertNull(shadowOf(u).getNextStartedActivity());
		assertEquals("Unparseable date: \"5 March\"", ShadowToast.getTextOfLatestToast());
	}

	/** Per-day sums, the day's records, hide-zero, a record's answer and the export to Journal/UDW_<name> <d1>-<d2>.txt. */
	@Test
	public void dailyTotalsRecordsExport() throws Exception {
		// Day 4 holds 100, 100, 90 and day 5 holds 120. Between successive values 100→90 gives -10
		// and 90→120 gives +30, while 100→100 adds nothing; this yields the 30.00 and -10.00
		// totals.
		stat(ind, at(4, 10), 100);
		stat(ind, at(4, 12), 100);
		stat(ind, at(4, 15), 90);
		stat(ind, at(5, 9), 120);
		LogGroupView g = Robolectric.buildActivity(LogGroupView.class, new Intent().putExtra("ind_id", ind)
				.putExtra("date_begin", at(4, 0)).putExtra("date_end", at(6, 0) - 1)).setup().get();
		ListView days = (ListView) g.findViewById(R.id.listView);
		assertEquals(2, days.getCount());
		assertEquals("30.00", ((TextView) g.findViewById(R.id.deltaPModAppWidgetProviderText)).getText().toString());
		assertEquals("-10.00", ((TextView) g.findViewById(R.id.deltaNModAppWidgetProviderText)).getText().toString());

		// Item 0 is day 4, so the records screen gets date_end at(5,0)-1.
		days.performItemClick(null, 0, 0);
		Intent in = shadowOf(g).getNextStartedActivity();
		assertEquals(at(5, 0) - 1, in.getLongExtra("date_end", 0));
		ContentValues a = new ContentValues();
		a.put("Answer", "Balance 90.00");
		// The 90 row is linked to an Answerlog entry before LogView opens, so that record shows
		// the text.
		app.dataDb.execSQL("update tbStat set answer_id=? where VALUE=90", new Object[] { app.dataDb.insert("Answerlog", null, a) });
		LogView v = Robolectric.buildActivity(LogView.class, in).setup().get();
		ListView rows = (ListView) v.findViewById(R.id.listView);
		assertEquals(3, rows.getCount());
		// Menu.FIRST hides the zero-change rows; of day 4's three records, only the 90 with its
		// -10 change remains.
		shadowOf(v).clickMenuItem(Menu.FIRST);
		ListView left = (ListView) v.findViewById(R.id.listView);
		assertEquals(1, left.getCount());
		left.performItemClick(null, 0, 0);
		assertEquals("Balance 90.00", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// Menu.FIRST+1 writes the shown records to a file named after the indicator and the range.
		// Each record is one tab-separated line of time, value, change and answer; trim drops the
		// line end.
		shadowOf(v).clickMenuItem(Menu.FIRST + 1);
		File f = new File(app.storagePath + "/Journal/UDW_Balance 04.03.2024-04.03.2024.txt");
		assertEquals(f.getPath(), ShadowToast.getTextOfLatestToast());
		String text = new String(Files.readAllBytes(f.toPath()), "UTF-8");
		assertEquals("04.03.2024 15:00:00\t90.00\t-10.00\tBalance 90.00", text.trim());
	}

	/** With hide-zero leaving no record, the export still writes its (empty) file and names it. */
	@Test
	public void emptyRecordsExport() throws Exception {
		// The single record has no change, so hiding zero rows leaves none and the export writes a
		// 0-byte file.
		stat(ind, at(4, 10), 100);
		LogView v = Robolectric.buildActivity(LogView.class, new Intent().putExtra("ind_id", ind)
				.putExtra("date_begin", at(4, 0)).putExtra("date_end", at(5, 0) - 1)).setup().get();
		shadowOf(v).clickMenuItem(Menu.FIRST);
		shadowOf(v).clickMenuItem(Menu.FIRST + 1);
		File f = new File(app.storagePath + "/Journal/UDW_Balance 04.03.2024-04.03.2024.txt");
		assertEquals(f.getPath(), ShadowToast.getTextOfLatestToast());
		assertEquals(0, f.length());
	}

	/** Daily income/expense bars (expense as a magnitude), then the menu switches to the raw VALUE line. */
	@Test
	public void chartBarsThenValueLine() throws Exception {
		stat(ind, at(4, 10), 100);
		stat(ind, at(4, 15), 90);
		stat(ind, at(5, 9), 120);
		GraphActivity g = Robolectric.buildActivity(GraphActivity.class, new Intent().putExtra("ind_id", ind)
				.putExtra("date_begin", at(4, 0)).putExtra("date_end", at(6, 0) - 1)).setup().get();
		ViewGroup box = (ViewGroup) g.findViewById(R.id.chart);
		// Bars: series 0 is income and series 1 is expense. Day 4's -10 shows as 10 at x =
		// at(4,0), and day 5's +30 is point 1 of series 0.
		List<org.achartengine.model.TimeSeries> s = series(box);
		assertEquals(2, s.size());
		assertEquals(at(4, 0), s.get(1).points.get(0)[0], 0);
		assertEquals(10, s.get(1).points.get(0)[1], 0);
		assertEquals(30, s.get(0).points.get(1)[1], 0);

		// Menu item 1 switches to a single series with one point per raw record: three points, the
		// last being 120.
		shadowOf(g).clickMenuItem(1);
		s = series(box);
		assertEquals(1, s.size());
		assertEquals(3, s.get(0).points.size());
		assertEquals(120, s.get(0).points.get(2)[1], 0);
	}

	private static List<org.achartengine.model.TimeSeries> series(ViewGroup box) throws Exception {
		assertEquals(1, box.getChildCount());
		// The dataset is read from GraphicalView's private data field by reflection; the chart box
		// must hold exactly one view.
		Field f = org.achartengine.GraphicalView.class.getDeclaredField("data");
		f.setAccessible(true);
		return ((org.achartengine.model.XYMultipleSeriesDataset) f.get(box.getChildAt(0))).series;
	}

	/** The help button opens JournalPref; all kinds start on; a change is saved, and "changes only" follows "indicators". */
	@Test
	public void kindFilterSaved() {
		UnLoadActivity u = unload();
		u.findViewById(R.id.helpUnloadButton).performClick();
		JournalPref p = Robolectric.buildActivity(JournalPref.class, shadowOf(u).getNextStartedActivity()).setup().get();
		CheckBox inCall = (CheckBox) p.findViewById(R.id.checkBoxInCall);
		assertTrue(inCall.isChecked());
		// Both clicks are saved at once to the jfilter preferences. Kinds left untouched stay
		// true, and with indicators off the changes-only box is disabled.
		inCall.performClick();
		p.findViewById(R.id.checkBoxInd).performClick();
		SharedPreferences jf = p.getSharedPreferences("jfilter", 0);
		assertFalse(jf.getBoolean("pInCall", true));
		assertFalse(jf.getBoolean("pInd", true));
		assertTrue(jf.getBoolean("pOutCall", false));
		assertFalse(p.indChangeBox.isEnabled());
	}

	/** Confirm, then only the chosen indicator's rows inside the range go, with the count toasted. */
	@Test
	public void deleteIndicatorStatsInRange() {
		// Balance has rows on days 4, 5 and 7, and a second indicator has one on day 4. Deleting
		// days 4–5 for Balance removes 2 rows and leaves 2.
		stat(ind, at(4, 10), 100);
		stat(ind, at(5, 10), 90);
		stat(ind, at(7, 10), 80);
		stat(Fixtures.addIndicator(q, "Bonus"), at(4, 10), 5);
		UnLoadActivity u = unload();
		range(u, "04.03.2024", "05.03.2024");
		u.findViewById(R.id.RemoveZeroButton).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete records 04.03.2024-05.03.2024?", shadowOf(d).getMessage().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Fixtures.idle();
		assertEquals("2 rows deleted", ShadowToast.getTextOfLatestToast());
		assertEquals(2, count("tbStat"));
	}

	/** Each ticked category is deleted for the range and SIM; the rest stays. */
	@Test
	public void deleteChosenLogCategories() {
		// Call, SMS and MMS logs each get one type 1 and one type 2 row on day 4, SIM 0. An extra
		// call on day 7 and one on SIM 1 fall outside the delete.
		for (String t : new String[] { "call_log", "sms_log", "mms_log" })
			for (int type = 1; type <= 2; type++)
				log(t, at(4, 10 + type), type, 0);
		log("call_log", at(7, 10), 1, 0);
		log("call_log", at(4, 10), 1, 1);
		app.dataDb.execSQL("insert into inet_log(date,simid,state,Rx,Tx) values(?,0,1,0,0)", new Object[] { at(4, 9) });
		stat(ind, at(4, 10), 100);
		UnLoadActivity u = unload();
		range(u, "04.03.2024", "05.03.2024");
		u.findViewById(R.id.ChooseItems).performClick();
		Fixtures.idle();
		ShadowAlertDialog d = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		List<CharSequence> labels = Arrays.asList(d.getItems());
		// Clicking toggles an item. The counts below show that Incoming SMS ends unticked and
		// Indicator statistics ends ticked, so the two start in opposite states.
		d.clickOnItem(labels.indexOf("Incoming SMS"));
		d.clickOnItem(labels.indexOf("Indicator statistics"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Fixtures.idle();
		// Only the day 7 call and the SIM 1 call remain.
		assertEquals(2, count("call_log"));
		assertEquals(1, DatabaseUtils.queryNumEntries(app.dataDb, "sms_log", "type=1"));
		assertEquals(1, count("sms_log"));
		// The MMS, internet and indicator rows of the range are all gone.
		assertEquals(0, count("mms_log") + count("inet_log") + count("tbStat"));
	}

	static void log(String table, long date, int type, int sim) {
		ContentValues v = new ContentValues();
		// The _id is derived from the date as whole seconds mod 100000, which gives distinct ids
		// for the times used in each table here.
		v.put("_id", (int) (date / 1000 % 100000));
		v.put("date", date);
		v.put("type", type);
		v.put("simid", sim);
		app.dataDb.insert(table, null, v);
	}
}
