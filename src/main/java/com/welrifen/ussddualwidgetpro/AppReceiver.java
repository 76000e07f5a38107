/*
 * Handles device and scheduling broadcasts for stored USSD queries, choosing a branch by intent
 * action: boot, telephony service-state change, airplane mode, the per-query periodic alarm, a
 * radio restart request, an external "UDWQ" trigger and a log message. Each branch reads and
 * updates shared static state on app and DataService, such as SIM serials, per-slot states, socket
 * status and the job queue. It then sets alarms or sends broadcasts, some of which come back into
 * this receiver. Per-query settings live in a SharedPreferences file named "q_" plus the query id.
 */
package com.welrifen.ussddualwidgetpro;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import java.io.File;
import java.text.SimpleDateFormat;

public class AppReceiver extends BroadcastReceiver {
    @Override
    public synchronized void onReceive(Context context, Intent intent) {
        String Query;

        // Boot re-arms every stored query's alarms, because AlarmManager alarms do not survive a
        // reboot.
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            app.flagStartup = true;
            app.log(app.appLog, "on BOOT_COMPLETED");
            app.log(app.appLog, "elapsedRealtime=" + SystemClock.elapsedRealtime());
            Query = "select * from tbUSSDQuery";
            // With serial checking on, only queries whose SN matches a current SIM serial are
            // loaded; a missing serial becomes an empty string, so serials "A" and none give
            // in('A',''), and when both are empty the filter is skipped and every row loads.
            if (app.checkSerial) {
                String sn1 = FileUtils.getSimSerialNumber(0);
                if (sn1 == null)
                    sn1 = "";
                String sn2 = FileUtils.getSimSerialNumber(1);
                if (sn2 == null)
                    sn2 = "";
                if (!sn1.equals("") || !sn2.equals(""))
                    Query += " where SN in('" + sn1 + "','" + sn2 + "')";
                if (!sn1.equals("") || !sn2.equals(""))
                    FileUtils.reorderSimSlots();
            }
            app.log(app.debugLog, "on BOOT_COMPLETED " + Query);

            Cursor cursor = app.dataDb.rawQuery(Query, null);

            int q_id;
            int q_slot;

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // Column 0 is taken as the query id; for id 3 the prefs file is "q_3".
                    q_id = cursor.getInt(0);
                    q_slot = cursor.getInt(cursor.getColumnIndex("Sim_slot"));
                    final SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("q_" + q_id, Context.MODE_PRIVATE);

                    // The one-shot boot alarm starts only when pbBoot is set, using delay ptBoot;
                    // the periodic alarm is scheduled for every row, with ptAutoUpd defaulting to
                    // 0.
                    int pt_boot = prefs.getInt("ptBoot", 0);
                    boolean pb_boot = prefs.getBoolean("pbBoot", false);
                    if (pb_boot)
                        DataService.startAlarm(q_slot, q_id, pt_boot);

                    int pt_period = prefs.getInt("ptAutoUpd", 0);
                    DataService.scheduleAlarmPeriodic(q_slot, q_id, pt_period);
                    app.log(app.debugLog, "AlarmShedule1,q_slot=" + q_slot + ",q_id=" + q_id + " " + pt_period);
                } while (cursor.moveToNext());
            }

            if (cursor != null)
                cursor.close();
        }

        if (intent.getAction().equals("android.intent.action.SERVICE_STATE")) {
            int serviceState;
            // The state can arrive as "state" or "voiceRegState"; -1 marks it unknown, and the
            // per-slot updates below skip negative values.
            if (intent.hasExtra("state"))
                serviceState = intent.getIntExtra("state", -1);
            else if (intent.hasExtra("voiceRegState"))
                serviceState = intent.getIntExtra("voiceRegState", -1);
            else
                serviceState = -1;
            app.log(app.debugLog, "action.SERVICE_STATE:" + FileUtils.getServiceStateName(serviceState));

            if (app.debugLogging) {
                String extras = "";
                // Every extra is logged; a null value makes toString throw, and that key is
                // skipped.
                for (String key : intent.getExtras().keySet()) {
                    try {
                        extras += "\n" + key + "=" + intent.getExtras().get(key).toString();
                    } catch (Exception e) {
                    }
                }
                app.log(app.debugLog, extras);
            }

            // Serial numbers are read once the network is in service
            if (serviceState == 0 && app.checkSerial && (app.sn1 == null || app.sn2 == null || app.sn1.equals("") && app.sn2.equals(""))) {
                // Runs only while the serials are unknown (either null, or both empty), so the
                // reload below happens once per set of serials rather than on every in-service
                // broadcast.
                app.sn1 = FileUtils.getSimSerialNumber(0);
                String sn1 = app.sn1 == null ? "" : app.sn1;
                app.sn2 = FileUtils.getSimSerialNumber(1);
                String sn2 = app.sn2 == null ? "" : app.sn2;
                Query = "select * from tbUSSDQuery" + " where SN in('" + sn1 + "','" + sn2 + "')";
                app.log(app.debugLog, "on SERVICE_STATE " + Query);
                app.log(app.debugLog, "sn1=" + app.sn1 + ",sn2=" + app.sn2);

                // The old shared cursor is closed before it is replaced, so DataService.ussdCursor
                // always holds the result for the latest serials.
                if (DataService.ussdCursor != null)
                    DataService.ussdCursor.close();
                DataService.ussdCursor = app.dataDb.rawQuery(Query, null);
                if (DataService.ussdCursor != null)
                    app.log(app.debugLog, "cUSSD.count=" + DataService.ussdCursor.getCount());
                else
                    app.log(app.debugLog, "cUSSD==null");

                // A separate cursor over the same query is walked here, leaving the shared
                // ussdCursor at its own position.
                Cursor cursor = app.dataDb.rawQuery(Query, null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        int q_id = cursor.getInt(0);
                        int q_slot = cursor.getInt(cursor.getColumnIndex("Sim_slot"));
                        final SharedPreferences prefs = app.getInstance().getApplicationContext().getSharedPreferences("q_" + q_id, Context.MODE_PRIVATE);
                        // The daily time is stored as "HH:mm": "07:45" gives hour 7, minute 45. A
                        // failed parse keeps what was read first, so "7" sets hour 7 and then
                        // fails on the minute, leaving it 0.
                        String time = prefs.getString("ptAutoUpd2", "00:00");
                        int hour = 0;
                        new SimpleDateFormat("HH:mm");
                        int minute = 0;
                        try {
                            hour = Integer.valueOf(time.split(":")[0]);
                            minute = Integer.valueOf(time.split(":")[1]);
                        } catch (Exception e) {
                        }
                        DataService.scheduleAlarmDaily(q_slot, q_id, hour, minute);
                        app.log(app.debugLog, "AlarmShedule2,q_slot=" + q_slot + ",q_id=" + q_id + " " + hour + ":" + minute);
                        // ORed across rows, so inputBoxAnswer becomes true once any loaded query
                        // has pInputBox_answer set, and this loop never turns it back to false.
                        app.inputBoxAnswer = app.inputBoxAnswer || prefs.getBoolean("pInputBox_answer", false);
                    } while (cursor.moveToNext());
                }
                if (cursor != null)
                    cursor.close();
                DataService.updateSlot(0);
                DataService.updateSlot(1);
            }

            // Slot reordering runs on every in-service broadcast once at least one serial is
            // known, unless skipSlotReorder is set.
            if (!app.skipSlotReorder && serviceState == 0 && app.checkSerial && app.sn1 != null && app.sn2 != null
                    && (!app.sn1.equals("") || !app.sn2.equals("")))
                FileUtils.reorderSimSlots();

            if (app.dualSimType == 5) {
                app.log(app.debugLog, "status=" + DataService.status1 + ",status2=" + DataService.status2 + "tbinstart=" + DataService.lastSocketTime);
                File socketFile = new File("/dev/socket/" + DataService.rilSocketName);
                app.log(app.debugLog, "rstat:" + socketFile.lastModified() + "," + socketFile.canRead() + "," + socketFile.canWrite() + ","
                        + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1 ? Boolean.valueOf(socketFile.canExecute()) : ""));
                File socketFile2 = new File("/dev/socket/" + DataService.rilSocketName2);
                app.log(app.debugLog, "rstat2:" + socketFile2.lastModified() + "," + socketFile2.canRead() + "," + socketFile2.canWrite() + ","
                        + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1 ? Boolean.valueOf(socketFile2.canExecute()) : ""));
                // R2 is set only on Samsung Lollipop-or-later devices when the first socket status
                // is 1, the second is 0, a second subscription exists and the second socket file
                // is not executable.
                boolean R2 = false;
                if (serviceState == 0 && app.restart && Build.BRAND.contains("samsung") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                        && DataService.socketCount > 0 && DataService.status1 == 1 && DataService.status2 == 0
                        && FileUtils.getSubIdCompat(1) > 0) {
                    if (!socketFile2.canExecute()) R2 = true;
                    app.log(app.debugLog, "R2=" + R2);
                }
                // A radio restart is considered only after at least 10 s have passed since
                // lastSocketTime on the wall clock, and never while lastSocketTime is -1.
                if (serviceState == 0 && app.dualSimType == 5
                        && ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && !socketFile.canExecute()) || R2)
                        && ((DataService.status1 == 0 && DataService.binInstance != null) || R2)
                        && DataService.lastSocketTime != -1
                        && System.currentTimeMillis() - DataService.lastSocketTime >= 10000) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        int status = DataService.status1;
                    }
                    // The restart is a RESTART_RADIO broadcast back to this receiver, fired by an
                    // RTC alarm 5 s later, or 15 s when restartInternet is set; with request code
                    // 0 a newer request replaces a pending one.
                    if (PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getBoolean("pRestart", false)) {
                        Intent intentBin = new Intent("com.welrifen.ussddualwidgetpro.RESTART_RADIO");
                        PendingIntent alarmService = PendingIntent.getBroadcast(app.getInstance().getApplicationContext(), 0, intentBin, 0);
                        app.alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (!app.restartInternet ? 5000 : 15000), alarmService);
                    }
                }
            }

            // Slot lookup tries simId, subscription, simSlot and then phone_type, stopping at the
            // first one present; an intent carrying only phone_type 2 resolves to slot 1.
            int subID = -1;
            subID = intent.getIntExtra("simId", -1);
            if( subID == -1   )
                subID = intent.getIntExtra("subscription", -1);
            if( subID == -1   )
                subID = intent.getIntExtra("simSlot", -1);
            // phone type 1 (GSM) maps to slot 0, types 2 and 5 to slot 1
            if( subID == -1 && intent.hasExtra("phone_type") )
            {
                subID = intent.getIntExtra("phone_type", -1);
                if( subID == 1 )
                {
                    subID = 0;
                }
                else if( subID == 2 ||  subID == 5 )
                {
                    subID = 1;
                }

            }

            // On Lollipop or later a positive subscription extra is treated as a subscription id
            // and mapped to its slot, overriding the earlier result; it is read as a long only on
            // API 21 and as an int after that.
            if( intent.hasExtra("subscription") && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP )
            {
                int subscr = 0;
                if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.LOLLIPOP) {
                    subscr =  (int)intent.getLongExtra("subscription", -1);
                } else {
                    subscr = intent.getIntExtra("subscription", -1);
                }
                if( subscr > 0 )
                    subID = FileUtils.getSlotBySubId(subscr);
            }


            // With no usable extra the state is credited to slot 0.
            if( subID == -1   )
                subID = 0;

            if( subID == 0 && serviceState >= 0 )
                app.simState0 = serviceState;
            if( subID == 1 && serviceState >= 0 )
                app.simState1 = serviceState;
            if( subID == 2 && serviceState >= 0 )
                app.simState2 = serviceState;

            if( serviceState == 0 && app.simState1 != 0 && Build.MODEL.contains("HTC") ) // HTC DUAL SIM
                app.simState1 = 0;



            // When a queued job waits for a slot that is now in service, a DoJOB broadcast is set
            // 3 s ahead on the elapsed-realtime clock; request code 0 means repeated service-state
            // events only move that one alarm.
            if( DataService.jobQueue != null && DataService.jobQueue.size() > 0 && ( ( app.simState0 == 0 && DataService.hasJob(0)) ||  ( app.simState1 == 0 && DataService.hasJob(1) )  || ( app.simState2 == 0 && DataService.hasJob(2) ) ) ){
                app.log( app.debugLog, "need DoJOB" );
                Intent intentDoJOB = new Intent("com.welrifen.ussd.DoJOB");
                PendingIntent alarmService = PendingIntent.getBroadcast(app.getInstance().getApplicationContext(), 0, intentDoJOB, 0);
                app.alarmManager.set( AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 3000, alarmService );
            }

            app.log(app.appLog, "action.SERVICE_STATE:" + subID + ", " + FileUtils.getServiceStateName( serviceState ) );
            app.log(app.debugLog, "simState0=" + app.simState0 + ",simState1=" + app.simState1 + ",simState2=" + app.simState2);
            app.log(app.debugLog, "inet_reboot=" + DataService.rebootSlot);


            // Switches the default data SIM to 0 and, 2 s later, back to rebootSlot's
            // subscription, once more than 5 s have passed since lastSocketTime. rebootSlot 10
            // skips the switch, and on Lollipop or later the slot's radio must be on. rebootSlot
            // is then reset to -1 whether or not the switch ran, so each request is tried once.
            if ( app.dualSimType == 5 && ( serviceState == 0 ) && app.restartInternet && DataService.rebootSlot != -1 )
            {
                if( System.currentTimeMillis() - DataService.lastSocketTime > 5000 ) {
                    if( DataService.rebootSlot != 10 ) {
                        if( android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP || FileUtils.isRadioOn( FileUtils.getSubIdCompat( DataService.rebootSlot) ) ) {
                            app.log(app.debugLog, "Restart inet");
                            FileUtils.setDefaultDataSim(0L);
                            try {
                                // The 2 s pause happens inside onReceive, between the two data-SIM
                                // switches.
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                            }
                            FileUtils.setDefaultDataSim( FileUtils.getSubIdCompat( DataService.rebootSlot ) );
                        }
                    }
                    DataService.rebootSlot = -1;
                }


            }

            if ( app.dualSimType == 5 && app.restartSim && ( serviceState == 0 ) )
            {
                // On Samsung Lollipop-or-later devices with sockets, this returns while a needed
                // socket status is still 0, leaving simRebooted set so a later in-service
                // broadcast tries again.
                if( DataService.simRebooted &&  System.currentTimeMillis() - DataService.lastSocketTime > 5000 ) {
                    if ( Build.BRAND.contains("samsung") && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP ) {
                        if( DataService.socketCount > 0 ) {
                        if ( DataService.status1 == 0
                                || (FileUtils.getSubIdCompat(1) > 0 && DataService.status2 == 0) )
                            return;
                        }
                    }

                    // The flag is cleared before the task starts, so one request launches only one
                    // SimRestartTask.
                    DataService.simRebooted = false;
                    new Thread( new SimRestartTask(this) ).start();
                }
            }

        }
        if (intent.getAction().equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {
            boolean flagP = intent.getBooleanExtra("state", false);
            app.log(app.debugLog, "action.AIRPLANE_MODE:" + flagP);
            // Turning airplane mode on ends handling here; only turning it off continues.
            if (flagP)
                return;

            boolean re = new File("/dev/socket/" + DataService.rilSocketName).exists();
            boolean rw = new File("/dev/socket/" + DataService.rilSocketName).canWrite();
            app.log(app.debugLog, "re:" + re + "rw:" + rw);

            // On MTK devices with restart enabled, a RESTART_RADIO alarm is set 5 s ahead once
            // more than 10 s have passed since lastSocketTime.
            if (app.isMtk && app.restart && !flagP && DataService.lastSocketTime != -1 && (System.currentTimeMillis() - DataService.lastSocketTime) > 10000) {
                Intent intentBin = new Intent("com.welrifen.ussddualwidgetpro.RESTART_RADIO");

                PendingIntent alarmService = PendingIntent.getBroadcast(app.getInstance().getApplicationContext(), 0, intentBin, 0);

                app.alarmManager.set(AlarmManager.RTC_WAKEUP, (System.currentTimeMillis() + 5000), alarmService);
            }
        }

        if (intent.getAction().equals("com.welrifen.ussddualwidgetpro.AlarmShedule1") ) {
            // The job array holds slot, query id and a flag in that order: {1, 7, 0} is slot 1,
            // query 7.
            int[] q_job = intent.getIntArrayExtra("job");
            if (q_job != null) {
                int period = intent.getIntExtra("period", -1);
                Intent intentJOB = new Intent("com.welrifen.ussd.QUERY_DATA");
                intentJOB.putExtra("job", q_job);
                int q_id = q_job[1];
                int q_slot = q_job[0];
                app.log(app.debugLog, "com.welrifen.ussddualwidgetpro.AlarmShedule1,q_id=" + q_id);
                // Request code 100000 + q_id, e.g. 100007 for query 7, keeps each query's alarm
                // apart; this QUERY_DATA intent and the self-rescheduling one below share that
                // code but differ in action, so they remain separate PendingIntents.
                PendingIntent alarmService = PendingIntent.getBroadcast(app.getInstance().getApplicationContext(), 100000 + q_id, intentJOB, 0);

                // With the alarm-clock option or on KitKat or later, the alarm is re-armed by hand
                // each time it fires; otherwise a single QUERY_DATA alarm is set 5 s later and no
                // next alarm follows.
                if ( app.useAlarmClock || android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT ) {
                    Intent inAutoUpdate = new Intent("com.welrifen.ussddualwidgetpro.AlarmShedule1");
                    inAutoUpdate.setClass(app.getInstance().getApplicationContext(), AppReceiver.class);
                    inAutoUpdate.putExtra("job", new int[]{q_slot, q_id, 0});
                    inAutoUpdate.putExtra("period", period);

                    PendingIntent piAutoUpdate = PendingIntent.getBroadcast(app.getInstance().getApplicationContext(), 100000 + q_id, inAutoUpdate, 0);

                    // Cancelling first drops any pending alarm for this query, so rescheduling
                    // never leaves two; PendingIntent matching ignores extras, so a changed period
                    // still matches.
                    app.alarmManager.cancel(piAutoUpdate);

                    final SharedPreferences prefs = app.getInstance().getApplicationContext().getSharedPreferences("q_" + q_id, Context.MODE_PRIVATE);
                    boolean p = prefs.getBoolean("pbAutoUpd", false);
                    app.log(app.debugLog, "pbAutoUpd=" + p);
                    // period is in minutes: 30 puts the next alarm 1,800,000 ms ahead. With
                    // pbAutoUpd off or period not positive no next alarm is set, yet the current
                    // query is still sent below.
                    if ( p && period > 0 ) {
                        if( app.useAlarmClock ) {
                            // AlarmClockInfo is looked up by reflection
                            try {
                                // Any failure in these reflective calls is swallowed, leaving no
                                // next alarm set for this query.
                                Object AlarmClockInfoObj = Class.forName("android.app.AlarmManager$AlarmClockInfo")
                                        .getDeclaredConstructor(long.class, PendingIntent.class)
                                        .newInstance(System.currentTimeMillis() + (60000 * period), piAutoUpdate);
                                app.alarmManager.getClass().getMethod("setAlarmClock", AlarmClockInfoObj.getClass(), PendingIntent.class)
                                        .invoke(app.alarmManager, AlarmClockInfoObj, piAutoUpdate);


                                app.log(app.debugLog, "setAlarmClock");
                            } catch (Exception e) {
                            }
                        } else {
                            FileUtils.setExactAlarm( app.alarmManager, System.currentTimeMillis() + (60000 * period), piAutoUpdate);
                        }

                        app.log(app.debugLog, "next AlarmShedule1,q_id=" + q_id + ":" + app.formatDate(System.currentTimeMillis() + (period * 60000)));
                    }
                    // On this path the query broadcast goes out at once, after the next alarm is
                    // handled.
                    app.getInstance().getApplicationContext().sendBroadcast(intentJOB);

                } else {
                    app.alarmManager.set(AlarmManager.RTC_WAKEUP, (System.currentTimeMillis() + 5000), alarmService);
                }


            }
        } else if ( intent.getAction().equals("com.welrifen.ussddualwidgetpro.RESTART_RADIO") ) {
            app.log(app.debugLog, "RESTART_RADIO");

            File socketFile = new File("/dev/socket/" + DataService.rilSocketName);
            app.log(app.debugLog, "rstat:" + socketFile.lastModified() + "," + socketFile.canRead() + "," + socketFile.canWrite() + ","
                    + (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD_MR1 ? Boolean.valueOf(socketFile.canExecute()) : ""));
            File socketFile2 = new File("/dev/socket/" + DataService.rilSocketName2);
            app.log(app.debugLog, "rstat2:" + socketFile2.lastModified() + "," + socketFile2.canRead() + "," + socketFile2.canWrite() + ","
                    + (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD_MR1 ? Boolean.valueOf(socketFile2.canExecute()) : ""));
            app.log(app.debugLog, "status=" + DataService.status1 + ",status2=" + DataService.status2 + "tbinstart=" +  DataService.lastSocketTime);
            boolean R2 = false;
            if ( app.restart && Build.BRAND.contains("samsung") &&  android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP
                    && DataService.socketCount > 0 && DataService.status1 == 1 && DataService.status2 == 0
                    && FileUtils.getSubIdCompat(1) > 0 )
            {
                if (!socketFile2.canExecute()) R2 = true;
                app.log(app.debugLog, "R2=" + R2);
            }

            // The bin restarts only when a socket file is not executable (or R2 holds),
            // lastSocketTime is set, a socket status is not 1, and at least 15 s have passed since
            // lastSocketTime.
            if ( app.dualSimType == 5 && ( ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD && !socketFile.canExecute() ) || R2 )
                    && DataService.lastSocketTime != -1
                    && ( DataService.status1 != 1 || ( DataService.socketCount > 0 && DataService.status2 != 1 ) )
                    && System.currentTimeMillis() - DataService.lastSocketTime >= 15000 ) {
                app.log(app.debugLog, "DataService.StartBin()");

                // When a root process exists, "id" is written to it as a probe; an error whose
                // message contains PIPE triggers obtaining root again before startBin.
                if ( DataService.rootProcess != null ) {
                    try {
                        DataService.rootWriter.write("id\n");
                        DataService.rootWriter.flush();
                    } catch (Exception e) {
                        if ( e.getMessage() != null && e.getMessage().contains("PIPE") ) {
                            DataService.obtainRoot();
                        }
                    }
                }
                DataService.startBin(-1);
            }
        } else if ( intent.getAction().equals("UDWQ") && app.inputQuery ) {
            // Handled only when inputQuery is set; Q may be an int or a numeric string, so Q "12"
            // runs query 12, and the job flag is 1 here, unlike the 0 sent by the periodic alarm.
            Intent intentBin = new Intent("com.welrifen.ussd.QUERY_DATA");
            int q_id = intent.getIntExtra("Q", -1);
            if( q_id == -1 )
                try {
                    q_id = Integer.parseInt( intent.getStringExtra("Q") );
                } catch( Exception e ){};
            app.log(app.debugLog, "UDWQ:" + q_id);
            if( q_id != -1 )
            {
                intentBin.putExtra("job",
                        new int[] { app.getSimSlotForQuery(q_id), q_id, 1 });
                intentBin.putExtra("bManual", true);

                app.getInstance().getApplicationContext().sendBroadcast(intentBin);
            }
        } else if (intent.getAction().equals("com.welrifen.ussddualwidgetpro.xlog")) {
            app.log(app.debugLog, "x##:" + intent.getStringExtra("msg"));
        }

    }

}
