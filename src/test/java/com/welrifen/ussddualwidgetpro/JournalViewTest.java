/*
 * Robolectric tests that fill app.dataDb with one day of indicator values, a stored USSD answer,
 * calls, an SMS, an MMS and traffic, then drive JournalView, SimInfo, SetSim and PrefAct the way a
 * user would. Each test checks the list rows, the started intents, the dialogs and the table
 * contents afterwards. setUp runs before every test and writes the same rows. journal() opens day
 * 4 for both SIMs, and row() scrolls first so the row is actually drawn before its views are
 * clicked. menu, pick and menuAfterRedraw chain the long press, the context menu and the choice of
 * an entry. The helpers at, count and stat come from JournalTest.
 */
package com.welrifen.ussddualwidgetpro;

import static com.welrifen.ussddualwidgetpro.JournalTest.at;
import static com.welrifen.ussddualwidgetpro.JournalTest.count;
import static com.welrifen.ussddualwidgetpro.JournalTest.stat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The combined journal and its row actions, the ICCID map and the retention cleanup. */
@RunWith(RobolectricTestRunner.class)
public class JournalViewTest {

	/**
	 * Id of the "Balance" indicator of the "*100#" query. setUp and retentionCleanup use it to add
	 * tbStat rows.
	 */
	private int ind;

	@Before
	public void setUp() {
		Fixtures.grantAndStart();
		// socketCount is a static field, so it is set to zero here instead of carrying whatever an
		// earlier test left in it.
		DataService.socketCount = 0;
		ind = Fixtures.addIndicator(Fixtures.addQuery("*100#", 0, 0), "Balance");
		// An Answerlog row that the value-90 stat row is tied to further down; tapping that row's
		// icon must show this text.
		ContentValues a = new ContentValues();
		a.put("date", at(4, 10));
		a.put("Answer", "Balance 90 rub");
		long answer = app.dataDb.insert("Answerlog", null, a);
		stat(ind, at(4, 9), 100);
		stat(ind, at(4, 10), 90);
		// Ties the stat row to the answer through answer_id. rowTaps expects "Balance 90 rub" in
		// the dialog for row 0.
		app.dataDb.execSQL("update tbStat set answer_id=? where VALUE=90", new Object[] { answer });
		// The 65 s incoming call on SIM 0 carries the ICCID used by the SetSim tests, and 65 s
		// shows as the total "1:05". The call at at(7, 10) lies outside the day-4 range that the
		// journal opens.
		call(at(4, 11), 1, 65, 0, "8970001");
		call(at(4, 12), 2, 30, 0, "");
		call(at(4, 13), 1, 10, 1, "");
		call(at(7, 10), 1, 10, 0, "");
		msg("sms_log", at(4, 14), 1, "+200", "Balance 42.5");
		msg("mms_log", at(4, 15), 2, "+300", "");
		// The second traffic row, with Rx 2048 and Tx 1024, gives the totals "2Kb" and "1Kb".
		app.dataDb.execSQL("insert into inet_log(date,simid,state,Rx,Tx) values(?,0,1,0,0),(?,0,1,2048,1024)",
				new Object[] { at(4, 16), at(4, 17) });
	}

	/**
	 * Derives _id from the date, taking the seconds modulo 100000, so calls at different times get
	 * different ids. Every call uses the number '+100'; type 1 is exported as "Incoming call".
	 */
	private static void call(long date, int type, int duration, int sim, String icc) {
		app.dataDb.execSQL("insert into call_log(_id,simid,number,duration,date,type,icc_id) values(?,?,'+100',?,?,?,?)",
				new Object[] { date / 1000 % 100000, sim, duration, date, type, icc });
	}

	/**
	 * _id is always 1, so each table can hold only one row written by this helper. The table name
	 * is joined into the SQL text, and the values are bound.
	 */
	private static void msg(String table, long date, int type, String from, String body) {
		app.dataDb.execSQL("insert into " + table + "(_id,simid,address,body,date,type) values(1,0,?,?,?,?)",
				new Object[] { from, body, date, type });
	}

	/**
	 * Sim_slot -1 selects both SIMs. The range runs from at(4, 0) to one millisecond before at(5,
	 * 0), so it covers day 4 and nothing of day 5.
	 */
	private static JournalView journal() {
		return Robolectric.buildActivity(JournalView.class, new Intent().putExtra("Sim_slot", -1)
				.putExtra("date_begin", at(4, 0)).putExtra("date_end", at(5, 0) - 1)).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Rows of the list, laid out as on the screen (oldest first). */
	private static View row(JournalView j, int pos) {
		// A ListView has child views only for its drawn rows, so the list scrolls to pos and idles
		// for layout. The child index is then pos minus the first visible position.
		ListView lv = (ListView) j.findViewById(R.id.listView);
		lv.setSelection(pos);
		Fixtures.idle();
		return lv.getChildAt(pos - lv.getFirstVisiblePosition());
	}

	/** JournalViewButton opens the journal of the range and SIM with its totals; jfilter hides a kind. */
	@Test
	public void combinedJournalWithTotals() {
		UnLoadActivity u = Robolectric.buildActivity(UnLoadActivity.class).setup().get();
		// The same day is typed as both the begin date and the end date, so the range is a single
		// day.
		u.journalBeginDate.setText("04.03.2024");
		u.journalEndDate.setText("04.03.2024");
		u.findViewById(R.id.JournalViewButton).performClick();
		// The intent that UnLoadActivity started carries the range and the SIM, and it is used
		// as-is to build the journal.
		JournalView j = Robolectric.buildActivity(JournalView.class, shadowOf(u).getNextStartedActivity()).setup().get();
		Fixtures.idle();
		assertEquals(6, ((ListView) j.findViewById(R.id.listView)).getCount());
		assertEquals("1:05", text(j, R.id.TVCInCount));
		assertEquals("0:30", text(j, R.id.TVCOutCount));
		assertEquals("1", text(j, R.id.TVSInCount));
		assertEquals("1", text(j, R.id.TVMOutCount));
		assertEquals("2Kb", text(j, R.id.TVWiiKb));
		assertEquals("1Kb", text(j, R.id.TVWioKb));

		// The filter is read when the journal is created, so the activity is built again from the
		// same intent after the preference is changed.
		j.getSharedPreferences("jfilter", 0).edit().putBoolean("pInCall", false).commit();
		j = Robolectric.buildActivity(JournalView.class, j.getIntent()).setup().get();
		assertEquals(5, ((ListView) j.findViewById(R.id.listView)).getCount());
		assertEquals(View.GONE, j.findViewById(R.id.tbInCallValue).getVisibility());
	}

	/** The icon shows the USSD answer, dials or texts; the text shows the SMS; a long press maps the call's ICCID. */
	@Test
	public void rowTaps() {
		JournalView j = journal();
		row(j, 0).findViewById(R.id.imageView).performClick();
		assertEquals("Balance 90 rub", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		row(j, 1).findViewById(R.id.imageView).performClick();
		Intent dial = shadowOf(j).getNextStartedActivity();
		// The '+' of the number appears URI-encoded as %2B in the data.
		assertEquals(Intent.ACTION_DIAL + " tel:%2B100", dial.getAction() + " " + dial.getData());
		row(j, 4).findViewById(R.id.imageView).performClick();
		Intent sms = shadowOf(j).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO + " smsto:%2B200", sms.getAction() + " " + sms.getData());
		row(j, 4).findViewById(R.id.tvNumberInfo).performClick();
		assertEquals("Balance 42.5", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// A long press on the call row's text opens a dialog whose first item starts SetSim with
		// that call's ICCID.
		row(j, 1).findViewById(R.id.tvNumberInfo).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent set = shadowOf(j).getNextStartedActivity();
		assertEquals(SetSim.class.getName(), set.getComponent().getClassName());
		assertEquals("8970001", set.getStringExtra("icc_id"));
	}

	/** The context menu re-parses an SMS row as an answer, exports the journal and deletes one row. */
	@Test
	public void rowContextMenu() throws Exception {
		// A second query whose SMS-answer settings match the sender +200 of the seeded SMS, so
		// "Received SMS" can turn the body "Balance 42.5" into a value for smsInd.
		int q = Fixtures.addQuery("BAL", 0, 1);
		int smsInd = Fixtures.addIndicator(q, "SMS balance");
		app.getInstance().getSharedPreferences("q_" + q, 0).edit().putBoolean("pSMSanswer", true)
				.putString("pSMSadress", "+200").commit();
		JournalView j = journal();
		menu(j, 4, "Received SMS");
		assertEquals("42.5", DatabaseUtils.stringForQuery(app.dataDb, "select VALUE from tbStat where param=" + smsInd, null));

		// The export runs from a newly built journal.
		j = journal();
		menu(j, 0, "Export journal");
		// The file name is built from the begin and end dates of the range under
		// storagePath/Journal, and the toast shows its path.
		File f = new File(app.storagePath + "/Journal/UDW04.03.2024-04.03.2024.txt");
		assertEquals(f.getPath(), ShadowToast.getTextOfLatestToast());
		List<String> lines = Files.readAllLines(f.toPath());
		assertEquals(7, lines.size());
		assertEquals("04.03.2024 11:00:00\tIncoming call\t+100\t\t1:05", lines.get(1));

		// Row 1 is the call that carries the ICCID. Deleting it drops call_log from four rows to
		// three.
		menu(j, 1, "Clear journal");
		assertEquals(3, count("call_log"));
		assertFalse(DatabaseUtils.queryNumEntries(app.dataDb, "call_log", "icc_id='8970001'") > 0);
	}

	/** Long-presses a row as the list does and picks the context-menu entry with that title. */
	private static void menu(JournalView j, int pos, String title) {
		row(j, pos).performLongClick();
		Fixtures.idle();
		pick(title);
	}

	/** Picks the entry with that title from the open context menu. */
	private static void pick(String title) {
		// Every item is checked, and each one whose title matches is clicked. The idle afterwards
		// lets the click's work run before the caller asserts.
		ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
		for (int i = 0; i < items.getCount(); i++)
			if (((MenuItem) items.getItemAtPosition(i)).getTitle().toString().equals(title))
				shadowOf(items).performItemClick(i);
		Fixtures.idle();
	}

	/** Long-presses a drawn row, lets the list draw its rows anew (leaving its cursor elsewhere), then picks the entry. */
	private static void menuAfterRedraw(ListView l, int pos, String title) {
		l.setSelection(pos);
		Fixtures.idle();
		l.getChildAt(pos - l.getFirstVisiblePosition()).performLongClick();
		Fixtures.idle();
		((CursorAdapter) l.getAdapter()).notifyDataSetChanged();
		l.setSelection(0);
		Fixtures.idle();
		pick(title);
	}

	/** The menu's delete removes the long-pressed row, also when the list drew its rows anew meanwhile. */
	@Test
	public void contextMenuOfPressedRow() {
		// Row 4 is the SMS, so only sms_log may lose its row.
		menuAfterRedraw((ListView) journal().findViewById(R.id.listView), 4, "Clear journal");
		assertEquals(0, count("sms_log"));
		// The four calls and the one MMS must remain, along with both stat rows.
		assertEquals(5, count("call_log") + count("mms_log"));
		assertEquals(2, count("tbStat"));
	}

	/** A view drawn again for an indicator row keeps neither the SMS text nor the call's ICCID action. */
	@Test
	public void recycledRowTaps() {
		JournalView j = journal();
		ListView lv = (ListView) j.findViewById(R.id.listView);
		// The view made for the SMS row is passed as convertView for the indicator row 0. A tap on
		// its text must not reopen the SMS text.
		View v = lv.getAdapter().getView(0, lv.getAdapter().getView(4, null, lv), lv);
		v.findViewById(R.id.tvNumberInfo).performClick();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// The same check for a view first made for the call row: its long press must not offer the
		// ICCID dialog any more.
		v = lv.getAdapter().getView(0, lv.getAdapter().getView(1, null, lv), lv);
		v.findViewById(R.id.tvNumberInfo).performLongClick();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	/** PrefAct pSimInfo -> SimInfo -> SetSim saves the ICCID's slot and re-tags its calls; a tap edits it. */
	@Test
	public void simIccidMap() {
		PrefAct p = Robolectric.buildActivity(PrefAct.class).setup().get();
		Preference pref = p.findPreference("pSimInfo");
		pref.getOnPreferenceClickListener().onPreferenceClick(pref);
		SimInfo s = Robolectric.buildActivity(SimInfo.class, shadowOf(p).getNextStartedActivity()).setup().get();
		s.findViewById(R.id.addSim).performClick();
		SetSim set = Robolectric.buildActivity(SetSim.class, shadowOf(s).getNextStartedActivity()).setup().get();
		((EditText) set.findViewById(R.id.iccidolz)).setText("8970001");
		((Spinner) set.findViewById(R.id.SimSlotSpinner)).setSelection(1);
		set.findViewById(R.id.ok).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(set).getResultCode());
		assertEquals(1, DatabaseUtils.longForQuery(app.dataDb, "select simid from call_log where icc_id='8970001'", null));
		assertEquals(1, DatabaseUtils.longForQuery(app.dataDb, "select sim_id from siminfo where icc_id='8970001'", null));

		// The result from SetSim is delivered by hand so that SimInfo reloads its list.
		shadowOf(s).receiveResult(new Intent(s, SetSim.class), Activity.RESULT_OK, new Intent());
		ListView list = (ListView) s.findViewById(R.id.SimList);
		assertEquals(1, list.getCount());
		shadowOf(list).performItemClick(0);
		set = Robolectric.buildActivity(SetSim.class, shadowOf(s).getNextStartedActivity()).setup().get();
		// An existing entry opens with its ICCID field disabled. Saving slot 0 then updates that
		// one siminfo row, with no second row added, and re-tags the call back to 0.
		assertFalse(set.findViewById(R.id.iccidolz).isEnabled());
		((Spinner) set.findViewById(R.id.SimSlotSpinner)).setSelection(0);
		set.findViewById(R.id.ok).performClick();
		assertEquals(1, count("siminfo"));
		assertEquals(0, DatabaseUtils.longForQuery(app.dataDb, "select simid from call_log where icc_id='8970001'", null));
	}

	/** The menu's delete removes the long-pressed SIM entry, also when the list drew its rows anew meanwhile. */
	@Test
	public void simListChosenEntry() {
		// Two entries; only '8970001' may remain after the entry at list position 1 is deleted.
		app.dataDb.execSQL("insert into siminfo(icc_id,sim_id,date) values('8970001',0,1),('8970002',1,2)");
		SimInfo s = Robolectric.buildActivity(SimInfo.class).setup().get();
		menuAfterRedraw((ListView) s.findViewById(R.id.SimList), 1, "Delete");
		assertEquals("8970001", DatabaseUtils.stringForQuery(app.dataDb, "select group_concat(icc_id) from siminfo", null));
	}

	/** pJcleaer (negative = days) and the daily ACTION_UPDATE_STAT remove older rows from the journal tables. */
	@Test
	public void retentionCleanup() throws Exception {
		// Rows written one hour ago must survive a 10-day retention. The rows from setUp at
		// at(...) times are expected to be removed.
		long now = System.currentTimeMillis();
		stat(ind, now - 3600 * 1000, 80);
		call(now - 3600 * 1000, 1, 5, 0, "");
		PrefAct p = Robolectric.buildActivity(PrefAct.class).setup().get();
		((ListPreference) p.findPreference("pJcleaer")).setValue("-10");
		// Fires the scheduled ACTION_UPDATE_STAT alarm directly instead of waiting a day.
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(app.alarmManager).getScheduledAlarms())
			if ("ACTION_UPDATE_STAT".equals(shadowOf(a.operation).getSavedIntent().getAction()))
				a.operation.send();
		Fixtures.idle();
		// Waits at most 5 s (100 times 50 ms) for inet_log to empty, which is taken as the sign
		// that the cleanup has finished.
		for (int i = 0; i < 100 && count("inet_log") > 0; i++)
			Thread.sleep(50);
		assertEquals(1, count("call_log"));
		assertEquals(1, count("tbStat"));
		assertEquals(0, count("sms_log") + count("mms_log") + count("inet_log") + count("Answerlog"));
		// The chosen value stays stored after the cleanup has run.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(p).getString("pJcleaer", "").equals("-10"));
	}
}
