/*
 * Dispatches the broadcasts that drive a DataService's query cycle: starting queries, collecting
 * USSD and SMS answers, timing out, repeating and moving on to queued jobs. A QUERY_DATA job is
 * run at once through service.execQuery, or sent as an SMS with a repeat alarm, or parked in
 * DataService.jobQueue while another query is active, a SIM is not ready, the screen blocks or a
 * call is in progress. The answer arrives as USSD_RECEIEVE, either directly, forwarded as a proxy
 * or from the accessibility reader, or the ACTION_WITE_TIMER alarm fires. Both paths store the
 * text, release the wake lock and keyguard, then repeat the query or clear the current slot, query
 * id and active flag. State is shared through static DataService fields and the service instance,
 * so answer handlers rely on currentQueryId still naming the running query.
 */
package com.welrifen.ussddualwidgetpro;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.welrifen.ussdservice.USSDDumbExtendedNetworkService;

import java.util.Timer;

final class UssdEventReceiver extends BroadcastReceiver {
	/**
	 * Service whose fields (ussdSession, bActive, mRepeat, alarmIntent) and methods every branch
	 * reads and drives; it is set once in the constructor.
	 */
	DataService service;

	UssdEventReceiver(DataService s) {
		service = s;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		// One outer try covers the whole dispatch, so any exception, including one from a null
		// action, goes to CrashHandler instead of leaving onReceive.
		try {
			if (intent.getAction().equals("ACTION_UPDATE_STAT")) {
				// The stats update runs on a new thread so that work stays off the thread
				// delivering the broadcast.
				new Thread(new StartupRunnable(UssdEventReceiver.this)).start();
			} else if (intent
					.getAction()
					.equals(app.getInstance().getApplicationContext()
							.getPackageName()
							+ "doForeground")) {
				service.updateForeground();
			} else if (intent
					.getAction()
					.equals(app.getInstance().getApplicationContext()
							.getPackageName()
							+ "restartForeground")) {
				service.restartForeground();
			} else if (intent.getAction().equals("ACTION_getMmiRunningText")) {

			} else if (intent.getAction().equals("ACTION_WITE_TIMER")) {
				// Fires when no answer arrived in time. It saves any text the session already
				// holds, tears the query down, and then either repeats it or finishes and starts
				// the next job.
				app.log(app.debugLog, "ACTION_WITE_TIMER");
				if (app.ussdReader) {
					app.log(app.debugLog,
							"isKeyguardLocked="
									+ FileUtils.isKeyguardLocked()
									+ ",isAccessibilityEnabled="
									+ FileUtils
											.isAccessibilityServiceEnabled(
													app.getInstance()
															.getApplicationContext(),
													"com.welrifen.ussddualwidgetpro.USSDAccessibilityService"));
				}

				// Shows the ActDlg warning when reader mode is on but the accessibility service is
				// not enabled and the extended network service is not bound. It is skipped for
				// dualSimType 5 and 6 and on devices whose brand contains "asus".
				if (app.dualSimType != 5
						&& app.dualSimType != 6
						&& app.ussdReader
						&& !Build.BRAND.contains("asus")
						&& (!FileUtils
								.isAccessibilityServiceEnabled(
										app.getInstance()
												.getApplicationContext(),
										"com.welrifen.ussddualwidgetpro.USSDAccessibilityService") && !USSDDumbExtendedNetworkService.ussdBind)) {
					Intent intentDlg = new Intent(app.getInstance()
							.getApplicationContext(), ActDlg.class);
					intentDlg.putExtra("msg", app.getInstance()
							.getApplicationContext()
							.getString(R.string.accessebility_disabled));
					intentDlg.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					service.startActivity(intentDlg);
				}

				try {
					SharedPreferences mPref;
					// Per-query settings live in a preferences file named "q_" plus the query id,
					// e.g. "q_7" for query 7; when no query is current the name becomes "q_-1".
					mPref = service
							.getApplicationContext()
							.getSharedPreferences(
									"q_" + DataService.currentQueryId, 0);
					// Session text is stored only for queries with pInputBox_answer. Otherwise, in
					// reader mode with lockJob, the query is added to lockJobs with the current
					// time; the USSD_RECEIEVE branch reads the LockJob, q_id and q_time extras to
					// restore such a query.
					if (app.dualSimType != 5
							&& service.ussdSession != null
							&& !service.ussdSession.getText().equals("")) {
						if (mPref.getBoolean("pInputBox_answer", false)) {
							String ResultA;
							long startTime = System.currentTimeMillis();
							ResultA = service.ussdSession.getText();
							long idA;
							// insertAnswerLog returns the id of the new log row, which
							// insertParams receives, so the two calls must stay in this order.
							idA = DataService.insertAnswerLog(startTime, ResultA, 0);
							DataService.insertParams(DataService.currentQueryId,
									ResultA, startTime, idA, 0);
						}
					} else if (app.dualSimType != 5
							&& app.ussdReader
							&& Build.VERSION.SDK_INT >= 16
							&& app.lockJob
							&& FileUtils
									.isAccessibilityServiceEnabled(
											app.getInstance()
													.getApplicationContext(),
											"com.welrifen.ussddualwidgetpro.USSDAccessibilityService")) {
						USSDAccessibilityService.lockJobs
								.add(new USSDAccessibilityService.LockJobEntry(
										System.currentTimeMillis(),
										DataService.currentQueryId));
						app.log(app.debugLog, "USSDAccessibilityService.mJob.add "
								+ DataService.currentQueryId);
					}

					// Teardown order: stop and drop the session, then release the wake lock and
					// re-enable the keyguard only if the lock was held. kl is nulled after each
					// reenableKeyguard so the dualSimType 4 step below never repeats it.
					service.stopUssd();
					service.ussdSession = null;
					if (DataService.wakeLock != null && DataService.wakeLock.isHeld()) {
						DataService.wakeLock.release();
						app.log(app.debugLog, "wl.release");
						if (DataService.kl != null) {
							DataService.kl.reenableKeyguard();
							DataService.kl = null;
						}
					}
					if (app.dualSimType == 4 && DataService.kl != null) {
						DataService.kl.reenableKeyguard();
						DataService.kl = null;
					}

					// Clearing screenForced before unmuting makes this restore run once per forced
					// screen.
					if (DataService.screenForced) {
						DataService.screenForced = false;
						FileUtils.setMuteStreams(false);
					}
					// For dualSimType 2 the saved default voice SIM is put back if it now differs;
					// a saved value of -1 is skipped.
					if (app.dualSimType == 2
							&& service.defaultVoiceSub != -1
							&& RProc.getDefaultVoiceSubId() != service.defaultVoiceSub) {
						service.setDefaultSim(service.defaultVoiceSub);
					}

					// Repeat while mRepeat is below repeatCount, the query has no pSMSanswer, the
					// current slot's simState is 0, the screen does not block, and no call is
					// active. For example, with repeatCount 3 and mRepeat starting at 1, two
					// timeouts raise it to 2 and then 3, and the third timeout ends the query, so
					// it runs three times.
					if (service.mRepeat < app.repeatCount
							&& !mPref.getBoolean("pSMSanswer", false)
							&& ((DataService.currentSlot == 0 && app.simState0 == 0)
									|| (DataService.currentSlot == 1 && app.simState1 == 0) || (DataService.currentSlot == 2 && app.simState2 == 0))
							&& (!app.screenOffBlock || (!DataService.screenOn
									|| app.dualSimType == 4
									|| app.dualSimType == 5
									|| app.dualSimType == 6 || app.dualSimType == 8))
							&& DataService.callState == TelephonyManager.CALL_STATE_IDLE) {
						service.mRepeat++;
						app.log(app.debugLog, "Repeat, mRepeat="
								+ service.mRepeat + ", Q_id="
								+ DataService.currentQueryId);
						service.execQuery(DataService.currentQueryId);
					} else {
						// Resets to idle: slot and query id become -1, mRepeat goes back to 1 and
						// the subcode index to 0. UPDATE_DATA is broadcast with ind_id -1, and
						// runNextJob starts whatever is queued.
						DataService.currentSlot = -1;
						DataService.currentQueryId = -1;
						service.mRepeat = 1;
						service.bActive = false;
						DataService.indexSubcodes = 0;
						app.log(app.debugLog, "WITE_TIMER_END");
						Intent doneIntent = new Intent(
								"com.welrifen.ussd.UPDATE_DATA");
						doneIntent.putExtra("ind_id", -1);
						service.sendBroadcast(doneIntent);
						service.runNextJob();
					}

				} catch (Exception e) {
					// Any failure in the timeout path still runs the reset, so bActive is not left
					// true with a stale query id, which would queue every QUERY_DATA until
					// waitTime passes.
					try {
						DataService.currentSlot = -1;
						DataService.currentQueryId = -1;
						service.mRepeat = 1;
						service.bActive = false;
						DataService.indexSubcodes = 0;
						service.runNextJob();
					} catch (Exception exe1) {
						CrashHandler.handleError(exe1);
					}
				}
			} else if (intent.getAction().equals("ACTION_WITE_TIMER_SMS")) {
				app.log(app.debugLog, "ACTION_WITE_TIMER_SMS");
				// Repeat carries the number of sends so far and is raised by one here. With
				// repeatCount 3 the alarm carrying Repeat 1 becomes 2 and sends, 2 becomes 3 and
				// sends, and 3 becomes 4 and stops, so the first send plus two repeats go out.
				int QueryId = intent.getIntExtra("q_id", -1);
				int mRepeatE = intent.getIntExtra("Repeat", -1) + 1;
				String pSMSText = "";
				boolean pRoaming = false;
				SharedPreferences prefs;
				if (mRepeatE > app.repeatCount)
					return;
				int simA = app.getSimSlotForQuery(QueryId);
				prefs = service.getApplicationContext().getSharedPreferences(
						"q_" + QueryId, 0);
				pSMSText = prefs.getString("pSMSText", "");
				pRoaming = prefs.getBoolean("pRoaming", false);
				// A pRoaming query is not sent while its SIM roams. Because no new alarm is set,
				// this also ends the repeat chain.
				if (pRoaming && FileUtils.isNetworkRoaming(simA))
					return;
				service.sendSms(app.getUssdCode(QueryId), pSMSText, simA,
						app.smsType);

				// re-arm the timer for the next SMS repeat
				Intent smsTimerIntent = new Intent("ACTION_WITE_TIMER_SMS");
				smsTimerIntent.putExtra("q_id", QueryId);
				smsTimerIntent.putExtra("Repeat", mRepeatE);
				// Using the query id as request code keeps timers of different queries apart.
				// FLAG_CANCEL_CURRENT and the cancel drop an earlier timer for the same query
				// before the new alarm is set.
				PendingIntent pIntentSms = PendingIntent.getBroadcast(app
						.getInstance().getApplicationContext(), QueryId,
						smsTimerIntent, PendingIntent.FLAG_CANCEL_CURRENT);
				app.alarmManager.cancel(pIntentSms);
				FileUtils.setExactAlarm(app.alarmManager,
						System.currentTimeMillis() + app.waitTime, pIntentSms);
			}

			else if (intent.getAction().equals("com.welrifen.ussd.XUSSD_RECEIEVE")) {
				String ussdCode3A;

				// A code with "/" is sent in parts. Each answer raises indexSubcodes and sends the
				// next part. For "a/b/c", the answers at index 0 and 1 send "b" and "c", and the
				// answer at index 2 is forwarded as a proxy USSD_RECEIEVE.
				ussdCode3A = app.getUssdCode(DataService.currentQueryId);
				int simidA = DataService.correctSlot(app.getSimSlotForQuery(DataService.currentQueryId));

				if (ussdCode3A.contains("/")
						&& (DataService.indexSubcodes < ussdCode3A.split("/").length - 1)) {
					app.log(app.debugLog, "Send subcode " + simidA);
					DataService.indexSubcodes++;
					String subcode;
					subcode = ussdCode3A.split("/")[DataService.indexSubcodes];
					Intent xSendIntentA = new Intent("com.welrifen.ussddualwidget.xsendussd");
					xSendIntentA.putExtra("ussdString", subcode);
					// The next part goes to the slot named in the incoming answer, while the
					// cancel below uses simidA, the corrected slot of the query.
					xSendIntentA.putExtra("slot", intent.getIntExtra("slot", 0));
					service.sendBroadcast(xSendIntentA);
				} else {
					Intent ussdintentA = new Intent("com.welrifen.ussd.USSD_RECEIEVE");
					ussdintentA.putExtra("USSDProxy", true);
					ussdintentA.putExtra("answer", intent.getStringExtra("answer"));
					ussdintentA.putExtra("slot", intent.getIntExtra("slot", -1));
					app.getInstance().getApplicationContext().sendBroadcast(ussdintentA);

					// When the answer's typecode is 1, xcancelussd is also sent for the query's
					// corrected slot.
					if (intent.getIntExtra("typecode", -1) == 1) {
						Intent xIntentA = new Intent("com.welrifen.ussddualwidget.xcancelussd");
						xIntentA.putExtra("slot", simidA);
						service.sendBroadcast(xIntentA);
					}
				}
			}

			// This check stands outside the chain above. None of the earlier branches match its
			// two actions, so only one handler runs per broadcast, and the else-if branches after
			// it belong to this check.
			if (intent.getAction().equals("com.welrifen.ussd.USSD_RECEIEVE")
					|| intent.getAction().equals("com.welrifen.ussd.QUERY_DATA")) {
				if (intent.getAction().equals("com.welrifen.ussd.USSD_RECEIEVE")) {
					String result = "";

					long tm = 0;
					SharedPreferences prefs = null;

					boolean lockJob = false;

					// failures here are swallowed; if prefs is still null the
					// repeat check below throws and gets reported
					try {
						app.log(app.debugLog, "ACTION_USSD_RECEIEVE");
						app.logTimed(app.traceLog, "ACTION_USSD_RECEIEVE");

						// Extras flag the answer's source: USSDProxy and USSDReader carry the text
						// in "answer", and USSDLog marks module logging. With neither proxy nor
						// reader set, the text comes from extNetworkService or ussdSession.
						boolean moduleLog = intent.getBooleanExtra("USSDLog",
								false);
						boolean isProxy = intent.getBooleanExtra("USSDProxy", false);
						boolean isReader = intent.getBooleanExtra("USSDReader",
								false);
						// In reader mode a non-reader answer clears awaitingAnswer. A reader
						// answer sends ":OFF;(" to the extended network service, and errors from
						// that call are ignored.
						if (app.ussdReader) {
							if (!isReader)
								USSDAccessibilityService.awaitingAnswer = false;

							if (isReader && service.extNetworkService != null) {
								try{
								service.extNetworkService.getUserMessage(":OFF;(");
								}catch (Exception ignored) {

								}

							}
						}

						// This return leaves onReceive from inside the try, so the wakeHeld,
						// session and repeat handling after the catch is skipped for non-proxy
						// answers in dualSimType 5.
						if (app.dualSimType == 5 && isProxy == false)
							return;

						CharSequence reason = null;
						// The starting text comes from extNetworkService via ":RETVAL;(". It is
						// then overwritten by a reader answer, a proxy answer or session text, in
						// that order.
						try {
							if (service.extNetworkService != null)
								reason = service.extNetworkService
										.getUserMessage(":RETVAL;(");
						} catch (RemoteException e1) {
							e1.printStackTrace();
						}

						if (isReader) {
							reason = intent.getStringExtra("answer");
							lockJob = intent.getBooleanExtra("LockJob", false);
							// A LockJob answer arrives after the timeout reset set the query id to
							// -1. The query id and slot are therefore restored from the extras,
							// and q_time becomes the log timestamp.
							if (lockJob) {
								DataService.currentQueryId = intent.getIntExtra("q_id",
										-1);
								DataService.currentSlot = app
										.getSimSlotForQuery(DataService.currentQueryId);
								tm = intent.getLongExtra("q_time", 0);
								app.log(app.debugLog, "receive LockJob:"
										+ DataService.currentQueryId + ","
										+ DataService.currentSlot);
							}
						}

						if (reason == null)
							reason = new String("");

						// Cancels the service's pending alarm now that an answer is in, so that
						// alarm does not fire for this query.
						if (service.alarmIntent != null) {
							app.alarmManager
									.cancel(service.alarmIntent);
						}

						if (app.dualSimType == 2
								&& service.defaultVoiceSub != -1
								&& RProc.getDefaultVoiceSubId() != service.defaultVoiceSub) {
							service.setDefaultSim(service.defaultVoiceSub);
						}

						result = reason.toString();
						// Preferences are opened only after a LockJob may have changed
						// currentQueryId, so the restored query's settings are read.
						prefs = service
								.getApplicationContext()
								.getSharedPreferences(
										"q_" + DataService.currentQueryId, 0);

						if (isProxy) {
							result = intent.getStringExtra("answer");
							app.log(app.debugLog, "AnswerUSSD:" + result);
							int slotUssdReceieved = intent.getIntExtra("slot",
									-1);
							if (app.dualSimType == 6) {
								slotUssdReceieved = DataService
										.correctSlot(slotUssdReceieved);
							}
							// A proxy answer from a slot other than the query's is blanked unless
							// rilDualSimMode is set; slot -1 is accepted. For dualSimType 6 the
							// slot is corrected first.
							if (slotUssdReceieved != -1
									&& slotUssdReceieved != app
											.getSimSlotForQuery(DataService.currentQueryId)
									&& !app.rilDualSimMode) {
								result = "";
								app.log(app.debugLog, "slot!!!");
							}

							// When unlicensed and not in dualSimType 5, the text becomes "-1"
							// unless ussdRetries is a multiple of 10. The counter rises after the
							// check, so counts 0 and 10 keep the text while 1 to 9 give "-1".
							if (!app.licensed
									&& service.ussdRetries % 10 != 0
									&& app.dualSimType != 5)
								result = "-1";
							service.ussdRetries++;

						} else if ((FileUtils.isModuleCompatible() || prefs
								.getBoolean("pInputBox_answer", false))
								&& service.ussdSession != null) {
							app.log(app.debugLog, "process mUSSD");

							if (moduleLog)
								service.stopUssd();

							// If the session is still working, it waits one second and then reads
							// whatever text the session holds.
							if (!service.ussdSession.isWork())
								result = service.ussdSession.getText();
							else {
								app.log(app.debugLog, "mUSSD.isWork");
								Thread.sleep(1 * 1000);
								result = service.ussdSession.getText();
							}
							app.log(app.debugLog, "AnswermUSSD:" + result);
							app.logTimed(app.traceLog, "AnswermUSSD:" + result);
						}
						// A query expecting an SMS answer drops the USSD text unless
						// pSMSUSSDanswer is also set.
						if (prefs.getBoolean("pSMSanswer", false)) {
							app.log(app.debugLog, "pSMSanswer");
							if (prefs.getBoolean("pSMSUSSDanswer", false)) {
								app.log(app.debugLog, "pSMSUSSDanswer");
							} else
								result = "";
						}

						// The forced-screen and interruption-filter restores run on their own
						// threads; the filter is left as is for pInputBox_answer queries.
						if (DataService.screenForced) {
							new Thread(new FlagResetRunnable(
									UssdEventReceiver.this))
									.start();
						}

						if (DataService.savedInterruptionFilter != -1
								&& !prefs.getBoolean("pInputBox_answer", false)) {
							new Thread(new FilterRestoreRunnable(
									UssdEventReceiver.this))
									.start();
						}

						if (result == null)
							result = "";
						try {
							// The timestamp is q_time for a lock job, otherwise now. The answer is
							// always logged, but values are stored only when matchesFilter accepts
							// pFilter. Insert errors are just logged, so cleanup continues.
							long startTime = System.currentTimeMillis();
							if (tm != 0)
								startTime = tm;
							long idA = DataService.insertAnswerLog(startTime,
									result, 0);
							if (FileUtils.matchesFilter(result,
									prefs.getString("pFilter", ""))) {
								DataService.insertParams(DataService.currentQueryId,
										result, startTime, idA, 0);
							}
						} catch (Exception e) {
							app.log(app.debugLog,
									"error insert:" + e.getMessage());
						}
						// Through the root shell it waits 1 s, sends key event 4 (Back), then
						// waits 2 s. Any error is ignored.
						if (app.dualSimType != 5
								&& !app.ussdReader && moduleLog && FileUtils
										.isModuleCompatible() && !prefs
										.getBoolean("pInputBox_answer", false)) {
							try {
								Thread.sleep(1 * 1000);

								DataService.rootWriter
										.write("input keyevent 4\n");
								DataService.rootWriter.flush();

								Thread.sleep(2 * 1000);
							} catch (Exception e) {
							}
						}
						// Reader answers that are not lock jobs wait 2 s before the wake lock and
						// keyguard are handled.
						if (isReader && !lockJob) {
							try {
								Thread.sleep(2 * 1000);
							} catch (Exception e) {
							}
						}

						if (DataService.wakeLock != null
								&& DataService.wakeLock.isHeld()) {
							DataService.wakeLock.release();
							app.log(app.debugLog, "wl.release");
							if (DataService.kl != null) {
								DataService.kl.reenableKeyguard();
								DataService.kl = null;
							}
						}
						if (app.dualSimType == 4 && DataService.kl != null) {
							app.log(app.debugLog, "Mode 4 reenableKeyguard");
							DataService.kl.reenableKeyguard();
							DataService.kl = null;
						}
						// If the wake lock was held with the screen on and this is not a lock job,
						// lockNow is called by reflection on the device_policy service, but only
						// with lockScreen or below SDK 23. Failures are ignored, and "lockNow()"
						// is logged either way.
						if (DataService.wakeHeld && DataService.screenOn && !lockJob) {
							if (app.lockScreen || Build.VERSION.SDK_INT < 23) {
								Object devicePolicyManager = service
										.getSystemService("device_policy");

								Class[] params = new Class[0];
								Object[] args = new Object[0];
								try {
									devicePolicyManager.getClass()
											.getMethod("lockNow", params)
											.invoke(devicePolicyManager,
													args);
								} catch (Exception e) {

								}
							}
							app.log(app.debugLog, "lockNow()");
						}
					} catch (Exception e) {
					}
					// Reached even when the try above failed, so the session and wakeHeld are
					// always cleared, except after the return for dualSimType 5.
					DataService.wakeHeld = false;
					service.ussdSession = null;

					// The answer is accepted, with no repeat, if it contains a digit and matches
					// pFilter, or if pFilter is non-empty and matches. Otherwise the query repeats
					// under the same count, SMS, SIM and call rules as the timeout path, without
					// the screen rule.
					if (!(FileUtils.containsDigit(result) && FileUtils
									.matchesFilter(result, prefs.getString("pFilter", "")))
							&& ! (FileUtils.matchesFilter(result, prefs.getString("pFilter", ""))
									&& !"".equals(prefs.getString("pFilter", "")))
							&& service.mRepeat < app.repeatCount
							&& !prefs.getBoolean("pSMSanswer", false)
							&& ((DataService.currentSlot == 0 && app.simState0 == 0)
									|| (DataService.currentSlot == 1 && app.simState1 == 0) || (DataService.currentSlot == 2 && app.simState2 == 0))
							&& DataService.callState == TelephonyManager.CALL_STATE_IDLE) {
						service.mRepeat++;
						app.log(app.debugLog, "Repeat, mRepeat="
								+ service.mRepeat + ", Q_id="
								+ DataService.currentQueryId);
						service.execQuery(DataService.currentQueryId);
					} else {
						DataService.currentSlot = -1;
						DataService.currentQueryId = -1;
						service.mRepeat = 1;
						service.bActive = false;
						DataService.indexSubcodes = 0;
						app.log(app.debugLog, "USSD_RECEIEVE_END");
						app.logTimed(app.traceLog, "USSD_RECEIEVE_END");
						// Unlike the timeout path, which calls runNextJob, a queued job here
						// starts through a DoJOB alarm 3 s later.
						if (DataService.jobQueue.size() > 0) {
							Intent intentJob = new Intent(
									"com.welrifen.ussd.DoJOB");
							PendingIntent pIntentJob = PendingIntent
									.getBroadcast(app.getInstance()
											.getApplicationContext(), 0,
											intentJob, 0);
							FileUtils.setExactAlarm(app.alarmManager,
									System.currentTimeMillis() + 3000,
									pIntentJob);
						}
					}

				}

				if (intent.getAction().equals("com.welrifen.ussd.QUERY_DATA")) {
					// When alarm bundles are supported or SDK is 19 or higher, the next daily
					// alarm is set from the AlarmShedule2 bundle's slot, q_id, Hour and Minute.
					if ((app.alarmBundleSupported || Build.VERSION.SDK_INT >= 19)
							&& intent.getBooleanExtra("isAlarmShedule2", false)) {
						app.log(app.debugLog, "isAlarmShedule2");
						Bundle b = intent.getBundleExtra("AlarmShedule2");
						DataService.scheduleAlarmDaily(b.getInt("slot"),
								b.getInt("q_id"), b.getInt("Hour"),
								b.getInt("Minute"));
					}
					// job[0] is the SIM slot and job[1] the query id; QUERY_DATA_MULTI sets job[2]
					// to 1.
					int[] job = intent.getIntArrayExtra("job");
					boolean bManual = false;
					bManual = intent.getBooleanExtra("bManual", false);
					try {
						app.log(app.debugLog, intent.getAction() + " job="
								+ FileUtils.intArrayToString(job) + "aJob="
								+ FileUtils.arrayListToString(DataService.jobQueue)
								+ "bActive=" + service.bActive + ",bManual="
								+ bManual);
					} catch (Exception e) {
						app.log(app.debugLog,
								"Error ACTION_QUERY_DATA" + e.getMessage());
					}

					try {
						// With checkSerial, a query that has a stored serial runs only if the
						// slot's SIM serial equals it. A null or empty stored serial means no
						// restriction.
						if (app.checkSerial) {
							String pSN = app.getSerialNumber(job[1]);
							int simSlotA = job[0];
							String simSN = FileUtils.getSimSerialNumber(simSlotA);
							if (pSN != null && !pSN.equals("")) {
								if (simSN == null || !simSN.equals(pSN)) {
									app.log(app.debugLog, "QUERY_DATA SN "
											+ simSN + "not allow");
									return;
								}
							}
						}
						// qType 1 queries go out as SMS and arm the repeat timer with Repeat 1.
						// qType 2 is neither run nor queued.
						int qType = app.getQueryType(job[1]);
						if (qType == 1) {
							app.log(app.debugLog, "ACTION_QUERY_DATA SMS");
							String pSMSText = "";
							SharedPreferences prefs;
							boolean pRoaming = false;
							int qIdA = job[1];
							int simA = job[0];
							prefs = service
									.getApplicationContext()
									.getSharedPreferences("q_" + qIdA, 0);
							pSMSText = prefs.getString("pSMSText", "");
							pRoaming = prefs.getBoolean("pRoaming", false);
							if (pRoaming && FileUtils.isNetworkRoaming(simA))
								return;
							service.sendSms(app.getUssdCode(qIdA), pSMSText,
									simA, app.smsType);
							if (bManual && app.showToast)
								Toast.makeText(service, R.string.query_sent,
										Toast.LENGTH_LONG).show();
							// arm the timer for the first SMS repeat
							Intent smsTimerIntent = new Intent(
									"ACTION_WITE_TIMER_SMS");
							smsTimerIntent.putExtra("q_id", qIdA);
							smsTimerIntent.putExtra("Repeat", 1);
							PendingIntent pIntentSms = PendingIntent
									.getBroadcast(app.getInstance()
											.getApplicationContext(), qIdA,
											smsTimerIntent,
											PendingIntent.FLAG_CANCEL_CURRENT);
							app.alarmManager.cancel(pIntentSms);
							FileUtils.setExactAlarm(app.alarmManager,
									System.currentTimeMillis() + app.waitTime,
									pIntentSms);

							return;
						}
						if (qType != 2) {

							// A stale active flag is dropped once more than waitTime ms have
							// passed since lastMillis. For example, with waitTime 60000 and
							// lastMillis 70 s ago the query can start, so a lost answer cannot
							// block the queue for good.
							if (service.bActive
									&& System.currentTimeMillis()
											- DataService.lastMillis > app.waitTime)

								service.bActive = false;

							// The job is deferred while a query is active, the slot's simState is
							// not 0, the screen blocks an automatic query, or either call-state
							// source is not idle.
							if (service.bActive
									|| !((job[0] == 0 && app.simState0 == 0)
											|| (job[0] == 1 && app.simState1 == 0) || (job[0] == 2 && app.simState2 == 0))
									|| (app.screenOffBlock
											&& DataService.screenOn
											&& !bManual
											&& app.dualSimType != 4
											&& app.dualSimType != 5
											&& app.dualSimType != 6 && app.dualSimType != 8)
									|| DataService.callState != TelephonyManager.CALL_STATE_IDLE
									|| (DataService.telephonyManager != null && DataService.telephonyManager
											.getCallState() != TelephonyManager.CALL_STATE_IDLE)) {
								// Only a job not already listed is queued. Entries that
								// arePairsEqual reports equal to it are removed first, then the
								// job is appended at the end.
								if (!FileUtils.listContainsArray(DataService.jobQueue, job)) {
									app.log(app.debugLog, "simState0="
											+ (app.simState0) + ",simState1="
											+ (app.simState1));
									app.log(app.debugLog, "PhoneState="
											+ DataService.callState);
									if (DataService.telephonyManager != null)
										app.log(app.debugLog, "getCallState="
												+ DataService.telephonyManager
														.getCallState());
									for (int i = 0; i < DataService.jobQueue.size(); i++)
										if (FileUtils.arePairsEqual((int[]) DataService.jobQueue.get(i), job))
											DataService.jobQueue.remove(i);
									DataService.jobQueue.add(job);
									app.log(app.debugLog,
											"Add job to list, aJob="
													+ FileUtils
															.arrayListToString(DataService.jobQueue));
								}

								// A deferred job waits for runNextJob or a DoJOB alarm to start
								// the queue again.
								return;
							}

							int i;
							// The job being run is removed from the queue so it is not started
							// twice.
							for (i = 0; i < DataService.jobQueue.size(); i++)
								if (FileUtils.arePairsEqual((int[]) DataService.jobQueue.get(i), job))
									DataService.jobQueue.remove(i);

							// bActive and the current slot and query id are set before execQuery,
							// because the answer and timeout handlers read them.
							service.bActive = true;
							DataService.currentSlot = job[0];
							DataService.currentQueryId = job[1];
							app.log(app.debugLog, "QueryData("
									+ DataService.currentSlot + ","
									+ DataService.currentQueryId + ")");

							if (bManual
									&& (app.dualSimType == 4
											|| app.dualSimType == 5
											|| app.dualSimType == 6 || app.dualSimType == 8)
									&& app.showToast)
								Toast.makeText(service, R.string.query_sent,
										Toast.LENGTH_LONG).show();

							service.execQuery(DataService.currentQueryId);
						}
					} catch (Exception e) {
						CrashHandler.handleError(e);
					}
				}
			} else if (intent.getAction().equals("com.welrifen.ussd.QUERY_DATA_MULTI")) {
				app.log(app.debugLog, "ACTION_QUERY_DATA_MULTI");
				boolean bManual = false;
				bManual = intent.getBooleanExtra("bManual", false);
				// aSlot runs parallel to aq_id. Entries 0 and 1 are read unconditionally, and
				// entries 2 to 5 only if present. An id must be above 0 to be sent.
				int[] aSlot = intent.getIntArrayExtra("aSlot");
				int[] aq_id = intent.getIntArrayExtra("aq_id");
				// Each entry becomes a separate QUERY_DATA, so USSD queries arriving while the
				// first is active end up in the job queue.
				if (aq_id[0] > 0) {
					Intent a = new Intent("com.welrifen.ussd.QUERY_DATA");

					int[] jobA = new int[3];
					jobA[0] = aSlot[0];
					jobA[1] = aq_id[0];
					jobA[2] = 1;

					a.putExtra("job", jobA);
					if (bManual)
						a.putExtra("bManual", true);
					service.sendBroadcast(a);
				}

				if (aq_id[1] > 0) {
					Intent b = new Intent("com.welrifen.ussd.QUERY_DATA");
					int[] jobB = new int[3];

					jobB[0] = aSlot[1];
					jobB[1] = aq_id[1];
					jobB[2] = 1;

					b.putExtra("job", jobB);
					if (bManual)
						b.putExtra("bManual", true);

					// SMS-type queries after the first are sent 5 s later on a Timer thread; the
					// others are broadcast at once.
					if (app.getQueryType(aq_id[1]) == 1)
						new Timer().schedule(new DelayedBroadcastTask(
								UssdEventReceiver.this, b), 5000);
					else
						service.sendBroadcast(b);
				}
				if (aq_id.length > 2 && aq_id[2] > 0) {
					Intent c = new Intent("com.welrifen.ussd.QUERY_DATA");
					int[] jobC = new int[3];
					jobC[0] = aSlot[2];
					jobC[1] = aq_id[2];
					jobC[2] = 1;

					c.putExtra("job", jobC);
					if (bManual)
						c.putExtra("bManual", true);

					if (app.getQueryType(aq_id[2]) == 1) {
						new Timer().schedule(new DelayedBroadcastTask(
								UssdEventReceiver.this, c), 5000);
					} else
						service.sendBroadcast(c);

				}
				if (aq_id.length > 3 && aq_id[3] > 0) {

					Intent d = new Intent("com.welrifen.ussd.QUERY_DATA");
					int[] jobD = new int[3];
					jobD[0] = aSlot[3];
					jobD[1] = aq_id[3];
					jobD[2] = 1;

					d.putExtra("job", jobD);
					if (bManual)
						d.putExtra("bManual", true);
					if (app.getQueryType(aq_id[3]) == 1) {
						new Timer().schedule(new DelayedBroadcastTask(
								UssdEventReceiver.this, d), 5000);
					} else
						service.sendBroadcast(d);
				}
				if (aq_id.length > 4 && aq_id[4] > 0) {

					Intent e = new Intent("com.welrifen.ussd.QUERY_DATA");
					int[] jobE = new int[3];
					jobE[0] = aSlot[4];
					jobE[1] = aq_id[4];
					jobE[2] = 1;

					e.putExtra("job", jobE);
					if (bManual)
						e.putExtra("bManual", true);
					if (app.getQueryType(aq_id[4]) == 1)
						new Timer().schedule(new DelayedBroadcastTask(
								UssdEventReceiver.this, e), 5000);
					else
						service.sendBroadcast(e);
				}
				if (aq_id.length > 5 && aq_id[5] > 0) {

					Intent f = new Intent("com.welrifen.ussd.QUERY_DATA");
					int[] jobF = new int[3];
					jobF[0] = aSlot[5];
					jobF[1] = aq_id[5];
					jobF[2] = 1;

					f.putExtra("job", jobF);
					if (bManual)
						f.putExtra("bManual", true);

					if (app.getQueryType(aq_id[5]) == 1)
						new Timer().schedule(new DelayedBroadcastTask(
								UssdEventReceiver.this, f), 5000);
					else
						service.sendBroadcast(f);
				}

			} else if (intent.getAction().equals(
					"com.welrifen.ussd.QUERY_DATA_MULTI1")) {
				Intent statIntent = new Intent(context, StatActivity.class);
				String saInd = intent.getStringExtra("saInd");
				// saInd is a bracketed, comma-separated list: the first and last characters are
				// dropped, then each part is trimmed and parsed, e.g. "[4, 9]" gives {4, 9}.
				String pIndsString = saInd.substring(1, saInd.length() - 1);
				String[] pInds = pIndsString.split(",");
				int[] aInd = new int[pInds.length];
				for (int i = 0; i < pInds.length; i++) {
					aInd[i] = Integer.valueOf(pInds[i].trim());
				}
				StringBuilder indList = new StringBuilder();
				for (int i = 0; i < aInd.length; i++) {
					if (i > 0)
						indList.append(',');
					indList.append(aInd[i]);
				}

				// The distinct q_id values of those indicators are read from tbIndicator, and
				// QueryJobRunnable handles the cursor on a new thread.
				Cursor cq = app.dataDb
						.rawQuery(
								"select q_id from  tbIndicator where ind_id in("
										+ indList.toString()
										+ ") group by q_id", null);
				new Thread(new QueryJobRunnable(UssdEventReceiver.this, cq))
						.start();
			} else if (intent.getAction().equals(
					"com.welrifen.ussddualwidgetpro.ShowStat")) {
				Intent statIntent = new Intent(context, StatActivity.class);
				String saInd = intent.getStringExtra("saInd");
				String pIndsString = saInd.substring(1, saInd.length() - 1);
				String[] pInds = pIndsString.split(",");
				int[] aInd = new int[pInds.length];
				for (int i = 0; i < pInds.length; i++) {
					aInd[i] = Integer.valueOf(pInds[i].trim());
				}
				// The parsed indicator ids go to StatActivity, which is started in a new task
				// because the caller is a service.
				statIntent.putExtra("aInd", aInd);
				statIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				service.startActivity(statIntent);
			} else if (intent.getAction().equals(
				"com.welrifen.ussddualwidgetpro.ShowJournal")) {
				String saInd = intent.getStringExtra("saInd");
				String pIndsString = saInd.substring(1, saInd.length() - 1);
				String[] pInds = pIndsString.split(",");
				int[] aInd = new int[pInds.length];
				for (int i = 0; i < pInds.length; i++) {
					aInd[i] = Integer.valueOf(pInds[i].trim());
				}
				// a common slot for all indicators, or -1 if they differ
				int slot = app.getSimSlot(aInd[0]);
				// For example, indicators on slots 1 and 1 give 1, while slots 1 and 0 give -1 and
				// stop the loop.
				for (int i : aInd) {
					if (app.getSimSlot(i) == slot)
						continue;
					slot = -1;
                    break;
                }
				Intent journalIntent = UnLoadActivity.buildJournalIntent(slot);
				journalIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				service.startActivity(journalIntent);
			} else if (intent.getAction().equals(
					"com.welrifen.ussd.SMS_RECEIEVE")) {

				app.log(app.debugLog, "ACTION_SMS_RECEIEVE");

				try {
					// answer is a marshalled Parcel; the raw bytes are parsed only when its second
					// int is 2 and its third is 1003.
					byte[] answer = intent.getByteArrayExtra("answer");
					int simId = intent.getIntExtra("slot", -1);
					String body = "", FROM = "";
					Parcel p = Parcel.obtain();
					p.unmarshall(answer, 0, answer.length);
					p.setDataPosition(0);
					int b, c;
					p.readInt();
					b = p.readInt();
					c = p.readInt();
					// raw layout: sender length at byte 12, sender, body length, body
					if (c == 1003 && b == 2) {
						// The sender length is one byte, and the body length is a little-endian
						// int right after the sender. With a length of 11, the sender is bytes 13
						// to 23, the length int is 24 to 27 and the body starts at 28. Any parse
						// error is ignored.
						byte numByteLen = answer[12];
						FROM = new String(answer, 13, numByteLen);
						int smslen = FileUtils.readIntLe(answer, 13
								+ numByteLen);
						int start = 13 + numByteLen + 4;
						body = new String(answer, start, smslen);
						app.log(app.debugLog, "read SMS:" + FROM);
						service.processSmsText(body, FROM, simId);
					}
				} catch (Exception e) {
				}

			} else if (intent.getAction().equals(
					"com.welrifen.ussd.XSMS_RECEIEVE")) {

				try {
					String body = "", FROM = "";
					int simId = -1;
					// This variant delivers slot, sender and body as plain extras and passes them
					// to the same processSmsText.
					simId = intent.getIntExtra("simId", -1);
					FROM = intent.getStringExtra("address");
					body = intent.getStringExtra("body");
					app.log(app.debugLog, "read XSMS:" + simId + "," + FROM
							+ "," + body);
					service.processSmsText(body, FROM, simId);
				} catch (Exception e) {
					app.log(app.debugLog, "E read XSMS:" + e.getMessage());
				}

			} else if (intent.getAction().equals(
					"com.welrifen.ussddualwidget.xinitblocksms_register")) {
				// Registration is done only for dualSimType 6, and the broadcast is consumed
				// either way.
				if (app.dualSimType == 6) {

					DataService.initXBlockSms();
				}
				return;
			} else if (intent
					.getAction()
					.equals("qualcomm.intent.action.ACTION_DEFAULT_SUBSCRIPTION_CHANGED")) {
				// The new default subscription is stored, or 0 when the extra is missing.
				DataService.lastSimSwitch = intent.getIntExtra("subscription", 0);
				app.log(app.debugLog, "DEFAULT_SUBSCRIPTION="
						+ DataService.lastSimSwitch);
				return;
			} else if (intent
					.getAction()
					.equals("android.intent.action.PACKAGE_ADDED")) {
				// The data string holds the installed package. When it contains the module's
				// package, the service registers its observers again.
				String packageName = intent.getDataString();
				if (packageName != null) {
					if (packageName.contains("com.welrifen.ussddualwidgetmodule")) {
						service.registerObservers();

						app.log(app.debugLog, "ACTION_PACKAGE_ADDED="
								+ packageName);
					}
				} else {
					return;
				}

			}
		} catch (Exception r) {
			// Catches anything the branches did not handle and hands it to CrashHandler, so the
			// receiver never throws.
			CrashHandler.handleError(r);
		}

	}
}
