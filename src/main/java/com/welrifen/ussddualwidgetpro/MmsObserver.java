/*
 * Reacts to changes in the MMS provider by logging the newest received and newest sent MMS into
 * mms_log and starting alarms for matching profiles. Each onChange reads the top row of the inbox
 * and of the sent box. A row is skipped when its id and date match the last one handled, kept in
 * DataService's static fields. For a new row, the SIM slot is taken from whichever column the
 * device provides, the row is inserted, and DataService.ussdCursor is walked to start an alarm for
 * each matching profile. All exceptions are swallowed.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

final class MmsObserver extends ContentObserver {
	private DataService service;
	private final Context appContext;

	MmsObserver(DataService _s, Handler handler, Context _c) {
		// The handler argument is not passed on; with a null handler, ContentObserver calls
		// onChange directly on the thread delivering the notification.
		super(null);
		service = _s;
		appContext = _c;
	}

	public final boolean deliverSelfNotifications() {
		return false;
	}

	public final void onChange(boolean selfChange) {
		try {

			long now = System.currentTimeMillis();

			// Reads either the system provider or the module's own provider, as chosen by
			// app.useSystemSmsProvider.
			Uri uri = app.useSystemSmsProvider ? Uri.parse("content://mms/inbox") : Uri.parse("content://com.welrifen.ussddualwidgetmodule/mms_in");

            ContentResolver contentResolver = appContext.getContentResolver();
            // Rows with m_type 128 are left to the sent-box query below; rows with no m_type count
            // as received.
            Cursor cursor = contentResolver.query(uri, null, "m_type<>128 or m_type is null", null, "_id desc LIMIT 1");
            inbox: if (cursor != null && cursor.moveToFirst()) {
                
            	long date = cursor.getLong(cursor.getColumnIndex("date"));
            	// Values below 10^10 are taken as seconds and scaled to milliseconds, so
            	// 1500000000 becomes 1500000000000.
            	if (date < 10000000000L) date = date * 1000;
            	int id = cursor.getInt(cursor.getColumnIndex("_id"));
            	// A change in either id or date marks a new message, so a reused id with a new
            	// date is still processed.
            	if ((id != DataService.lastMmsInId) || (date != DataService.lastMmsInDate)) {
            		String address = FileUtils.getMmsAddress(id, 1);

    				long tmp_sim = -1;
    				try {
    				    tmp_sim = cursor.getLong(cursor.getColumnIndex("sim_id"));
    				} catch (Exception e) {
    				}

    				// A row whose sim_id is still -1 is left for a later change; the sent box is read all the same.
    				if (tmp_sim == -1 && cursor.getColumnIndex("sim_id") >= 0) 
    					break inbox;

    				try {
    					if (tmp_sim == -1) {
    						// Fallback order is sim_id, then sim_slot (one less on HTC models),
    						// then sub_id (one less when positive on the Lenovo A760). The first
    						// column that yields something other than -1 wins.
    						if (cursor.getColumnIndex("sim_slot") != -1) {
    							tmp_sim = cursor.getLong(cursor.getColumnIndex("sim_slot"));
    							if (Build.MODEL.startsWith("HTC")) tmp_sim--;
    						}
    					}
    				} catch (Exception e) {
    				}

    				if (tmp_sim == -1 && cursor.getColumnIndex("sub_id") != -1) {
    					tmp_sim = cursor.getInt(cursor.getColumnIndex("sub_id"));

    					if (tmp_sim > 0 && Build.MODEL.contains(
    							"Lenovo A760"))
    						tmp_sim--;
    				}

    		        int isim = DataService.resolveSlot(service, tmp_sim);			
                	
    		        // An unknown id stays unknown, whatever resolveSlot returns.
    		        if (tmp_sim == -1) isim = -1;
    				
    				// Stored only after the sim_id check above, so a row left by the break is
    				// examined again on the next change.
    				DataService.lastMmsInId = id;
    				DataService.lastMmsInDate = date;
    				
    				// With app.smsCorrect and fewer than two sockets, slots 1 and 2 shift down by
    				// one (2 becomes 1); 0 and -1 stay as they are.
    				if ((isim == 2 || isim == 1) && app.smsCorrect && DataService.socketCount < 2)
    					isim = isim-1;
    				
    				// phoneType 1 forces slot 0.
    				if (app.phoneType == 1) {
    					isim = 0;
    					tmp_sim = 0;
    				}

    				app.log(app.debugLog, "simid=" + tmp_sim + ",slot=" + isim);
    				
					ContentValues localContentValues = new ContentValues();
					
				    localContentValues.put("_id", Integer.valueOf(id));
				    localContentValues.put("simid", Integer.valueOf(isim));
				    localContentValues.put("address", address);
				    localContentValues.put("body", "");
				    localContentValues.put("date", Long.valueOf(date));
				    localContentValues.put("type", Integer.valueOf(1));
				    localContentValues.put("package", Integer.valueOf(-1));

					try {
						// insert returns -1 when the row cannot be stored, e.g. an _id already
						// logged, and then no alarms are started.
						if (app.dataDb.insert("mms_log",
								null, localContentValues) != -1L
								&& DataService.ussdCursor != null
								&& DataService.ussdCursor.moveToFirst()) {
							do {
								// Column 0 is the profile id; each profile has its own preferences
								// file "q_<id>".
								int q_id = DataService.ussdCursor.getInt(0);
								int sim_slot = DataService.ussdCursor.getInt(DataService.ussdCursor.getColumnIndex("Sim_slot"));

								SharedPreferences qPreferences = service.getApplicationContext().getSharedPreferences("q_" + q_id, Context.MODE_PRIVATE);
								int delay = qPreferences.getInt("ptSMS_in", 0);

								// Starts an alarm with delay ptSMS_in when incoming triggers are
								// on and the sender is not the profile's pSMSadress for query type
								// 1. The slot must also equal the profile's Sim_slot or be
								// unknown, since -1 matches every profile.
								if (qPreferences.getBoolean("pbSMS_in", false)
								        && !(app.getQueryType(q_id) == 1 && qPreferences
								                .getString("pSMSadress", "")
								                .equals(address))
								        && (isim != -1 && isim == sim_slot || isim == -1)) {
									DataService.startAlarm(sim_slot, q_id, delay);
								}
							} while (DataService.ussdCursor.moveToNext());
						}
					} catch (Exception ex) {
					}
            	}
        	} 

            if (cursor != null)
            	cursor.close();

            
            uri = app.useSystemSmsProvider ? Uri.parse("content://mms/sent") : Uri.parse("content://com.welrifen.ussddualwidgetmodule/mms_out");

            contentResolver = appContext.getContentResolver();
            // Picks exactly the m_type 128 rows that the inbox query left out.
            cursor = contentResolver.query(uri, null, "m_type=128", null, "_id desc LIMIT 1");

            if (cursor != null && cursor.moveToFirst()) {
                
            	long date = cursor.getLong(cursor.getColumnIndex("date"));
            	if (date < 10000000000L) date = date * 1000;

            	int id = cursor.getInt(cursor.getColumnIndex("_id"));            	

            	if ((id != DataService.lastMmsOutId) || (date != DataService.lastMmsOutDate)) {
            		// Unlike the inbox, a sent row is marked as handled at once, before its SIM is
            		// resolved, so it is never examined again.
            		DataService.lastMmsOutId = id;
            		DataService.lastMmsOutDate = date;
            		
                    String address = FileUtils.getMmsAddress(id, 2);
    				
    				long tmp_sim = -1;
    				try {
    				    tmp_sim = cursor.getLong(cursor.getColumnIndex("sim_id"));
    				} catch (Exception e) {
    				}

    				try {
    					if (tmp_sim == -1) {
    						if (cursor.getColumnIndex("sim_slot") != -1) {
    							tmp_sim = cursor.getLong(cursor.getColumnIndex("sim_slot"));
    							if (Build.MODEL.startsWith("HTC")) tmp_sim--;
    						}
    					}
    				} catch (Exception e) {
    				}

    				if (tmp_sim == -1 && cursor.getColumnIndex("sub_id") != -1) {
    					tmp_sim = cursor.getInt(cursor.getColumnIndex("sub_id"));

    					if (tmp_sim > 0 && Build.MODEL.contains(
    							"Lenovo A760"))
    						tmp_sim--;
    				}

    		        int isim = DataService.resolveSlot(service, tmp_sim);			
                	
    		        if (tmp_sim == -1) isim = -1;
    				
    				if ((isim == 2 || isim == 1) && app.smsCorrect && DataService.socketCount < 2)
    					isim = isim-1;
    				
    				if (app.phoneType == 1) {
    					isim = 0;
    					tmp_sim = 0;
    				}

    				app.log(app.debugLog, "simid=" + tmp_sim + ",slot=" + isim);
    				
					ContentValues localContentValues = new ContentValues();
					
				    localContentValues.put("_id", Integer.valueOf(id));
				    localContentValues.put("simid", Integer.valueOf(isim));
				    localContentValues.put("address", address);
				    localContentValues.put("body", "");
				    localContentValues.put("date", Long.valueOf(date));
				    localContentValues.put("type", Integer.valueOf(2));
				    localContentValues.put("package", Integer.valueOf(-1));
				    
					try {
						if (app.dataDb.insert("mms_log",
								null, localContentValues) != -1L
								&& DataService.ussdCursor != null
								&& DataService.ussdCursor.moveToFirst()) {
							do {
								int q_id = DataService.ussdCursor.getInt(0);
								int sim_slot = DataService.ussdCursor.getInt(DataService.ussdCursor.getColumnIndex("Sim_slot"));

								SharedPreferences qPreferences = service.getApplicationContext().getSharedPreferences("q_" + q_id, Context.MODE_PRIVATE);
								int delay = qPreferences.getInt("ptSMS_out", 0);

								// Sent messages use pbSMS_out and ptSMS_out and have no address
								// check.
								if (qPreferences.getBoolean("pbSMS_out", false)
								        && (isim != -1 && isim == sim_slot || isim == -1)) {
									DataService.startAlarm(sim_slot, q_id, delay);
								}
							} while (DataService.ussdCursor.moveToNext());
						}
					} catch (Exception ex) {
					}
					
            	} 
            	
            }

            if (cursor != null)
            	cursor.close();                		
		} catch (Exception e) {
		}
	}
}
