/*
 * Tests of the content providers CP and XCP, used through the app's ContentResolver, and of the
 * NLS notification listener. setUp starts the app and creates a "*100#" query with a "Balance"
 * indicator. CP shares statistics only after pContentProvider is switched on in PrefAct. The push
 * tests place a notification among the shadow listener's active notifications, call
 * onNotificationPosted as the system would, and then read the resulting value through
 * app.getLastValue. They also read which notifications are still active.
 */
package com.welrifen.ussddualwidgetpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.service.notification.StatusBarNotification;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephony;

import java.io.PrintWriter;
import java.io.StringWriter;

/** The content providers CP and XCP for other apps, push notifications as answers (NLS). */
@RunWith(RobolectricTestRunner.class)
public class ProviderPushTest {

	private static final String CP = "content://com.welrifen.ussddualwidgetpro.cp/";
	private static final String XCP = "content://com.welrifen.ussddualwidgetpro.xcp/";
	private app a;
	private int qId, indId;

	@Before
	public void setUp() {
		a = Fixtures.grantAndStart();
		qId = Fixtures.addQuery("*100#", 0, 0);
		indId = Fixtures.addIndicator(qId, "Balance");
	}

	/** CP /data and /stat answer other apps only once PrefAct's pContentProvider is on; /stat binds ind_id=? and refuses missing args. */
	@Test
	public void cpSharesStatisticsWhenAllowed() {
		long t = System.currentTimeMillis() - 60000;
		DataService.insertParams(qId, "Balance 10", t, -1, 0);
		DataService.insertParams(qId, "Balance 15.5", t + 1000, -1, 0);
		ContentResolver cr = a.getContentResolver();
		// Before pContentProvider is switched on, the query returns null.
		assertNull(cr.query(Uri.parse(CP + "data"), null, null, null, null));
		NotifyTest.click(Robolectric.buildActivity(PrefAct.class).setup().get(), "pContentProvider");

		Cursor c = cr.query(Uri.parse(CP + "data"), null, "ind_id=?", new String[] { "" + indId }, "date");
		assertEquals(2, c.getCount());
		c.moveToLast();
		assertEquals(15.5, c.getDouble(c.getColumnIndex("value")), 0);
		c.close();
		c = cr.query(Uri.parse(CP + "stat"), null, "ind_id=?", new String[] { "" + indId }, "ind_id");
		assertTrue(c.moveToFirst());
		assertEquals(indId, c.getInt(c.getColumnIndex("ind_id")));
		assertEquals(15.5, c.getDouble(c.getColumnIndex("value")), 0);
		// delta is the newest value minus the one before it: 15.5 − 10 = 5.5.
		assertEquals(5.5, c.getDouble(c.getColumnIndex("delta")), 0);
		c.close();
		// Two placeholders but only one argument, so the query is refused with null.
		assertNull(cr.query(Uri.parse(CP + "stat"), null, "ind_id=? and value>?", new String[] { "" + indId }, null));
	}

	/** CP /TestSMSAbort answers the module whether an aborting SMS-answer query matches; insert /log and XCP's /xlog, /doLog serve the debug log. */
	@Test
	public void providersForModule() {
		a.getSharedPreferences("q_" + qId, 0).edit().putBoolean("pSMSanswer", true).putBoolean("pSMSabort", true)
				.putString("pSMSadress", "900").commit();
		ContentResolver cr = a.getContentResolver();
		// The arguments are the SIM, the sender and the body. The sender "900" matches the query's
		// pSMSadress and gives 1; "123" gives 0.
		assertEquals(1, firstInt(cr.query(Uri.parse(CP + "TestSMSAbort"), null, null, new String[] { "0", "900", "Balance 5" }, null)));
		assertEquals(0, firstInt(cr.query(Uri.parse(CP + "TestSMSAbort"), null, null, new String[] { "0", "123", "Balance 5" }, null)));

		// debugLogging and debugLog are static, so they are saved here and restored in the finally
		// block even if an assertion fails.
		boolean logging = app.debugLogging;
		PrintWriter log = app.debugLog;
		StringWriter out = new StringWriter();
		try {
			app.debugLogging = false;
			assertEquals(0, firstInt(cr.query(Uri.parse(XCP + "doLog"), null, null, null, null)));
			app.debugLogging = true;
			app.debugLog = new PrintWriter(out);
			assertEquals(1, firstInt(cr.query(Uri.parse(XCP + "doLog"), null, null, null, null)));
			ContentValues v = new ContentValues();
			v.put("msg", "from module");
			cr.insert(Uri.parse(CP + "log"), v);
			assertEquals(Uri.parse("content://x"), cr.insert(Uri.parse(XCP + "xlog"), v));
		} finally {
			app.debugLogging = logging;
			app.debugLog = log;
		}
		// Entries written through CP's log carry ":u##:" and those written through XCP's xlog
		// carry ":x##:".
		assertTrue(out.toString(), out.toString().contains(":u##:from module"));
		assertTrue(out.toString(), out.toString().contains(":x##:from module"));
	}

	/** A push of the app chosen for a type-2 query becomes its answer; with pDeletePush it is cancelled, other apps' pushes stay. */
	@Test
	public void pushBecomesAnswerAndIsCancelled() {
		// A type-2 query with no USSD text. Its settings name com.bank as the push source and ask
		// for the push to be deleted.
		int pq = Fixtures.addQuery("", 0, 2);
		int pInd = Fixtures.addIndicator(pq, "Bonus");
		a.getSharedPreferences("q_" + pq, 0).edit().putString("pPushPkg", "com.bank").putBoolean("pDeletePush", true).commit();
		NLS nls = Robolectric.buildService(NLS.class).create().get();
		post(nls, "com.bank", 1, "Bonus: 42.10 points");
		post(nls, "com.chat", 2, "Bonus 7");
		assertEquals(42.1, app.getLastValue(pInd), 0);
		// Only the com.chat push (id 2) stays, because the matched com.bank push was cancelled.
		assertEquals("2", active(nls));

		a.getSharedPreferences("q_" + pq, 0).edit().putBoolean("pDeletePush", false).commit();
		post(nls, "com.bank", 3, "Bonus: 40 points");
		assertEquals(40, app.getLastValue(pInd), 0);
		// With pDeletePush off, the com.bank push 3 stays shown, and its value 40 is still read.
		assertEquals("2,3", active(nls));
	}

	/** A styled push whose big text repeats its text (with its own span copies, as a parceled notification brings) is read once. */
	@Test
	public void styledBigTextEqualToTextIsReadOnce() {
		// Two separate objects with equal text and equal spans, so the text cannot be recognised
		// as repeated by identity alone.
		SpannableString text = new SpannableString("Bonus: 42.10 points"), big = new SpannableString("Bonus: 42.10 points");
		text.setSpan(new StyleSpan(Typeface.BOLD), 0, 6, 0);
		big.setSpan(new StyleSpan(Typeface.BOLD), 0, 6, 0);
		Notification n = new Notification.Builder(a, "c").setContentText(text).setStyle(new Notification.BigTextStyle().bigText(big)).build();
		assertEquals("Bonus: 42.10 points", NLS.getNotificationText(n, a, "com.bank"));
	}

	/** DataService's cancelSMSNotification opens a 5 s window in which NLS cancels the default SMS app's notifications. */
	@Test
	public void smsAppNotificationCancelledInWindow() {
		ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.sms");
		NLS nls = Robolectric.buildService(NLS.class).create().get();
		post(nls, "com.sms", 1, "Hello");
		// Opens the cancel window before push 2, so push 1, which came earlier, stays shown.
		a.sendBroadcast(new Intent("com.welrifen.ussddualwidget.cancelSMSNotification"));
		Fixtures.idle();
		post(nls, "com.sms", 2, "Balance 5");
		post(nls, "com.chat", 3, "Hi");
		nls.lastPostTime -= 6000; // 6 s later (the app's clock is the real one)
		post(nls, "com.sms", 4, "Later");
		// 2 is cancelled inside the window. 3 is another app's push. 4 arrives after the window
		// has closed.
		assertEquals("1,3,4", active(nls));
	}

	/** The system posts a notification of the package to the listener; returns its key. */
	private String post(NLS nls, String pkg, int id, String text) {
		// Adds the notification to the listener's active list, then finds it by key and hands it
		// to onNotificationPosted, as the system would.
		Notification n = new Notification.Builder(a, "c").setSmallIcon(R.drawable.ic_notific3).setContentText(text).build();
		String key = shadowOf(nls).addActiveNotification(pkg, id, n);
		for (StatusBarNotification s : nls.getActiveNotifications())
			if (s.getKey().equals(key))
				nls.onNotificationPosted(s);
		return key;
	}

	/** The ids of the notifications still shown. */
	private static String active(NLS nls) {
		StringBuilder s = new StringBuilder();
		// The ids are joined with commas in the order of getActiveNotifications.
		for (StatusBarNotification n : nls.getActiveNotifications())
			s.append(s.length() > 0 ? "," : "").append(n.getId());
		return s.toString();
	}

	private static int firstInt(Cursor c) {
		// Returns column 0 of the first row and then closes the cursor. A cursor with no rows is
		// not handled.
		c.moveToFirst();
		int r = c.getInt(0);
		c.close();
		return r;
	}
}
