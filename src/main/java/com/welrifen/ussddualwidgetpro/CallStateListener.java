/*
 * Classifies each finished call as incoming or outgoing from the telephony call states. The state
 * values live on the shared DataService. When the call log can't be read and the system log isn't
 * in use, the listener starts the matching profile alarms itself.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.CallLog;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Infers call direction from state order: RINGING stamps ringStamp, OFFHOOK stamps
 * offHookStamp, IDLE reads both.
 */
final class CallStateListener extends PhoneStateListener {
	private DataService service;

	CallStateListener(DataService service) {
		this.service = service;
	}

	@Override
	public final void onCallStateChanged(int callState, String incomingNumber) {
		// The latest state is kept statically on DataService for other code to read.
		DataService.callState = callState;
		int callTypePending = -1;
		// number known before this state change, used for the filter check
		String strPendingNumber = service.pendingNumber;
		// Here ringStamp serves as the marker that the call rang in.
		if (callState == TelephonyManager.CALL_STATE_RINGING) {
			service.ringStamp = System.currentTimeMillis();
			service.pendingNumber = incomingNumber;
		} else if (callState == TelephonyManager.CALL_STATE_OFFHOOK) {
			service.offHookStamp = System.currentTimeMillis();
			// pendingSlot is reset, then set to the first slot from 0 to 2 whose own state is
			// off-hook.
			service.pendingSlot = -1;
			// A null number here keeps the one saved while ringing.
			if (incomingNumber != null) {
				service.pendingNumber = incomingNumber;
			}
			if (FileUtils.getCallState(0) == TelephonyManager.CALL_STATE_OFFHOOK) {
				service.pendingSlot = 0;
			} else if (FileUtils.getCallState(1) == TelephonyManager.CALL_STATE_OFFHOOK) {
				service.pendingSlot = 1;
			} else if (FileUtils.getCallState(2) == TelephonyManager.CALL_STATE_OFFHOOK) {
				service.pendingSlot = 2;
			}
		} else if (callState == TelephonyManager.CALL_STATE_IDLE) {
			// Off-hook after ringing counts as incoming, and off-hook without ringing counts as
			// outgoing. Ringing that never went off-hook leaves the type at -1, so nothing is
			// started. pendingSlot is not cleared here, so the slot check below can still use it.
			if (service.offHookStamp > 0
					&& service.ringStamp > 0) {
				callTypePending = CallLog.Calls.INCOMING_TYPE;
			} else if (service.offHookStamp > 0
					&& service.ringStamp == 0) {
				callTypePending = CallLog.Calls.OUTGOING_TYPE;
			}
			// The stamps are cleared so the next call starts fresh.
			service.offHookStamp = 0;
			service.ringStamp = 0;
			service.pendingNumber = null;
		}

		app.log(app.debugLog,"onCallStateChanged:" + callState + ","
				+ incomingNumber + "," + service.pendingSlot + "(" + FileUtils.getCallState(0) + ","
				+ FileUtils.getCallState(1) + ")");

		// This mirrors the profile loop in CallLogObserver. Here the type, slot and number come
		// from call states rather than a log row, and there is no duration check.
		if ((!FileUtils.hasCallLogAccess()) && (!app.useSystemCallLog)) {
			if ((callTypePending == CallLog.Calls.INCOMING_TYPE)
					|| (callTypePending == CallLog.Calls.OUTGOING_TYPE)) {					
				int pendSlot = service.pendingSlot;
				if (DataService.ussdCursor != null && DataService.ussdCursor.moveToFirst()) {
					do {
						boolean enableCheck = false;
						int id = DataService.ussdCursor.getInt(0);
						int slot = DataService.ussdCursor.getInt(DataService.ussdCursor.getColumnIndex("Sim_slot"));
						SharedPreferences pref = service.getApplicationContext()
								.getSharedPreferences("q_" + id, Context.MODE_PRIVATE);							
						if (callTypePending == CallLog.Calls.INCOMING_TYPE) {
							enableCheck = pref.getBoolean("pbCall_in", false);
						} else if (callTypePending == CallLog.Calls.OUTGOING_TYPE) {
							enableCheck = pref.getBoolean("pbCall_out", false);
						} 
						if (enableCheck) {
							int period = callTypePending == CallLog.Calls.INCOMING_TYPE ? 
									pref.getInt("ptCall_in", 0)
									: pref.getInt("ptCall_out", 0);
									if ((pendSlot != -1 && pendSlot == slot)
											|| pendSlot == -1) {
										int checkNum = pref.getInt("pFilterMode" + String.valueOf(callTypePending), 0);
										if ((!pref.getBoolean("pRoaming" + String.valueOf(callTypePending), false))
												|| (FileUtils.isNetworkRoaming(pendSlot) == true)) {						
											// strPendingNumber was read before IDLE cleared
											// pendingNumber, so the call's number still reaches
											// the filter.
											if (app.checkNumber(id, callTypePending, checkNum, strPendingNumber, null)) {												
												DataService.startAlarm (slot, id, period); 
											}
										}
									}					
						}
					} while (DataService.ussdCursor.moveToNext());
				}

			}
		}
	}
}
