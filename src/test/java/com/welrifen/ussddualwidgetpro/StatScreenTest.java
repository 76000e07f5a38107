/*
 * Covers StatActivity and the screens it leads to after a real app start. data() writes two
 * queries, three indicators' stat rows and values before start(), and start() waits for the
 * start's refresh thread so app.indicators holds computed records. Tests then build activities
 * with different extras and inspect the indicator cards, started intents, QUERY_DATA broadcasts,
 * dialogs and tblog rows. setUp resets the statics that persist between tests, so each start
 * recomputes them.
 */
package com.welrifen.ussddualwidgetpro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.telephony.SubscriptionManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/** The statistics screen, manual refresh, day history, the rating prompt and the licence screen. */
@RunWith(RobolectricTestRunner.class)
public class StatScreenTest {
	/**
	 * Milliseconds in a day: 24 × 60 × 60 × 1000.
	 */
	static final long DAY = 86400000L;
	app a;
	/**
	 * Filled by data().
	 */
	int q, ind1, ind2;

	@Before
	public void setUp() {
		app.indicators.clear();
		app.rateDue = false;
		app.licensed = true;
		a = app.getInstance();
	}

	/** Waits for the start's BalanceRefreshRunnable thread (rate state, indicators, widgets); -230 is its last indicator. */
	static void settle() throws InterruptedException {
		// Polls every 10 ms, up to 2000 times (20 s), until record -230 exists. Then it waits up
		// to 20 s more for any thread still running BalanceRefreshRunnable.
		for (int n = 0; n < 2000 && record(-230) == null; n++)
			Thread.sleep(10);
		for (Thread t : Thread.getAllStackTraces().keySet())
			for (StackTraceElement e : t.getStackTrace())
				if (e.getClassName().contains("BalanceRefreshRunnable")) {
					t.join(20000);
					// The break leaves only the stack-frame loop, so the search goes on to the
					// remaining threads.
					break;
				}
		Fixtures.idle();
	}

	static StatRecord record(int id) {
		// Copies the list because the refresh thread may still change it during the loop.
		for (StatRecord r : new ArrayList<StatRecord>(app.indicators))
			if (r.id == id)
				return r;
		return null;
	}

	static void stat(int ind, long date, double value) {
		ContentValues v = new ContentValues();
		v.put("Date", date);
		v.put("Sim_slot", 0);
		v.put("param", ind);
		v.put("VALUE", value);
		// Each row is one reading for slot 0, with the time in Date and the value in VALUE.
		app.dataDb.insert("tbStat", null, v);
	}

	/** Query 1 on slot 1 (so {slot, q_id} and {q_id, slot} differ) with a falling and a rising indicator. */
	void data() {
		// A first query on slot 0 makes sure the tested query is not the first one.
		Fixtures.addQuery("*000#", 0, 0);
		q = Fixtures.addQuery("*100#", 1, 0);
		ind1 = Fixtures.addIndicator(q, "Balance");
		ind2 = Fixtures.addIndicator(q, "Bonus");
		long now = System.currentTimeMillis();
		// Balance falls from 100 to 90 and Bonus rises from 50 to 60, each by 10, one second
		// apart.
		stat(ind1, now - 2000, 100);
		stat(ind1, now - 1000, 90);
		stat(ind2, now - 2000, 50);
		stat(ind2, now - 1000, 60);
	}

	void start() throws InterruptedException {
		Fixtures.grantAndStart();
		settle();
	}

	StatActivity open(Intent i) {
		return Robolectric.buildActivity(StatActivity.class, i).setup().get();
	}

	static List<View> cards(StatActivity s) {
		LinearLayout c = s.findViewById(R.id.lnlstPanel);
		List<View> l = new ArrayList<View>();
		for (int i = 0; i < c.getChildCount(); i++)
			l.add(c.getChildAt(i));
		return l;
	}

	static String text(View card, int id) {
		return ((TextView) card.findViewById(id)).getText().toString();
	}

	@Test
	public void noIndicatorsOpensSettings() throws Exception {
		start();
		StatActivity s = open(new Intent().putExtra("WidgetId", 7));
		// With no indicators the screen closes itself and opens PrefAct, passing the WidgetId 7
		// on.
		assertTrue(s.isFinishing());
		Intent next = shadowOf(s).getNextStartedActivity();
		assertEquals(PrefAct.class.getName(), next.getComponent().getClassName());
		assertEquals(7, next.getIntExtra("WidgetId", 0));
	}

	@Test
	public void cardsShowValuesColouredBySign() throws Exception {
		data();
		int hidden = Fixtures.addIndicator(q, "Hidden");
		// pHide in the indicator's own preference file keeps it off the statistics screen, leaving
		// two cards.
		a.getSharedPreferences("ind_" + hidden, Context.MODE_PRIVATE).edit().putBoolean("pHide", true).commit();
		start();
		List<View> cards = cards(open(null));
		assertEquals(2, cards.size());
		View c1 = cards.get(0), c2 = cards.get(1);
		assertEquals("Balance", text(c1, R.id.txtIndName));
		assertEquals("90.00", text(c1, R.id.txtIndVal));
		// The change is the latest value minus the one before: 90 − 100 = −10. A negative change
		// is shown in red.
		assertEquals("(-10.00)", text(c1, R.id.txtIndDiffer));
		assertEquals(Color.RED, ((TextView) c1.findViewById(R.id.txtIndDiffer)).getCurrentTextColor());
		assertEquals("-10.00", text(c1, R.id.txtIndMinLabel));
		assertTrue(text(c1, R.id.txtIndDate).endsWith("(-10.00)"));
		assertEquals("60.00", text(c2, R.id.txtIndVal));
		// Bonus changed by 60 − 50 = +10, so it is shown in green, and its average label shows
		// 10.00.
		assertEquals(Color.GREEN, ((TextView) c2.findViewById(R.id.txtIndDiffer)).getCurrentTextColor());
		assertEquals("10.00", text(c2, R.id.txtIndAverVal));
	}

	@Test
	public void redrawsOnUpdateData() throws Exception {
		data();
		start();
		StatActivity s = open(null);
		stat(ind1, System.currentTimeMillis(), 75);
		// The record is recomputed first, so the broadcast redraw reads the new value 75.
		app.updateIndicator(ind1);
		s.sendBroadcast(new Intent("com.welrifen.ussd.UPDATE_DATA").putExtra("ind_id", ind1));
		Fixtures.idle();
		assertEquals("75.00", text(cards(s).get(0), R.id.txtIndVal));
	}

	@Test
	public void menuOpensJournalRangeAndSettings() throws Exception {
		data();
		start();
		StatActivity s = open(new Intent().putExtra("ind_id", ind2));
		// Menu item 1 opens UnLoadActivity for the shown indicator, and item 2 opens PrefAct.
		shadowOf(s).clickMenuItem(1);
		Intent i = shadowOf(s).getNextStartedActivity();
		assertEquals(UnLoadActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(ind2, i.getIntExtra("ind_id", 0));
		shadowOf(s).clickMenuItem(2);
		assertEquals(PrefAct.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
	}

	/** ind_id, then the widget's pind_id1..6, then aInd choose the cards. */
	@Test
	public void extrasNarrowTheCards() throws Exception {
		data();
		start();
		List<View> one = cards(open(new Intent().putExtra("ind_id", ind2)));
		assertEquals(1, one.size());
		assertEquals("Bonus", text(one.get(0), R.id.txtIndName));
		// The widget stores indicator ids as strings. The card order follows pind_id1, then
		// pind_id2, not indicator creation order.
		a.getSharedPreferences("wdg_5", Context.MODE_PRIVATE).edit().putString("pind_id1", "" + ind2)
				.putString("pind_id2", "" + ind1).commit();
		List<View> w = cards(open(new Intent().putExtra("WidgetId", 5)));
		assertEquals("Bonus", text(w.get(0), R.id.txtIndName));
		assertEquals("Balance", text(w.get(1), R.id.txtIndName));
		List<View> arr = cards(open(new Intent().putExtra("aInd", new int[] { ind1 })));
		assertEquals(1, arr.size());
		assertEquals("Balance", text(arr.get(0), R.id.txtIndName));
	}

	static Intent lastQuery() {
		Intent last = null;
		// Keeps the latest QUERY_DATA broadcast, or returns null when none was sent.
		for (Intent i : shadowOf(app.getInstance()).getBroadcastIntents())
			if ("com.welrifen.ussd.QUERY_DATA".equals(i.getAction()))
				last = i;
		return last;
	}

	/** Both card listeners (all indicators, and a chosen set) send {slot, q_id, 0} and mark the card queued. */
	@Test
	public void refreshButtonQueuesTheQuery() throws Exception {
		data();
		start();
		for (Intent in : new Intent[] { null, new Intent().putExtra("aInd", new int[] { ind1 }) }) {
			shadowOf(a).clearBroadcastIntents();
			View card = cards(open(in)).get(0);
			card.findViewById(R.id.btnIndUpd).performClick();
			Intent sent = lastQuery();
			// The query sits on slot 1, so the job is {1, q, 0}, with the slot first and the q_id
			// second.
			assertArrayEquals(new int[] { 1, q, 0 }, sent.getIntArrayExtra("job"));
			assertTrue(sent.getBooleanExtra("bManual", false));
			assertEquals(a.getString(R.string.queued), text(card, R.id.txtIndDate));
		}
	}

	/** With pCheckSN the query goes only when the SIM in its slot has the query's serial. */
	@Test
	public void refreshChecksTheSimSerial() throws Exception {
		data();
		PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("pCheckSN", true).commit();
		ContentValues v = new ContentValues();
		// The query's SN equals the ICC id of the SIM in slot 1, so the first refresh is allowed.
		v.put("SN", "8970001");
		app.dataDb.update("tbUSSDQuery", v, "q_id=" + q, null);
		shadowOf(a.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
				SubscriptionInfoBuilder.newBuilder().setId(3).setSimSlotIndex(1).setIccId("8970001").buildSubscriptionInfo());
		start();
		View card = cards(open(null)).get(0);
		card.findViewById(R.id.btnIndUpd).performClick();
		assertArrayEquals(new int[] { 1, q, 0 }, lastQuery().getIntArrayExtra("job"));

		shadowOf(a).clearBroadcastIntents();
		// After SN stops matching, the click sends nothing and the card does not switch to the
		// queued text.
		v.put("SN", "8970002");
		app.dataDb.update("tbUSSDQuery", v, "q_id=" + q, null);
		card = cards(open(new Intent().putExtra("aInd", new int[] { ind1 }))).get(0);
		card.findViewById(R.id.btnIndUpd).performClick();
		assertNull(lastQuery());
		assertFalse(text(card, R.id.txtIndDate).equals(a.getString(R.string.queued)));
	}

	/** With pShowJournal a card opens LogGroupView from date1 to the end of today, which lists the days. */
	@Test
	public void cardOpensDayHistory() throws Exception {
		data();
		// A reading 3 days back gives the history a second day alongside today's readings.
		stat(ind1, System.currentTimeMillis() - 3 * DAY, 120);
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(a);
		SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy");
		p.edit().putString("date1", f.format(System.currentTimeMillis() - 5 * DAY)).commit();
		start();
		// Without pShowJournal the cards take no clicks.
		assertFalse(cards(open(null)).get(0).hasOnClickListeners());
		p.edit().putBoolean("pShowJournal", true).commit();
		// loadSettings re-reads the preferences so the next screen sees pShowJournal.
		app.loadSettings();
		StatActivity s = open(null);
		cards(s).get(0).performClick();
		Intent i = shadowOf(s).getNextStartedActivity();
		assertEquals(LogGroupView.class.getName(), i.getComponent().getClassName());
		assertEquals(ind1, i.getIntExtra("ind_id", 0));
		assertEquals(f.parse(p.getString("date1", "")).getTime(), i.getLongExtra("date_begin", 0));
		// The end is today's midnight plus DAY − 1, which is 23:59:59.999 today.
		assertEquals(f.parse(f.format(System.currentTimeMillis())).getTime() + DAY - 1, i.getLongExtra("date_end", 0));
		LogGroupView g = Robolectric.buildActivity(LogGroupView.class, i).setup().get();
		// The history lists two rows, one for each day that has ind1 readings.
		assertEquals(2, ((android.widget.ListView) g.findViewById(R.id.listView)).getAdapter().getCount());
	}

	/** Five days after pdrate the prompt shows; market and never set pnrate, later only moves pdrate. */
	@Test
	public void ratingPromptAfterItsDelay() throws Exception {
		data();
		start();
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(a);
		open(null);
		// Right after start pdrate is recent, so no prompt shows yet.
		assertNull(ShadowDialog.getLatestDialog());
		int[] buttons = { R.id.bRate2, R.id.bRate3, R.id.bRate1 };
		for (int b : buttons) {
			long old = System.currentTimeMillis() - 6 * DAY;
			// Each round moves pdrate 6 days back, beyond the five-day delay, clears pnrate and
			// reloads the settings.
			p.edit().putLong("pdrate", old).putBoolean("pnrate", false).commit();
			app.loadSettings();
			open(null);
			Dialog d = ShadowDialog.getLatestDialog();
			assertTrue(d.isShowing());
			d.findViewById(b).performClick();
			assertFalse(d.isShowing());
			// Every button moves pdrate forward and closes the dialog. All but bRate2 also set
			// pnrate.
			assertTrue(p.getLong("pdrate", 0) > old);
			assertEquals(b != R.id.bRate2, p.getBoolean("pnrate", false));
			ShadowDialog.reset();
		}
		// The store page opened by one of the buttons is the activity queued on the app.
		Intent market = shadowOf(a).getNextStartedActivity();
		assertEquals("market://details?id=com.welrifen.ussddualwidgetpro", market.getDataString());
	}

	/**
	 * The app is unlicensed; each connectivity change asks the licence server, which refuses. Within the
	 * first 7 days rateDue stays off; after them StatActivity opens LicenseDialog.
	 */
	@Test
	public void refusedLicenceOpensLicenseDialogAfterGrace() throws Exception {
		data();
		start();
		// The start cleared the licensed flag that setUp had set.
		assertFalse(app.licensed);
		a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Fixtures.idle();
		android.database.Cursor c = app.dataDb.rawQuery("select r from tblog", null);
		assertTrue(c.moveToFirst());
		// The server's refusal is logged in tblog with r = 561.
		assertEquals(561, c.getInt(0));
		c.close();
		assertFalse(app.rateDue);
		assertFalse(open(null).isFinishing());

		// Moving the "d" timestamp 8 days back takes the app past the 7-day window on the next
		// check.
		PreferenceManager.getDefaultSharedPreferences(a).edit().putLong("d", System.currentTimeMillis() - 8 * DAY).commit();
		a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Fixtures.idle();
		assertTrue(app.rateDue);
		StatActivity s = open(null);
		assertTrue(s.isFinishing());
		// The screen finishes at once and opens LicenseDialog instead of showing cards.
		assertEquals(LicenseDialog.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
	}

	/** Accept opens the store page, decline closes, check asks DataService for an access check. */
	@Test
	public void licenseDialogButtons() throws Exception {
		start();
		LicenseDialog d = Robolectric.buildActivity(LicenseDialog.class).setup().get();
		d.findViewById(R.id.buttonAccept).performClick();
		assertTrue(d.isFinishing());
		assertEquals("market://details?id=" + a.getPackageName(), shadowOf(d).getNextStartedActivity().getDataString());

		d = Robolectric.buildActivity(LicenseDialog.class).setup().get();
		d.findViewById(R.id.buttonDecline).performClick();
		assertTrue(d.isFinishing());
		assertNull(shadowOf(d).getNextStartedActivity());

		d = Robolectric.buildActivity(LicenseDialog.class).setup().get();
		d.findViewById(R.id.buttonClose).performClick();
		assertTrue(d.isFinishing());
		Intent svc = shadowOf(d).getNextStartedService();
		assertTrue(svc.getBooleanExtra("checkAccess", false));
		// The started intent is handed to a DataService built directly, which runs the check and
		// logs it.
		Robolectric.buildService(DataService.class, svc).create().startCommand(0, 1);
		android.database.Cursor c = app.dataDb.rawQuery("select type, r from tblog", null);
		assertTrue(c.moveToFirst());
		// The check is logged in tblog as type 1, with the same refused result 561.
		assertEquals(1, c.getInt(0));
		assertEquals(561, c.getInt(1));
		c.close();
	}
}
