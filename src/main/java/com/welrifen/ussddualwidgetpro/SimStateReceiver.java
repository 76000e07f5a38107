/*
 * Handles connectivity changes, job alarms, screen events and a status broadcast for the
 * DataService. On a connectivity change it reduces each slot's data state to 0 or 1 and stops if
 * neither changed. Otherwise it picks the SIM from the intent extras, and when mobile data drops
 * it starts alarms for profiles with pbNet set. It then logs an inet_log row with traffic totals
 * and refreshes widgets on a new thread. The app.lastDataState0 and lastDataState1 values are
 * updated last, so the next broadcast compares against this one.
 */
package com.welrifen.ussddualwidgetpro;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Build;
import android.os.SystemClock;

final class SimStateReceiver extends BroadcastReceiver {
	private DataService service;

	SimStateReceiver(DataService service) {
		this.service = service;
	}

	@Override
	public final void onReceive(Context context,
			Intent intent) {
		long txBytes;
		long rxBytes;
		NetworkInfo networkInfo;
		NetworkInfo extraInfo;
		boolean mobileConnected;
		int dataState0;
		int dataState1;
		Intent jobIntent;
		PendingIntent pendingIntent;
		ContentValues cv;
		if (intent.getAction().equals(
				ConnectivityManager.CONNECTIVITY_ACTION)) {
			if (app.debugLogging) {
				String str = "CONNECTIVITY_ACTION:";
				for (String key : intent.getExtras().keySet()) {
					try {
						str += "\n" + key + "="
								+ intent.getExtras().get(key).toString();
					} catch (Exception e) {
					}
				}
				app.log(app.debugLog, str);
			}
			// TrafficStats reports mobile bytes summed over all interfaces since boot.
			rxBytes = TrafficStats.getMobileRxBytes();
			txBytes = TrafficStats.getMobileTxBytes();
			app.log(app.debugLog,"rx=" + rxBytes + ",tx=" + txBytes + ", DefaultDataSubId="
					+ RProc.getDefaultDataSubId());
			extraInfo = null;
			try {
				extraInfo = (NetworkInfo)intent.getExtras().get("networkInfo");				
			}
			catch (Exception ex) {}
			long now = System.currentTimeMillis();
			networkInfo = service.connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			mobileConnected = networkInfo != null
					&& networkInfo.isAvailable()
					&& networkInfo.isConnected();
			// From API 21, the broadcast's own networkInfo extra can mark mobile as connected when
			// getNetworkInfo does not.
			if ((mobileConnected == false) && (Build.VERSION.SDK_INT >= 21) && (extraInfo != null)) {
				if ((extraInfo.getType() == ConnectivityManager.TYPE_MOBILE) && (extraInfo.isConnected() == true)) {
					mobileConnected = true;
				}
			}
			int mobileState = mobileConnected == true ? 1 : 0;
			dataState0 = FileUtils.getDataState(0);
			dataState1 = FileUtils.getDataState(1);
			// On this model both slots report 0 while connected, so slot 0 is assumed active.
			if (mobileConnected && (dataState0 == 0) && (dataState1 == 0) && Build.MODEL.contains("GT-I9192")) {				
				dataState0 = 1;
			}
			app.log(app.debugLog,"dataState0=" + app.lastDataState0 +",dataState1=" + app.lastDataState1 + ",MobileDataState=" + app.mobileDataState);
			app.log(app.debugLog,"b=" + mobileConnected + ",state0=" + dataState0 + ",state1=" + dataState1);
			// When mobile is down but a slot still reports data, both states are cleared.
			if (mobileConnected == false && (dataState0 != 0 || dataState1 != 0) && (Build.MODEL.contains("SM-G900F") || Build.VERSION.SDK_INT >= 21)) {
					dataState0 = 0;
					dataState1 = 0;
					app.log(app.debugLog,"->state0=0,state1=0");
			}
			// Any nonzero state counts as 1, so a raw 2 becomes 1 and compares equal to an earlier
			// 1.
			if (dataState0 != 0) {
				dataState0 = 1;
			}
			if (dataState1 != 0) {
				dataState1 = 1;
			}
			if (dataState0 == app.lastDataState0 && dataState1 == app.lastDataState1)
				return;
			// Extras are tried in order: simId, sim_id, subId (int, then long), subscription,
			// simSlot and phone_type. As a last resort on API 21 and above, the slot whose state
			// changed is used. A positive subId is mapped through getSlotBySubId. phone_type maps
			// 1 to 0 and 2 or 5 to 1, and other values stay as they are.
			int simId = -1;			
			simId = intent.getIntExtra("simId", -1);
			if (simId == -1) {
				simId = intent.getIntExtra("sim_id", -1);
			}
			if (simId == -1 && intent.hasExtra("subId")) { 
				int subId = intent.getIntExtra("subId", -1);
				if (subId == -1) {
					subId = (int)intent.getLongExtra ("subId", -1);
				}
				if (subId > 0) simId = FileUtils.getSlotBySubId (subId);
			}
			if (simId == -1) {
				simId = intent.getIntExtra("subscription", -1);
			}

			if (simId == -1) {
				simId = intent.getIntExtra("simSlot", -1);
			}

			if (simId == -1 && intent.hasExtra("phone_type")) {
				simId = intent.getIntExtra("phone_type", -1);
				if (simId == 1)
					simId = 0;
				else if (simId == 2 || simId == 5)
					simId = 1;
			}
			if (simId == -1 && Build.VERSION.SDK_INT >= 21) {
				if (dataState0 != app.lastDataState0)
					simId = 0;
				else if (dataState1 != app.lastDataState1)
					simId = 1;
			}
			app.log(app.debugLog,"simId=" + simId);
			// An unknown SIM is logged as slot 0, but simId stays -1, so it still matches every
			// profile below.
			int slot = simId == -1 ? 0 : simId;

			// Profile alarms fire only on a change to disconnected.
			if (app.mobileDataState != mobileState) {
				if (mobileState == 0) {
					if (DataService.ussdCursor != null && DataService.ussdCursor.moveToFirst()) {

						do {		
							app.log(app.debugLog,"check updating");
							int id = DataService.ussdCursor.getInt(0);
							int querySlot = DataService.ussdCursor.getInt(DataService.ussdCursor
									.getColumnIndex("Sim_slot"));
							SharedPreferences pref = service.getApplicationContext()
									.getSharedPreferences("q_" + id, Context.MODE_PRIVATE);
							int period = pref.getInt("ptNet", 0);
							if (pref.getBoolean("pbNet", false)) {								
								if ((simId != -1 && slot == querySlot)
										|| simId == -1) {									
									DataService.startAlarm (querySlot, id, period);
								}
							}
						} while (DataService.ussdCursor.moveToNext());
					}
				}
			}
			app.mobileDataState = mobileState;
			app.slotParam = slot;
			cv = new ContentValues();
			// The row names slot 0 if its state changed and slot 1 otherwise, whatever simId says.
			// For example, if slot 1 goes from 0 to 1, the row is simid 1, state 1.
			if (app.lastDataState0 != dataState0) {
				cv.put("simid", 0);
				cv.put("state", dataState0);
			} else {
				cv.put("simid", 1);
				cv.put("state", dataState1);
			}

			cv.put("date", now);
			cv.put("package", -1);
			cv.put("Rx", rxBytes);
			cv.put("Tx", txBytes);
			try {
				app.dataDb.insert("inet_log", null, cv);

				// slot is never -1 here, so the code is slot + 1; slot 0 gives 1.
				int simCode = slot == -1 ? 1 : slot + 1;

				(new Thread(new DataStateTask(this, simCode))).start();
			} catch (Exception e) {
			}

			// The states are saved even if the insert failed.
			app.lastDataState0 = dataState0;
			app.lastDataState1 = dataState1;
		}

		if (intent.getAction().equals("com.welrifen.ussd.DoJOB")) {
			app.log(app.debugLog,"Alarm DoJob");
			service.runNextJob();
		}

		if (intent.getAction().equals("android.intent.action.SCREEN_OFF")) {
			DataService.screenOn = false;
			app.log(app.debugLog,"SCREEN_OFF");
			// Queued jobs get an alarm one second after screen-off, except for dualSimType 4 and
			// 5.
			if ((app.dualSimType != 4) && (app.dualSimType != 5)
					&& (DataService.jobQueue.size() > 0)) {
				// The same action and request code 0 reuse one PendingIntent. The alarm uses
				// elapsed realtime and wakes the device.
				jobIntent = new Intent("com.welrifen.ussd.DoJOB");
				pendingIntent = PendingIntent.getBroadcast(app.getInstance()
						.getApplicationContext(), 0, jobIntent, 0);
				app.alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
						SystemClock.elapsedRealtime() + 1000,
						pendingIntent);
			}
		}
		// Only the screen flag changes here. USER_PRESENT and the status action are handled in the
		// branches below.
		if (intent.getAction().equals("android.intent.action.SCREEN_ON")) {
			DataService.screenOn = true;
			app.log(app.debugLog,"SCREEN_ON");			
		} else if (intent.getAction().equals(
				"android.intent.action.USER_PRESENT")) {
			app.log(app.debugLog,"ACTION_USER_PRESENT,isKeyguardLocked="
					+ FileUtils.isKeyguardLocked());			
		} else if (intent.getAction().equals(
				"com.welrifen.ussddualwidget.xinited")) {
			app.log(app.debugLog,"XStatus");
			// Sets xposedStatus and broadcasts UpdateStatus so listeners refresh.
			DataService.xposedStatus = 1;
			context
					.sendBroadcast(new Intent(
							"com.welrifen.ussddualwidgetpro.UpdateStatus"));
		}
	}
}
