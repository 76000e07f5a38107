/*
 * Long-running started service that sends the app's queries and turns their answers into stored
 * values. init registers the receivers, observers and alarms, and release undoes them; the
 * registered flag guards both, so either can follow the other repeatedly. QUERY_DATA jobs arrive
 * by broadcast, and execQuery sends a query's code by the path app.dualSimType selects, arming an
 * ACTION_WITE_TIMER timeout. USSD text and SMS matched by processAnswerSms both end in
 * insertParams, which stores one tbStat row per indicator and refreshes indicators, widgets and
 * the notification. Most state is static, shared by receivers, timer tasks and reader threads.
 */
package com.welrifen.ussddualwidgetpro;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.CallLog;
import android.provider.Telephony;
import android.telephony.PhoneStateListener;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;

import com.a.a.a.a.LicenseCallback;
import com.a.a.a.a.LicenseClient;
import com.android.internal.telephony.IExtendedNetworkService;
import com.welrifen.ussdservice.USSDDumbExtendedNetworkService;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Background service: owns the job queue, sends the USSD/SMS queries, stores and parses the answers,
 * arms the alarms, keeps the foreground notification and registers the receivers and observers.
 */
public class DataService extends Service {

	/**
	 * Cursor over the query entries; init closes the old one before replacing it. Its first column
	 * is the query id that names the q_<id> preferences.
	 */
	static Cursor ussdCursor;
	// deferred QUERY_DATA jobs {slot, q_id, flag}
	static ArrayList jobQueue = new ArrayList();
	static int currentSlot = -1;
	static int currentQueryId = -1;
	static int indexSubcodes = 0;
	static int subcodeIndex = 0;
	/**
	 * Start time of the query in flight; runNextJob treats bActive as stale once waitTime has
	 * passed since this time.
	 */
	static long lastMillis = 0;
	static long lastUssdTime = 0;
	static int callState = TelephonyManager.CALL_STATE_IDLE;
	static TelephonyManager telephonyManager;
	/**
	 * Seeded from isInteractive in onCreate; execQuery chooses the kind of wake lock from it.
	 */
	static boolean screenOn = true;
	static PowerManager.WakeLock wakeLock;
	/**
	 * True when the last execQuery took a screen-waking lock because the screen was off.
	 */
	static boolean wakeHeld = false;
	static KeyguardManager.KeyguardLock kl;
	static boolean keyguardDisabled = false;
	static boolean screenForced = false;
	/**
	 * -1 means no filter is saved. execQuery saves one only then, so a second muted query cannot
	 * record NONE as the filter to restore.
	 */
	static int savedInterruptionFilter = -1;
	/**
	 * -1 while nothing is muted; setRingerMute stores the ring volume here on mute and resets it
	 * to -1 on unmute.
	 */
	static int muteVolume = -1;
	static int muteVibra = 0;
	// last handled call, incoming/outgoing SMS and incoming/outgoing MMS: provider _id and date
	static int lastCallId = -1;
	static long lastCallDate = 0;
	static int lastSmsInId = -1;
	static long lastSmsInDate = 0;
	static int lastSmsOutId = -1;
	static long lastSmsOutDate = 0;
	static int lastMmsInId = -1;
	static long lastMmsInDate = 0;
	static int lastMmsOutId = -1;
	static long lastMmsOutDate = 0;
	/**
	 * Number of RIL sockets found beyond the first: 0 runs only the slot 0 reader, 1 adds slot 1,
	 * and 2 adds slot 2.
	 */
	static int socketCount = 0;
	static String rilSocketName = "rild";
	/**
	 * detectRilSockets replaces this with the first of rild2 or rild1 that exists; startBin uses
	 * it only for slot 1.
	 */
	static String rilSocketName2 = "rild2";
	/**
	 * Reader state for slots 0, 1 and 2: 1 while startReadThread runs for that slot, 0 otherwise.
	 * processSlot restarts any slot not at 1.
	 */
	static int status1 = 0;
	static int status2 = 0;
	static int status3 = 0;
	static int xposedStatus = 0;
	static long lastSocketTime = -1;
	static Object binInstance;
	static int rebootSlot = -1;
	static boolean simRebooted = false;
	static LocalSocket cmdSocket1;
	static Process rootProcess;
	static BufferedWriter rootWriter;
	static BufferedReader rootReader;
	static final byte[] salt = new byte[] { 46, -91, 17, 120, -3, 62, 88, -127, 9, 101, -54, 33, 77, -18, 5, 112, -66, 41, 90, -7 };
	static int lastSimSwitch = 0;
	/**
	 * Set when the doServiceStop broadcast stopped the service, which onDestroy logs as intended.
	 * onStartCommand clears it together with intentOnStart after a START.
	 */
	static boolean intentOnStop = false;
	static boolean intentOnStart = false;
	/**
	 * The live service, set in onCreate and cleared in onDestroy only if no newer instance has
	 * replaced it; onSmsReceived passes it to SmsDeleteRetryTask.
	 */
	private static DataService instance;
	// a number in an answer: optional minus, decimal point or comma
	private static final Pattern NUMBER = Pattern.compile("-?\\d+(?:[.,]\\d+)?");

	int mRepeat = 1;
	/**
	 * A query is in flight. runNextJob waits while this is set and clears it itself once waitTime
	 * has passed since lastMillis.
	 */
	boolean bActive = false;
	int ussdRetries = 0;
	PendingIntent alarmIntent;
	int defaultVoiceSub = -1;
	UssdLogReader ussdSession;
	IExtendedNetworkService extNetworkService;
	boolean jobRunning = true;
	ConnectivityManager connectivityManager;
	LicenseClient licenseClient;
	LicenseCallback licenseCallback;
	BroadcastReceiver smsReceiver;
	String pendingNumber;
	long ringStamp = 0;
	long offHookStamp = 0;
	int pendingSlot = -1;

	/**
	 * Guards init and release so each runs once per cycle. unregisterReceiver throws for a
	 * receiver that is not registered, so a second release must return early.
	 */
	private boolean registered = false;
	private Handler handler;
	private UssdEventReceiver ussdReceiver;
	private SimStateReceiver simStateReceiver;
	private ConnectivityReceiver connectivityReceiver;
	private BroadcastReceiver stopReceiver;
	private CallStateListener callStateListener;
	private CallLogObserver callLogObserver;
	private SmsObserver smsObserver;
	private MmsObserver mmsObserver;
	private ExtServiceConnection extConnection;
	private PendingIntent updateStatIntent;

	@Override
	public IBinder onBind(Intent intent) {
		// Not bindable; the service is only ever started.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		handler = new Handler();
		telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		screenOn = ((PowerManager) getSystemService(POWER_SERVICE)).isInteractive();
		app.log(app.appLog, "DataService onCreate");
		init();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// startForeground is repeated on every start command, which also refreshes the
		// notification.
		if (app.foreground)
			startForeground(1, buildNotification());
		if (intent != null) {
			// checkAccess runs the licence check marked as manual.
			if (intent.getBooleanExtra("checkAccess", false)) {
				checkLicense(true);
				licenseClient.a(licenseCallback);
			}
			// manual restart from PrefAct: the stop receiver has already released everything
			if ("START".equals(intent.getAction()) || intentOnStart) {
				if (!registered)
					init();
				intentOnStart = false;
				intentOnStop = false;
			}
		}
		// START_STICKY lets the system restart the service with a null intent, which passes the
		// check above without doing any work.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		app.log(app.appLog, "DataService onDestroy, intended=" + intentOnStop);
		// release returns at once if the stop receiver has already run it.
		release();
		if (instance == this)
			instance = null;
		super.onDestroy();
	}

	/** Builds the query cursor and creates and registers every receiver, listener and observer. */
	private void init() {
		if (ussdCursor != null)
			ussdCursor.close();
		ussdCursor = Utils.queryEntries();

		ussdReceiver = new UssdEventReceiver(this);
		IntentFilter filter = new IntentFilter();
		String[] actions = { "ACTION_UPDATE_STAT", getPackageName() + "doForeground", getPackageName() + "restartForeground",
				"ACTION_getMmiRunningText", "ACTION_WITE_TIMER", "ACTION_WITE_TIMER_SMS", "com.welrifen.ussd.XUSSD_RECEIEVE",
				"com.welrifen.ussd.USSD_RECEIEVE", "com.welrifen.ussd.QUERY_DATA", "com.welrifen.ussd.QUERY_DATA_MULTI",
				"com.welrifen.ussd.QUERY_DATA_MULTI1", "com.welrifen.ussddualwidgetpro.ShowStat",
				"com.welrifen.ussddualwidgetpro.ShowJournal", "com.welrifen.ussd.SMS_RECEIEVE", "com.welrifen.ussd.XSMS_RECEIEVE",
				"com.welrifen.ussddualwidget.xinitblocksms_register", "qualcomm.intent.action.ACTION_DEFAULT_SUBSCRIPTION_CHANGED" };
		for (String action : actions)
			filter.addAction(action);
		registerReceiver(ussdReceiver, filter);
		IntentFilter packageFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		// ACTION_PACKAGE_ADDED carries a package: URI, so without this data scheme the filter
		// never matches.
		packageFilter.addDataScheme("package");
		registerReceiver(ussdReceiver, packageFilter);

		simStateReceiver = new SimStateReceiver(this);
		filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction("com.welrifen.ussd.DoJOB");
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		filter.addAction("com.welrifen.ussddualwidget.xinited");
		registerReceiver(simStateReceiver, filter);

		connectivityReceiver = new ConnectivityReceiver(this);
		registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		smsReceiver = new OrderedBroadcastReceiver(this);
		filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
		// Priority 999, the highest an app may use, puts this receiver early in the ordered SMS
		// broadcast, which abortBroadcast needs before API 19.
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY - 1);
		registerReceiver(smsReceiver, filter);

		stopReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The flag is set first so onDestroy logs the stop as intended; release then
				// unregisters this receiver as well.
				intentOnStop = true;
				release();
				stopSelf();
			}
		};
		registerReceiver(stopReceiver, new IntentFilter(getPackageName() + "doServiceStop"));

		callStateListener = new CallStateListener(this);
		try {
			// listen can throw SecurityException without READ_PHONE_STATE; the service then runs
			// without call-state events.
			telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		} catch (Exception e) {
			app.log(app.debugLog, "Error listen:" + e.getMessage());
		}
		registerObservers();

		extConnection = new ExtServiceConnection(this);
		Intent extIntent = new Intent("com.android.ussd.IExtendedNetworkService");
		// Binding by action alone throws from API 21, so the class is set explicitly;
		// BIND_AUTO_CREATE creates the service on demand.
		extIntent.setClass(this, USSDDumbExtendedNetworkService.class);
		bindService(extIntent, extConnection, BIND_AUTO_CREATE);

		// daily cleanup and refresh at midnight
		updateStatIntent = PendingIntent.getBroadcast(this, 0, new Intent("ACTION_UPDATE_STAT"), 0);
		Calendar cal = Calendar.getInstance();
		// Example: at 14:30 on the 5th this gives 00:00:00 on the 6th. RTC does not wake the
		// device, so a midnight missed while asleep fires at the next wake.
		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		cal.add(Calendar.DATE, 1);
		app.alarmManager.setRepeating(android.app.AlarmManager.RTC, cal.getTimeInMillis(), android.app.AlarmManager.INTERVAL_DAY, updateStatIntent);

		// StateCheckTask grants READ_LOGS when a query newly asks for the input-box answer
		boolean wasRunning = app.inputBoxAnswer;
		app.inputBoxAnswer = false;
		// Example: with three queries where only the second has pInputBox_answer, inputBoxAnswer
		// ends true; with none, it ends false.
		if (ussdCursor != null && ussdCursor.moveToFirst())
			do
				app.inputBoxAnswer = app.inputBoxAnswer
						|| getSharedPreferences("q_" + ussdCursor.getInt(0), 0).getBoolean("pInputBox_answer", false);
			while (ussdCursor.moveToNext());
		new Thread(new StateCheckTask(this, wasRunning)).start();
		registered = true;
	}

	/** Undoes init(). */
	private void release() {
		if (!registered)
			return;
		// Cleared before anything is unregistered, so a re-entrant call returns at once.
		registered = false;
		unregisterReceiver(ussdReceiver);
		unregisterReceiver(simStateReceiver);
		unregisterReceiver(connectivityReceiver);
		unregisterReceiver(smsReceiver);
		unregisterReceiver(stopReceiver);
		telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
		unregisterObservers();
		unbindService(extConnection);
		app.alarmManager.cancel(updateStatIntent);
		stopUssd();
		// Only the current wake lock is released; stopForeground(true) also removes notification
		// 1.
		if (wakeLock != null && wakeLock.isHeld())
			wakeLock.release();
		stopForeground(true);
	}

	private void unregisterObservers() {
		// The null checks let this run before any observer exists, as registerObservers does
		// first; setting the fields to null afterwards keeps a later call from unregistering
		// twice.
		if (callLogObserver != null)
			getContentResolver().unregisterContentObserver(callLogObserver);
		if (smsObserver != null)
			getContentResolver().unregisterContentObserver(smsObserver);
		if (mmsObserver != null)
			getContentResolver().unregisterContentObserver(mmsObserver);
		callLogObserver = null;
		smsObserver = null;
		mmsObserver = null;
	}

	/** (Re)registers the call, SMS and MMS observers on the system or the module's providers. */
	void registerObservers() {
		unregisterObservers();
		String module = "content://com.welrifen.ussddualwidgetmodule/";
		callLogObserver = new CallLogObserver(this, handler, this);
		smsObserver = new SmsObserver(this, handler, this);
		mmsObserver = new MmsObserver(this, handler, this);
		try {
			// true also reports changes under descendant URIs. If one registration throws, the
			// later ones are not made; the catch only logs.
			getContentResolver().registerContentObserver(app.useSystemCallLog ? CallLog.Calls.CONTENT_URI : Uri.parse(module + "call"), true, callLogObserver);
			getContentResolver().registerContentObserver(Uri.parse(app.useSystemSmsProvider ? "content://sms/" : module + "sms"), true, smsObserver);
			getContentResolver().registerContentObserver(Uri.parse(app.useSystemSmsProvider ? "content://mms/" : module + "mms_in"), true, mmsObserver);
			// The module splits MMS into mms_in and mms_out, so one observer watches both.
			if (!app.useSystemSmsProvider)
				getContentResolver().registerContentObserver(Uri.parse(module + "mms_out"), true, mmsObserver);
		} catch (Exception e) {
			app.log(app.debugLog, "Error registerObservers:" + e.getMessage());
		}
	}

	/** Sends the query's USSD code on its slot the way app.dualSimType names and arms the answer timeout. */
	void execQuery(int qId) {
		// Only the text before the first '/' is dialled: "*100#/1/2" dials "*100#".
		String code = app.getUssdCode(qId).split("/")[0];
		int slot = app.getSimSlotForQuery(qId);
		SharedPreferences prefs = getSharedPreferences("q_" + qId, 0);
		// Both timestamps mark the start, and the subcode counters restart at 0, before anything
		// is sent.
		lastMillis = System.currentTimeMillis();
		lastUssdTime = lastMillis;
		indexSubcodes = 0;
		subcodeIndex = 0;
		USSDAccessibilityService.awaitingAnswer = app.ussdReader;
		app.log(app.debugLog, "execQuery(" + qId + "," + slot + "," + code + ") mode=" + app.dualSimType);

		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		// Any older lock is released first so locks never stack; the new one expires waitTime plus
		// 5 seconds after acquire even if nothing releases it.
		if (wakeLock != null && wakeLock.isHeld())
			wakeLock.release();
		wakeHeld = !screenOn;
		// With the screen off, the lock turns it on dimmed; with the screen on, a partial lock
		// keeps only the CPU running.
		wakeLock = pm.newWakeLock(screenOn ? PowerManager.PARTIAL_WAKE_LOCK
				: PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "udw:query");
		wakeLock.acquire(app.waitTime + 5000);
		KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		// Only one keyguard lock is held at a time (kl == null), and only when the device is
		// actually locked.
		if ((app.dualSimType == 4 || app.unlockDevice) && kl == null && km.isKeyguardLocked()) {
			kl = km.newKeyguardLock("udw");
			kl.disableKeyguard();
			keyguardDisabled = true;
		}
		if (app.mute) {
			FileUtils.setMuteStreams(true);
			screenForced = true;
			// Do Not Disturb is set to NONE only with policy access, and MuteRestoreTask runs
			// after waitTime plus muteDuration seconds; for example, 30000 ms and 10 s give 40
			// seconds.
			if (Build.VERSION.SDK_INT >= 23 && app.notificationManager.isNotificationPolicyAccessGranted() && savedInterruptionFilter == -1) {
				savedInterruptionFilter = app.notificationManager.getCurrentInterruptionFilter();
				app.notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE);
				new Timer().schedule(new MuteRestoreTask(this), app.waitTime + app.muteDuration * 1000L);
			}
		}
		if (prefs.getBoolean("pInputBox_answer", false) && app.dualSimType != 5)
			ussdSession = new UssdLogReader(lastMillis - 1000, prefs.getString("pUSSDLogType", "0").equals("1") ? 2 : 1);
		if (extNetworkService != null)
			try {
				// Arms the extended network service; stopUssd sends the matching off string.
				extNetworkService.getUserMessage(":ON;)");
			} catch (Exception e) {
			}

		try {
			// Below API 26, mode 8 falls through to the ACTION_CALL path. sendUssdRequest goes
			// through a per-subscription manager when the slot maps to a sub id above 0.
			if (app.dualSimType == 8 && Build.VERSION.SDK_INT >= 26) {
				TelephonyManager tm = telephonyManager;
				int sub = FileUtils.getSubIdCompat(slot);
				if (sub > 0)
					tm = tm.createForSubscriptionId(sub);
				tm.sendUssdRequest(code, new UssdResponseListener(this, slot), app.handler);
			} else if (app.dualSimType == 6) {
				Intent x = new Intent("com.welrifen.ussddualwidget.xsendussd");
				x.putExtra("ussdString", code);
				// The module receives correctSlot's numbering, so pChangeSlot swaps 0 and 1 here.
				x.putExtra("slot", correctSlot(slot));
				sendBroadcast(x);
			} else if (app.dualSimType == 5) {
				sendCommand("USSD " + slot + " " + code);
			} else {
				if (app.dualSimType == 2) {
					// The previous default voice sub is kept in defaultVoiceSub before the slot's
					// sub is made the default.
					defaultVoiceSub = RProc.getDefaultVoiceSubId();
					setDefaultSim(FileUtils.getSubIdCompat(slot));
				}
				// Uri.encode turns '#' into %23 so the code is not cut off as a fragment.
				Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode(code)));
				String[] slotExtras = { "simSlot", "slot", "simId", "sim_id", "subscription", "phone", "com.android.phone.extra.slot",
						"slot_id", "slotId", "simSlotIndex", "extra_asus_dial_use_dualsim" };
				for (String extra : slotExtras)
					call.putExtra(extra, slot);
				// A service has no task of its own, so NEW_TASK is required to start an activity.
				call.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(call);
			}
		} catch (Exception e) {
			app.log(app.debugLog, "Error execQuery:" + e.getMessage());
		}

		// FLAG_CANCEL_CURRENT replaces any earlier query's timeout, so there is only one
		// ACTION_WITE_TIMER alarm at a time.
		alarmIntent = PendingIntent.getBroadcast(this, 0, new Intent("ACTION_WITE_TIMER"), PendingIntent.FLAG_CANCEL_CURRENT);
		FileUtils.setExactAlarm(app.alarmManager, System.currentTimeMillis() + app.waitTime, alarmIntent);
	}

	/** Re-broadcasts QUERY_DATA for the first queued job whose slot is in service. */
	void runNextJob() {
		// Example: with waitTime 30000 and a query started 40 seconds ago, bActive is cleared, so
		// the queue moves on even though no answer came.
		if (bActive && System.currentTimeMillis() - lastMillis > app.waitTime)
			bActive = false;
		if (bActive)
			return;
		for (int i = 0; i < jobQueue.size(); i++) {
			int[] job = (int[]) jobQueue.get(i);
			// Only slots 0, 1 and 2 whose simState is 0 are eligible; a job for any other slot is
			// never sent from here.
			if ((job[0] == 0 && app.simState0 == 0) || (job[0] == 1 && app.simState1 == 0) || (job[0] == 2 && app.simState2 == 0)) {
				app.log(app.debugLog, "runNextJob " + job[0] + "," + job[1]);
				Intent intent = new Intent("com.welrifen.ussd.QUERY_DATA");
				intent.putExtra("job", job);
				sendBroadcast(intent);
				return;
			}
		}
	}

	static boolean hasJob(int slot) {
		for (int i = 0; i < jobQueue.size(); i++)
			if (((int[]) jobQueue.get(i))[0] == slot)
				return true;
		return false;
	}

	/** Sends an SMS query on the slot; with SMS blocking on, the sent copy is deleted afterwards. */
	void sendSms(String number, String text, int slot, int smsType) {
		app.log(app.debugLog, "sendSms " + number + "," + slot + ",type=" + smsType);
		try {
			SmsManager sm = SmsManager.getDefault();
			// A sub id above 0 selects that subscription's manager; otherwise the default manager
			// sends.
			int sub = FileUtils.getSubIdCompat(slot);
			if (sub > 0)
				sm = SmsManager.getSmsManagerForSubscriptionId(sub);
			// No sent or delivery intents are passed, so the outcome is not reported back.
			sm.sendTextMessage(number, null, text, null, null);
			if (app.blockSms)
				new Thread(new SmsDeleteTask(this, number, text)).start();
		} catch (Exception e) {
			app.log(app.debugLog, "Error sendSms:" + e.getMessage());
		}
	}

	/** An SMS read by the native binary or the Xposed module. */
	void processSmsText(String body, String from, int slot) {
		// Both entry points drop processAnswerSms's block result, so SMS arriving this way are
		// stored but never blocked here.
		processSms(body, from, slot);
	}

	static void processSms(String body, String from, int slot) {
		processAnswerSms(body, from, slot);
	}

	/** Stores the SMS as the answer of every query waiting for it; true if one of them asks to block it. */
	private static boolean processAnswerSms(String body, String from, int slot) {
		Context context = app.getInstance().getApplicationContext();
		boolean abort = false;
		long date = System.currentTimeMillis();
		long answerId = -1;
		Cursor c = Utils.queryEntries();
		if (c != null && c.moveToFirst()) {
			do {
				int qId = c.getInt(0);
				SharedPreferences prefs = context.getSharedPreferences("q_" + qId, 0);
				if (takesSms(prefs, c.getInt(c.getColumnIndex("Sim_slot")), slot, from, body)) {
					app.log(app.debugLog, "SMS answer, q_id=" + qId);
					// All matching queries share one Answerlog row, written on the first match.
					if (answerId == -1)
						answerId = insertAnswerLog(date, body, 1);
					insertParams(qId, body, date, answerId, 1);
					// A PendingIntent cancels an alarm only when its action and request code, here
					// qId, equal those of the armed one.
					app.alarmManager.cancel(PendingIntent.getBroadcast(context, qId, new Intent("ACTION_WITE_TIMER_SMS"), PendingIntent.FLAG_CANCEL_CURRENT));
					// Any one matching query with pSMSabort makes the SMS blockable.
					abort = abort || prefs.getBoolean("pSMSabort", false);
				}
			} while (c.moveToNext());
		}
		if (c != null)
			c.close();
		return abort;
	}

	/** The query (its prefs, its slot qSlot) takes this SMS as its answer; slot -1 matches any. */
	private static boolean takesSms(SharedPreferences prefs, int qSlot, int slot, String from, String body) {
		// Example: a query on slot 1 takes an SMS from slot 1 or slot -1 but not from slot 0, and
		// the address and the filter must match as well.
		return prefs.getBoolean("pSMSanswer", false) && (slot == -1 || slot == qSlot)
				&& Utils.matchAddress(from, prefs.getString("pSMSadress", ""), "")
				&& FileUtils.matchesFilter(body, prefs.getString("pFilter", ""));
	}

	static boolean hasAbortingSmsFilter(int slot, String address, String body) {
		boolean found = false;
		Cursor c = Utils.queryEntries();
		if (c != null && c.moveToFirst()) {
			do {
				SharedPreferences prefs = app.getInstance().getApplicationContext().getSharedPreferences("q_" + c.getInt(0), 0);
				// found is reassigned on every row, but the loop stops at the first true, so the
				// result says whether any query matches.
				found = prefs.getBoolean("pSMSabort", false) && takesSms(prefs, c.getInt(c.getColumnIndex("Sim_slot")), slot, address, body);
			} while (!found && c.moveToNext());
		}
		if (c != null)
			c.close();
		return found;
	}

	/** SMS_RECEIVED: answer SMS are stored, and blocked or deleted when their query asks for it. */
	static void onSmsReceived(BroadcastReceiver receiver, Context context, Intent intent) {
		try {
			SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
			if (messages == null || messages.length == 0)
				return;
			// A long SMS arrives in parts: the sender comes from the first part, and the bodies
			// are joined in order.
			String from = messages[0].getDisplayOriginatingAddress();
			StringBuilder body = new StringBuilder();
			for (SmsMessage m : messages)
				body.append(m.getDisplayMessageBody());
			// The slot comes from "slot", else from "simId", else from the "subscription" extra
			// mapped to a slot, else -1, which takesSms matches to any query.
			int slot = intent.getIntExtra("slot", intent.getIntExtra("simId", -1));
			int sub = intent.getIntExtra("subscription", -1);
			if (slot == -1 && sub != -1)
				slot = FileUtils.getSlotBySubId(sub);
			app.log(app.debugLog, "SMS_RECEIVED from " + from + ", slot=" + slot);
			if (processAnswerSms(body.toString(), from, slot) && app.blockSms) {
				// Before API 19 the ordered broadcast can be aborted. From API 19 the default SMS
				// app gets its own copy, so the stored message is deleted instead.
				if (Build.VERSION.SDK_INT < 19)
					receiver.abortBroadcast();
				else {
					new Thread(new SmsDeleteRetryTask(instance, from, body.toString())).start();
					if (app.dualSimType == 8)
						context.sendBroadcast(new Intent("com.welrifen.ussddualwidget.cancelSMSNotification"));
				}
				// The ring stays muted for muteDuration seconds plus one.
				if (app.muteSms) {
					setRingerMute(true, 0, 0);
					new Timer().schedule(new StopMuteTask(), app.muteDuration * 1000L + 1000);
				}
			}
		} catch (Exception e) {
			app.log(app.debugLog, "Error onSmsReceived:" + e.getMessage());
		}
	}

	static long insertAnswerLog(long date, String text, int type) {
		ContentValues cv = new ContentValues();
		cv.put("date", date);
		cv.put("type", type);
		cv.put("Answer", text);
		// Returns the new row id, or -1 when the insert fails.
		return app.dataDb.insert("Answerlog", null, cv);
	}

	/** Parses the answer into one tbStat row per indicator of the query, then refreshes indicators, widgets and notification. */
	static void insertParams(int qId, String answer, long date, long answerId, int type) {
		Context context = app.getInstance().getApplicationContext();
		int slot = app.getSimSlotForQuery(qId);
		HashSet updated = new HashSet();
		for (int indId : app.getIndicatorIds(qId)) {
			SharedPreferences p = context.getSharedPreferences("ind_" + indId, 0);
			String indType = p.getString("pIndType", "0");
			boolean text = p.getBoolean("pText", false) || indType.equals("1");
			String t = answer == null ? "" : answer;
			// Pairs are separated by ';'. "a=b" replaces every a with b literally, and a bare "a"
			// deletes it: "Balance:=;USD" turns "Balance: 12.50 USD" into " 12.50 ".
			for (String pair : p.getString("pReplace", "").split(";"))
				if (pair.length() > 0)
					t = pair.contains("=") ? t.replace(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1)) : t.replace(pair, "");
			String regExp = p.getString("pRegExp", "");
			if (regExp.length() > 0) {
				try {
					Matcher m = Pattern.compile(regExp).matcher(t);
					if (!m.find())
						continue;
					// Uses capture group 1 when the pattern has one that took part, else the whole
					// match; a miss or an invalid pattern skips this indicator.
					t = m.groupCount() > 0 && m.group(1) != null ? m.group(1) : m.group();
				} catch (Exception e) {
					app.log(app.debugLog, "Error pRegExp:" + e.getMessage());
					continue;
				}
			}
			Double value = null;
			String tvalue = "";
			if (indType.equals("2")) {
				value = evalFormula(p.getString("pFormula", ""), t);
				if (text)
					tvalue = t.trim();
			} else if (p.getBoolean("pDate", false)) {
				Matcher m = Pattern.compile("(\\d{1,2})[./-](\\d{1,2})[./-](\\d{2,4})").matcher(t);
				if (m.find()) {
					try {
						// Two-digit years get "20" in front: "5/3/24" becomes 5.3.2024, stored as
						// epoch milliseconds, with the matched text as TVALUE.
						String y = m.group(3).length() == 2 ? "20" + m.group(3) : m.group(3);
						value = (double) new SimpleDateFormat("d.M.yyyy").parse(m.group(1) + "." + m.group(2) + "." + y).getTime();
						tvalue = m.group();
					} catch (Exception e) {
					}
				}
			} else if (text) {
				// Text indicators store 0 as VALUE and the trimmed text as TVALUE.
				value = 0d;
				tvalue = t.trim();
			} else {
				int group = 1;
				try {
					group = Integer.parseInt(p.getString("pGroup", "1").trim());
				} catch (Exception e) {
				}
				Matcher m = NUMBER.matcher(t);
				for (int n = 0; m.find(); ) {
					// pGroup picks the n-th number, and values below 1 count as 1. Example: in
					// "Main 12,50 bonus 3", group 1 gives 12.5 and group 2 gives 3.
					if (++n == Math.max(group, 1)) {
						value = Double.parseDouble(m.group().replace(',', '.'));
						String prefix = p.getString("pNegativePrefix", "");
						// Only the text just before the number is checked: with prefix "debt",
						// "debt 40" gives -40. An empty prefix or "-1" turns the check off.
						if (prefix.length() > 0 && !prefix.equals("-1") && t.substring(0, m.start()).trim().endsWith(prefix))
							value = -Math.abs(value);
						break;
					}
				}
				if (value != null) {
					double add = 0;
					try {
						add = Double.parseDouble(p.getString("padd", "0").replace(',', '.'));
					} catch (Exception e) {
					}
					// The value is divided by Utils.parseRatio of pdiv, then padd is added; a padd
					// that does not parse counts as 0.
					value = value / Utils.parseRatio(p.getString("pdiv", "1")) + add;
				}
			}
			if (value == null) {
				app.log(app.debugLog, "no value for ind_id=" + indId);
				continue;
			}
			ContentValues cv = new ContentValues();
			cv.put("Date", date);
			cv.put("Sim_slot", slot);
			cv.put("param", indId);
			cv.put("VALUE", value);
			cv.put("type", type);
			cv.put("answer_id", answerId);
			cv.put("TVALUE", tvalue);
			// Only indicators whose row was actually stored count as updated.
			if (app.dataDb.insert("tbStat", null, cv) != -1)
				updated.add(indId);
		}
		if (updated.size() == 1) {
			int indId = (Integer) updated.iterator().next();
			Intent intent = new Intent("com.welrifen.ussd.UPDATE_DATA");
			intent.putExtra("ind_id", indId);
			// With one indicator, BalanceTask runs on this thread with an intent naming it.
			new BalanceTask(indId, intent).run();
		} else if (updated.size() > 1) {
			for (Object indId : updated)
				app.updateIndicator((Integer) indId);
			Intent intent = new Intent("com.welrifen.ussd.UPDATE_DATA");
			// With several indicators, -1 stands for all of them, and WidgetUpdateTask also runs
			// on this thread.
			intent.putExtra("ind_id", -1);
			context.sendBroadcast(intent);
			new WidgetUpdateTask(updated).run();
		}
	}

	/** Evaluates a formula of + - * / and brackets; $n is the n-th number of the text, [id] the last value of indicator id. */
	private static Double evalFormula(String formula, String text) {
		ArrayList<String> numbers = new ArrayList<String>();
		Matcher m = NUMBER.matcher(text);
		while (m.find())
			numbers.add(m.group().replace(',', '.'));
		StringBuffer sb = new StringBuffer();
		// Spaces are stripped before $n and [id] are replaced, and each substitution is wrapped in
		// brackets so a negative value stays a unary minus. Example: text "Main 10.5 bonus 2" with
		// "$1 + $2*2" gives "(10.5)+(2)*2", which is 14.5.
		m = Pattern.compile("\\$(\\d+)|\\[(-?\\d+)\\]").matcher(formula.replace(" ", ""));
		try {
			while (m.find()) {
				// $n counts from 1; a $n beyond the numbers found throws, and the catch turns that
				// into null.
				String v = m.group(1) != null ? numbers.get(Integer.parseInt(m.group(1)) - 1)
						: String.valueOf(app.getLastValue(Integer.parseInt(m.group(2))));
				m.appendReplacement(sb, "(" + v + ")");
			}
			m.appendTail(sb);
			int[] pos = { 0 };
			double result = parseSum(sb.toString(), pos);
			// Null unless the whole string was consumed: "$1x" stops at the x and fails, and an
			// empty formula throws and fails too.
			return pos[0] == sb.length() && sb.length() > 0 ? result : null;
		} catch (Exception e) {
			app.log(app.debugLog, "Error pFormula:" + e.getMessage());
			return null;
		}
	}

	/**
	 * Recursive descent over one shared cursor, pos[0]: sums call products and products call
	 * factors, so * and / bind tighter and each level folds left to right; "8-2-1" is 5.
	 */
	private static double parseSum(String s, int[] pos) {
		double v = parseProduct(s, pos);
		while (pos[0] < s.length() && (s.charAt(pos[0]) == '+' || s.charAt(pos[0]) == '-'))
			v = s.charAt(pos[0]++) == '+' ? v + parseProduct(s, pos) : v - parseProduct(s, pos);
		return v;
	}

	private static double parseProduct(String s, int[] pos) {
		double v = parseFactor(s, pos);
		while (pos[0] < s.length() && (s.charAt(pos[0]) == '*' || s.charAt(pos[0]) == '/'))
			v = s.charAt(pos[0]++) == '*' ? v * parseFactor(s, pos) : v / parseFactor(s, pos);
		return v;
	}

	private static double parseFactor(String s, int[] pos) {
		// Unary minus nests, so "--2" is 2.
		if (s.charAt(pos[0]) == '-') {
			pos[0]++;
			return -parseFactor(s, pos);
		}
		if (s.charAt(pos[0]) == '(') {
			pos[0]++;
			double v = parseSum(s, pos);
			pos[0]++;
			return v;
		}
		int start = pos[0];
		while (pos[0] < s.length() && (Character.isDigit(s.charAt(pos[0])) || s.charAt(pos[0]) == '.'))
			pos[0]++;
		// With no digits here, parseDouble("") throws, which evalFormula catches.
		return Double.parseDouble(s.substring(start, pos[0]));
	}

	/** One-shot QUERY_DATA alarm delay minutes from now. */
	static void startAlarm(int slot, int qId, int delay) {
		Intent intent = new Intent("com.welrifen.ussd.QUERY_DATA");
		intent.putExtra("job", new int[] { slot, qId, 0 });
		// Request code qId with FLAG_UPDATE_CURRENT means a new one-shot alarm for the same query
		// replaces the old one; for example, delay 5 fires 300000 ms from now.
		PendingIntent pi = PendingIntent.getBroadcast(app.getInstance().getApplicationContext(), qId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		FileUtils.setExactAlarm(app.alarmManager, System.currentTimeMillis() + delay * 60000L, pi);
		app.log(app.debugLog, "startAlarm q_id=" + qId + ", delay=" + delay);
	}

	/** Periodic update every period minutes; AppReceiver re-arms it on each firing. */
	static void scheduleAlarmPeriodic(int slot, int qId, int period) {
		Context context = app.getInstance().getApplicationContext();
		Intent intent = new Intent("com.welrifen.ussddualwidgetpro.AlarmShedule1");
		intent.setClass(context, AppReceiver.class);
		intent.putExtra("job", new int[] { slot, qId, 0 });
		intent.putExtra("period", period);
		// The 100000 offset keeps this alarm apart from startAlarm's qId and the daily 200000 +
		// qId for the same query.
		PendingIntent pi = PendingIntent.getBroadcast(context, 100000 + qId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// Cancelled first, so a disabled query or a period of 0 leaves no alarm at all.
		app.alarmManager.cancel(pi);
		if (context.getSharedPreferences("q_" + qId, 0).getBoolean("pbAutoUpd", false) && period > 0)
			FileUtils.setExactAlarm(app.alarmManager, System.currentTimeMillis() + 60000L * period, pi);
	}

	/** Daily update at hour:minute; UssdEventReceiver re-arms it on each firing. */
	static void scheduleAlarmDaily(int slot, int qId, int hour, int minute) {
		Context context = app.getInstance().getApplicationContext();
		Intent intent = new Intent("com.welrifen.ussd.QUERY_DATA");
		intent.putExtra("job", new int[] { slot, qId, 0 });
		intent.putExtra("isAlarmShedule2", true);
		Bundle b = new Bundle();
		b.putInt("slot", slot);
		b.putInt("q_id", qId);
		b.putInt("Hour", hour);
		b.putInt("Minute", minute);
		// The bundle carries the hour and minute so that the receiver can arm the next day.
		intent.putExtra("AlarmShedule2", b);
		PendingIntent pi = PendingIntent.getBroadcast(context, 200000 + qId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		app.alarmManager.cancel(pi);
		if (!context.getSharedPreferences("q_" + qId, 0).getBoolean("pbAutoUpd2", false))
			return;
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		// Example: at 18:00, a 07:30 schedule lands on 07:30 tomorrow; a time equal to now also
		// moves forward a day.
		if (cal.getTimeInMillis() <= System.currentTimeMillis())
			cal.add(Calendar.DATE, 1);
		FileUtils.setExactAlarm(app.alarmManager, cal.getTimeInMillis(), pi);
	}

	/** The foreground notification (id 1), listing the indicators' last values when app.foregroundBalance. */
	static Notification buildNotification() {
		Context context = app.getInstance().getApplicationContext();
		StringBuilder text = new StringBuilder();
		if (app.foregroundBalance) {
			NumberFormat nf = NumberFormat.getNumberInstance();
			nf.setMinimumFractionDigits(2);
			nf.setMaximumFractionDigits(2);
			// Rows come in tbIndicator order N, each shown as text, a date or a two-decimal
			// number, e.g. "Main: 12.50; Bonus: 3.00" with the locale's decimal separator.
			Cursor c = app.dataDb.rawQuery("select ind_id from tbIndicator order by N", null);
			while (c.moveToNext()) {
				int indId = c.getInt(0);
				SharedPreferences p = context.getSharedPreferences("ind_" + indId, 0);
				String v = p.getBoolean("pText", false) ? app.getLastTextValue(indId)
						: p.getBoolean("pDate", false) ? FileUtils.formatDateValue(app.getLastValue(indId)) : nf.format(app.getLastValue(indId));
				text.append(text.length() > 0 ? "; " : "").append(app.getIndicatorName(indId)).append(": ").append(v);
			}
			c.close();
		}
		Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Notification.Builder builder = new Notification.Builder(context)
				.setSmallIcon(R.drawable.ic_notific3)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(text.toString())
				.setOngoing(true)
				.setPriority(app.mainNotifPriority);
		if (open != null)
			builder.setContentIntent(PendingIntent.getActivity(context, 0, open, 0));
		if (Build.VERSION.SDK_INT >= 26) {
			// The priority is part of the channel id because an app cannot change a channel's
			// importance once it exists. Priorities -2..2 map to importances 1..5; for example,
			// PRIORITY_LOW (-1) gives IMPORTANCE_LOW (2).
			String channelId = context.getPackageName() + ".service" + app.mainNotifPriority;
			app.notificationManager.createNotificationChannel(new NotificationChannel(channelId,
					context.getString(R.string.app_name), app.mainNotifPriority + NotificationManager.IMPORTANCE_DEFAULT));
			builder.setChannelId(channelId);
		}
		return builder.build();
	}

	void updateForeground() {
		if (app.foreground)
			startForeground(1, buildNotification());
		else
			stopForeground(true);
	}

	/** The notification priority changed: drop the old channel and repost. */
	void restartForeground() {
		// Every old ".service" channel is deleted whatever its priority; updateForeground then
		// creates the channel for the current priority.
		if (Build.VERSION.SDK_INT >= 26)
			for (NotificationChannel channel : app.notificationManager.getNotificationChannels())
				if (channel.getId().startsWith(getPackageName() + ".service"))
					app.notificationManager.deleteNotificationChannel(channel.getId());
		stopForeground(true);
		updateForeground();
	}

	/** Disarms the extended network service; the log reader's text stays readable (callers drop ussdSession themselves). */
	void stopUssd() {
		if (extNetworkService != null)
			try {
				extNetworkService.getUserMessage(":OFF;(");
			} catch (Exception e) {
			}
	}

	/** Mode 2: makes subId the default voice subscription (needs a privileged app). */
	void setDefaultSim(int subId) {
		// RProc needs its context set before the call.
		RProc.mContext = getApplicationContext();
		RProc.setDefaultVoiceSubId(subId);
	}

	/** Vendor sim id or subscription id to slot 0..2, -1 if unknown. */
	int resolveSlot(long simId) {
		return FileUtils.getSlotBySimId(this, simId);
	}

	static int resolveSlot(DataService s, long simId) {
		return s.resolveSlot(simId);
	}

	static int slotForSimId(DataService s, long simId) {
		return s.resolveSlot(simId);
	}

	/** Mode 6: the module's slot numbering, swapped when pChangeSlot is set. */
	static int correctSlot(int slot) {
		// With pChangeSlot set, 0 becomes 1, 1 becomes 0, and 2 stays 2.
		return app.changeSlot && (slot == 0 || slot == 1) ? 1 - slot : slot;
	}

	/** Called when a slot's SIM serial becomes known. */
	static void updateSlot(int slot) {
		app.log(app.debugLog, "updateSlot " + slot + ", sn=" + FileUtils.getSimSerialNumber(slot));
	}

	/** Mute saves the ring volume and ringer mode and sets the volume; unmute restores volume and ringer mode vibra. */
	static void setRingerMute(boolean mute, int volume, int vibra) {
		AudioManager am = (AudioManager) app.getInstance().getSystemService(AUDIO_SERVICE);
		try {
			// Mute leaves the ringer mode as it is; unmute sets the given mode and volume and
			// resets muteVolume. A SecurityException, such as changing modes under Do Not Disturb
			// without policy access, is only logged.
			if (mute) {
				muteVolume = am.getStreamVolume(AudioManager.STREAM_RING);
				muteVibra = am.getRingerMode();
				am.setStreamVolume(AudioManager.STREAM_RING, volume, 0);
			} else {
				am.setRingerMode(vibra);
				am.setStreamVolume(AudioManager.STREAM_RING, volume, 0);
				muteVolume = -1;
			}
		} catch (Exception e) {
			app.log(app.debugLog, "Error setRingerMute:" + e.getMessage());
		}
	}

	static boolean isDoNotDisturb() {
		// Any filter above INTERRUPTION_FILTER_ALL (priority only, none, or alarms only) counts as
		// Do Not Disturb; before API 23 this is always false.
		return Build.VERSION.SDK_INT >= 23
				&& app.notificationManager.getCurrentInterruptionFilter() > NotificationManager.INTERRUPTION_FILTER_ALL;
	}

	/** Mode 5: RIL sockets, the root shell, and the RIL-proxy binary started through it. */
	static void detectRilSockets() {
		socketCount = 0;
		app.isMtk = new File("/dev/socket/rild-mtk-modem").exists();
		// rild2 is preferred over rild1, and the break keeps only the first one found. Example:
		// with rild2 and rild3 present, socketCount is 2.
		for (String name : new String[] { "rild2", "rild1" })
			if (new File("/dev/socket/" + name).exists()) {
				rilSocketName2 = name;
				socketCount++;
				break;
			}
		if (new File("/dev/socket/rild3").exists())
			socketCount++;
	}

	static void obtainRoot() {
		try {
			// A failed su leaves rootWriter null, so the next rootCommand tries to obtain root
			// again.
			rootProcess = Runtime.getRuntime().exec("su");
			rootWriter = new BufferedWriter(new OutputStreamWriter(rootProcess.getOutputStream()));
			rootReader = new BufferedReader(new InputStreamReader(rootProcess.getInputStream()));
			new Thread(new ShellOutputLogger()).start();
		} catch (Exception e) {
			app.log(app.debugLog, "Error su:" + e.getMessage());
		}
	}

	static void rootCommand(String command) {
		if (rootWriter == null)
			obtainRoot();
		// Commands are fire-and-forget: nothing waits for the shell's output or exit status.
		try {
			rootWriter.write(command + "\n");
			rootWriter.flush();
		} catch (Exception e) {
			app.log(app.debugLog, "Error root:" + e.getMessage());
		}
	}

	/** Copies the binaries under assets/bin into the files folder and makes them executable. */
	static void installBinaries() {
		Context context = app.getInstance().getApplicationContext();
		try {
			for (String name : context.getAssets().list("bin")) {
				File out = new File(context.getFilesDir(), name);
				InputStream in = context.getAssets().open("bin/" + name);
				FileOutputStream os = new FileOutputStream(out);
				FileUtils.copyStream(in, os);
				os.close();
				in.close();
				// chmod goes through the root shell without waiting, so the file may not yet be
				// executable when this returns.
				rootCommand("chmod 755 " + out);
			}
		} catch (Exception e) {
			app.log(app.debugLog, "Error installBinaries:" + e.getMessage());
		}
	}

	static void initBinaries() {
		startBin(-1);
		new Thread(new SocketStartWaiter()).start();
	}

	/** (Re)starts the RIL-proxy binary for slot, -1 for every slot. */
	static void startBin(int slot) {
		Context context = app.getInstance().getApplicationContext();
		lastSocketTime = System.currentTimeMillis();
		// Slot -1 starts slot 0's binary; slot 1 uses rilSocketName2 and every other slot uses
		// rilSocketName. The trailing & keeps the shell free for later commands.
		rootCommand(context.getFilesDir() + "/udwproxy " + (slot == -1 ? 0 : slot) + " /dev/socket/"
				+ (slot == 1 ? rilSocketName2 : rilSocketName) + " &");
		// Holds the shell process, not the binary itself.
		binInstance = rootProcess;
		// With a second socket, StartBinSlot1Task follows 3 seconds later.
		if (slot == -1 && socketCount > 0)
			new Timer().schedule(new StartBinSlot1Task(), 3000);
	}

	static void startSocket() {
		try {
			LocalSocket socket = new LocalSocket();
			// A LocalSocketAddress given only a name lies in the abstract namespace.
			socket.connect(new LocalSocketAddress("udwproxy"));
			cmdSocket1 = socket;
			new Thread(new ReadThreadSlot0Task()).start();
			if (socketCount > 0)
				new Thread(new ReadThreadSlot1Task()).start();
			if (socketCount > 1)
				new Thread(new ReadThreadSlot2Task()).start();
		} catch (Exception e) {
			app.log(app.debugLog, "Error startSocket:" + e.getMessage());
		}
	}

	private static void sendCommand(String command) {
		try {
			// Newline-terminated UTF-8; nothing is sent before startSocket has connected.
			if (cmdSocket1 != null)
				cmdSocket1.getOutputStream().write((command + "\n").getBytes("UTF-8"));
		} catch (Exception e) {
			app.log(app.debugLog, "Error command:" + e.getMessage());
		}
	}

	private static void setStatus(int slot, int status) {
		if (slot == 0)
			status1 = status;
		else if (slot == 1)
			status2 = status;
		else
			status3 = status;
		// ActAbout's receiver recolours its labels on this broadcast.
		app.getInstance().getApplicationContext().sendBroadcast(new Intent("com.welrifen.ussddualwidgetpro.UpdateStatus"));
	}

	/** Reads "<slot> USSD <text>" and "<slot> SMS <hex>" lines of the binary and rebroadcasts those of this slot. */
	static void startReadThread(int slot) {
		Context context = app.getInstance().getApplicationContext();
		setStatus(slot, 1);
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(cmdSocket1.getInputStream(), "UTF-8"));
			for (String line; (line = reader.readLine()) != null; ) {
				// Splits into at most three fields: "1 USSD Your balance 5" gives slot 1, USSD,
				// and all the remaining text. Lines for other slots are skipped.
				String[] parts = line.split(" ", 3);
				if (parts.length < 3 || !parts[0].equals(String.valueOf(slot)))
					continue;
				Intent intent;
				if (parts[1].equals("USSD")) {
					intent = new Intent("com.welrifen.ussd.USSD_RECEIEVE");
					intent.putExtra("USSDProxy", true);
					intent.putExtra("answer", parts[2]);
				} else {
					// Any second field other than USSD is taken as SMS, with the third field read
					// as hex bytes.
					intent = new Intent("com.welrifen.ussd.SMS_RECEIEVE");
					intent.putExtra("answer", FileUtils.hexToBytes(parts[2]));
				}
				intent.putExtra("slot", slot);
				context.sendBroadcast(intent);
			}
		} catch (Exception e) {
			app.log(app.debugLog, "Error read " + slot + ":" + e.getMessage());
		}
		// Reached when the stream ends or fails, so processSlot will restart this slot.
		setStatus(slot, 0);
	}

	/** Restarts the binary of a slot whose reader is down. */
	static void processSlot(int slot) {
		if ((slot == 0 ? status1 : slot == 1 ? status2 : status3) != 1)
			startBin(slot);
	}

	/** Pushes the slot's SMS-block filters (queries with pSMSabort) to the binary. */
	static void initBlockSms(int slot) {
		// Clears first, so the binary holds exactly the filters sent below.
		clearSmsFilter(slot);
		Cursor c = Utils.queryEntries();
		if (c != null && c.moveToFirst())
			do {
				SharedPreferences p = app.getInstance().getApplicationContext().getSharedPreferences("q_" + c.getInt(0), 0);
				if (c.getInt(c.getColumnIndex("Sim_slot")) == slot && p.getBoolean("pSMSanswer", false) && p.getBoolean("pSMSabort", false))
					sendCommand("BLOCK " + slot + " " + p.getString("pSMSadress", "") + " " + p.getString("pFilter", ""));
			} while (c.moveToNext());
		if (c != null)
			c.close();
	}

	static void clearSmsFilter(int slot) {
		sendCommand("BLOCKCLEAR " + slot);
	}

	/** Sends the SMS-block filters to the Xposed module. */
	static void initXBlockSms() {
		ArrayList<String> addresses = new ArrayList<String>(), filters = new ArrayList<String>();
		ArrayList<Integer> slots = new ArrayList<Integer>();
		Cursor c = Utils.queryEntries();
		if (c != null && c.moveToFirst())
			do {
				SharedPreferences p = app.getInstance().getApplicationContext().getSharedPreferences("q_" + c.getInt(0), 0);
				// With blockSms off, the lists stay empty but are still sent.
				if (p.getBoolean("pSMSanswer", false) && p.getBoolean("pSMSabort", false) && app.blockSms) {
					// The same index in all three lists forms one filter; slots use the module's
					// numbering.
					slots.add(correctSlot(c.getInt(c.getColumnIndex("Sim_slot"))));
					addresses.add(p.getString("pSMSadress", ""));
					filters.add(p.getString("pFilter", ""));
				}
			} while (c.moveToNext());
		if (c != null)
			c.close();
		Intent intent = new Intent("com.welrifen.ussddualwidget.xinitblocksms");
		intent.putIntegerArrayListExtra("slot", slots);
		intent.putStringArrayListExtra("address", addresses);
		intent.putStringArrayListExtra("filter", filters);
		app.getInstance().getApplicationContext().sendBroadcast(intent);
	}

	/** Restarts the SIM subscriptions through RProc command 52 in a root app_process. */
	static void restartSim(String smsc) {
		simRebooted = true;
		rprocCommand("52 " + smsc);
	}

	/** Runs RProc.main with "0 " + args in a root app_process. */
	static void rprocCommand(String args) {
		rootCommand("CLASSPATH=" + app.getInstance().getApplicationContext().getApplicationInfo().sourceDir
				+ " app_process /system/bin " + RProc.class.getName() + " 0 " + args);
	}

	/** Prepares the licence checker; the caller runs licenseClient.a(licenseCallback). */
	void checkLicense(final boolean manual) {
		licenseClient = new LicenseClient(this);
		// Only dontAllow is overridden; onStartCommand calls licenseClient.a right after building
		// this.
		licenseCallback = new LicenseCallback() {
			@Override
			public void dontAllow(int reason) {
				long date = System.currentTimeMillis();
				ContentValues cv = new ContentValues();
				cv.put("date", date);
				// type 1 marks a check requested through checkAccess, and 0 any other check.
				cv.put("type", manual ? 1 : 0);
				cv.put("r", reason);
				cv.put("answer", app.encodeValue(String.valueOf(date), reason));
				app.dataDb.insert("tblog", null, cv);
				app.updateRateState();
				app.log(app.appLog, "License dontAllow " + reason);
			}
		};
	}
}
