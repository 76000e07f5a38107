/*
 * Covers SMS blocking, muted and unlocked queries, root maintenance commands and answers read from
 * the radio log. What the app hands to su is read back from target/su.log, and log lines the tests
 * write to target/logcat.txt are what the log reader sees. DataService's root process and writer
 * are nulled so each test opens its own su session; tearDown sends exit and waits for it to end.
 * suLogWith polls the log because su runs as a separate process.
 */
package com.welrifen.ussddualwidgetpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.text.SimpleDateFormat;

/** SMS blocking, quiet queries, root maintenance and the log-reader mode of a query, with the su and logcat stand-ins of stubs/bin (first on the tests' PATH). */
@RunWith(RobolectricTestRunner.class)
public class RootTest {

	/**
	 * Relative paths, so both files sit under the working directory's target folder.
	 */
	static final File SU_LOG = new File("target/su.log"), LOGCAT = new File("target/logcat.txt");

	app a;

	@Before
	public void setUp() {
		// Removed so output from an earlier test can never satisfy an assertion.
		SU_LOG.delete();
		LOGCAT.delete();
		DataService.rootProcess = null;
		DataService.rootWriter = null;
		Fixtures.bindUssdService();
		a = Fixtures.grantAndStart();
		DataService.jobQueue.clear();
		DataService.lastSmsInId = -1;
		app.simState0 = 0;
	}

	@After
	public void tearDown() throws Exception {
		if (DataService.rootWriter != null) {
			// exit ends the session, and waitFor keeps it from overlapping the next test's su.
			DataService.rootCommand("exit");
			DataService.rootProcess.waitFor();
		}
	}

	/** The su stand-in's log once it holds every line of want, in that order. */
	static String suLogWith(String... want) throws Exception {
		String log = "";
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			log = SU_LOG.exists() ? new String(Files.readAllBytes(SU_LOG.toPath()), "UTF-8") : "";
			int at = 0;
			for (String w : want)
				at = at < 0 ? -1 : log.indexOf(w, at);
			if (at >= 0)
				return log;
		}
		throw new AssertionError("su.log lacks, in order, " + java.util.Arrays.toString(want) + ":\n" + log);
	}

	static int answerQuery(String filter) {
		// An SMS query whose answer SMS comes from 900, with pSMSabort on so matching answers are
		// blocked.
		int qId = Fixtures.addQuery("*100#", 0, 1);
		a().getSharedPreferences("q_" + qId, 0).edit().putBoolean("pSMSanswer", true).putString("pSMSadress", "900")
				.putString("pFilter", filter).putBoolean("pSMSabort", true).commit();
		return qId;
	}

	static app a() {
		return app.getInstance();
	}

	static void query(int qId, boolean manual) {
		a().sendBroadcast(new Intent("com.welrifen.ussd.QUERY_DATA").putExtra("job", new int[] { 0, qId, 1 }).putExtra("bManual", manual));
		Fixtures.idle();
	}

	// ---- block the answer SMS

	@Test
	public void blockSmsInMode8GetsWriteSmsByRootAndDeletesAnswerSms() throws Exception {
		answerQuery("Balance");
		// With WRITE_SMS ignored, the app must allow it for itself through su, which the appops
		// line shows.
		shadowOf((AppOpsManager) a.getSystemService(Context.APP_OPS_SERVICE)).setMode("android:write_sms", a.getApplicationInfo().uid, a.getPackageName(), AppOpsManager.MODE_IGNORED);
		PrefAct p = Robolectric.buildActivity(PrefAct.class).setup().get();
		((CheckBoxPreference) p.findPreference("pBlockSMS")).setChecked(true);
		// Checking pBlockSMS switches the dual-SIM type to 8 and turns blocking on.
		assertEquals(8, app.dualSimType);
		assertTrue(app.blockSms);
		suLogWith("appops set " + a.getPackageName() + " WRITE_SMS allow");

		SchedTest.module();
		// A matching answer SMS from 900 is removed from the module's store, so the query finds no
		// rows.
		SchedTest.add("sms", "_id", 5, "thread_id", 2, "address", "900", "body", "Balance 12", "date", System.currentTimeMillis(), "type", 1);
		Cursor c = a.getContentResolver().query(Uri.parse("content://" + SchedTest.MODULE + "/sms"), null, null, null, null);
		assertEquals(0, c.getCount());
		c.close();

		// With deletes refused, RProc is run as root with 0, 100, SMS id 6 and thread 2.
		SchedTest.ModuleProvider.refuseDelete = true; // no WRITE_SMS: RProc deletes it as root
		SchedTest.add("sms", "_id", 6, "thread_id", 2, "address", "900", "body", "Balance 11", "date", System.currentTimeMillis(), "type", 1);
		suLogWith("app_process /system/bin " + RProc.class.getName() + " 0 100 6 2");
	}

	@Test
	public void blockSmsInMode6SendsFiltersToModule() {
		answerQuery("");
		app.blockSms = true;
		app.dualSimType = 6;
		DataService.initXBlockSms();
		// The last broadcast carries the filters as parallel address and slot lists.
		Intent x = shadowOf(a).getBroadcastIntents().get(shadowOf(a).getBroadcastIntents().size() - 1);
		assertEquals("com.welrifen.ussddualwidget.xinitblocksms", x.getAction());
		assertEquals("900", x.getStringArrayListExtra("address").get(0));
		assertEquals(0, (int) x.getIntegerArrayListExtra("slot").get(0));
	}

	// ---- quiet, unattended queries

	@Test
	public void muteSetsDndForTheQueryAndRestoresIt() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("pMute", true).putInt("pMuteDuration", 0).commit();
		app.loadSettings();
		// A short wait lets the query end and the filter be restored within the three-second poll
		// below.
		app.waitTime = 100;
		NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
		// Without policy access the interruption filter could not be changed.
		shadowOf(nm).setNotificationPolicyAccessGranted(true);
		nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);

		query(Fixtures.addQuery("*100#", 0, 0), true);
		assertEquals(NotificationManager.INTERRUPTION_FILTER_NONE, nm.getCurrentInterruptionFilter());
		// savedInterruptionFilter returns to -1 once the saved filter has been put back.
		for (long end = System.currentTimeMillis() + 3000; DataService.savedInterruptionFilter != -1 && System.currentTimeMillis() < end; )
			Thread.sleep(50);
		assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, nm.getCurrentInterruptionFilter());
	}

	@Test
	public void unlockForQueryThenLockAfterAnswer() {
		PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("pUnlock", true).putBoolean("pLockScreen", true).commit();
		app.loadSettings();
		KeyguardManager km = (KeyguardManager) a.getSystemService(Context.KEYGUARD_SERVICE);
		shadowOf(km).setKeyguardLocked(true);
		DevicePolicyManager dpm = (DevicePolicyManager) a.getSystemService(Context.DEVICE_POLICY_SERVICE);
		// An active admin is needed for the lock after the answer.
		shadowOf(dpm).setActiveAdmin(new ComponentName(a, DeviceAdminRec.class));
		a.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		Fixtures.idle();

		assertFalse(km.isDeviceLocked());
		query(Fixtures.addQuery("*100#", 0, 0), false);
		// A query not started by hand sets keyguardDisabled and wakeHeld.
		assertTrue(DataService.keyguardDisabled);
		assertTrue(DataService.wakeHeld);
		a.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		a.sendBroadcast(new Intent("com.welrifen.ussd.USSD_RECEIEVE"));
		Fixtures.idle();
		assertEquals(null, DataService.kl);
		assertTrue(km.isDeviceLocked()); // lockNow()
	}

	// ---- root maintenance

	@Test
	public void getRootRestartRadioAndSimReachSuInOrder() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(a).edit().putString("pDualSIMType", "4").commit();
		app.loadSettings();
		PrefAct p = Robolectric.buildActivity(PrefAct.class).setup().get();
		Preference root = p.findPreference("pGetRoot");
		root.getOnPreferenceClickListener().onPreferenceClick(root);
		String bin = a.getFilesDir() + "/udwproxy 0 /dev/socket/rild &";
		suLogWith(bin);

		app.dualSimType = 5;
		DataService.status1 = 0;
		// The socket time is set 20 s back; su must then get the proxy start, id and the proxy
		// start again.
		DataService.lastSocketTime = System.currentTimeMillis() - 20000;
		a.sendBroadcast(new Intent("com.welrifen.ussddualwidgetpro.RESTART_RADIO"));
		Fixtures.idle();
		suLogWith(bin, "id", bin);

		app.restartSim = true;
		app.smsc = "+79000000000";
		// simRebooted, restartSim and the smsc make the service-state broadcast end in RProc
		// command 52 with that smsc.
		DataService.simRebooted = true;
		DataService.lastSocketTime = System.currentTimeMillis() - 20000;
		a.sendBroadcast(new Intent("android.intent.action.SERVICE_STATE").putExtra("state", 0));
		Fixtures.idle();
		suLogWith(bin, "id", bin, "CLASSPATH=" + a.getApplicationInfo().sourceDir + " app_process /system/bin "
				+ RProc.class.getName() + " 0 52 +79000000000");
	}

	// ---- answer read from the radio log

	@Test
	public void ussdAnswerFromRadioLogLandsLikeAnyAnswer() throws Exception {
		int qId = Fixtures.addQuery("*100#", 0, 0);
		int indId = Fixtures.addIndicator(qId, "Balance");
		// Log type 1 makes this query take its answer from the radio log.
		a.getSharedPreferences("q_" + qId, 0).edit().putBoolean("pInputBox_answer", true).putString("pUSSDLogType", "1").commit();
		FileWriter w = new FileWriter(LOGCAT);
		// One second ahead so the line falls after the request; the pattern is logcat's time
		// layout, which has no year.
		w.write(new SimpleDateFormat("MM-dd HH:mm:ss.SSS").format(System.currentTimeMillis() + 1000)
				+ " D/RILJ    ( 1234): [UNSL]< UNSOL_ON_USSD +CUSD: 0,\"Balance 42.50 rub\",15\n");
		w.close();

		query(qId, true);
		Cursor c = null;
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			Fixtures.idle();
			c = app.dataDb.rawQuery("select VALUE from tbStat where param=" + indId, null);
			if (c.moveToFirst())
				break;
			c.close();
		}
		assertEquals(42.5, c.getDouble(0), 0.001);
		c.close();
		c = app.dataDb.rawQuery("select Answer from Answerlog", null);
		assertTrue(c.moveToFirst());
		assertEquals("Balance 42.50 rub", c.getString(0));
		c.close();
	}

	/** A radio-log answer in the same second as the request, but after it, is taken (the log's milliseconds count). */
	@Test
	public void radioLogAnswerInTheRequestsSecond() throws Exception {
		long second = System.currentTimeMillis() / 1000 * 1000;
		FileWriter w = new FileWriter(LOGCAT);
		w.write(new SimpleDateFormat("MM-dd HH:mm:ss.SSS").format(second + 800)
				+ " D/RILJ    ( 1234): [UNSL]< UNSOL_ON_USSD +CUSD: 0,\"Balance 7.00\",15\n");
		w.close();
		UssdLogReader r = new UssdLogReader(second + 600, 2);
		// Waits until the reader stops working or five seconds pass.
		for (long end = System.currentTimeMillis() + 5000; r.isWork() && System.currentTimeMillis() < end; Thread.sleep(50))
			;
		assertEquals("Balance 7.00", r.getText());
	}
}
