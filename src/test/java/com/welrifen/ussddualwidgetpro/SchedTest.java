/*
 * Checks how queries get armed for automatic USSD refresh in Robolectric. Saving UpdatePrefs
 * forms, boot and connectivity broadcasts, call-state changes and rows inserted into the module's
 * providers each lead the app to schedule AlarmManager alarms. The helpers find those alarms by
 * intent action and by the q_id at index 1 of the "job" int array extra. ModuleProvider serves the
 * module authority from an in-memory SQLite database with one table per first path segment, and
 * its inserts notify observers so the app reacts. Tests must write query preferences and number
 * lists before calling module(), because module() rebuilds DataService.ussdCursor from what is
 * saved at that moment.
 */
package com.welrifen.ussddualwidgetpro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Scheduled and event-triggered updates, number lists, built-in counters. */
@RunWith(RobolectricTestRunner.class)
public class SchedTest {

	/**
	 * Authority that ModuleProvider registers under and that add() inserts into.
	 */
	static final String MODULE = "com.welrifen.ussddualwidgetmodule";
	/**
	 * PERIODIC is the action of the repeating update alarm. QUERY is the action of per-query
	 * alarms and broadcasts whose "job" extra holds {slot, q_id, 0}.
	 */
	static final String PERIODIC = "com.welrifen.ussddualwidgetpro.AlarmShedule1";
	static final String QUERY = "com.welrifen.ussd.QUERY_DATA";

	/** The companion module's call/sms/mms providers: one in-memory table per path; SecurityException on delete when refuseDelete. */
	public static class ModuleProvider extends ContentProvider {
		/**
		 * When true, delete throws SecurityException. onCreate resets it, so every freshly
		 * registered provider starts out allowing deletes.
		 */
		static boolean refuseDelete;
		/** A path whose query finds no cursor, as an unavailable provider answers. */
		static String absent;
		/**
		 * In-memory database created in onCreate. Tests reach it through the returned provider to
		 * add columns such as sim_id to a single table.
		 */
		SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			// Static fields outlive a test within the same JVM, so each setupContentProvider call
			// clears them again through onCreate.
			refuseDelete = false;
			absent = null;
			db = SQLiteDatabase.create(null);
			db.execSQL("create table call(_id integer primary key, number text, date long, duration int, type int)");
			db.execSQL("create table sms(_id integer primary key, thread_id int, address text, body text, date long, type int, read int, seen int)");
			db.execSQL("create table mms_in(_id integer primary key, date long, m_type int)");
			db.execSQL("create table mms_out(_id integer primary key, date long, m_type int)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] p, String sel, String[] args, String order) {
			// A null absent never equals a segment, so every table answers until a test names one.
			if (uri.getPathSegments().get(0).equals(absent))
				return null;
			return db.query(uri.getPathSegments().get(0), p, sel, args, null, null, order);
		}

		@Override
		public Uri insert(Uri uri, ContentValues v) {
			// insert returns -1 on failure, and that id is still appended to the returned URI.
			long id = db.insert(uri.getPathSegments().get(0), null, v);
			// Without this notifyChange the app's ContentObservers would not fire, and nothing
			// downstream would be armed or logged.
			getContext().getContentResolver().notifyChange(uri, null);
			return Uri.withAppendedPath(uri, String.valueOf(id));
		}

		@Override
		public int update(Uri uri, ContentValues v, String sel, String[] args) {
			// Unlike insert, update sends no change notification, so observers do not react to
			// updates.
			return db.update(uri.getPathSegments().get(0), v, sel, args);
		}

		@Override
		public int delete(Uri uri, String sel, String[] args) {
			if (refuseDelete)
				throw new SecurityException("no WRITE_SMS");
			return db.delete(uri.getPathSegments().get(0), sel, args);
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}

	app a;

	@Before
	public void setUp() {
		// Fixtures.grantAndStart() supplies this before every test.
		a = Fixtures.grantAndStart();
		// DataService and app hold these values in statics, so each test clears the queue and
		// resets the last seen ids and the SIM and data states. Otherwise assertions on queue size
		// or new rows would see earlier tests' leftovers.
		DataService.jobQueue.clear();
		DataService.lastCallId = DataService.lastSmsInId = DataService.lastMmsInId = -1;
		app.simState0 = 0;
		app.mobileDataState = app.lastDataState0 = app.lastDataState1 = 0;
	}

	static SharedPreferences q(int qId) {
		// Each query keeps its options in its own preference file, for example "q_3" for query 3.
		return app.getInstance().getSharedPreferences("q_" + qId, 0);
	}

	static List<ScheduledAlarm> alarms(String action) {
		List<ScheduledAlarm> l = new ArrayList<ScheduledAlarm>();
		// Goes through every alarm the shadow AlarmManager holds and keeps those whose
		// PendingIntent carries the given action.
		for (ScheduledAlarm al : shadowOf((AlarmManager) app.getInstance().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
			if (action.equals(shadowOf(al.operation).getSavedIntent().getAction()))
				l.add(al);
		return l;
	}

	/** The one QUERY_DATA alarm armed for qId (DataService.startAlarm), null if none. */
	static ScheduledAlarm queryAlarm(int qId) {
		ScheduledAlarm found = null;
		for (ScheduledAlarm al : alarms(QUERY))
			if (shadowOf(al.operation).getSavedIntent().getIntArrayExtra("job")[1] == qId) {
				assertEquals(null, found);
				found = al;
			}
		return found;
	}

	static void assertArmedIn(int qId, int minutes) {
		ScheduledAlarm al = queryAlarm(qId);
		assertTrue("no alarm for q " + qId, al != null);
		// Allows 5 seconds of drift. For minutes = 2 the trigger must fall within now + 120000 ±
		// 5000 ms.
		assertEquals(System.currentTimeMillis() + minutes * 60000L, al.triggerAtTime, 5000);
	}

	static View byText(View v, String text) {
		// Depth-first search for a Button whose text is exactly the given string. It returns the
		// first match in child order, or null.
		if (v instanceof Button && text.contentEquals(((Button) v).getText()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View r = byText(((ViewGroup) v).getChildAt(i), text);
				if (r != null)
					return r;
			}
		return null;
	}

	static UpdatePrefs openPrefs(int qId) {
		// setup() runs create, start and resume, so the form shows the saved values of q_id.
		return Robolectric.buildActivity(UpdatePrefs.class, new Intent().putExtra("q_id", qId)).setup().get();
	}

	static void set(UpdatePrefs u, int check, int field, String text) {
		((CheckBox) u.findViewById(check)).performClick();
		((EditText) u.findViewById(field)).setText(text);
	}

	static void save(UpdatePrefs u) {
		// Idling after Save lets posted work, such as arming alarms and finishing the activity,
		// complete before the caller asserts.
		byText(u.getWindow().getDecorView(), "Save").performClick();
		Fixtures.idle();
	}

	/** The module's providers, registered after the queries are saved; the query cursor is rebuilt as AddQuerySaveListener does. */
	static ModuleProvider module() {
		DataService.ussdCursor = Utils.queryEntries();
		// setupContentProvider runs onCreate, which also clears refuseDelete and absent.
		return Robolectric.setupContentProvider(ModuleProvider.class, MODULE);
	}

	static void add(String path, Object... kv) {
		ContentValues v = new ContentValues();
		// kv alternates column name and value, so an odd count throws
		// ArrayIndexOutOfBoundsException. Values go in as strings and SQLite's column affinity
		// stores numeric text in int and long columns as numbers.
		for (int i = 0; i < kv.length; i += 2)
			v.put((String) kv[i], String.valueOf(kv[i + 1]));
		// The insert goes through the resolver, so ModuleProvider notifies the observers. The idle
		// that follows lets their work finish.
		app.getInstance().getContentResolver().insert(Uri.parse("content://" + MODULE + "/" + path), v);
		Fixtures.idle();
	}

	static void addNumber(int qId, int type, String number, String msg) {
		ContentValues v = new ContentValues();
		v.put("q_id", qId);
		v.put("type", type);
		v.put("Number", number);
		v.put("msg", msg);
		// Writes the list row straight into the app database. Type 1 is the list the incoming-call
		// button opens and pairs with pFilterMode1; type 3 is used here with pFilterMode3 for
		// incoming SMS.
		app.dataDb.insert("tbNumberList", null, v);
	}

	// ---- scheduled updates

	@Test
	public void saveArmsPeriodicDailyAndBootSettings() {
		// The last two addQuery arguments are 0, 0; StatScreenTest shows the first of them
		// becoming the job's slot.
		int qId = Fixtures.addQuery("*100#", 0, 0);
		UpdatePrefs u = openPrefs(qId);
		set(u, R.id.AutoUpdCheck, R.id.AutoUpdInterval, "30");
		set(u, R.id.AutoUpdCheck2, R.id.AutoUpdTime, "07:30");
		set(u, R.id.BootCheck, R.id.BootInterval, "");
		// An empty boot interval is still saved, as 0.
		save(u);

		// The repeating alarm is due one interval, 30 minutes, from now.
		assertEquals(System.currentTimeMillis() + 30 * 60000L, alarms(PERIODIC).get(0).triggerAtTime, 5000);
		ScheduledAlarm daily = queryAlarm(qId);
		Calendar c = Calendar.getInstance();
		// Only the hour and minute are checked, because whether 07:30 falls today or tomorrow
		// depends on when the test runs.
		c.setTimeInMillis(daily.triggerAtTime);
		assertEquals(7, c.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, c.get(Calendar.MINUTE));
		assertTrue(shadowOf(daily.operation).getSavedIntent().getBooleanExtra("isAlarmShedule2", false));
		assertTrue(q(qId).getBoolean("pbBoot", false));
		assertEquals(0, q(qId).getInt("ptBoot", -1));
		assertTrue(u.isFinishing());
	}

	@Test
	public void overflowShowsTooBigAndKeepsCheckboxes() {
		int qId = Fixtures.addQuery("*100#", 0, 0);
		UpdatePrefs u = openPrefs(qId);
		set(u, R.id.AutoUpdCheck, R.id.AutoUpdInterval, "3000000000");
		save(u);

		assertEquals(a.getString(R.string.TooBig), ShadowToast.getTextOfLatestToast());
		// The checkbox state is saved even though the interval is not, and no periodic alarm is
		// armed.
		assertTrue(q(qId).getBoolean("pbAutoUpd", false));
		assertFalse(q(qId).contains("ptAutoUpd"));
		assertTrue(alarms(PERIODIC).isEmpty());
	}

	@Test
	public void bootArmsAlarmsAndFiringRearmsAndQueuesQuery() throws Exception {
		int qId = Fixtures.addQuery("*100#", 0, 0);
		// Preferences are written directly, skipping UpdatePrefs, so only the boot broadcast can
		// arm the alarms.
		q(qId).edit().putBoolean("pbBoot", true).putInt("ptBoot", 5).putBoolean("pbAutoUpd", true).putInt("ptAutoUpd", 15).commit();
		a.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Fixtures.idle();

		assertArmedIn(qId, 5);
		ScheduledAlarm periodic = alarms(PERIODIC).get(0);
		assertEquals(System.currentTimeMillis() + 15 * 60000L, periodic.triggerAtTime, 5000);

		app.simState0 = 1; // SIM not in service: the query waits in the queue
		// Fires the periodic PendingIntent the way the alarm manager would.
		periodic.operation.send();
		Fixtures.idle();
		// Firing leaves exactly one periodic alarm, so the alarm is re-armed rather than
		// duplicated, and the query job is queued.
		assertEquals(1, alarms(PERIODIC).size());
		assertEquals(1, DataService.jobQueue.size());
		assertArrayEquals(new int[] { 0, qId, 0 }, (int[]) DataService.jobQueue.get(0));
	}

	@Test
	public void deletingQueryCancelsItsPeriodicAndDailyAlarms() {
		int qId = Fixtures.addQuery("*100#", 0, 0);
		UpdatePrefs u = openPrefs(qId);
		set(u, R.id.AutoUpdCheck, R.id.AutoUpdInterval, "30");
		set(u, R.id.AutoUpdCheck2, R.id.AutoUpdTime, "07:30");
		save(u);
		assertEquals(1, alarms(PERIODIC).size());

		app.cancelQueryAlarms(qId);
		assertTrue(alarms(PERIODIC).isEmpty());
		assertTrue(alarms(QUERY).isEmpty());
	}

	// ---- updates after calls, SMS, MMS, data

	@Test
	public void smsAndMmsInArmQueriesThatAskButNotTheAnswerSms() {
		int listed = Fixtures.addQuery("*100#", 0, 0), answer = Fixtures.addQuery("*101#", 0, 0), other = Fixtures.addQuery("*102#", 0, 0);
		// listed accepts only senders in its type-3 list, and the list entry "900" also requires
		// the message text "bonus".
		q(listed).edit().putBoolean("pbSMS_in", true).putInt("ptSMS_in", 2).putInt("pFilterMode3", 1).commit();
		addNumber(listed, 3, "900", "bonus");
		// answer names 900 as the sender of its own reply, so an SMS from 900 must not trigger it
		// again.
		q(answer).edit().putBoolean("pbSMS_in", true).putBoolean("pSMSanswer", true).putString("pSMSadress", "900").commit();
		// other filters with mode 1 but has an empty list, so no SMS sender can match.
		q(other).edit().putBoolean("pbSMS_in", true).putInt("ptSMS_in", 4).putInt("pFilterMode3", 1).commit();
		module();

		add("sms", "_id", 5, "thread_id", 1, "address", "900", "body", "Your bonus 10", "date", System.currentTimeMillis(), "type", 1);
		assertArmedIn(listed, 2);
		assertEquals(null, queryAlarm(answer)); // the query's own answer SMS
		assertEquals(null, queryAlarm(other)); // not in its list

		// MMS dates are written in seconds, as the Android telephony provider keeps them. The SMS
		// above uses milliseconds.
		add("mms_in", "_id", 3, "date", System.currentTimeMillis() / 1000, "m_type", 132);
		// An incoming MMS arms both remaining queries without filtering by number. answer has no
		// ptSMS_in, so its delay is 0 minutes.
		assertArmedIn(answer, 0);
		assertArmedIn(other, 4);
	}

	@Test
	public void callLogRowArmsQueriesFilteredByListAndRoaming() {
		int all = Fixtures.addQuery("*100#", 0, 0), butListed = Fixtures.addQuery("*101#", 0, 0), roaming = Fixtures.addQuery("*102#", 0, 0);
		q(all).edit().putBoolean("pbCall_in", true).putInt("ptCall_in", 3).commit();
		// Mode 2 excludes listed numbers. "+7999" is a prefix of the caller "+79991234567", so
		// this query stays unarmed.
		q(butListed).edit().putBoolean("pbCall_in", true).putInt("pFilterMode1", 2).commit();
		addNumber(butListed, 1, "+7999", "");
		// With pRoaming1 set, this query is not armed by this call.
		q(roaming).edit().putBoolean("pbCall_in", true).putBoolean("pRoaming1", true).commit();
		module();

		add("call", "_id", 8, "number", "+79991234567", "date", System.currentTimeMillis(), "duration", 60, "type", 1);
		assertArmedIn(all, 3);
		assertEquals(null, queryAlarm(butListed));
		assertEquals(null, queryAlarm(roaming));
	}

	@Test
	public void callStateRingOffhookIdleArmsIncomingCallQuery() {
		int qId = Fixtures.addQuery("*100#", 0, 0);
		q(qId).edit().putBoolean("pbCall_in", true).putInt("ptCall_in", 1).commit();
		// No module() call here, so the cursor is rebuilt by hand after the preferences are
		// written.
		DataService.ussdCursor = Utils.queryEntries();
		TelephonyManager tm = DataService.telephonyManager;
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "555");
		// Ringing followed by off-hook is an answered incoming call. Nothing is armed while the
		// call lasts.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "555");
		assertEquals(null, queryAlarm(qId));
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		// Only the return to idle arms the query, with a 1-minute delay from ptCall_in.
		assertArmedIn(qId, 1);
	}

	@Test
	public void mobileDataOffArmsNetQueryAndLogsSession() {
		int qId = Fixtures.addQuery("*100#", 0, 0);
		q(qId).edit().putBoolean("pbNet", true).putInt("ptNet", 6).commit();
		DataService.ussdCursor = Utils.queryEntries();
		// The app believes mobile data was on in slot 0, so a disconnected mobile network counts
		// as a session ending.
		app.mobileDataState = app.lastDataState0 = 1; // a session was on
		ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
		// The broadcast makes the app read the disconnected mobile network info that the shadow
		// now reports.
		a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Fixtures.idle();

		assertArmedIn(qId, 6);
		// The ended session is logged for simid 0 with state 0.
		Cursor c = app.dataDb.rawQuery("select simid, state from inet_log", null);
		assertTrue(c.moveToFirst());
		assertEquals(0, c.getInt(0));
		assertEquals(0, c.getInt(1));
		c.close();
	}

	/** A sent MMS arms its queries although the newest inbox MMS waits for its sim_id (-1) or the inbox finds no cursor. */
	@Test
	public void sentMmsArmsQueriesWhateverTheInbox() {
		int qId = Fixtures.addQuery("*100#", 0, 0);
		q(qId).edit().putBoolean("pbSMS_out", true).putInt("ptSMS_out", 3).commit();
		ModuleProvider m = module();
		// Only mms_in gets the sim_id column. mms_out stays without it.
		m.db.execSQL("alter table mms_in add column sim_id int");
		add("mms_in", "_id", 21, "date", System.currentTimeMillis() / 1000, "m_type", 132, "sim_id", -1);
		add("mms_out", "_id", 22, "date", System.currentTimeMillis() / 1000, "m_type", 128);
		assertArmedIn(qId, 3);

		ModuleProvider.absent = "mms_in";
		// Changing the delay to 5 proves that the second sent MMS arms again, rather than leaving
		// the earlier 3-minute alarm.
		q(qId).edit().putInt("ptSMS_out", 5).commit();
		add("mms_out", "_id", 23, "date", System.currentTimeMillis() / 1000, "m_type", 128);
		assertArmedIn(qId, 5);
	}

	/** Without the module's provider the call and SMS observers find no cursor and record nothing, without failing. */
	@Test
	public void observersWithoutProviderRecordNothing() {
		// No provider is registered for the module authority in this test, and the observers are
		// built with null arguments.
		new CallLogObserver(null, null, a).onChange(false);
		new SmsObserver(null, null, a).onChange(false);
		// Both log tables must stay empty, so their combined row count is 0.
		assertEquals(0, DatabaseUtils.queryNumEntries(app.dataDb, "call_log") + DatabaseUtils.queryNumEntries(app.dataDb, "sms_log"));
	}

	/** First start: the newest sent SMS is logged under its SIM's slot, not under the raw subscription id. */
	@Test
	public void firstStartLogsSentSmsUnderItsSlot() {
		// Subscription id 3 sits in slot 1, so the ids differ and a mix-up would show.
		shadowOf(a.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
				SubscriptionInfoBuilder.newBuilder().setId(3).setSimSlotIndex(1).buildSubscriptionInfo());
		module().db.execSQL("alter table sms add column sim_id int");
		add("sms", "_id", 9, "thread_id", 1, "address", "900", "body", "hi", "date", System.currentTimeMillis(), "type", 2, "sim_id", 3);
		// sms_log is emptied and pCount reset to 0 so that a.start() takes its first-start path.
		app.dataDb.delete("sms_log", null, null);
		PreferenceManager.getDefaultSharedPreferences(a).edit().putInt("pCount", 0).commit();
		a.start();
		// The logged simid must be 1, the slot, not 3, the subscription id.
		assertEquals(1, DatabaseUtils.longForQuery(app.dataDb, "select simid from sms_log where _id=9", null));
	}

	// ---- number lists

	@Test
	public void numberListFromQueryOptions() {
		int qId = Fixtures.addQuery("*100#", 0, 0);
		UpdatePrefs u = openPrefs(qId);
		// The incoming-call option is switched on first, then its number-list button starts
		// FilterList with type 1.
		u.findViewById(R.id.CallInCheck).performClick();
		u.findViewById(R.id.CallInNumberButton).performClick();
		Intent i = shadowOf(u).getNextStartedActivity();
		assertEquals(1, i.getIntExtra("type", -1));

		FilterList list = Robolectric.buildActivity(FilterList.class, i).setup().get();
		((Spinner) list.findViewById(R.id.ddlFilterMode)).setSelection(1);
		Fixtures.idle();
		list.findViewById(R.id.cbRoaming).performClick();
		// The add button starts Filter_add_dlg; the test builds that dialog from the started
		// intent so q_id and type carry over.
		list.findViewById(R.id.ibAddToList).performClick();
		Filter_add_dlg dlg = Robolectric.buildActivity(Filter_add_dlg.class, shadowOf(list).getNextStartedActivity()).setup().get();
		((EditText) dlg.findViewById(R.id.txtFilterNumber)).setText("0611");
		dlg.findViewById(R.id.btnOK).performClick();

		assertEquals(1, q(qId).getInt("pFilterMode1", 0));
		assertTrue(q(qId).getBoolean("pRoaming1", false));
		Cursor c = app.dataDb.rawQuery("select Number, type from tbNumberList where q_id=" + qId, null);
		assertTrue(c.moveToFirst());
		assertEquals("0611", c.getString(0));
		assertEquals(1, c.getInt(1));
		c.close();

		// The same number typed into the query's outgoing-call list is kept there too.
		dlg = Robolectric.buildActivity(Filter_add_dlg.class, new Intent().putExtra("q_id", qId).putExtra("type", 2)).setup().get();
		((EditText) dlg.findViewById(R.id.txtFilterNumber)).setText("0611");
		dlg.findViewById(R.id.btnOK).performClick();
		c = app.dataDb.rawQuery("select type from tbNumberList where q_id=" + qId + " and Number='0611'", null);
		// Two rows mean the same number is kept in both the type-1 and type-2 lists.
		assertEquals(2, c.getCount());
		c.close();
	}

	@Test
	public void checkNumberModesPrefixAndMessage() {
		// As these cases show, checkNumber takes q_id, list type, mode, number and message text.
		// Mode 0 accepts any number, mode 1 needs a list prefix match, and mode 2 rejects a match.
		addNumber(1, 1, "+7999", "");
		addNumber(1, 3, "900", "bonus");
		assertTrue(app.checkNumber(1, 1, 0, "123", null));
		assertTrue(app.checkNumber(1, 1, 1, "+79991234567", null));
		assertFalse(app.checkNumber(1, 1, 1, "123", null));
		assertFalse(app.checkNumber(1, 1, 2, "+79991234567", null));
		assertTrue(app.checkNumber(1, 1, 2, "123", null));
		// For a type-3 list the entry's msg must also occur in the text. "Balance 5" lacks "bonus"
		// and fails.
		assertTrue(app.checkNumber(1, 3, 1, "900", "Your bonus 5"));
		assertFalse(app.checkNumber(1, 3, 1, "900", "Balance 5"));
		// Query 1 has no type-2 entries, so mode 1 finds no match.
		assertFalse(app.checkNumber(1, 2, 1, "+79991234567", null)); // other list type
	}

	// ---- built-in counters

	@Test
	public void callAndSmsFillBuiltInIndicators() throws Exception {
		// No query is needed. The built-in indicators count calls and SMS straight from the
		// module's rows.
		module();
		add("call", "_id", 1, "number", "555", "date", System.currentTimeMillis(), "duration", 75, "type", 1);
		add("sms", "_id", 1, "thread_id", 1, "address", "555", "body", "hi", "date", System.currentTimeMillis(), "type", 2);
		long end = System.currentTimeMillis() + 5000;
		// The counters update on another thread, so the test polls every 50 ms for up to 5 seconds
		// until -111 reaches 75 (the call's duration) and -122 reaches 1 (one sent SMS).
		while ((income(-111) != 75 || income(-122) != 1) && System.currentTimeMillis() < end)
			Thread.sleep(50);
		assertEquals(75, income(-111), 0);
		assertEquals(1, income(-122), 0);
	}

	static double income(int indId) {
		// Iterates over a copy because another thread may change app.indicators during the loop.
		// It returns -1 when the id is missing, which keeps the poll waiting.
		for (StatRecord r : new ArrayList<StatRecord>(app.indicators))
			if (r.id == indId)
				return r.income;
		return -1;
	}
}
