/*
 * Watches an SMS content provider and handles the newest incoming (type=1) and newest outgoing
 * (type=2) row on each change. app.useSystemSmsProvider picks the system provider or the module's
 * provider. For each message not seen before, it works out a SIM slot from whichever vendor column
 * the row has, copies the row into the sms_log table of app.dataDb, and scans the entries from
 * Utils.queryEntries to start DataService alarms whose SMS triggers match. Then it starts a
 * logging thread. The static lastSmsIn/lastSmsOut id and date fields of DataService are the shared
 * state that keeps a message from being handled twice.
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

final class SmsObserver extends ContentObserver {

    /**
     * Used for provider updates and deletes, for per-entry preferences, and as the argument to
     * DataService.slotForSimId.
     */
    private DataService dataService;
    /**
     * Used only to query the provider for the newest incoming and outgoing rows.
     */
    private final Context context;

    /**
     * Keeps the service and context for use by onChange.
     */
    SmsObserver(DataService service, Handler handler, Context context) {
        super(null);
        this.dataService = service;
        this.context = context;
    }

    /**
     * Returning false means the observer asks not to be notified of changes it caused itself.
     */
    @Override
    public final boolean deliverSelfNotifications() {
        return false;
    }

    @Override
    public final void onChange(boolean selfChange) {
        Cursor smsCursor = null;
        // Latest incoming SMS
        Cursor oCursor = context.getContentResolver().query(app.useSystemSmsProvider ? Uri.parse("content://sms/") : Uri.parse("content://com.welrifen.ussddualwidgetmodule/sms"), null, "type=1", null, "_id desc LIMIT 1");
        // A null cursor ends the call before the outgoing query is made.
        if (oCursor == null)
            return;
        if (oCursor.moveToFirst()) {
            int type = oCursor.getInt(oCursor.getColumnIndex("type"));
            long momenttime = oCursor.getLong(oCursor.getColumnIndex("date"));
            int id = oCursor.getInt(oCursor.getColumnIndex("_id"));
            // A row counts as new if either its id or its date differs from the last one handled.
            // For example, id 57 seen again with a new date is processed again.
            if (id != DataService.lastSmsInId || momenttime != DataService.lastSmsInDate) {
                if (app.debugLogging) {
                    String text = "";
                    app.log(app.debugLog, "SMS_IN");
                    // Debug dump of every column as name:value; pairs.
                    for (int i = 0; i < oCursor.getColumnCount(); i++) {
                        text = new StringBuilder(String.valueOf(text)).append(oCursor.getColumnName(i)).append(":").append(oCursor.getString(i)).append(";").toString();
                    }
                    app.log(app.debugLog, text);
                }
                // The marks are stored before any slot lookup or logging, so this row is treated
                // as handled even if a later step fails or returns early.
                DataService.lastSmsInId = id;
                DataService.lastSmsInDate = momenttime;
                String sms = oCursor.getString(oCursor.getColumnIndex("body"));
                String phone = oCursor.getString(oCursor.getColumnIndex("address"));

                // Vendor-specific columns identifying the SIM
                long simserial = -1;
                // getColumnIndex gives -1 for a missing column, and reading index -1 throws. The
                // empty catch leaves simserial at -1 so the next column is tried.
                try {
                    simserial = oCursor.getLong(oCursor.getColumnIndex("sim_id"));
                } catch (Exception e) {
                }
                try {
                    // The columns sim_id, sim_slot, subscription and sub_id are tried in that
                    // order, each only while simserial is still -1.
                    if (simserial == -1 && oCursor.getColumnIndex("sim_slot") != -1) {
                        simserial = oCursor.getLong(oCursor.getColumnIndex("sim_slot"));
                        if (Build.MODEL.startsWith("") && Build.VERSION.SDK_INT < 21) {
                            simserial--;
                        }
                    }
                } catch (Exception e2) {
                }
                if (simserial == -1 && oCursor.getColumnIndex("subscription") != -1) {
                    simserial = oCursor.getInt(oCursor.getColumnIndex("subscription"));
                }
                if (simserial == -1 && oCursor.getColumnIndex("sub_id") != -1) {
                    simserial = -1;
                    try {
                        simserial = oCursor.getInt(oCursor.getColumnIndex("sub_id"));
                    } catch (Exception e4) {
                    }
                    // sub_id values outside 0..2 are discarded, so a value of 5 becomes -1.
                    if (simserial > 2 || simserial < 0) {
                        simserial = -1;
                    }
                    // On one device model a positive value is shifted down by one, for example 2
                    // becomes 1.
                    if (simserial > 0 && Build.MODEL.contains("Lenovo A760")) {
                        simserial--;
                    }
                }

                // The id is mapped to a slot, but a missing id forces the slot to -1 whatever the
                // mapping returned.
                int sim = DataService.slotForSimId(dataService, simserial);
                if (simserial == -1) {
                    sim = -1;
                }

                if (app.isMtk && Build.MODEL.contains("") && oCursor.getColumnIndex("sub_id") != -1 && oCursor.getColumnIndex("simid") == -1) {
                    sim = oCursor.getInt(oCursor.getColumnIndex("sub_id"));
                }
                // The first slot of 2 seen with fewer than two sockets turns on smsCorrect and
                // saves it as pjsmscorrect. Because this runs before the shift below, the same
                // message is already shifted.
                if (sim == 2 && !app.smsCorrect && DataService.socketCount < 2) {
                    app.smsCorrect = true;
                    SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(app.getInstance()).edit();
                    ed.putBoolean("pjsmscorrect", true);
                    ed.commit();
                }
                // With smsCorrect on and fewer than two sockets, slots 1 and 2 become 0 and 1. A
                // slot of 0 or -1 is left as it is.
                if ((sim == 2 || sim == 1) && app.smsCorrect && DataService.socketCount < 2) {
                    sim--;
                }
                // From API 21, a non-null sub_id overrides all earlier results. A positive value
                // is used as a subscription id and looked up with FileUtils.getSlotBySubId. If the
                // slot is still -1, the column's string form is tried.
                if (oCursor.getColumnIndex("sub_id") != -1 && Build.VERSION.SDK_INT >= 21 && !oCursor.isNull(oCursor.getColumnIndex("sub_id"))) {
                    try {
                        int val = oCursor.getInt(oCursor.getColumnIndex("sub_id"));
                        if (val > 0) {
                            simserial = val;
                            sim = FileUtils.getSlotBySubId((int) simserial);
                        }
                    } catch (Exception e) {
                    }
                    if (sim == -1) {
                        sim = Utils.slotBySubIdString(oCursor.getString(oCursor.getColumnIndex("sub_id")));
                    }
                }
                // From API 28, for rows without sub_id but with a non-null sim_id, a positive
                // sim_id is treated as a subscription id.
                if ((Build.BRAND.toLowerCase().contains("") || Build.MANUFACTURER.toLowerCase().contains("")) && oCursor.getColumnIndex("sub_id") == -1 && Build.VERSION.SDK_INT >= 28 && oCursor.getColumnIndex("sim_id") != -1 && !oCursor.isNull(oCursor.getColumnIndex("sim_id"))) {
                    try {
                        int val = oCursor.getInt(oCursor.getColumnIndex("sim_id"));
                        // Once any sim_id of 0 is seen, the stored flag turns that reading off for
                        // good.
                        if (val == 0) {
                            android.preference.PreferenceManager.getDefaultSharedPreferences(app.getInstance()).edit().putBoolean("notuse simid as_subid_sms", true).commit();
                        }
                        if (val > 0) {
                            if (!PreferenceManager.getDefaultSharedPreferences(app.getInstance()).getBoolean("notuse simid as_subid_sms", false)) {
                                simserial = val;
                                sim = FileUtils.getSlotBySubId((int) simserial);
                                app.log(app.debugLog, "" + val + "," + sim);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
                // phoneType 1 forces both the id and the slot to 0, whatever the columns said.
                if (app.phoneType == 1) {
                    simserial = 0;
                    sim = 0;
                }
                app.log(app.debugLog, "sms_in: simid=" + simserial + ",slot=" + sim);
                // Delete matching answer SMS received within the last 30 minutes
                if (app.dualSimType == 8 && app.blockSms) {
                    // The message must be newer than 1800000 ms, which is 30 minutes, measured
                    // against the provider's date column.
                    if (System.currentTimeMillis() - momenttime < 1800000) {
                        app.log(app.debugLog, "");
                        int res = 0;
                        Cursor c = Utils.queryEntries();
                        if (c != null && c.moveToFirst()) {
                            do {
                                // Column 0 is the entry position, which names that entry's
                                // preference file as "q_" + position.
                                int pos = c.getInt(0);
                                int pSimSlot = c.getInt(c.getColumnIndex("Sim_slot"));
                                SharedPreferences sharedPreferences = app.getInstance().getApplicationContext().getSharedPreferences("q_" + pos, 0);
                                // An entry matches when it has answer mode on, its stored address
                                // matches the sender through Utils.matchAddress, and the body
                                // passes its filter.
                                if (sharedPreferences.getBoolean("pSMSanswer", false) && Utils.matchAddress(phone, sharedPreferences.getString("pSMSadress", ""), "") && FileUtils.matchesFilter(sms, sharedPreferences.getString("pFilter", ""))) {
                                    // Deletion also needs pSMSabort, plus either an unknown slot
                                    // (-1) or a slot equal to the entry's slot.
                                    if ((sim == -1 || sim == pSimSlot) && sharedPreferences.getBoolean("pSMSabort", false)) {
                                        try {
                                            app.log(app.debugLog, "Start deleting");
                                            // The row is first marked seen and read, then deleted
                                            // by _id. res keeps the count from the last delete
                                            // tried.
                                            ContentValues values = new ContentValues();
                                            values.put("seen", Integer.valueOf(1));
                                            values.put("read", Integer.valueOf(1));
                                            Uri ntfsms = app.useSystemSmsProvider ? Uri.parse("content://sms/") : Uri.parse("content://com.welrifen.ussddualwidgetmodule/sms");
                                            dataService.getContentResolver().update(ntfsms, values, "_id=" + id, null);
                                            res = this.dataService.getContentResolver().delete(ntfsms, "_id=" + id, null);
                                            app.log(app.debugLog, "Deleted, d=" + res);
                                        } catch (Exception e7) {
                                            app.log(app.debugLog, "E Deleting:" + e7.getMessage() + "," + e7.getCause());
                                            // If the provider call throws, Utils.deleteSms is
                                            // tried with the row id and its thread_id.
                                            Utils.deleteSms(id, oCursor.getInt(oCursor.getColumnIndex("thread_id")));
                                        }
                                    }
                                }
                            } while (c.moveToNext());
                        }
                        if (c != null) {
                            c.close();
                        }
                        // If the last delete removed a row, the message is neither logged nor
                        // checked against triggers, and the outgoing check is skipped for this
                        // change.
                        if (res > 0) {
                            oCursor.close();
                            return;
                        }
                    }
                }
                // The log row keeps the provider's _id, the resolved slot (which may be -1), and
                // package -1.
                ContentValues values2 = new ContentValues();
                values2.put("_id", Integer.valueOf(id));
                values2.put("simid", Integer.valueOf(sim));
                values2.put("address", phone);
                values2.put("body", sms);
                values2.put("date", Long.valueOf(momenttime));
                values2.put("type", Integer.valueOf(type));
                values2.put("package", Integer.valueOf(-1));
                try {
                    smsCursor = null;
                    long idvalues = app.dataDb.insert("sms_log", null, values2);
                    // insert returns -1 on error. In that case no trigger is checked, but the log
                    // thread below still starts.
                    if (idvalues != -1) {
                        smsCursor = Utils.queryEntries();
                        if (smsCursor != null && smsCursor.moveToFirst()) {
                            do {
                                int pos2 = smsCursor.getInt(0);
                                int pSimSlot2 = smsCursor.getInt(smsCursor.getColumnIndex("Sim_slot"));
                                SharedPreferences prefs = dataService.getApplicationContext().getSharedPreferences("q_" + pos2, 0);
                                int delay = prefs.getInt("ptSMS_in", 0);
                                // pbSMS_in turns the incoming-SMS trigger on. ptSMS_in is the
                                // delay passed to startAlarm.
                                if (prefs.getBoolean("pbSMS_in", false)) {
                                    // Entries whose answer settings match this message are
                                    // skipped. Note that here the address must be exactly equal,
                                    // unlike the matchAddress check used for deletion.
                                    if (!prefs.getBoolean("pSMSanswer", false) || !prefs.getString("pSMSadress", "").equals(phone) || !FileUtils.matchesFilter(sms, prefs.getString("pFilter", ""))) {
                                        // An unknown slot matches every entry; a known slot
                                        // matches only the entry with the same slot.
                                        if ((sim != -1 && sim == pSimSlot2) || sim == -1) {
                                            // checkNumber is called with mode 3 and the entry's
                                            // pFilterMode3 setting. The alarm is started with the
                                            // entry's own slot, not the resolved one.
                                            if (app.checkNumber(pos2, 3, prefs.getInt("pFilterMode3", 0), phone, sms)) {
                                                DataService.startAlarm(pSimSlot2, pos2, delay);
                                            }
                                        }
                                    }
                                }
                            } while (smsCursor.moveToNext());
                        }
                        if (smsCursor != null) {
                            smsCursor.close();
                        }
                    }
                    // The thread gets a 1-based slot: -1 and 0 both give 1, and 1 gives 2.
                    int st = sim;
                    if (sim == -1) {
                        st = 1;
                    } else {
                        st = sim + 1;
                    }
                    new Thread(new SmsInLogTask(this, st, type)).start();
                } catch (Exception e8) {
                    app.log(app.debugLog, "error SMS:" + e8.getMessage());
                }
            }
        }
        // The incoming cursor is closed before the same variable is reused for the newest type=2
        // row.
        oCursor.close();
        // Latest outgoing SMS
        oCursor = context.getContentResolver().query(app.useSystemSmsProvider ? Uri.parse("content://sms/") : Uri.parse("content://com.welrifen.ussddualwidgetmodule/sms"), null, "type=2", null, "_id desc LIMIT 1");
        if (oCursor == null)
            return;
        if (oCursor.moveToFirst()) {
            int type = oCursor.getInt(oCursor.getColumnIndex("type"));
            long momenttime2 = oCursor.getLong(oCursor.getColumnIndex("date"));
            int id2 = oCursor.getInt(oCursor.getColumnIndex("_id"));
            // The first check for outgoing rows matches the incoming one; the two branches below
            // then sort out repeats.
            if (id2 != DataService.lastSmsOutId || momenttime2 != DataService.lastSmsOutDate) {
                if (app.debugLogging) {
                    String text2 = "";
                    app.log(app.debugLog, "SMS_OUT");
                    for (int i2 = 0; i2 < oCursor.getColumnCount(); i2++) {
                        text2 = new StringBuilder(String.valueOf(text2)).append(oCursor.getColumnName(i2)).append(":").append(oCursor.getString(i2)).append(";").toString();
                    }
                    app.log(app.debugLog, text2);
                }
                String sms2 = oCursor.getString(oCursor.getColumnIndex("body"));
                String phone2 = oCursor.getString(oCursor.getColumnIndex("address"));
                // Same message reported again: only update its date, or skip if already logged
                if (id2 == DataService.lastSmsOutId && momenttime2 > DataService.lastSmsOutDate) {
                    app.dataDb.execSQL("update sms_log set date=" + momenttime2 + " where _id=" + id2);
                    oCursor.close();
                    DataService.lastSmsOutDate = momenttime2;
                    app.log(app.debugLog, "fix double out SMS");
                    return;
                } else if (id2 <= DataService.lastSmsOutId || momenttime2 <= DataService.lastSmsOutDate) {
                    smsCursor = app.dataDb.rawQuery("select * from sms_log where type=2 and _id=" + id2, null);
                    if (smsCursor != null && smsCursor.moveToFirst() && smsCursor.getInt(smsCursor.getColumnIndex("_id")) == id2 && smsCursor.getString(smsCursor.getColumnIndex("address")).equals(phone2) && smsCursor.getString(smsCursor.getColumnIndex("body")).equals(sms2)) {
                        DataService.lastSmsOutId = id2;
                        DataService.lastSmsOutDate = momenttime2;
                        oCursor.close();
                        smsCursor.close();
                        app.log(app.debugLog, "fix double out SMS2");
                        return;
                    }
                    if (smsCursor != null) {
                        smsCursor.close();
                    }
                }
                // The marks are stored only after both duplicate checks, so a date-only repeat is
                // caught by the first branch.
                DataService.lastSmsOutId = id2;
                DataService.lastSmsOutDate = momenttime2;

                // The slot is resolved with the same column order, range check, smsCorrect shift,
                // subscription overrides and phoneType rule as for incoming messages.
                long simserial2 = -1;
                try {
                    simserial2 = oCursor.getLong(oCursor.getColumnIndex("sim_id"));
                } catch (Exception e9) {
                }
                try {
                    if (simserial2 == -1 && oCursor.getColumnIndex("sim_slot") != -1) {
                        simserial2 = oCursor.getLong(oCursor.getColumnIndex("sim_slot"));
                        if (Build.MODEL.startsWith("") && Build.VERSION.SDK_INT < 21) {
                            simserial2--;
                        }
                    }
                } catch (Exception e10) {
                }
                if (simserial2 == -1 && oCursor.getColumnIndex("subscription") != -1) {
                    simserial2 = oCursor.getInt(oCursor.getColumnIndex("subscription"));
                }
                if (simserial2 == -1 && oCursor.getColumnIndex("sub_id") != -1) {
                    simserial2 = -1;
                    try {
                        simserial2 = oCursor.getInt(oCursor.getColumnIndex("sub_id"));
                    } catch (Exception e11) {
                    }
                    if (simserial2 > 2 || simserial2 < 0) {
                        simserial2 = -1;
                    }
                    if (simserial2 > 0 && Build.MODEL.contains("Lenovo A760")) {
                        simserial2--;
                    }
                }

                // As for incoming rows, a missing id overrides the mapping with -1.
                int sim2 = DataService.slotForSimId(dataService, simserial2);
                if (simserial2 == -1) {
                    sim2 = -1;
                }

                if (app.isMtk && Build.MODEL.contains("") && oCursor.getColumnIndex("sub_id") != -1 && oCursor.getColumnIndex("simid") == -1) {
                    sim2 = oCursor.getInt(oCursor.getColumnIndex("sub_id"));
                }
                // This shares the smsCorrect flag and its stored preference with the incoming
                // path, so whichever direction first sees slot 2 turns it on for both.
                if (sim2 == 2 && !app.smsCorrect && DataService.socketCount < 2) {
                    app.smsCorrect = true;
                    SharedPreferences.Editor ed2 = PreferenceManager.getDefaultSharedPreferences(app.getInstance()).edit();
                    ed2.putBoolean("pjsmscorrect", true);
                    ed2.commit();
                }
                if ((sim2 == 2 || sim2 == 1) && app.smsCorrect && DataService.socketCount < 2) {
                    sim2--;
                }
                // The API 21 sub_id override works the same way as for incoming rows.
                if (oCursor.getColumnIndex("sub_id") != -1 && Build.VERSION.SDK_INT >= 21 && !oCursor.isNull(oCursor.getColumnIndex("sub_id"))) {
                    try {
                        int val2 = oCursor.getInt(oCursor.getColumnIndex("sub_id"));
                        if (val2 > 0) {
                            simserial2 = val2;
                            sim2 = FileUtils.getSlotBySubId((int) simserial2);
                        }
                    } catch (Exception e12) {
                    }
                    if (sim2 == -1) {
                        sim2 = Utils.slotBySubIdString(oCursor.getString(oCursor.getColumnIndex("sub_id")));
                    }
                }
                // The API 28 sim_id rule reads and writes the same preference flag as the incoming
                // path.
                if ((Build.BRAND.toLowerCase().contains("") || Build.MANUFACTURER.toLowerCase().contains("")) && oCursor.getColumnIndex("sub_id") == -1 && Build.VERSION.SDK_INT >= 28 && oCursor.getColumnIndex("sim_id") != -1 && !oCursor.isNull(oCursor.getColumnIndex("sim_id"))) {
                    try {
                        int val2 = oCursor.getInt(oCursor.getColumnIndex("sim_id"));
                        if (val2 == 0) {
                            android.preference.PreferenceManager.getDefaultSharedPreferences(app.getInstance()).edit().putBoolean("notuse simid as_subid_sms", true).commit();
                        }
                        if (val2 > 0) {
                            if (!PreferenceManager.getDefaultSharedPreferences(app.getInstance()).getBoolean("notuse simid as_subid_sms", false)) {
                                simserial2 = val2;
                                sim2 = FileUtils.getSlotBySubId((int) simserial2);
                                app.log(app.debugLog, "" + val2 + "," + sim2);
                            }
                        }
                    } catch (Exception e13) {
                    }
                }
                // phoneType 1 again forces the id and slot to 0.
                if (app.phoneType == 1) {
                    simserial2 = 0;
                    sim2 = 0;
                }
                app.log(app.debugLog, "sms_out: simid=" + simserial2 + ",slot=" + sim2);
                // The outgoing row is logged with its own type value, and package is -1 as for
                // incoming rows.
                ContentValues values3 = new ContentValues();
                values3.put("_id", Integer.valueOf(id2));
                values3.put("simid", Integer.valueOf(sim2));
                values3.put("address", phone2);
                values3.put("body", sms2);
                values3.put("date", Long.valueOf(momenttime2));
                values3.put("type", Integer.valueOf(type));
                values3.put("package", Integer.valueOf(-1));
                try {
                    Cursor smsCursor2 = null;
                    // Unlike incoming messages, outgoing ones are never deleted. Only a successful
                    // insert leads to the trigger scan.
                    long idvalues2 = app.dataDb.insert("sms_log", null, values3);
                    if (idvalues2 != -1) {
                        smsCursor2 = Utils.queryEntries();
                        if (smsCursor2 != null && smsCursor2.moveToFirst()) {
                            do {
                                int pos3 = smsCursor2.getInt(0);
                                int pSimSlot3 = smsCursor2.getInt(smsCursor2.getColumnIndex("Sim_slot"));
                                SharedPreferences prefs2 = dataService.getApplicationContext().getSharedPreferences("q_" + pos3, 0);
                                int delay2 = prefs2.getInt("ptSMS_out", 0);
                                // Entries with pbSMS_out on fire, except those whose query type is
                                // 1 and whose USSD code equals the recipient address.
                                if (prefs2.getBoolean("pbSMS_out", false) && (app.getQueryType(pos3) != 1 || !app.getUssdCode(pos3).equals(phone2))) {
                                    // The slot rule is the same: -1 matches every entry, otherwise
                                    // the slot must be equal.
                                    if ((sim2 != -1 && sim2 == pSimSlot3) || sim2 == -1) {
                                        // Mode 4 with pFilterMode4 is used here. The delay comes
                                        // from ptSMS_out.
                                        if (app.checkNumber(pos3, 4, prefs2.getInt("pFilterMode4", 0), phone2, sms2)) {
                                            DataService.startAlarm(pSimSlot3, pos3, delay2);
                                        }
                                    }
                                }
                            } while (smsCursor2.moveToNext());
                        }
                        if (smsCursor2 != null) {
                            smsCursor2.close();
                        }
                    }
                    // Uses the same 1-based numbering as incoming messages, passed to
                    // SmsOutLogTask on its own thread.
                    int st2 = sim2;
                    if (sim2 == -1) {
                        st2 = 1;
                    } else {
                        st2 = sim2 + 1;
                    }
                    new Thread(new SmsOutLogTask(this, st2, type)).start();
                } catch (Exception e14) {
                    app.log(app.debugLog, "error SMS:" + e14.getMessage());
                }
            }
        }
        // This close is reached after any outgoing handling that did not return early.
        oCursor.close();
    }
}
