/*
 * Runs whole USSD and SMS queries end to end under Robolectric. Each test stores queries and
 * indicators through Fixtures, sends a query broadcast and plays the answer through one of these
 * routes: the bound network service, a shadowed TelephonyManager callback, a module broadcast or
 * an incoming SMS. It then reads Answerlog and tbStat through app.dataDb. DataService keeps its
 * job queue and running job in static fields, so resetQueue clears them around every test. Every
 * step runs the main looper before asserting, and await polls for work done on other threads.
 */
package com.welrifen.ussddualwidgetpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.android.internal.telephony.IExtendedNetworkService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;

/** A query runs from its broadcast, the carrier's answer is played, and it lands in Answerlog and tbStat. */
@RunWith(RobolectricTestRunner.class)
public class QueryRunTest {

	private app a;
	/**
	 * Set by start and used by answer, so a test must call start before it plays any answer.
	 */
	private IExtendedNetworkService carrier;

	/**
	 * Runs before and after each test because these DataService fields are static and would leak
	 * between tests; -1 is the idle value the tests later assert once a job has ended.
	 */
	@Before
	@After
	public void resetQueue() {
		a = app.getInstance();
		DataService.jobQueue.clear();
		DataService.currentSlot = -1;
		DataService.currentQueryId = -1;
		DataService.indexSubcodes = 0;
	}

	/** Starts the app in a dual-SIM mode with two tries per query; the app's own extended network service is bound as on the phone. */
	private void start(String mode) {
		// pRepeat_Count 2 gives the two tries that timeoutRetriesThenEnds counts: the first send
		// and one resend. commit stores both values before grantAndStart starts the app.
		PreferenceManager.getDefaultSharedPreferences(a).edit().putString("pDualSIMType", mode).putString("pRepeat_Count", "2").commit();
		carrier = IExtendedNetworkService.Stub.asInterface(Fixtures.bindUssdService());
		Fixtures.grantAndStart();
	}

	private static void query(int slot, int qId) {
		// The job holds the slot at index 0 and the query id at index 1; queued jobs are read back
		// in the same layout.
		app.getInstance().sendBroadcast(new Intent("com.welrifen.ussd.QUERY_DATA").putExtra("job", new int[] { slot, qId, 1 }).putExtra("bManual", true));
		Fixtures.idle();
	}

	/** The phone shows the carrier's answer: the armed service keeps it and announces USSD_RECEIEVE. */
	private void answer(String text) throws Exception {
		carrier.getUserMessage(text);
		Fixtures.idle();
	}

	/** The USSD code the app dialled last (mode 0: an ACTION_CALL tel: intent), null if none. */
	private String dialled() {
		// Drains every started activity and keeps the last ACTION_CALL, so each call also empties
		// the list; a later call returns null unless the app dialled again.
		Intent call = null;
		for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; )
			if (Intent.ACTION_CALL.equals(i.getAction()))
				call = i;
		return call == null ? null : Uri.decode(call.getData().getSchemeSpecificPart());
	}

	/**
	 * First column of the first row as text, or null when there are no rows; count(*) comes back
	 * as a string such as "2".
	 */
	private static String one(String sql) {
		Cursor c = app.dataDb.rawQuery(sql, null);
		String s = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return s;
	}

	/** Waits for work that the app hands to a thread of its own. */
	private static void await(BooleanSupplier done) throws InterruptedException {
		// Up to 200 polls 50 ms apart, about ten seconds, running the looper between them so
		// results posted back from the worker get delivered; the final assert fails the test if
		// the condition never held.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			Fixtures.idle();
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void ussdQueryAnswerLandsInStatAndShows() throws Exception {
		start("0");
		int q = Fixtures.addQuery("*100#", 0, 0);
		int ind = Fixtures.addIndicator(q, "Balance");
		query(0, q);
		assertEquals("*100#", dialled());
		answer("Balance 12.50 rub");
		assertEquals("Balance 12.50 rub", one("select Answer from Answerlog"));
		// The text "Balance 12.50 rub" is kept whole in Answerlog, while only the number 12.5 goes
		// into the indicator's tbStat row.
		assertEquals(12.5, Double.parseDouble(one("select VALUE from tbStat where param=" + ind)), 0.001);
		assertEquals(-1, DataService.currentQueryId);
		StatActivity stat = Robolectric.buildActivity(StatActivity.class, new Intent().putExtra("ind_id", ind)).setup().get();
		assertEquals("12.50", ((TextView) stat.findViewById(R.id.txtIndVal)).getText().toString());
	}

	/** Plays the network in mode 8: keeps the callback that TelephonyManager.sendUssdRequest is given. */
	@Implements(TelephonyManager.class)
	public static class UssdNetwork extends ShadowTelephonyManager {
		/**
		 * Static because Robolectric creates the shadow itself. The test reaches the callback
		 * through the class and nulls it before each query, so a query that never calls
		 * sendUssdRequest fails at the callback call.
		 */
		static TelephonyManager.UssdResponseCallback callback;

		@Implementation
		protected void sendUssdRequest(String ussdRequest, TelephonyManager.UssdResponseCallback cb, Handler handler) {
			callback = cb;
		}
	}

	/** Mode 8: the answer comes through UssdResponseListener; the unlicensed app keeps only one answer in ten, the others become -1. */
	@Test
	@Config(shadows = UssdNetwork.class)
	public void mode8AnswerAndLicenceCheck() throws Exception {
		start("8");
		int q = Fixtures.addQuery("*100#", 0, 0);
		int ind = Fixtures.addIndicator(q, "Balance");
		TelephonyManager tm = a.getSystemService(TelephonyManager.class);
		// Two runs in a row: the first answer is expected as 6.0, the second as -1 from the
		// licence check, read back in rowid order.
		for (String text : new String[] { "Balance 6.00", "Balance 7.00" }) {
			UssdNetwork.callback = null;
			query(0, q);
			UssdNetwork.callback.onReceiveUssdResponse(tm, "*100#", text);
			Fixtures.idle();
		}
		Cursor c = app.dataDb.rawQuery("select VALUE from tbStat where param=" + ind + " order by rowid", null);
		c.moveToFirst();
		assertEquals(6.0, c.getDouble(0), 0.001);
		c.moveToNext();
		assertEquals(-1.0, c.getDouble(0), 0.001);
		c.close();
	}

	/** An answer that fails pFilter is logged but not parsed, and the query is sent again. */
	@Test
	public void retriesWhenAnswerFailsFilter() throws Exception {
		start("0");
		int q = Fixtures.addQuery("*100#", 0, 0);
		int ind = Fixtures.addIndicator(q, "Balance");
		// Query options live in the file q_ plus the query id; the lowercase filter still passes
		// "Balance 3.00" below while "Error 5, try later" fails it.
		a.getSharedPreferences("q_" + q, 0).edit().putString("pFilter", "balance").commit();
		query(0, q);
		dialled();
		answer("Error 5, try later");
		assertEquals("*100#", dialled());
		assertNull(one("select VALUE from tbStat"));
		answer("Balance 3.00");
		assertEquals("2", one("select count(*) from Answerlog"));
		assertEquals(3.0, Double.parseDouble(one("select VALUE from tbStat where param=" + ind)), 0.001);
	}

	/** No answer: the pwiteTime timer sends the query again, and after the last try it ends the job. */
	@Test
	public void timeoutRetriesThenEnds() throws Exception {
		start("0");
		int q = Fixtures.addQuery("*100#", 0, 0);
		query(0, q);
		assertEquals("*100#", dialled());
		// The first timer uses the second and last try: the same query is dialled again and stays
		// current.
		fire("ACTION_WITE_TIMER");
		assertEquals("*100#", dialled());
		assertEquals(q, DataService.currentQueryId);
		// With no tries left, nothing is dialled and the job ends.
		fire("ACTION_WITE_TIMER");
		assertNull(dialled());
		assertEquals(-1, DataService.currentQueryId);
	}

	/** Fires the app's pending alarm for action, as the phone's alarm manager would. */
	private void fire(String action) throws Exception {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) a.getSystemService(AlarmManager.class));
		ShadowAlarmManager.ScheduledAlarm found = null;
		// Keeps the last alarm whose PendingIntent carries the action and skips alarms without
		// one; the assert below fails if none matches.
		for (ShadowAlarmManager.ScheduledAlarm al : alarms.getScheduledAlarms())
			if (al.operation != null && action.equals(shadowOf(al.operation).getSavedIntent().getAction()))
				found = al;
		assertNotNull(found);
		alarms.fireAlarm(found);
		Fixtures.idle();
	}

	/** A query asked for while another runs waits in the queue; after the answer the DoJOB alarm runs it. */
	@Test
	public void busyQueueRunsAfterAnswer() throws Exception {
		start("0");
		int q1 = Fixtures.addQuery("*100#", 0, 0);
		int q2 = Fixtures.addQuery("*102#", 0, 0);
		// aSlot and aq_id are parallel arrays, index i pairing a slot with a query, here slot 0
		// for both.
		Intent multi = new Intent("com.welrifen.ussd.QUERY_DATA_MULTI").putExtra("aSlot", new int[] { 0, 0 }).putExtra("aq_id", new int[] { q1, q2 });
		a.sendBroadcast(multi);
		Fixtures.idle();
		assertEquals("*100#", dialled());
		assertEquals(1, DataService.jobQueue.size());
		answer("Balance 1.00");
		// The answer alone does not start the waiting job; firing the DoJOB alarm takes it off the
		// queue and dials it.
		fire("com.welrifen.ussd.DoJOB");
		assertEquals("*102#", dialled());
		assertEquals(q2, DataService.currentQueryId);
		assertEquals(0, DataService.jobQueue.size());
	}

	/** QUERY_DATA_MULTI1 from a shortcut: the queries of the chosen indicators, one job each. */
	@Test
	public void severalQueriesFromIndicators() throws Exception {
		start("0");
		int q1 = Fixtures.addQuery("*100#", 0, 0);
		int q2 = Fixtures.addQuery("*102#", 0, 0);
		int i1 = Fixtures.addIndicator(q1, "A");
		int i2 = Fixtures.addIndicator(q2, "B");
		// saInd carries the indicator ids as one string in list form, such as "[1, 2]".
		a.sendBroadcast(new Intent("com.welrifen.ussd.QUERY_DATA_MULTI1").putExtra("saInd", "[" + i1 + ", " + i2 + "]"));
		await(() -> DataService.jobQueue.size() == 1);
		assertEquals("*100#", dialled());
		// The remaining job is the second indicator's query.
		assertEquals(q2, ((int[]) DataService.jobQueue.get(0))[1]);
	}

	/** Mode 6: the module's answers to a code "a/b/c" are answered with the next subcode; the last one is stored. */
	@Test
	public void multiStepCodeSendsSubcodes() throws Exception {
		start("6");
		// Split at '/': *100# goes out first, then 1 and 2 as the replies to each menu step.
		int q = Fixtures.addQuery("*100#/1/2", 0, 0);
		int ind = Fixtures.addIndicator(q, "Balance");
		query(0, q);
		StringBuilder sent = new StringBuilder();
		for (String step : new String[] { "1. Balance", "2. Details", "Balance 8.40" }) {
			// Each pass collects what was sent since the last clear, then plays the next step:
			// pass one finds *100#, pass two finds 1, pass three finds 2, and "Balance 8.40" ends
			// the run with nothing more sent.
			for (Intent i : shadowOf(a).getBroadcastIntents())
				if (i.getAction().equals("com.welrifen.ussddualwidget.xsendussd"))
					sent.append(i.getStringExtra("ussdString")).append(' ');
			shadowOf(a).clearBroadcastIntents();
			a.sendBroadcast(new Intent("com.welrifen.ussd.XUSSD_RECEIEVE").putExtra("answer", step).putExtra("slot", 0));
			Fixtures.idle();
		}
		assertEquals("*100# 1 2 ", sent.toString());
		assertEquals("Balance 8.40", one("select Answer from Answerlog"));
		assertEquals(8.4, Double.parseDouble(one("select VALUE from tbStat where param=" + ind)), 0.001);
	}

	/** Type 1: the code goes out as an SMS; the operator's reply SMS from pSMSadress is parsed into tbStat. */
	@Test
	public void smsQuery() throws Exception {
		start("0");
		int q = Fixtures.addQuery("100", 0, 1);
		int ind = Fixtures.addIndicator(q, "Balance");
		a.getSharedPreferences("q_" + q, 0).edit().putString("pSMSText", "BALANCE").putString("pSMSadress", "100").putBoolean("pSMSanswer", true).commit();
		query(0, q);
		int sub = FileUtils.getSubIdCompat(0);
		// A positive subscription id for slot 0 picks that subscription's SmsManager, otherwise
		// the default one, so the shadow read is the one the app sent through.
		SmsManager sm = sub > 0 ? SmsManager.getSmsManagerForSubscriptionId(sub) : SmsManager.getDefault();
		assertEquals("100", shadowOf(sm).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("BALANCE", shadowOf(sm).getLastSentTextMessageParams().getText());
		// The pdus and format extras and the ordered broadcast match how the platform delivers
		// SMS_RECEIVED.
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] { pdu("100", "Balance 4.75") }).putExtra("format", "3gpp");
		a.sendOrderedBroadcast(sms, null);
		await(() -> one("select VALUE from tbStat where param=" + ind) != null);
		assertEquals(4.75, Double.parseDouble(one("select VALUE from tbStat where param=" + ind)), 0.001);
		assertEquals("Balance 4.75", one("select Answer from Answerlog where type=1"));
	}

	/** A GSM SMS-DELIVER PDU from a national number, text in UCS-2. */
	private static byte[] pdu(String from, String text) {
		// The text is two bytes per character and the length byte counts bytes. An odd-length
		// number is padded with F; each digit pair is packed second digit high, so "100" becomes
		// "100F", bytes 0x01 and 0xF0. Size: 4 bytes before the digits, half the padded digit
		// count, then 10 more (two single bytes, seven 0x11 bytes and the length).
		byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
		String digits = from.length() % 2 == 1 ? from + "F" : from;
		byte[] pdu = new byte[4 + digits.length() / 2 + 10 + body.length];
		int n = 0;
		pdu[n++] = 0;
		pdu[n++] = 4;
		pdu[n++] = (byte) from.length();
		pdu[n++] = (byte) 0x81;
		for (int i = 0; i < digits.length(); i += 2)
			pdu[n++] = (byte) (Character.digit(digits.charAt(i + 1), 16) << 4 | Character.digit(digits.charAt(i), 16));
		pdu[n++] = 0;
		pdu[n++] = 8;
		for (int i = 0; i < 7; i++)
			pdu[n++] = 0x11;
		pdu[n++] = (byte) body.length;
		System.arraycopy(body, 0, pdu, n, body.length);
		return pdu;
	}

	/** With pInputQuery on, another app runs a query by the UDWQ broadcast (extra Q) or by StatActivity with the id as data. */
	@Test
	public void anotherAppTriggersQuery() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("pInputQuery", true).commit();
		start("0");
		int q1 = Fixtures.addQuery("*100#", 0, 0);
		int q2 = Fixtures.addQuery("*102#", 0, 0);
		a.sendBroadcast(new Intent("UDWQ").putExtra("Q", String.valueOf(q1)));
		Fixtures.idle();
		assertEquals("*100#", dialled());
		answer("Balance 1.00");
		// The data URI is only the query id; the activity hands the query on and finishes without
		// staying open.
		StatActivity stat = Robolectric.buildActivity(StatActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(String.valueOf(q2)))).setup().get();
		assertTrue(stat.isFinishing());
		await(() -> DataService.currentQueryId == q2);
		assertEquals("*102#", dialled());
	}
}
