/*
 * Reads the newest incoming or outgoing call each time the call log changes, works out which SIM
 * slot it used and records it in the app's call_log table. The static DataService.lastCallId and
 * lastCallDate stop the same row from being handled twice. After the insert it walks the shared
 * DataService.ussdCursor of profiles and starts alarms for profiles whose settings match the call.
 * It may also run the next queued job, and it hands widget refresh to a CallLogTask on a new
 * thread. The slot comes from a long chain of column and device checks, where -1 means unknown.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.CallLog;

final class CallLogObserver extends ContentObserver {
	private final Context context;
	private DataService service;

	CallLogObserver(
			DataService service,
			Handler handler, Context context) {
		super(null);
		this.service = service;
		this.context = context;
	}

	@Override
	public final boolean deliverSelfNotifications() {
		return false;
	}

	@Override
	public final void onChange(boolean selfChange) {
		System.currentTimeMillis();
		// Types 1 and 2 are CallLog.Calls incoming and outgoing. Sorting by _id descending with
		// LIMIT 1 in the sort clause returns only the newest such row. The source is the system
		// log or the module's provider, chosen by app.useSystemCallLog.
		Cursor cursor = context.getContentResolver().query(
				app.useSystemCallLog ? CallLog.Calls.CONTENT_URI
						: Uri.parse("content://com.welrifen.ussddualwidgetmodule/call"),
						null, CallLog.Calls.TYPE + " in(1,2)",
						null, "_id desc LIMIT 1");
		// No cursor when the provider is absent or unavailable: there is nothing to record.
		if (cursor == null)
			return;
		// An empty result means no call to handle.
		if ((cursor.moveToFirst()) == false) {
			cursor.close();
			return;
		}
		int type = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));

		long _date = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));
		int _id = cursor.getInt(cursor.getColumnIndex(CallLog.Calls._ID));

		// lastCallId and lastCallDate hold the id and date of the last row handled, so repeated
		// notifications for it are skipped.
		if ((_id != DataService.lastCallId) || (_date != DataService.lastCallDate)) {

			// With debug logging on, every column of the row is dumped as name:value pairs.
			String str = "";
			if (app.debugLogging) {
				app.log(app.debugLog,"CALL");
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					str += cursor.getColumnName(i) + ":" + cursor.getString(i) + ";";
				}
				app.log(app.debugLog,str);
			}
			DataService.lastCallId = _id;
			DataService.lastCallDate = _date;
			String phoneNumber = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
			int duration = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.DURATION));					
			// -1 means unknown; each later source below is tried only while simid is still -1.
			long simid = -1;
			try {
				if (cursor.getColumnIndex("simid") != -1)
					simid = cursor.getLong(cursor.getColumnIndex("simid"));			
				// This adjustment applies to one device model only.
				if ((simid == 1 || simid == 2) && Build.MODEL.contains("Lenovo A760")) {
					//simid starts from "1"
					simid = simid - 1;
				} 
				if (simid == -1 && cursor.getColumnIndex("sim_id") != -1) {
					simid = cursor.getLong(cursor.getColumnIndex("sim_id"));			
				} 			
			} catch (Exception ex) { }
			// The phone_type column is read only below API 21. It maps 1 to 0 and 2 or 5 to 1. For
			// 10 or 11, phone_type % 10 gives 0 or 1.
			if (simid == -1 && cursor.getColumnIndex("phone_type") != -1 
					&& Build.VERSION.SDK_INT < 21) {
				try {
					int phone_type = cursor.getInt(cursor.getColumnIndex("phone_type"));
					if (phone_type == 1)
						simid = 0;
					else if (phone_type == 5 || phone_type == 2)
						simid = 1;
					if (simid == -1 && (phone_type == 10 || phone_type == 11))
						simid = phone_type % 10;
				} catch (Exception e) {}
			}

			// The subscription value is taken as is, with no range check.
			if (simid == -1 && cursor.getColumnIndex("subscription") != -1) {
				simid = cursor.getInt(cursor.getColumnIndex("subscription"));					
			}
			if (simid == -1 && cursor.getColumnIndex("sub_id") != -1) {
				simid = -1;
				try {
					simid = cursor.getInt(cursor.getColumnIndex("sub_id"));
				}
				catch (Exception e) {
				}
				// Only 0 to 2 are kept from sub_id; anything else goes back to unknown.
				if (simid > 2 || simid < 0) simid = -1;
			}
			if (simid == -1 && cursor.getColumnIndex("subscription_id") != -1 
					&& cursor.isNull(cursor.getColumnIndex("subscription_id")) == false) {					
				simid = -1;
				try {
					simid = cursor.getInt(cursor.getColumnIndex("subscription_id"));
				}
				catch (Exception e) {
				}
				// On these models the value is one-based and is shifted before the range check, so
				// 1 becomes 0 and 3 becomes 2.
				if (Build.MODEL.contains("XT1068") 
						|| (Build.MODEL.contains("HTC One dual sim") && Build.VERSION.SDK_INT >= 21)) {
					simid--;
				}		
				if (simid > 2 || simid < 0) simid = -1;
			}			

			// Even if resolveSlot returns something, an unknown simid forces an unknown slot on
			// the next line.
			int sim_slot = service.resolveSlot(simid);
			if (simid == -1) sim_slot = -1;
			// The raw subscription value is used as a fallback only when it is 0 or 1.
			if (sim_slot == -1 && cursor.getColumnIndex("subscription") != -1) {
				app.log(app.debugLog,"HUAWEI simid");
				int subscription = cursor.getInt(cursor.getColumnIndex("subscription"));
				if (subscription == 0 || subscription == 1) sim_slot = subscription;					
			}

			// This overrides any slot already found, not just an unknown one.
			if (app.isMtk && Build.MODEL.contains("HUAWEI")
					&& (cursor.getColumnIndex("subscription") != -1 && cursor.getColumnIndex("simid") == -1)) {
				sim_slot = cursor.getInt(cursor.getColumnIndex("subscription"));					
			}

			if (sim_slot == -1 && cursor.getColumnIndex("iccid") != -1) {					
				String iccid = cursor.getString(cursor.getColumnIndex("iccid"));
				sim_slot = FileUtils.getSlotByIccid(iccid);
			}
			// For this model, simnum 1 or 2 becomes 0 or 1 and sets both simid and the slot.
			if (Build.MODEL.contains("SM-N9002") && simid == 0 
					&& cursor.getColumnIndex("simnum") != -1) {
				int simnum = cursor.getInt(cursor.getColumnIndex("simnum"));					
				if (simnum == 1 || simnum == 2) {
					simid = simnum - 1;
					sim_slot = (int) simid;				
				}					
			}
			if (Build.MODEL.contains("m1 note") && (simid == 0 || simid == 1)) {	
				sim_slot = (int) simid;				
			}
			// The first slot 2 seen while DataService.socketCount is below 2 sets callCorrect and
			// saves it as pjcallcorrect. From then on, slots 1 and 2 are shifted down by one, so 2
			// becomes 1 and 1 becomes 0. The shift already applies to the call that set the flag.
			if (sim_slot == 2 && app.callCorrect == false && DataService.socketCount < 2) {
				app.callCorrect = true;
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app.getInstance());
				SharedPreferences.Editor e = pref.edit();
				e.putBoolean("pjcallcorrect", true);
				e.commit();				
			}
			if (app.callCorrect) app.log(app.debugLog,"jcallcorrect=true");
			if ((sim_slot == 2 || sim_slot == 1) && app.callCorrect && DataService.socketCount < 2) {
				sim_slot--;
			}		
			String iccid = "";
			// From API 21, a positive subscription_id replaces the earlier result. simid becomes
			// the id itself and the slot comes from getSlotBySubId.
			if (cursor.getColumnIndex("subscription_id") != -1 && Build.VERSION.SDK_INT >= 21) {									
				try {
					int subscription_id = cursor.getInt(cursor.getColumnIndex("subscription_id"));
					if (subscription_id > 0){
						simid = subscription_id;
						sim_slot = FileUtils.getSlotBySubId((int) simid);
					}
				}
				catch (Exception e) {
				}

				// iccid holds the text of the subscription_id column and is used only when it is
				// longer than four characters.
				iccid = cursor.getString(cursor.getColumnIndex("subscription_id"));
				int sim_slot1 = -1;
				if (iccid != null && iccid.length() > 4) {
					// On API 29 and above, a value with no siminfo row is inserted with sim_id -1
					// and the current time.
					if (Build.VERSION.SDK_INT >= 29) {
						Cursor c1 = app.dataDb.rawQuery("select * from siminfo where icc_id=?",
								new String[] { iccid });
						if (c1.moveToFirst() == false) {
							ContentValues siminfocv = new ContentValues();
							siminfocv.put("sim_id", -1);
							siminfocv.put("icc_id", iccid);
							siminfocv.put("date", System.currentTimeMillis());
							app.dataDb.insert("siminfo", null, siminfocv);
						}
						if (c1 != null) {
							c1.close();
							c1 = null;
						}
					}
					sim_slot1 = FileUtils.getSlotFromSimInfo(iccid);
				}
				// A slot found through siminfo overrides everything before it.
				if (sim_slot1 != -1) sim_slot = sim_slot1;

				try {								
					// The fallback below applies only for one brand on API 29 and above.
					if (sim_slot1 == -1 && Build.BRAND.toLowerCase().contains("xiaomi") 
							&& Build.VERSION.SDK_INT >= 29
							&& cursor.getColumnIndex("simid") != -1) {
						sim_slot = FileUtils.getSlotBySubId(cursor.getInt(cursor.getColumnIndex("simid")));
					}
				} catch (Exception ee) {
				}
			}

			// If the slot is still unknown, a second query by the same _id reads sim_id and uses
			// it as both slot and simid. If no row comes back, getInt throws and the slot stays
			// unknown.
			if (sim_slot == -1 && Build.BRAND.toLowerCase().contains("samsung") 
					&& Build.VERSION.SDK_INT >= 23) {
				try {
					Cursor cr = context.getContentResolver().query(
							app.useSystemCallLog ? Uri.parse("content://logs/call") 
									: Uri.parse("content://com.welrifen.ussddualwidgetmodule/scall"),
									new String[] { "sim_id" }, "_id=" + _id, null, "_id desc LIMIT 1");
					cr.moveToFirst();
					sim_slot = cr.getInt(0);					
					simid = sim_slot;
					app.log(app.debugLog,"samsung slot=" + sim_slot);
					cr.close();
				} catch (Exception e) {
					app.log(app.debugLog,"error SCALL_slot:" + e.getMessage() + "-" + e.getCause());
				}	
			}

			// The flag is stored permanently the first time simid 0 is seen. After that, the slot
			// is set to simid on every call for these brands.
			if ((Build.BRAND.equals ("HUAWEI") || Build.BRAND.equals("HONOR")) && 
					Build.VERSION.SDK_INT >= 29){
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app.getInstance()
						.getApplicationContext());
				if (simid == 0) {
					prefs.edit().putBoolean("slot_equals_subid", true).commit();
				}

				boolean slot_equals_subid = prefs.getBoolean ("slot_equals_subid", false);
				if (slot_equals_subid) {
					app.log(app.debugLog,"slot_equals_subid");
					sim_slot = (int) simid;						
				}
			}
			// phoneType 1 discards both values, so the call is stored with an unknown slot.
			if (app.phoneType == 1) {
				simid = -1;
				sim_slot = -1;					
			}
			app.log(app.debugLog,"simid=" + simid + ",slot=" + sim_slot);				

			// Whatever slot was resolved, including -1, is what gets stored in the simid column.
			ContentValues cv = new ContentValues();
			cv.put("_id", _id);
			cv.put("simid", sim_slot);
			cv.put("number", phoneNumber);
			cv.put("duration", duration);
			cv.put("date", _date);
			cv.put("type", type);
			cv.put("package", -1);

			if (iccid != null && iccid.length() > 4) {
				cv.put("icc_id", iccid);
			}

			try {							            
				long r = app.dataDb.insert("call_log", null, cv);							
				// Alarms are considered only when the insert succeeded, the profile cursor has
				// rows and the call lasted more than zero seconds.
				if (r != -1 && DataService.ussdCursor != null && DataService.ussdCursor.moveToFirst() && duration > 0) {
					do {
						boolean enableCheck = false;
						int id = DataService.ussdCursor.getInt(0);
						int slot = DataService.ussdCursor.getInt(DataService.ussdCursor.getColumnIndex("Sim_slot"));
						SharedPreferences pref = service.getApplicationContext()
								.getSharedPreferences("q_" + id, Context.MODE_PRIVATE);	
						// Per-profile settings live in the preferences file q_<id>. Calls of other
						// types leave enableCheck false.
						if (type == CallLog.Calls.INCOMING_TYPE) {
							enableCheck = pref.getBoolean("pbCall_in", false);
						} else if (type == CallLog.Calls.OUTGOING_TYPE) {
							enableCheck = pref.getBoolean("pbCall_out", false);
						}

						if (enableCheck) {
							int period = type == CallLog.Calls.INCOMING_TYPE ? 
									pref.getInt("ptCall_in", 0)
									: pref.getInt("ptCall_out", 0);
									// An unknown slot matches every profile; a known slot matches
									// only profiles on the same slot.
									if ((sim_slot != -1 && sim_slot == slot)
											|| sim_slot == -1) {
										// The keys carry the call type, so an incoming call reads
										// pFilterMode1 and pRoaming1.
										int checkNum = pref.getInt("pFilterMode" + String.valueOf(type), 0);
										if ((!pref.getBoolean("pRoaming" + String.valueOf(type), false))
												|| (FileUtils.isNetworkRoaming(sim_slot) == true)) {
											if (app.checkNumber(id, type, checkNum, phoneNumber, null)) {												
												DataService.startAlarm (slot, id, period); 
											}
										}
									}
						}
					} while (DataService.ussdCursor.moveToNext());
				}
				// A zero-duration call with jobs waiting moves the job queue on.
				if (r != -1 && duration == 0 && DataService.jobQueue.size() > 0) {
					service.runNextJob();
				}

				// Unknown and slot 0 both give code 1, and slot 1 gives 2.
				int simCode = sim_slot == -1 ? 1 : sim_slot + 1;
				(new Thread(new CallLogTask(this, simCode, type))).start();	
			} catch (Exception e) {
				app.log(app.debugLog,"Error call:" + e.getMessage());
			}
		}

		// The early return for an empty result closes the cursor itself; every other path closes it here.
		cursor.close();
	}
}
