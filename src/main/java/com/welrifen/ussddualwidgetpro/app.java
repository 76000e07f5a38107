/*
 * Holds the app's process-wide state in static fields and runs its startup. onCreate installs a
 * crash handler, opens Data.db, sets up the log writers and runs initDatabase, then either opens
 * ActPerm for missing permissions or calls start; start loads settings, seeds the local call and
 * SMS tables on the first run and starts DataService. The indicators list is the shared cache of
 * per-indicator statistics: refreshIndicators, updateIndicator, updateMonthValues and
 * updateCallSmsStats fill it with SQL over vStat, call_log, sms_log, mms_log and vinet_log, and
 * widgets, formatIndicator and saveIndicatorPrefs read it. updateIndicator also checks the
 * tbNotify rules and posts notifications. Nearly every static helper uses instance and dataDb, so
 * onCreate must have run first.
 */
package com.welrifen.ussddualwidgetpro;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.Settings;
import android.widget.Button;

import com.a.a.a.a.a_2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;

/**
 * Most public static flags mirror default-preference keys read in loadSettings, so a changed
 * preference reaches them only when loadSettings runs again.
 */
public class app extends Application {
    /**
     * One entry per notification posted by updateIndicator. It links the id given to
     * NotificationManager.notify with the indicator and the tbNotify trigger type that fired.
     * Entries are only ever appended to the private notifyRecords list.
     */
    public static final class NotifyRecord {
        int indicatorId;
        int notifyId;
        int type;
    }

    public static int lastIndex;
    /**
     * The log writers stay null until onCreate opens them, and log and logTimed skip a null
     * writer, so earlier calls, or calls with logging off, write nothing. errorLog is opened on
     * every start; debugLog, appLog and ussdLog are opened only when debugLogging or answerLogging
     * is set.
     */
    public static PrintWriter debugLog;
    public static PrintWriter errorLog;
    public static PrintWriter appLog;
    public static PrintWriter ussdLog;
    public static PrintWriter traceLog;
    /**
     * The main database, Data.db, is opened in onCreate and brought to the current schema by
     * initDatabase before any other query runs; every static query helper below uses it.
     */
    public static SQLiteDatabase dataDb;
    /**
     * The dictionary database, Dicti.db. initDatabase reopens it and replaces it from the bundled
     * zip when its tDBVer is below 2.
     */
    public static SQLiteDatabase dictDb;
    public static AlarmManager alarmManager;
    public static NotificationManager notificationManager;
    private static app instance;
    /**
     * The version name read from the package manager in loadSettings. It is compared with the
     * stored "version" preference to detect an update.
     */
    private static String appVersion;
    public static int slotParam;
    public static boolean screenOffBlock;
    public static boolean lockScreen;
    private static String sim0Name;
    private static String sim1Name;
    public static boolean flagInit;
    public static boolean flagStartup = false;
    public static boolean useSystemSmsProvider = false;
    public static boolean binaryInstallEnabled = false;
    public static boolean flagService = false;
    public static boolean flagWidget = false;
    public static boolean useSystemCallLog = false;
    public static boolean checkUpdate = true;
    public static boolean debugLogging = false;
    public static boolean answerLogging = false;
    static boolean x86Support = false;
    /**
     * Only a default: loadSettings replaces it with the pPath preference, which is reset to
     * external storage plus package name whenever the app version changes.
     */
    public static String storagePath = "/sdcard";
    public static boolean rateDue = false;
    public static boolean rateShown = false;
    public static boolean checkedState = false;
    public static long rateTime = 0L;
    public static long rateTimeSaved = 0L;
    public static boolean flagQuery = false;
    public static int repeatCount = 1;
    public static boolean hasUssdQuery = false;
    static final int sdkVersion = Build.VERSION.SDK_INT;
    public static boolean versionChanged = false;
    public static boolean foreground = true;
    public static boolean licensed = true;
    public static boolean foregroundBalance = true;
    public static int mainNotifPriority = 0;
    /**
     * -1 means not chosen yet. loadSettings then calls FileUtils.detectDualSimType and stores the
     * result in pDualSIMType; on Android O or later a stored 5 is rewritten as 8.
     */
    public static int dualSimType = -1;
    static boolean ussdReader = false;
    static boolean isMtk = false;
    public static int smsMode = 0;
    /**
     * The code returned by detectSmsManagerType, matching the cases of smsManagerClass; -1 when no
     * probe succeeded.
     */
    public static int smsType = -1;
    public static int lastCallState = 0;
    public static int lastSmsState = 0;
    /**
     * The directory of the shared-preference XML files, set in start. clearPreferences deletes
     * files relative to it, so it is "" until start has run.
     */
    public static String sharedPrefsPath = "";
    public static boolean useAlarmClock = false;
    /**
     * The id for the next posted notification, also used as the request code of its PendingIntent.
     * updateIndicator uses it and then increments it, so starting at 2 keeps ids 0 and 1 out of
     * this sequence.
     */
    public static int notifyIdCounter = 2;
    /**
     * The shared statistics cache, one StatRecord per indicator id. Ids from tbIndicator are zero
     * or more; built-in ids below -100 hold call, SMS, MMS and internet totals. Every writer
     * searches by id before adding, so an id appears at most once, and lookups are linear scans.
     */
    public static ArrayList<StatRecord> indicators = new ArrayList<StatRecord>();
    public static int phoneType = 0;
    public static int widgetParam1 = 0;
    public static int widgetParam2 = 0;
    public static int widgetParam3 = 0;
    public static int widgetParam4 = 0;
    public static int widgetParam5 = 0;
    public static int widgetParam6 = 0;
    public static boolean changeSlot = false;
    public static boolean switch3g = false;
    public static boolean restartInternet = false;
    public static boolean restartAirplane = false;
    public static boolean unlockDevice = false;
    public static boolean mute = false;
    public static boolean muteSms = false;
    public static boolean lockJob = false;
    public static int muteDuration = 1;
    public static String closeWindow = "";
    /**
     * In milliseconds: loadSettings multiplies the pwiteTime preference, which is in seconds, by
     * 1000, so the default "20" becomes 20000.
     */
    public static int waitTime = 20000;
    public static int waitBoot = 0;
    public static int mode5Subtype = 0;
    public static boolean rilDualSimMode = false;
    public static boolean isScHardware = false;
    public static int ussdCoding = 0;
    public static String language = "";
    public static int theme = 1;
    public static boolean showToast = true;
    public static boolean zooper = false;
    public static boolean blockSms = false;
    public static boolean inputQuery = false;
    public static boolean contentProvider = false;
    /**
     * A retention setting read from pJcleaer and used by cleanOldData. A positive value keeps that
     * many months, a negative value that many days, and 0 turns cleanup off.
     */
    private static int journalClear = 0;
    public static boolean callCorrect = false;
    public static boolean smsCorrect = false;
    public static boolean restartSim = false;
    public static int restartSimMode = 0;
    public static String smsc = "";
    public static boolean checkSerial = false;
    public static String pendingText1 = "";
    public static String pendingText2 = "";
    public static boolean flagJournal = false;
    public static int journalOrder = 0;
    public static int journalParam = 0;
    public static boolean restart = false;
    public static boolean integration = false;
    public static boolean showJournal = false;
    public static boolean showAnswers = false;
    public static boolean lastChangerForDay = false;
    /**
     * ARGB colours read from pBackroundStatColor and pFontStatColor. The defaults are an opaque
     * black background and opaque white text.
     */
    public static int backgroundColor = 0xFF000000;
    public static int fontColor = 0xFFFFFFFF;
    public static boolean isOreo = false;
    /**
     * The no-argument Handler binds to the looper of the thread that initializes this class.
     * postToast posts to it, so toasts can be requested from worker threads.
     */
    public static Handler handler = new Handler();
    private static ArrayList<NotifyRecord> notifyRecords = new ArrayList<NotifyRecord>();
    public static boolean rateEnabled = false;
    public static long dateRate = 0L;
    public static int simState0 = 0;
    public static int simState1 = 0;
    public static int simState2 = 0;
    public static String sn1;
    public static String sn2;
    public static boolean inputBoxAnswer = false;
    public static int lastDataState0 = 0;
    public static int lastDataState1 = 0;
    public static int mobileDataState = 0;
    public static int simOperator0 = 0;
    public static int simOperator1 = 0;
    public static boolean skipSlotReorder = false;
    public static boolean alarmBundleSupported = false;
    public static boolean ussdLogDisabled = false;
    public static boolean hasSmsQueryPermission = false;
    public static boolean smsAllowed = false;
    public static boolean smsReceiveAllowed = false;
    public static boolean hasPermissions = false;
    public static boolean hasSmsPermission = false;
    public static boolean smsPermissionFallback = true;
    /**
     * The name and full path of the dictionary database. The path is filled in initDatabase from
     * getDatabasePath, and copyDatabase uses it to delete the old file.
     */
    private String dictDbName = "Dicti.db";
    private String dictDbPath = "";

    /**
     * Returns null until onCreate has run.
     */
    public static app getInstance() {
        return instance;
    }

    /**
     * Formats one statistic of a built-in indicator for display. The format is chosen by the third
     * character of the id written as a decimal string, and the figure by j. For -111 the string is
     * "-111", whose index 2 is '1', so the value is a call duration passed to
     * FileUtils.formatDuration. '3' gives bytes shown in kilobytes, and '2' and '4' give plain
     * counts. An id string shorter than three characters or an index outside the list throws
     * inside the try and yields "". A j with no case also yields "".
     */
    public static String formatIndicator(int i, int j) {
        try {
            switch (String.valueOf(app.indicators.get(i).id).charAt(2)) {
                case '1':
                    // For durations and traffic, j selects: 0 the last nonzero change
                    // (balanceDelta), 1 the day sum (income), 2 the month sum (fee), 3 the week
                    // sum (expense). This follows how refreshIndicators and updateCallSmsStats
                    // fill these fields.
                    switch (j) {
                        case 0:
                            return FileUtils.formatDuration((int) Math.round(app.indicators.get(i).balanceDelta));
                        case 1:
                            return FileUtils.formatDuration((int) Math.round(app.indicators.get(i).income));
                        case 2:
                            return FileUtils.formatDuration((int) Math.round(app.indicators.get(i).fee));
                        case 3:
                            return FileUtils.formatDuration((int) Math.round(app.indicators.get(i).expense));
                    }
                    break;
                case '3':
                    switch (j) {
                        case 0:
                            // Bytes are divided by 1024 and rounded half up, so a balanceDelta of
                            // 2560 gives 2.5 and then "3Kb". Math.round on a double yields a long,
                            // which prints without decimals.
                            return String.valueOf(Math.round(app.indicators.get(i).balanceDelta / 1024d)) + "Kb";
                        case 1:
                            return String.valueOf(Math.round(app.indicators.get(i).income / 1024d)) + "Kb";
                        case 2:
                            return String.valueOf(Math.round(app.indicators.get(i).fee / 1024d)) + "Kb";
                        case 3:
                            return String.valueOf(Math.round(app.indicators.get(i).expense / 1024d)) + "Kb";
                    }
                    break;
                case '2':
                case '4':
                    // Counts use a different j order: 0 is the day sum, 1 the week sum and 2 the
                    // month sum, and there is no case 3.
                    switch (j) {
                        case 0:
                            return String.valueOf((int) Math.round(app.indicators.get(i).income));
                        case 1:
                            return String.valueOf((int) Math.round(app.indicators.get(i).expense));
                        case 2:
                            return String.valueOf((int) Math.round(app.indicators.get(i).fee));
                    }
                    break;
            }
        } catch (Exception ex) {
        }
        return "";
    }

    /**
     * Uses the default locale and time zone. It applies the same pattern as currentTimestamp, but
     * to a given epoch-millisecond value.
     */
    public static String formatDate(long time) {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(Long.valueOf(time));
    }

    /**
     * Builds an a_2 from DataService.salt, the package name and the device's ANDROID_ID, and
     * returns its a() result for i as text and str. updateRateState compares this result with the
     * answer column of tblog, so the outcome depends on all three inputs as well as on the
     * arguments.
     */
    public static String encodeValue(String str, int i) {
        return new a_2(DataService.salt, instance.getPackageName(), Settings.Secure.getString(instance.getContentResolver(), "android_id")).a(String.valueOf(i), str);
    }

    /**
     * Posts a ToastRunnable for the string resource, so the toast runs on the handler's thread
     * whatever thread calls this.
     */
    public static void postToast(int resId) {
        handler.post(new ToastRunnable(resId));
    }

    /**
     * The preferences come from the application context, so the same default preferences are used
     * whatever context shows the dialog. Each of the three buttons gets a listener holding those
     * preferences and the dialog.
     */
    public static void showRatingDialog(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(instance.getApplicationContext());
        final Dialog dialog = new Dialog(context);
        dialog.setTitle(R.string.txtRateCaption);
        dialog.setContentView(R.layout.rateaskdiag);
        ((Button) dialog.findViewById(R.id.bRate1)).setOnClickListener(new RateMarketClickListener(prefs, dialog));
        ((Button) dialog.findViewById(R.id.bRate2)).setOnClickListener(new RateLaterClickListener(prefs, dialog));
        ((Button) dialog.findViewById(R.id.bRate3)).setOnClickListener(new RateDismissClickListener(prefs, dialog));
        dialog.show();
    }

    /**
     * Changes the process default Locale and the resource configuration of the given context only.
     * Other contexts keep their resources until they are updated the same way, which is why
     * onCreate calls this before any string is loaded.
     */
    public static void setLocale(Context context, String languageCode) {
        Locale locale = new Locale(languageCode);
        Locale.setDefault(locale);
        Configuration configuration = new Configuration();
        configuration.locale = locale;
        context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
    }

    /**
     * Writes a timestamped line only when debugLogging is on and the writer exists. It flushes
     * after every line, so entries are written out without waiting for the writer to close.
     */
    public static void log(PrintWriter writer, String message) {
        if ((debugLogging) && (writer != null)) {
            writer.println(app.currentTimestamp() + " :" + message);
            writer.flush();
        }
    }

    /**
     * Clears and commits the named preferences, then deletes their XML file under sharedPrefsPath.
     * That path is set in start, so before start the delete targets "/" + name + ".xml".
     */
    public static void clearPreferences(String name) {
        SharedPreferences.Editor editor = instance.getApplicationContext().getSharedPreferences(name, 0).edit();
        editor.clear();
        editor.commit();
        new File(sharedPrefsPath.toString() + "/" + name + ".xml").delete();
    }

    /**
     * Sends one text variable as a broadcast. The variable name and text go into a nested bundle
     * under the extra keys that the action's receiver reads, with version code 1.
     * saveIndicatorPrefs calls this once for each exported value.
     */
    private static void sendZooperVariable(String variable, String text) {
        Intent intent = new Intent();
        intent.setAction("org.zooper.zw.action.TASKERVAR");
        Bundle bundle = new Bundle();
        bundle.putString("org.zooper.zw.tasker.var.extra.STRING_VAR", variable);
        bundle.putString("org.zooper.zw.tasker.var.extra.STRING_TEXT", text);
        bundle.putInt("org.zooper.zw.tasker.var.extra.INT_VERSION_CODE", 1);
        intent.putExtra("org.zooper.zw.tasker.var.extra.BUNDLE", bundle);
        instance.getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Refreshes the given set of indicator ids on each of the five widget sizes in a fixed order,
     * passing the same set to every widget class.
     */
    public static void updateAllWidgets(Set data) {
        USSDWidget1x1.updateWidgetsForPinds(instance.getApplicationContext(), data);
        USSDWidget2x1.updateForIndicators(instance.getApplicationContext(), data);
        USSDWidget3x1.updateWidgetsForIndicators(instance.getApplicationContext(), data);
        USSDWidget4x1.refreshByIndicators(instance.getApplicationContext(), data);
        USSDWidget4x2.refreshWidgetsByPindSet(instance.getApplicationContext(), data);
    }

    /**
     * Decides whether a number, and optionally a message text, passes the number list of one USSD
     * query. Mode 0 or a null number means no filtering and returns true. Mode 1 passes only
     * numbers found in the list, mode 2 only numbers not found, and any other mode keeps true. A
     * query error also returns true, the same as no filtering.
     */
    public static boolean checkNumber(int queryId, int listType, int mode, String number, String message) {
        boolean result = true;
        log(app.debugLog, "CheckNumber" + queryId + "," + listType + "," + mode + "," + number + "," + message);

        if ((mode == 0) || (number == null)) {
            return true;
        }
        // Doubling single quotes keeps the values valid inside the single-quoted SQL literals
        // built below; for example it's becomes it''s.
        number = number.replace("'", "''");
        if (message != null) {
            message = message.replace("'", "''");
        }

        try {
            // A row matches when the number starts with the stored Number, because the pattern is
            // Number followed by %: a stored "12345" matches "1234567". SQLite LIKE ignores ASCII
            // case and treats any % or _ inside stored numbers as wildcards.
            String sql = "select * from tbNumberList where q_id=" + queryId + " and type=" + listType + "\n and '" + number + "' like number||'%' \n";
            if (message != null)
                sql = sql + "and ('" + message + "' like '%'||msg||'%' or msg='')";
            Cursor cur = dataDb.rawQuery(sql, null);
            if (cur != null) {
                if (cur.moveToFirst()) {
                    if (debugLogging) {
                        log(app.debugLog, "tbNumberList");
                        String s = "";
                        for (int i = 0; i < cur.getColumnCount(); i++) {
                            s = s + cur.getColumnName(i) + ":" + cur.getString(i) + ";";
                        }
                        log(app.debugLog, s);
                    }
                    // mode 1: the number must be in the list, mode 2: it must not be
                    if (mode == 1) {
                        result = true;
                    }
                    if (mode == 2) {
                        result = false;
                    }
                } else {
                    // With no matching row, a whitelist (mode 1) rejects the number and a
                    // blacklist (mode 2) accepts it.
                    if (mode == 1) {
                        result = false;
                    }
                    if (mode == 2) {
                        result = true;
                    }
                }
                cur.close();
            }
        } catch (Exception e) {
            log(debugLog, "Error CheckNumber" + e.getMessage());
            return true;
        }
        return result;
    }

    /**
     * Returns the newest stored VALUE of an indicator from tbStat, ordered by Date, or 0.0 when
     * the indicator has no rows.
     */
    public static double getLastValue(int indicatorId) {
        double d = 0.0D;
        Cursor cursor = dataDb.rawQuery("select value from tbStat where param=" + indicatorId + " order by Date desc Limit 1", null);
        if ((cursor != null)
                && (cursor.moveToFirst())) {
            d = cursor.getDouble(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        return d;
    }

    /**
     * Returns the Answer text of one Answerlog row by its SQLite rowid, or "" when the row does
     * not exist.
     */
    public static String getAnswer(long rowId) {
        String str = "";
        Cursor cursor = dataDb.rawQuery("select Answer from Answerlog where rowid=" + String.valueOf(rowId), null);
        if ((cursor != null)
                && (cursor.moveToFirst())) {
            str = cursor.getString(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        return str;
    }

    /**
     * Copies the default preferences into the static fields. On the first run, or on some devices,
     * it first writes detected defaults back, so those defaults take effect in this same call.
     * detectRilSockets runs first because DataService.socketCount is checked below. start calls
     * detectSmsManagerType before this, and isMtk, which that method can set, decides some
     * first-run defaults. The body is one try with an empty catch, so a preference that fails to
     * parse as an integer stops loading there and leaves later fields at their earlier values.
     */
    public static void loadSettings() {

        DataService.detectRilSockets();
        log(appLog, "isMTK=" + isMtk);

        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(instance);

            // Below API 14 the theme preference is ignored and theme 1 is used.
            if (Build.VERSION.SDK_INT < 14) {
                theme = 1;
            } else {
                theme = Integer.parseInt(prefs.getString("pTheme", "1"));
            }

            foreground = prefs.getBoolean("pForeground", false);

            // From Android O on, background mode is kept only when the app is exempt from battery
            // optimizations. Otherwise foreground is forced on and the change is saved to
            // pForeground.
            if ((Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) && (!foreground) && (!FileUtils.isIgnoringBatteryOptimizations(instance))) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("pForeground", true);
                editor.commit();
                foreground = true;
            }

            foregroundBalance = prefs.getBoolean("pForegroundBalance", true);

            mainNotifPriority = Integer.parseInt(prefs.getString("pMainNotifPriority", "0"));

            // Stores the first-start time once; updateRateState later measures the first week from
            // it.
            if (!prefs.contains("d")) {
                prefs.edit().putLong("d", System.currentTimeMillis()).commit();
            }

            checkedState = prefs.getBoolean("checked", false);
            screenOffBlock = prefs.getBoolean("pbscreenoff", false);
            unlockDevice = prefs.getBoolean("pUnlock", false);
            lockScreen = prefs.getBoolean("pLockScreen", false);

            // pwiteTime is in seconds, so "20" gives 20000 ms. A non-numeric value throws and ends
            // loading here.
            waitTime = Integer.parseInt(prefs.getString("pwiteTime", "20")) * 1000;
            dualSimType = Integer.parseInt(prefs.getString("pDualSIMType", "-1"));
            ussdReader = prefs.getBoolean("pUSSDReader", false);
            changeSlot = prefs.getBoolean("pChangeSlot", false);
            switch3g = prefs.getBoolean("p3gswitch", false);
            prefs.getBoolean("pSetenforce", false);

            // Only the stored string "1" turns rilDualSimMode on; any other number leaves it off.
            rilDualSimMode = (Integer.parseInt(prefs.getString("prildualsimM", "0")) == 1);

            restartInternet = prefs.getBoolean("pRestartInet", false);
            restartAirplane = prefs.getBoolean("pRestartAiroplan", false);

            blockSms = prefs.getBoolean("pBlockSMS", false);

            // Detection runs only while the stored type is -1, and its result is saved, so it runs
            // once per install unless the preference is reset to -1.
            if (dualSimType == -1) {
                dualSimType = FileUtils.detectDualSimType();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("pDualSIMType", String.valueOf(dualSimType));
                editor.commit();
            }

            isOreo = Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O;

            // On Android O or later a type 5 is replaced by 8 and saved, so later reads see 8
            // directly.
            if ((isOreo) && (dualSimType == 5)) {
                dualSimType = 8;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("pDualSIMType", String.valueOf(dualSimType));
                editor.commit();
            }

            // Device-specific first-run defaults, applied only while pMode5Subtype has never been
            // stored. They are committed before mode5Subtype, waitBoot, restart and restartSimMode
            // are read below, so they apply at once. Each block commits separately, so a later
            // block can overwrite a key written by an earlier one.
            if (!prefs.contains("pMode5Subtype")) {
                // On devices with isMtk set, the subtype is 1 and the p3gswitch and pRestart
                // options are turned on.
                if (isMtk) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("pMode5Subtype", "1");
                    editor.putBoolean("p3gswitch", true);
                    editor.putBoolean("pRestart", true);
                    editor.commit();
                }

                // Specific models, matched by a substring of Build.MODEL, get their own subtype,
                // boot wait or SIM-restart settings.
                if (Build.MODEL.contains("HTC One dual sim")) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("pMode5Subtype", "1");
                    editor.putInt("pwiteboot", 45);
                    editor.commit();
                }

                if (Build.MODEL.contains("SM-G7102")) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("pRestartSim", true);
                    editor.putString("pRestartSimMode", (Build.VERSION.SDK_INT < 19) ? "0" : "1");
                    editor.commit();
                }

                if (Build.MODEL.contains("SM-G935F")) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("pMode5Subtype", "3");
                    editor.commit();
                }

                // The default SIM-restart mode depends on the API level: "0" below 19, "1" for 19
                // and 20, and "2" from 21. A model branch above that already wrote pRestartSimMode
                // keeps its value, because this block runs only when the key is absent.
                if (!prefs.contains("pRestartSimMode")) {
                    SharedPreferences.Editor editor = prefs.edit();

                    if (Build.VERSION.SDK_INT < 19) {
                        editor.putString("pRestartSimMode", "0");
                    } else if ((Build.VERSION.SDK_INT >= 19) && (Build.VERSION.SDK_INT < 21)) {
                        editor.putString("pRestartSimMode", "1");
                    } else {
                        editor.putString("pRestartSimMode", "2");
                    }

                    editor.commit();
                }
            }

            // For the brand checked here, on API 22 or later with at least one detected RIL
            // socket, pRestart defaults to true unless the user has already set it.
            if ((Build.BRAND.toUpperCase().contains("SAMSUNG")) && (Build.VERSION.SDK_INT >= 22) && (!prefs.contains("pRestart"))
                    && (DataService.socketCount > 0)) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("pRestart", true);
                editor.commit();
            }

            phoneType = Integer.parseInt(prefs.getString("pPhoneType", "0"));
            waitBoot = prefs.getInt("pwiteboot", 0);
            mode5Subtype = Integer.parseInt(prefs.getString("pMode5Subtype", "0"));

            restart = prefs.getBoolean("pRestart", false);

            // The text from FileUtils.readCpuInfo decides isScHardware below, which in turn
            // decides the USSD coding.
            String cpuInfo = FileUtils.readCpuInfo();

            if (debugLogging)
                log(appLog, "CPUInfo:" + cpuInfo);

            if (cpuInfo.contains("Hardware\t: sc")) {
                isScHardware = true;
            }

            // On that hardware, unless the brand is the one excluded here, pUssdcoding gets a
            // first default of "1".
            if ((isScHardware) && (!prefs.contains("pUssdcoding")) && (!Build.BRAND.toLowerCase().equals("samsung"))) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("pUssdcoding", "1");
                editor.commit();
            }

            // The final coding is decided here. The stored value applies only on sc hardware,
            // every other device gets 0, and the model matched below is forced to 1 regardless of
            // hardware or preference.
            ussdCoding = Integer.parseInt(prefs.getString("pUssdcoding", "0"));

            if (!isScHardware) {
                ussdCoding = 0;
            }

            if (Build.MODEL.contains("LG-P990")) {
                ussdCoding = 1;
            }

            // If the package lookup fails, appVersion keeps its previous value, which is null on
            // the first call. Null never equals the stored string, so that case is treated as a
            // version change too.
            String savedVersion = prefs.getString("version", "");
            try {
                appVersion = instance.getApplicationContext().getPackageManager().getPackageInfo(instance.getApplicationContext().getPackageName(), 0).versionName;
                log(appLog, "version=" + appVersion);
            } catch (android.content.pm.PackageManager.NameNotFoundException e) {

            }

            // On a version change, the storage path preference is reset to external storage plus
            // package name and versionChanged is set. The new version is saved, so this happens
            // once per update.
            if (!savedVersion.equals(appVersion)) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("version", appVersion);
                editor.putString("pPath", Environment.getExternalStorageDirectory() + "/" + instance.getApplicationContext().getPackageName());
                editor.commit();
                versionChanged = true;
            }

            // The default here is the same path that a version change writes, so storagePath is
            // empty only if the preference itself was set empty.
            storagePath = prefs.getString("pPath", Environment.getExternalStorageDirectory() + "/" + instance.getApplicationContext().getPackageName());
            smsMode = Integer.parseInt(prefs.getString("pSMSMode", "0"));
            language = prefs.getString("pLanguage", "");
            repeatCount = Integer.parseInt(prefs.getString("pRepeat_Count", "1"));
            showToast = prefs.getBoolean("pShowToast", true);

            journalClear = Integer.parseInt(prefs.getString("pJcleaer", "0"));
            journalOrder = Integer.parseInt(prefs.getString("pJOrder", "0"));

            showAnswers = prefs.getBoolean("pJShowAnswers", false);
            zooper = prefs.getBoolean("pZooper", false);

            inputQuery = prefs.getBoolean("pInputQuery", false);
            contentProvider = prefs.getBoolean("pContentProvider", false);
            mute = prefs.getBoolean("pMute", false);
            muteSms = prefs.getBoolean("pMuteSMS", false);
            mute = prefs.getBoolean("pMute", false);
            callCorrect = prefs.getBoolean("pjcallcorrect", false);
            smsCorrect = prefs.getBoolean("pjsmscorrect", false);
            smsc = prefs.getString("pSMSC", "");
            restartSim = prefs.getBoolean("pRestartSim", false);

            // This is read after the first-run block, which may have just written it.
            restartSimMode = Integer.parseInt(prefs.getString("pRestartSimMode", "0"));

            checkSerial = prefs.getBoolean("pCheckSN", false);
            // With more than one RIL socket the serial-number check is always off, whatever the
            // preference says.
            if (DataService.socketCount > 1) {
                checkSerial = false;
            }

            integration = prefs.getBoolean("pIntegration", false);
            // The defaults "SIM1" and "SIM2" apply until initSimNames has stored names;
            // initSimNames runs only for a key that is still missing.
            sim0Name = prefs.getString("psim0", "SIM1");
            sim1Name = prefs.getString("psim1", "SIM2");

            initSimNames();

            // x86Support needs both an x86 ABI and the udw_x86_support.zip file in the app's files
            // directory.
            if ((Build.CPU_ABI.contains("x86")) && (new File(instance.getApplicationContext().getFilesDir() + "/udw_x86_support.zip").exists()))
                x86Support = true;

            lockJob = prefs.getBoolean("pLockJob", false);
            closeWindow = prefs.getString("pCloseWindow", "");
            backgroundColor = prefs.getInt("pBackroundStatColor", 0xFF000000);
            fontColor = prefs.getInt("pFontStatColor", 0xFFFFFFFF);

            showJournal = prefs.getBoolean("pShowJournal", false);
            lastChangerForDay = prefs.getBoolean("pLastChangerForDay", false);
            useAlarmClock = prefs.getBoolean("pClockScheduler", false);
            rateEnabled = prefs.getBoolean("pnrate", false);

            // pdrate is set to the current time once, then read into dateRate on every load.
            if (!prefs.contains("pdrate")) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong("pdrate", System.currentTimeMillis());
                editor.commit();
            }

            dateRate = prefs.getLong("pdrate", 0);
            muteDuration = prefs.getInt("pMuteDuration", 1);

            checkUpdate = prefs.getBoolean("pCheckUpdate", true);
        } catch (Exception ex) {
        }
    }

    /**
     * Produces the same output as log: a timestamped, flushed line, written only with debugLogging
     * on and a writer present.
     */
    public static void logTimed(PrintWriter writer, String message) {
        if ((debugLogging) && (writer != null)) {
            writer.println(app.currentTimestamp() + " :" + message);
            writer.flush();
        }
    }

    /**
     * Returns the newest TVALUE text of an indicator. A missing row and a NULL text both give "".
     */
    public static String getLastTextValue(int indicatorId) {
        String str = "";
        Cursor cursor = dataDb.rawQuery("select TVALUE from tbStat where param=" + indicatorId + " order by Date desc Limit 1", null);
        if ((cursor != null)
                && (cursor.moveToFirst())) {
            str = cursor.getString(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        if (str == null) {
            return "";
        }
        return str;
    }

    /**
     * Rebuilds every entry of indicators. One grouped query over vStat fills the indicators that
     * have readings, and tbIndicator adds empty records for those without any. The built-in ids
     * are then reset and refilled from the call, SMS, MMS and internet tables. Finally it
     * broadcasts UPDATE_DATA with ind_id -1, and with zooper set it exports every indicator.
     */
    public static void refreshIndicators() {
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        cal.get(Calendar.DAY_OF_WEEK);
        cal.set(year, month, day, 0, 0, 0);
        // Setting DAY_OF_WEEK to getFirstDayOfWeek moves to the start of the current week. On a
        // Wednesday with Monday as the first day this gives Monday 00:00, and the week ends seven
        // days later.
        cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
        long weekBegin = cal.getTimeInMillis();
        cal.add(Calendar.DATE, 7);
        long weekEnd = cal.getTimeInMillis();
        // The month window runs from the 1st to the 1st of next month. Indicators with their own
        // start day are corrected afterwards by updateMonthValues.
        cal.set(year, month, 1, 0, 0, 0);
        long monthBegin = cal.getTimeInMillis();
        cal.add(Calendar.MONTH, 1);
        long monthEnd = cal.getTimeInMillis();
        cal.set(year, month, day, 0, 0, 0);
        long dayBegin = cal.getTimeInMillis();
        cal.add(Calendar.DATE, 1);
        long dayEnd = cal.getTimeInMillis();
        String query;
        // Without lastChangerForDay, the delta and LastValue columns hold the newest change ever
        // recorded. With it, they are limited to today's rows and fall back to 0 through ifnull
        // when nothing changed today.
        if (!lastChangerForDay) {
            query = "select param ,(select value from vStat where param=a.param order by Date desc Limit 1)as value,(select tvalue from vStat where param=a.param order by Date desc Limit 1)as tvalue,max(Date) as date,max(case when delta<>0 then Date else 0 end) as date1,(select delta from vStat where param=a.param order by Date desc Limit 1)as delta,(select delta from vStat where param=a.param  and delta<>0 order by Date desc Limit 1)as LastValue,(select delta from vStat where param=a.param  and delta<0 order by Date desc Limit 1)as LastValue_n,(select delta from vStat where param=a.param  and delta>0 order by Date desc Limit 1)as LastValue_p";
        } else {
            query = "select param ,(select value from vStat where param=a.param order by Date desc Limit 1)as value,(select tvalue from vStat where param=a.param order by Date desc Limit 1)as tvalue,max(Date) as date,max(case when delta<>0 then Date else 0 end) as date1,ifnull((select delta from vStat where param=a.param  and Date>=" + dayBegin + " and Date<" + dayEnd + " order by Date desc Limit 1),0) as delta,ifnull((select delta from vStat where param=a.param  and delta<>0 and Date>=" + dayBegin + " and Date<" + dayEnd + " order by Date desc Limit 1),0) as LastValue,ifnull((select delta from vStat where param=a.param  and delta<0  and Date>=" + dayBegin + " and Date<" + dayEnd + " order by Date desc Limit 1),0) as LastValue_n,ifnull((select delta from vStat where param=a.param  and delta>0  and Date>=" + dayBegin + " and Date<" + dayEnd + " order by Date desc Limit 1),0) as LastValue_p";
        }
        // Adds day, week and month sums of delta, then the same sums over negative deltas only
        // (_n) and positive deltas only (_p), giving one result row per param.
        String str = query + ",sum(case when Date>=" + dayBegin + " and Date<" + dayEnd + "  then delta else 0 end) as DayValue,sum(case when Date>=" + weekBegin + " and Date<" + weekEnd + " then delta else 0 end) as WeekValue,sum(case when Date>=" + monthBegin + " and Date<" + monthEnd + " then delta else 0 end) as MonthValue,sum(case when Date>=" + dayBegin + " and Date<" + dayEnd + " and delta<0 then delta else 0 end) as DayValue_n,sum(case when Date>=" + weekBegin + " and Date<" + weekEnd + " and delta<0 then delta else 0 end) as WeekValue_n,sum(case when Date>=" + monthBegin + " and Date<" + monthEnd + " and delta<0 then delta else 0 end) as MonthValue_n,sum(case when Date>=" + dayBegin + " and Date<" + dayEnd + " and delta>0 then delta else 0 end) as DayValue_p,sum(case when Date>=" + weekBegin + " and Date<" + weekEnd + " and delta>0 then delta else 0 end) as WeekValue_p,sum(case when Date>=" + monthBegin + " and Date<" + monthEnd + " and delta>0 then delta else 0 end) as MonthValue_p from vStat as a group by param";
        Cursor statCursor = dataDb.rawQuery(str, null);
        if ((statCursor != null)
                && (statCursor.moveToFirst())) {
            do {
                int found = 0;
                // Updates the matching record in place with this mapping: value to openingBalance,
                // tvalue to label, delta to closingBalance, DayValue to income, WeekValue to
                // expense, MonthValue to fee, LastValue to balanceDelta, LastValue_n to limit and
                // LastValue_p to rate. The _n sums go to minBalance, maxBalance and
                // averageBalance, the _p sums to totalSpent, totalCharged and totalReceived, date
                // to startTime and date1 to endTime. formatIndicator and saveIndicatorPrefs read
                // the fields by this mapping.
                for (int n = 0; ; n++) {
                    if (n >= indicators.size()) {
                        break;
                    }
                    if (indicators.get(n).id == statCursor.getInt(0)) {
                        found = 1;
                        indicators.get(n).openingBalance = statCursor.getDouble(statCursor.getColumnIndex("value"));
                        indicators.get(n).label = statCursor.getString(statCursor.getColumnIndex("tvalue"));
                        indicators.get(n).closingBalance = statCursor.getDouble(statCursor.getColumnIndex("delta"));
                        indicators.get(n).income = statCursor.getDouble(statCursor.getColumnIndex("DayValue"));
                        indicators.get(n).expense = statCursor.getDouble(statCursor.getColumnIndex("WeekValue"));
                        indicators.get(n).fee = statCursor.getDouble(statCursor.getColumnIndex("MonthValue"));
                        indicators.get(n).balanceDelta = statCursor.getDouble(statCursor.getColumnIndex("LastValue"));
                        indicators.get(n).limit = statCursor.getDouble(statCursor.getColumnIndex("LastValue_n"));
                        indicators.get(n).rate = statCursor.getDouble(statCursor.getColumnIndex("LastValue_p"));
                        indicators.get(n).minBalance = statCursor.getDouble(statCursor.getColumnIndex("DayValue_n"));
                        indicators.get(n).maxBalance = statCursor.getDouble(statCursor.getColumnIndex("WeekValue_n"));
                        indicators.get(n).averageBalance = statCursor.getDouble(statCursor.getColumnIndex("MonthValue_n"));
                        indicators.get(n).totalSpent = statCursor.getDouble(statCursor.getColumnIndex("DayValue_p"));
                        indicators.get(n).totalCharged = statCursor.getDouble(statCursor.getColumnIndex("WeekValue_p"));
                        indicators.get(n).totalReceived = statCursor.getDouble(statCursor.getColumnIndex("MonthValue_p"));
                        indicators.get(n).startTime = statCursor.getLong(statCursor.getColumnIndex("date"));
                        indicators.get(n).endTime = statCursor.getLong(statCursor.getColumnIndex("date1"));
                        // The month sums above use calendar months. When the indicator's
                        // pStartMonth is not "1", updateMonthValues replaces them with sums that
                        // begin on that day.
                        if (Integer.parseInt(instance.getApplicationContext().getSharedPreferences("ind_" + statCursor.getInt(0), 0).getString("pStartMonth", "1")) != 1)
                            updateMonthValues(statCursor.getInt(0));
                        break;
                    }
                }
                if (found == 0) {
                    // No record exists yet for this param, so a new StatRecord is built from the
                    // same columns.
                    indicators.add(new StatRecord(statCursor.getInt(0), statCursor.getDouble(statCursor.getColumnIndex("value")), statCursor.getDouble(statCursor.getColumnIndex("DayValue")), statCursor.getDouble(statCursor.getColumnIndex("WeekValue")), statCursor.getDouble(statCursor.getColumnIndex("MonthValue")), statCursor.getDouble(statCursor.getColumnIndex("DayValue_n")), statCursor.getDouble(statCursor.getColumnIndex("WeekValue_n")), statCursor.getDouble(statCursor.getColumnIndex("MonthValue_n")), statCursor.getDouble(statCursor.getColumnIndex("DayValue_p")), statCursor.getDouble(statCursor.getColumnIndex("WeekValue_p")), statCursor.getDouble(statCursor.getColumnIndex("MonthValue_p")), statCursor.getDouble(statCursor.getColumnIndex("LastValue")), statCursor.getDouble(statCursor.getColumnIndex("LastValue_n")), statCursor.getDouble(statCursor.getColumnIndex("LastValue_p")), statCursor.getLong(statCursor.getColumnIndex("date")), statCursor.getLong(statCursor.getColumnIndex("date1")), statCursor.getDouble(statCursor.getColumnIndex("delta")),
                            statCursor.getString(statCursor.getColumnIndex("tvalue"))));
                    if (Integer.parseInt(instance.getApplicationContext().getSharedPreferences("ind_" + statCursor.getInt(0), 0).getString("pStartMonth", "1")) != 1)
                        updateMonthValues(statCursor.getInt(0));
                }
            } while (statCursor.moveToNext());
        }
        if (statCursor != null) {
            statCursor.close();
        }
        // Indicators defined in tbIndicator but without any stat rows get an empty record, so
        // every defined indicator has an entry.
        Cursor indCursor = dataDb.rawQuery("select ind_id from tbIndicator ", null);
        if ((indCursor != null) && (indCursor.moveToFirst())) {
            do {
                int found = 0;
                for (int n = 0; ; n++) {
                    if (n >= indicators.size()) {
                        break;
                    }
                    if (indicators.get(n).id == indCursor.getInt(0)) {
                        found = 1;
                        break;
                    }
                }
                if (found == 0)
                    indicators.add(new StatRecord(indCursor.getInt(0)));
            } while (indCursor.moveToNext());
        }
        if (indCursor != null) {
            indCursor.close();
        }
        // Built-in ids are reset to zero, or created, before updateCallSmsStats(0) refills them.
        // An id with no log rows in the period therefore shows zeros rather than old values.
        ensureIndicator(-111);
        ensureIndicator(-112);
        ensureIndicator(-211);
        ensureIndicator(-212);
        ensureIndicator(-121);
        ensureIndicator(-122);
        ensureIndicator(-221);
        ensureIndicator(-222);
        ensureIndicator(-130);
        ensureIndicator(-230);
        updateCallSmsStats(0);
        // ind_id -1 tells receivers that all indicators changed, unlike the single-id updates.
        Intent onDataUpdIntent = new Intent("com.welrifen.ussd.UPDATE_DATA");
        onDataUpdIntent.putExtra("ind_id", -1);
        instance.getApplicationContext().sendBroadcast(onDataUpdIntent);
        if (zooper)
            for (int n = 0; n < indicators.size(); n++)
                saveIndicatorPrefs(indicators.get(n).id);
    }

    /**
     * Refreshes the widgets that show one indicator id, across all five widget sizes.
     */
    public static void updateWidgets(int indicatorId) {
        USSDWidget1x1.updateWidgetsForPind(instance.getApplicationContext(), indicatorId);
        USSDWidget2x1.updateForIndicator(instance.getApplicationContext(), indicatorId);
        USSDWidget3x1.updateWidgetsForIndicator(instance.getApplicationContext(), indicatorId);
        USSDWidget4x1.refreshByIndicator(instance.getApplicationContext(), indicatorId);
        USSDWidget4x2.refreshWidgetsByPindId(instance.getApplicationContext(), indicatorId);
    }

    /**
     * Refreshes every widget instance of all five sizes, whatever indicator it shows.
     */
    public static void updateAllWidgetsDefault() {
        USSDWidget1x1.updateAllWidgets(instance.getApplicationContext());
        USSDWidget2x1.updateAll(instance.getApplicationContext());
        USSDWidget3x1.updateAllWidgets(instance.getApplicationContext());
        USSDWidget4x1.refreshAll(instance.getApplicationContext());
        USSDWidget4x2.refreshAllWidgets(instance.getApplicationContext());
    }

    /**
     * Recomputes one indicator from vStat, then checks its tbNotify rules against the new reading
     * and posts a notification for each rule that fires. It computes the same columns as
     * refreshIndicators, but its month window starts on the indicator's pStartMonth day, so
     * updateMonthValues is not needed afterwards.
     */
    public static void updateIndicator(int indicatorId) {
        SharedPreferences prefs = instance.getApplicationContext().getSharedPreferences("ind_" + indicatorId, 0);
        double value = 0.0;
        double delta = 0.0;
        String tvalue = null;
        long date = 0, date1 = 0;
        NumberFormat numberFormat = NumberFormat.getNumberInstance();
        numberFormat.setMinimumFractionDigits(2);
        numberFormat.setMaximumFractionDigits(2);

        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
        cal.get(Calendar.DAY_OF_WEEK);
        cal.set(year, month, dayOfMonth, 0, 0, 0);
        cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
        long wBeginTime = cal.getTimeInMillis();
        cal.add(Calendar.DATE, 7);
        long wEndTime = cal.getTimeInMillis();
        int startDay = 1;
        try {
            startDay = Integer.parseInt(prefs.getString("pStartMonth", "1"));
        } catch (Exception e1) {
        }
        // The month starts on the pStartMonth day. With day 25, on the 10th the 25th of this month
        // is still ahead, so the window moves back to run from the 25th of last month to the 25th
        // of this month; on the 27th it starts on this month's 25th. A day past the month's end
        // rolls over through the lenient Calendar: 31 in a 30-day month gives the 1st of next
        // month, which then steps back one month. A non-numeric pStartMonth keeps 1.
        cal.set(year, month, startDay, 0, 0, 0);
        if (cal.getTimeInMillis() > System.currentTimeMillis()) {
            cal.add(Calendar.MONTH, -1);
        }
        long mBeginTime = cal.getTimeInMillis();
        cal.add(Calendar.MONTH, 1);
        long mEndTime = cal.getTimeInMillis();

        cal.set(year, month, dayOfMonth, 0, 0, 0);
        long beginTime = cal.getTimeInMillis();
        cal.add(Calendar.DATE, 1);
        long endTime = cal.getTimeInMillis();
        // date is the Date of the newest row, while date1 is the newest Date with a nonzero delta;
        // type 6 rules compare the two. The LastValue_n and LastValue_p subqueries refer to
        // a.param, which the outer where clause limits to this indicator.
        String query = "select " + indicatorId + " as param ,(select value from vStat where param=" + indicatorId + " order by Date desc Limit 1)as value" +
                ",(select tvalue from vStat where param=" + indicatorId + " order by Date desc Limit 1)as tvalue" +
                ",(select Date from vStat where param=" + indicatorId + " order by Date desc Limit 1)as date" +
                ",max(case when delta<>0 then Date else 0 end) as date1";
        if (!lastChangerForDay) {
            query += ",(select delta from vStat where param=" + indicatorId + " order by Date desc Limit 1)as delta" +
                    ",(select delta from vStat where param=a.param  and delta<0 order by Date desc Limit 1)as LastValue_n" +
                    ",(select delta from vStat where param=a.param  and delta>0 order by Date desc Limit 1)as LastValue_p" +
                    ",(select delta from vStat where param=" + indicatorId + " and delta<>0 order by Date desc Limit 1)as LastValue";
        } else {
            query += ",ifnull((select delta from vStat where param=" + indicatorId + " and Date>=" + beginTime + " and Date<" + endTime + " order by Date desc Limit 1),0)as delta" +
                    ",ifnull((select delta from vStat where param=a.param  and delta<0 and Date>=" + beginTime + " and Date<" + endTime + " order by Date desc Limit 1),0) as LastValue_n" +
                    ",ifnull((select delta from vStat where param=a.param  and delta>0 and Date>=" + beginTime + " and Date<" + endTime + " order by Date desc Limit 1),0) as LastValue_p" +
                    ",ifnull((select delta from vStat where param=" + indicatorId + " and delta<>0 and Date>=" + beginTime + " and Date<" + endTime + " order by Date desc Limit 1),0) as LastValue";
        }
        query += ",sum(case when Date>=" + beginTime + " and Date<" + endTime + "  then delta else 0 end) as DayValue";
        query += ",sum(case when Date>=" + wBeginTime + " and Date<" + wEndTime + " then delta else 0 end) as WeekValue";
        query += ",sum(case when Date>=" + mBeginTime + " and Date<" + mEndTime + " then delta else 0 end) as MonthValue";
        query += ",sum(case when Date>=" + beginTime + " and Date<" + endTime + " and delta<0 then delta else 0 end) as DayValue_n";
        query += ",sum(case when Date>=" + wBeginTime + " and Date<" + wEndTime + " and delta<0 then delta else 0 end) as WeekValue_n";
        query += ",sum(case when Date>=" + mBeginTime + " and Date<" + mEndTime + " and delta<0 then delta else 0 end) as MonthValue_n";
        query += ",sum(case when Date>=" + beginTime + " and Date<" + endTime + " and delta>0 then delta else 0 end) as DayValue_p";
        query += ",sum(case when Date>=" + wBeginTime + " and Date<" + wEndTime + " and delta>0 then delta else 0 end) as WeekValue_p";
        query += ",sum(case when Date>=" + mBeginTime + " and Date<" + mEndTime + " and delta>0 then delta else 0 end) as MonthValue_p from vStat as a where param=" + indicatorId + " group by param";
        boolean result = false;
        // An existing record is zeroed first, so its fields stay 0 if the query returns no row. A
        // missing record is added so the loop below can find it.
        for (int i = 0; i < indicators.size(); i++) {
            if (indicators.get(i).id == indicatorId) {
                result = true;
                app.indicators.get(i).openingBalance = 0;
                app.indicators.get(i).closingBalance = 0;
                app.indicators.get(i).income = 0;
                app.indicators.get(i).expense = 0;
                app.indicators.get(i).fee = 0;
                app.indicators.get(i).minBalance = 0;
                app.indicators.get(i).maxBalance = 0;
                app.indicators.get(i).averageBalance = 0;
                app.indicators.get(i).totalSpent = 0;
                app.indicators.get(i).totalCharged = 0;
                app.indicators.get(i).totalReceived = 0;
                app.indicators.get(i).balanceDelta = 0;
                app.indicators.get(i).limit = 0;
                app.indicators.get(i).rate = 0;
                app.indicators.get(i).startTime = 0;
                app.indicators.get(i).endTime = 0;
                app.indicators.get(i).label = "";
                break;
            }
        }
        if (!result)
            indicators.add(new StatRecord(indicatorId));
        // With the where clause and group by, the query returns at most one row, for this
        // indicator.
        Cursor cur = dataDb.rawQuery(query, null);
        if (cur != null) {
            if (cur.moveToFirst()) {
                do {
                    for (int i = 0; i < indicators.size(); i++) {
                        if (indicators.get(i).id == cur.getInt(0)) {
                            indicators.get(i).openingBalance = cur.getDouble(cur.getColumnIndex("value"));
                            indicators.get(i).label = cur.getString(cur.getColumnIndex("tvalue"));

                            // value, delta, tvalue, date and date1 are kept in locals because the
                            // notification rules below test them after this cursor is closed.
                            value = cur.getDouble(cur.getColumnIndex("value"));
                            delta = cur.getDouble(cur.getColumnIndex("delta"));
                            tvalue = cur.getString(cur.getColumnIndex("tvalue"));

                            app.indicators.get(i).closingBalance = delta;
                            app.indicators.get(i).income = cur.getDouble(cur.getColumnIndex("DayValue"));
                            app.indicators.get(i).expense = cur.getDouble(cur.getColumnIndex("WeekValue"));
                            app.indicators.get(i).fee = cur.getDouble(cur.getColumnIndex("MonthValue"));
                            app.indicators.get(i).minBalance = cur.getDouble(cur.getColumnIndex("DayValue_n"));
                            app.indicators.get(i).maxBalance = cur.getDouble(cur.getColumnIndex("WeekValue_n"));
                            app.indicators.get(i).averageBalance = cur.getDouble(cur.getColumnIndex("MonthValue_n"));
                            app.indicators.get(i).totalSpent = cur.getDouble(cur.getColumnIndex("DayValue_p"));
                            app.indicators.get(i).totalCharged = cur.getDouble(cur.getColumnIndex("WeekValue_p"));
                            app.indicators.get(i).totalReceived = cur.getDouble(cur.getColumnIndex("MonthValue_p"));
                            app.indicators.get(i).balanceDelta = cur.getDouble(cur.getColumnIndex("LastValue"));
                            app.indicators.get(i).limit = cur.getDouble(cur.getColumnIndex("LastValue_n"));
                            app.indicators.get(i).rate = cur.getDouble(cur.getColumnIndex("LastValue_p"));

                            date = cur.getLong(cur.getColumnIndex("date"));
                            date1 = cur.getLong(cur.getColumnIndex("date1"));
                            app.indicators.get(i).startTime = date;
                            app.indicators.get(i).endTime = cur.getLong(cur.getColumnIndex("date1"));
                            // values dated in the future are dropped
                            if (date > System.currentTimeMillis()) {
                                // When this indicator's newest reading is dated in the future,
                                // every tbStat row dated after now is removed, for all indicators.
                                // The record above still holds the values read before the delete.
                                dataDb.execSQL("delete from tbStat where date>" + System.currentTimeMillis());
                            }
                            break;
                        }
                    }
                } while (cur.moveToNext());
            }
        }
        if (cur != null)
            cur.close();

        if (zooper)
            saveIndicatorPrefs(indicatorId);

        // With pText the indicator is treated as text: notifications show tvalue, and type 0 also
        // fires when the text changed.
        boolean bShowText = prefs.getBoolean("pText", false);
        // Rules are checked in n_id order, and several may fire for the same update, each posting
        // its own notification.
        Cursor cursor = dataDb.rawQuery("select * from tbNotify where ind_id=" + indicatorId + " order by n_id", null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    int type = cursor.getInt(cursor.getColumnIndex("type"));
                    int notifyId = cursor.getInt(cursor.getColumnIndex("n_id"));
                    double condV = cursor.getDouble(cursor.getColumnIndex("value"));
                    String _tvalue = null;
                    // The previous text is the newest tvalue strictly before the current reading's
                    // date. It stays null when there is none or the query fails, and then the
                    // text-change trigger cannot fire.
                    if (bShowText) {
                        try {
                            Cursor cur1 = dataDb.rawQuery("select tvalue from vStat where param=" + indicatorId + " and Date<" + date + " order by Date desc Limit 1", null);
                            if (cur1 != null) {
                                if (cur1.moveToFirst())
                                    _tvalue = cur1.getString(0);
                                cur1.close();
                            }
                        } catch (Exception ex) {
                        }
                    }
                    // Trigger types: 0 any change, 1 a decrease, 2 an increase, 3 crossing below
                    // condV, 4 crossing above it, 5 exact equality, 6 no change for more than
                    // condV days. For type 3 with condV 100, a value of 95 with delta -10 means a
                    // previous value of 105, so it fires. A next reading of 90 with delta -5 has
                    // previous value 95 and does not fire again. Type 6 with condV 3 needs date -
                    // date1 above 259200000 ms; Math.round returns a long, so the product cannot
                    // overflow an int.
                    if ((type == 0 && delta != 0) ||
                            (type == 0 && bShowText && _tvalue != null && tvalue != null && !tvalue.equals(_tvalue)) ||
                            (type == 1
                                    && delta < 0)
                            || (type == 2
                            && delta > 0)
                            || (type == 3 && value < condV && value - delta >= condV) ||
                            (type == 4
                                    && value > condV && value - delta <= condV) ||
                            (type == 5
                                    && value == condV) ||
                            (type == 6 && date1 != 0 && date - date1 > Math.round(condV) * 24 * 60 * 60 * 1000
                            )
                    ) {
                        // cTitle is the entry of R.array.types at the trigger type, so that array
                        // needs an entry for every type stored in tbNotify. Threshold types 3 to 5
                        // append condV with two decimals, and type 6 appends the rounded day
                        // count.
                        String dtext = "";
                        boolean bShowDate = prefs.getBoolean("pDate", false);
                        String cTitle = instance.getApplicationContext().getResources().getStringArray(R.array.types)[type];
                        String vText = "";

                        String indName = getIndicatorName(indicatorId);
                        if (type == 3 || type == 4 || type == 5)
                            vText = " " + numberFormat.format(condV);
                        if (type == 6)
                            vText = " " + Math.round(condV);

                        // The signed change, such as "(+12.50)" for a delta of 12.5, is shown only
                        // when the indicator displays neither date nor text. A zero delta adds
                        // nothing.
                        if (!bShowDate && !bShowText) {
                            if (delta > 0)
                                dtext = "(+" + numberFormat.format(delta) + ")";
                            else if (delta < 0)
                                dtext = "(" + numberFormat.format(delta) + ")";
                        }
                        String cTitle1 = "";
                        if (!bShowText)
                            cTitle1 = indName + ": " + numberFormat.format(value) + dtext;
                        else
                            cTitle1 = indName + ": " + tvalue + dtext;
                        String cText = cTitle + vText;
                        PendingIntent contentIntent;
                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app.instance);
                        // With pnotifShowStat the notification opens StatActivity for this
                        // indicator. Using notifyIdCounter as the request code gives each
                        // notification its own PendingIntent, because PendingIntents that differ
                        // only in extras count as the same one. Otherwise an empty intent is used
                        // with request code 0.
                        if (pref.getBoolean("pnotifShowStat", false)) {
                            Intent onDataUpdIntent = new Intent(app.instance.getApplicationContext(), StatActivity.class);
                            onDataUpdIntent.putExtra("ind_id", indicatorId);
                            contentIntent = PendingIntent.getActivity(app.instance.getApplicationContext(), notifyIdCounter, onDataUpdIntent, 0);
                        } else {
                            Intent emptyIntent = new Intent();
                            contentIntent = PendingIntent.getActivity(app.instance.getApplicationContext(), 0, emptyIntent, 0);
                        }

                        Notification notification;

                        // Below API 21 the legacy constructor is used and setLatestEventInfo is
                        // looked up by reflection, so the call compiles even where that method is
                        // absent. Any failure is ignored, and the content text is then not set.
                        if (Build.VERSION.SDK_INT < 21) {
                            notification = new Notification(R.drawable.ic_notific2, cTitle1, System.currentTimeMillis());
                            try {
                                Method m = notification.getClass().getMethod("setLatestEventInfo", Context.class, CharSequence.class, CharSequence.class, PendingIntent.class);
                                m.invoke(notification, app.instance.getApplicationContext(), cTitle1, cText, contentIntent);
                            } catch (Exception ignored) {
                            }
                        } else {
                            // Each tbNotify rule gets its own channel, named after the indicator,
                            // so sound, vibration and lights can differ per rule. On Android O or
                            // later, a channel that already exists keeps the settings it was first
                            // created with, so later changes to these options do not reach it.
                            String CHANNEL_ID = instance.getPackageName() + ".notify" + notifyId;
                            String channelName = instance.getApplicationContext().getString(R.string.txtnotification) + " " + indName;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                                if (pref.getBoolean("pnotifVibra", false)) {
                                    mChannel.enableVibration(true);
                                }
                                if (pref.getBoolean("pnotifind_light", false)) {
                                    mChannel.enableLights(true);
                                }
                                // bSound and Sound come from the tbNotify row, with Sound holding
                                // a URI string. Without sound, the channel is silenced with
                                // setSound(null, null).
                                if (cursor.getInt(cursor.getColumnIndex("bSound")) != 0) {
                                    mChannel.setSound(Uri.parse(cursor.getString(cursor.getColumnIndex("Sound"))), new AudioAttributes.Builder()
                                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                            .build());
                                } else {
                                    mChannel.setSound(null, null);
                                }
                                NotificationManager mNotificationManager = (NotificationManager) instance.getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
                                mNotificationManager.createNotificationChannel(mChannel);
                            }
                            Notification.Builder noteBuilder = new Notification.Builder(instance.getApplicationContext())
                                    .setContentTitle(cTitle1)
                                    .setContentText(cText)
                                    .setTicker(cTitle1)
                                    .setSmallIcon(R.drawable.ic_notific3)
                                    .setContentIntent(contentIntent)
                                    .setWhen(System.currentTimeMillis());
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                noteBuilder.setChannelId(CHANNEL_ID);
                            }
                            notification = noteBuilder.build();

                        }
                        // Auto-cancel removes the notification when the user taps it. The
                        // defaults, flags and sound set below apply on API levels before O; from O
                        // on, the channel settings decide.
                        notification.flags |= Notification.FLAG_AUTO_CANCEL;

                        if (pref.getBoolean("pnotifVibra", false)) {
                            notification.defaults |= Notification.DEFAULT_VIBRATE;
                        }

                        if (pref.getBoolean("pnotifind_light", false)) {
                            notification.defaults |= Notification.DEFAULT_LIGHTS;
                            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                        }

                        if (cursor.getInt(cursor.getColumnIndex("bSound")) != 0) {
                            notification.sound = Uri.parse(cursor.getString(cursor.getColumnIndex("Sound")));
                        }

                        // The notification is posted under the current counter, which is then
                        // advanced, so the record stores counter - 1, the id just used.
                        notificationManager.notify(notifyIdCounter, notification);
                        notifyIdCounter++;
                        NotifyRecord notifyRecord = new NotifyRecord();
                        notifyRecord.notifyId = notifyIdCounter - 1;
                        notifyRecord.type = type;
                        notifyRecord.indicatorId = indicatorId;
                        notifyRecords.add(notifyRecord);
                    }
                } while (cursor.moveToNext());
            }
        }
        if (cursor != null)
            cursor.close();
    }

    /**
     * Sets rateDue and rateTime from the newest tblog row with type 0 or 1 and r 256 or 561. The
     * row counts only when its answer equals encodeValue(date as text, r). In that case rateDue is
     * true exactly for r 561, and rateTime is the row's date for r 256 with a past date, otherwise
     * 0. A row that does not match only clears rateTime. Without a row, rateDue comes from
     * FileUtils.isRestrictedMode on Android O or later, and, when useSystemSmsProvider is set,
     * from comparing FileUtils.getSignatureHash with a fixed string.
     */
    public static void updateRateState() {
        Cursor cursor = dataDb.rawQuery("select date, r, answer from tblog where type in(0,1) and r in(256,561) order by date desc Limit 1", null);

        if ((cursor != null) && (cursor.moveToFirst())) {
            long date = cursor.getLong(0);
            int r = cursor.getInt(1);

            String answer = cursor.getString(2);
            String res = encodeValue(String.valueOf(date), r);
            // Logs the row's r, its date and whether it matched; the line is written only with
            // debugLogging on.
            log(debugLog, "RL:" + r + "," + formatDate(date) + "," + answer.equals(res));

            if (answer.equals(res)) {
                if (r != 561) {
                    rateDue = false;
                } else {
                    if (r == 561) {
                        rateDue = true;
                    }
                }
                if ((r == 256) && (date < System.currentTimeMillis())) {
                    rateTime = date;
                } else {
                    rateTime = 0;
                }
            } else {
                rateTime = 0;
            }
        } else {
            // With no row, rateDue is set only on Android O or later in restricted mode. When it
            // is not due and not restricted, rateTime starts at now.
            if ((Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) && (FileUtils.isRestrictedMode())) {
                rateDue = true;
            } else {
                rateDue = false;
            }

            if ((!rateDue) && (!FileUtils.isRestrictedMode())) {
                rateTime = System.currentTimeMillis();
            }

            boolean checkapk = useSystemSmsProvider;

            if (checkapk) {
                if (FileUtils.getSignatureHash(instance.getApplicationContext()).equals("a77eef990f51bf6b67cfe9893d02b45f")) {
                    rateDue = false;
                } else {
                    rateDue = true;
                }
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        // rateShown and rateTimeSaved keep the result from before the first-week check below,
        // which can still clear rateDue.
        rateShown = rateDue;
        rateTimeSaved = rateTime;
        if (rateDue) {
            SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(instance);
            // not within the first week after the first start
            if (Math.abs(System.currentTimeMillis() - sharedpreferences.getLong("d", 0)) < 86400000 * 7) {
                // 86400000 * 7 = 604800000 ms, which still fits in an int, and Math.abs also
                // covers a stored "d" later than now. When the prompt is held back, rateTime
                // restarts at now.
                rateDue = false;
                rateTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Recomputes only the month sums of one indicator (fee, averageBalance, totalReceived) for a
     * month starting on its pStartMonth day, using the same step-back rule as updateIndicator.
     * refreshIndicators calls it after filling calendar-month values. The record must already be
     * in indicators, otherwise nothing changes.
     */
    public static void updateMonthValues(int indicatorId) {
        SharedPreferences prefs = instance.getApplicationContext().getSharedPreferences("ind_" + indicatorId, 0);
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int startMonth = 1;
        try {
            startMonth = Integer.parseInt(prefs.getString("pStartMonth", "1"));
        } catch (Exception e) {
        }
        cal.set(year, month, startMonth, 0, 0, 0);
        if (cal.getTimeInMillis() > System.currentTimeMillis())
            cal.add(Calendar.MONTH, -1);
        long monthBegin = cal.getTimeInMillis();
        cal.add(Calendar.MONTH, 1);
        long monthEnd = cal.getTimeInMillis();
        String query = "select sum(case when Date>=" + monthBegin + " and Date<" + monthEnd + " then delta else 0 end) as MonthValue,sum(case when Date>=" + monthBegin + " and Date<" + monthEnd + " and delta<0 then delta else 0 end) as MonthValue_n,sum(case when Date>=" + monthBegin + " and Date<" + monthEnd + " and delta>0 then delta else 0 end) as MonthValue_p from vStat as a where param=" + indicatorId;
        Cursor cursor = dataDb.rawQuery(query, null);
        if ((cursor != null)
                && (cursor.moveToFirst()))
            for (int i = 0; ; i++) {
                if (i >= indicators.size()) {
                    break;
                }
                if (indicators.get(i).id == indicatorId) {
                    indicators.get(i).fee = cursor.getDouble(cursor.getColumnIndex("MonthValue"));
                    indicators.get(i).averageBalance = cursor.getDouble(cursor.getColumnIndex("MonthValue_n"));
                    indicators.get(i).totalReceived = cursor.getDouble(cursor.getColumnIndex("MonthValue_p"));
                    break;
                }
            }
        if (cursor != null)
            cursor.close();
    }

    /**
     * hasUssdQuery is true when at least one tbUSSDQuery row has type 0.
     */
    public static void loadUssdQueryFlag() {
        Cursor cursor = dataDb.rawQuery("select Code from tbUSSDQuery where type=0", null);

        if ((cursor != null) && (cursor.moveToFirst())) {
            hasUssdQuery = true;
        } else {
            hasUssdQuery = false;
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Returns the q_id of the query behind an indicator, or -1 when the indicator does not exist.
     */
    public static int getQueryIdForIndicator(int indicatorId) {
        int i = -1;
        Cursor cur = dataDb.rawQuery("select q_id from tbIndicator where ind_id=" + indicatorId, null);
        if ((cur != null)
                && (cur.moveToFirst())) {
            i = cur.getInt(0);
        }
        if (cur != null) {
            cur.close();
        }
        return i;
    }

    /**
     * Deletes rows older than the journalClear cutoff from the stat, answer and log tables, then
     * runs VACUUM, which rewrites the whole file to shrink it. It first checks vJournal for a row
     * before the cutoff, so the deletes and VACUUM run only when there is something to remove. Any
     * error is swallowed.
     */
    public static void cleanOldData() {
        try {
            if (journalClear != 0) {
                long index;
                Calendar cal = Calendar.getInstance();
                // positive values are months, negative values are days
                if (journalClear > 0) {
                    // For example, 3 sets the cutoff three months before now, and -10 sets it ten
                    // days before now.
                    cal.add(Calendar.MONTH, -journalClear);
                } else {
                    cal.add(Calendar.DATE, journalClear);
                }
                index = cal.getTimeInMillis();
                Cursor cursor = dataDb.rawQuery("select date from vJournal where date<" + index + " order by Date  Limit 1", null);
                if ((cursor != null) && (cursor.moveToFirst())) {
                    dataDb.execSQL("delete from tbStat where date<" + index);
                    dataDb.execSQL("delete from Answerlog where date<" + index);
                    dataDb.execSQL("delete from call_log where date<" + index);
                    dataDb.execSQL("delete from sms_log where date<" + index);
                    dataDb.execSQL("delete from mms_log where date<" + index);
                    dataDb.execSQL("delete from inet_log where date<" + index);


                    dataDb.execSQL("VACUUM");
                }
                if (cursor != null)
                    cursor.close();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Brings Data.db to schema version 8 and makes sure Dicti.db is current. dbVer is -1 for a new
     * database, 0 for one that has tbStat but no tDBVer, and otherwise the highest version stored.
     * A new database skips every upgrade step, since each needs dbVer >= 0, and gets its tables
     * from the CREATE IF NOT EXISTS statements. An older database runs each step above its own
     * version. Each step has its own try, so a failing step, for example one whose column already
     * exists, does not stop the rest.
     */
    private void initDatabase() {
        int dbVer = -1;
        try {
            // On a new database tDBVer does not exist yet, so the query throws and dbVer stays -1.
            Cursor cursor = dataDb.rawQuery("select max(dbVer) from tDBVer", null);
            cursor.moveToFirst();
            dbVer = cursor.getInt(0);
            cursor.close();
        } catch (Exception e) {
        }
        if (dbVer == -1) {
            // A tbStat table without tDBVer marks a database from before versioning, which is
            // treated as version 0.
            Cursor c = dataDb.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = 'tbStat'", null);
            if (c != null) {
                if (c.getCount() > 0) {
                    dbVer = 0;
                }
                c.close();
            }
        }

        dataDb.execSQL("CREATE TABLE IF NOT EXISTS tDBVer (dbVer INT)");

        if (dbVer != 8) {
            // A row with 8 is added whenever the version is not 8. Because the read uses
            // max(dbVer), older rows left in the table do not matter.
            dataDb.execSQL("insert into tDBVer (dbVer) values (8)");
        }
        dataDb.execSQL("CREATE TABLE IF NOT EXISTS tbStat( Date BIGINT,Sim_slot INT,param INT, VALUE numeric,type INT, answer_id INT, TVALUE TEXT)");
        dataDb.execSQL("CREATE INDEX IF NOT EXISTS tbStat_idx1 ON tbStat ( param,Date)");

        // Version 0 tables lack answer_id, and the CREATE just above did nothing for them because
        // tbStat already existed.
        if (dbVer == 0) {
            try {
                dataDb.execSQL("ALTER TABLE tbStat ADD COLUMN answer_id INT");
            } catch (Exception ex) {
            }
        }
        // Versions 0 and 1 gain TVALUE, filled with '' so existing rows hold empty text rather
        // than NULL.
        if ((dbVer >= 0) && (dbVer < 2)) {
            try {
                dataDb.execSQL("ALTER TABLE tbStat ADD COLUMN TVALUE TEXT");
                dataDb.execSQL("UPDATE tbStat SET TVALUE=''");
            } catch (Exception ex) {
            }
        }

        dataDb.execSQL("CREATE TABLE IF NOT EXISTS sms_log(_id INTEGER,simid BIGINT, address TEXT, body TEXT, date BIGINT, type INTEGER, package INTEGER ,PRIMARY KEY(_id,date))");
        dataDb.execSQL("CREATE INDEX IF NOT EXISTS sms_log_idx1 ON sms_log ( simid,Date)");

        dataDb.execSQL("CREATE TABLE IF NOT EXISTS mms_log(_id INTEGER,simid BIGINT, address TEXT, body TEXT, date BIGINT, type INTEGER, package INTEGER ,PRIMARY KEY(_id,date))");
        dataDb.execSQL("CREATE INDEX IF NOT EXISTS mms_log_idx1 ON mms_log ( simid,Date)");

        dataDb.execSQL("CREATE TABLE IF NOT EXISTS call_log(_id INTEGER,simid BIGINT, number TEXT, duration INTEGER, date BIGINT, type INTEGER, package INTEGER, icc_id TEXT ,PRIMARY KEY(_id,date))");
        dataDb.execSQL("CREATE INDEX IF NOT EXISTS call_log_idx1 ON call_log ( simid,Date)");

        dataDb.execSQL("CREATE TABLE IF NOT EXISTS siminfo(_id INTEGER PRIMARY KEY AUTOINCREMENT,subid INTEGER default(0), icc_id TEXT, sim_id INTEGER, date BIGINT)");

        dataDb.execSQL("CREATE TABLE IF NOT EXISTS Answerlog(id INTEGER PRIMARY KEY AUTOINCREMENT, date BIGINT, type INTEGER, Answer TEXT)");

        dataDb.execSQL("CREATE TABLE IF NOT EXISTS inet_log(id INTEGER PRIMARY KEY AUTOINCREMENT,date BIGINT,simid BIGINT, state INTEGER, package INTEGER, Rx BIGINT, Tx BIGINT )");
        dataDb.execSQL("CREATE INDEX IF NOT EXISTS inet_log_idx1 ON inet_log ( simid,Date)");
        dataDb.execSQL("CREATE INDEX IF NOT EXISTS inet_log_idx2 ON inet_log ( Date)");
        // For every row with state 1, Rx_delta and Tx_delta are the counters of the next inet_log
        // row by Date minus this row's counters, and date_end is that row's Date. For example, Rx
        // 1000 followed by Rx 1500 gives Rx_delta 500. The next row is taken regardless of simid
        // or state, and the last row has NULL deltas.
        dataDb.execSQL("CREATE view IF NOT EXISTS vinet_log as select rowid as _id,date,simid,  Rx , Tx " +
                " ,(select Rx from inet_log b where b.Date>a.Date order by Date  Limit 1)-Rx as Rx_delta" +
                " ,(select Tx from inet_log b where b.Date>a.Date  order by Date  Limit 1)-Tx as Tx_delta" +
                " ,(select date from inet_log b where b.Date>a.Date  order by Date  Limit 1) as date_end " +

                "from inet_log a where state=1");

        if ((dbVer >= 0) && (dbVer < 2)) {
            try {
                // Drops the old vStat so the CREATE below builds it again over the table that now
                // has TVALUE.
                dataDb.execSQL("drop view vStat");
            } catch (Exception ex) {
            }
        }

        // delta is a reading minus the previous reading of the same param by Date: 100 followed by
        // 85 gives -15. The first reading of a param has a NULL delta. Rows are exposed with rowid
        // as _id.
        dataDb.execSQL("Create view IF NOT EXISTS vStat  as select rowid as _id,* ,value-(select value from tbStat b where b.Date<a.Date and a.param=b.param order by Date desc Limit 1) as delta  from tbStat a  order by date");
        dataDb.execSQL("CREATE TABLE IF NOT EXISTS tblog(date BIGINT, type INTEGER, r INTEGER, answer TEXT )");

        // The version 3 step rebuilds tbUSSDQuery with an SN column and a unique (code, slot, SN)
        // constraint, copying rows with SN ''. It then tags slot 0 and slot 1 queries with the
        // current SIM serials when these are known.
        if ((dbVer >= 0) && (dbVer < 3)) {
            try {
                dataDb.execSQL("CREATE TABLE tbUSSDQuery2(q_id INTEGER PRIMARY KEY AUTOINCREMENT, Code TEXT, Sim_slot INT ,type INT, SN TEXT default '', CONSTRAINT constr1 UNIQUE(code,Sim_slot,SN) )");
                dataDb.execSQL("insert into tbUSSDQuery2(q_id, Code, Sim_slot  ,type, SN) select q_id, Code, Sim_slot  ,type, '' as SN from tbUSSDQuery");
                dataDb.execSQL("drop table tbUSSDQuery");
                dataDb.execSQL("ALTER TABLE tbUSSDQuery2 RENAME TO tbUSSDQuery");
                String SN0 = FileUtils.getSimSerialNumber(0);
                String SN1 = FileUtils.getSimSerialNumber(1);
                if (SN0 != null && !SN0.equals(""))
                    dataDb.execSQL("update tbUSSDQuery set SN='" + SN0 + "' where Sim_slot=0");
                if (SN1 != null && !SN1.equals(""))
                    dataDb.execSQL("update tbUSSDQuery set SN='" + SN1 + "' where Sim_slot=1");
            } catch (Exception ex) {
            }
        }

        // The version 5 step rebuilds the table again with the same columns but without the unique
        // constraint. The copy keeps the q_id values, so tbIndicator references still point at the
        // same queries.
        if ((dbVer >= 0) && (dbVer < 5)) {
            try {
                dataDb.execSQL("CREATE TABLE tbUSSDQuery2(q_id INTEGER PRIMARY KEY AUTOINCREMENT, Code TEXT, Sim_slot INT ,type INT, SN TEXT default '')");
                dataDb.execSQL("insert into tbUSSDQuery2(q_id, Code, Sim_slot  ,type, SN) select q_id, Code, Sim_slot  ,type, SN from tbUSSDQuery");
                dataDb.execSQL("drop table tbUSSDQuery");
                dataDb.execSQL("ALTER TABLE tbUSSDQuery2 RENAME TO tbUSSDQuery");
            } catch (Exception ex) {
            }
        }

        // The version 6 step adds per-rule sound columns to tbNotify and fills every existing rule
        // from the global pnotifSound and pnotifSoundv preferences.
        if ((dbVer >= 0) && (dbVer < 6)) {
            try {
                dataDb.execSQL("ALTER TABLE tbNotify ADD COLUMN bSound INT  default (0)");
                dataDb.execSQL("ALTER TABLE tbNotify ADD COLUMN Sound TEXT  default ('')");
                ContentValues cv = new ContentValues();
                SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(app.instance);
                boolean bSoundOn = sharedpreferences.getBoolean("pnotifSound", false);
                String sSound = sharedpreferences.getString("pnotifSoundv", "content://settings/system/notification_sound");
                cv.put("bSound", bSoundOn ? 1 : 0);
                cv.put("Sound", sSound);
                dataDb.update("tbNotify", cv, null, null);
            } catch (Exception ex) {
            }
        }
        // The version 7 step adds N and sets it to ind_id for existing indicators.
        if ((dbVer >= 0) && (dbVer < 7)) {
            try {
                dataDb.execSQL("ALTER TABLE tbIndicator ADD COLUMN N INTEGER default(0)");
                dataDb.execSQL("update tbIndicator set N=ind_id");
            } catch (Exception ex) {
            }
        }

        // The version 8 step adds icc_id to call_log; vJournal is rebuilt below to expose it.
        if ((dbVer >= 0) && (dbVer < 8)) {
            try {
                dataDb.execSQL("ALTER TABLE call_log ADD COLUMN icc_id TEXT");
            } catch (Exception ex) {
            }
        }

        // These create the tables on a new database; on an upgraded one they already exist and
        // nothing happens. They run after the upgrade steps, so on version 2 or older, tbUSSDQuery
        // has already been rebuilt by the steps above.
        dataDb.execSQL("CREATE TABLE IF NOT EXISTS tbUSSDQuery(q_id INTEGER PRIMARY KEY AUTOINCREMENT, Code TEXT, Sim_slot INT ,type INT, SN TEXT default '' )");
        dataDb.execSQL("CREATE TABLE IF NOT EXISTS tbIndicator(ind_id INTEGER PRIMARY KEY AUTOINCREMENT, q_id INTEGER, Name TEXT, N INTEGER default(0))");

        dataDb.execSQL("CREATE TABLE IF NOT EXISTS tbNotify(n_id INTEGER PRIMARY KEY AUTOINCREMENT, ind_id INTEGER, type INTEGER, value numeric ,bSound INTEGER, Sound TEXT)");

        dataDb.execSQL("CREATE TABLE IF NOT EXISTS tbNumberList(n_id INTEGER PRIMARY KEY AUTOINCREMENT, q_id INTEGER, type INTEGER, Number TEXT, msg TEXT)");

        if ((dbVer >= 0) && (dbVer < 8)) {
            try {
                dataDb.execSQL("drop view vJournal");
            } catch (Exception ex) {
            }
        }

        // A journal view combining all sources under one column set, with param marking the
        // source. Stat rows keep their indicator id; -1 marks calls with a duration above 0, -2
        // SMS, -3 internet sessions with traffic, and -4 MMS. For internet rows, date is the
        // session end and date_begin its start. Columns a source lacks are filled with 0 or ''.
        dataDb.execSQL("create view IF NOT EXISTS vJournal   as select \t_id as id,date,Sim_slot,param, VALUE,TVALUE,delta,type, answer_id,'' as number, 0 as duration,'' as body, 0 as Rx_delta,0 as Tx_delta, 0 as date_begin, '' as icc_id from vStat union all " +
                "select \t rowid as id,date,simid as Sim_slot,-1 as param,0 as VALUE,'' as TVALUE,0 as delta,type, 0 as answer_id,number, duration, '' as body, 0 as Rx_delta,0 as Tx_delta, 0 as date_begin, icc_id from call_log where duration>0 union all " +
                "select \trowid as id,date,simid as Sim_slot,-2 as param,0 as VALUE,'' as TVALUE,0 as delta,type, 0 as answer_id,address as number, 0 as duration,body, 0 as Rx_delta,0 as Tx_delta, 0 as date_begin, '' as icc_id from sms_log union all " +
                "select \t_id as id,date_end as date,simid as Sim_slot,-3 as param,0 as VALUE,'' as TVALUE,0 as delta,0 as type, 0 as answer_id,'' as number, 0 as duration,'' as body, Rx_delta,Tx_delta, date as date_begin, '' as icc_id from vinet_log where  ( Rx_delta>0 or Tx_delta>0) union all " +
                "select \trowid as id,date,simid as Sim_slot,-4 as param,0 as VALUE,'' as TVALUE,0 as delta,type, 0 as answer_id,address as number, 0 as duration,body, 0 as Rx_delta,0 as Tx_delta, 0 as date_begin, '' as icc_id from mms_log ");


        // Version 0 kept one USSD code per slot in the pCode0 and pCode1 preferences. These become
        // tbUSSDQuery and tbIndicator rows, and stat rows with param 0 move to param 1 or 2 by
        // slot. The query ids 1 and 2 are written literally into tbIndicator.
        if (dbVer == 0) {
            try {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app.instance);
                String cCode0 = prefs.getString("pCode0", "");
                String cCode1 = prefs.getString("pCode1", "");
                String cSim0 = prefs.getString("psim0", "SIM1");
                String cSim1 = prefs.getString("psim1", "SIM2");
                if (!cCode0.equals("")) {
                    dataDb.execSQL("update tbStat set param=1 where Sim_slot=0 and param=0");
                    dataDb.execSQL("insert into tbUSSDQuery (Code,Sim_slot,type) values('" + cCode0 + "',0,0)");
                    dataDb.execSQL("insert into tbIndicator (q_id,Name) values(1,'" + cSim0 + "')");
                }
                if (!cCode1.equals("")) {
                    dataDb.execSQL("update tbStat set param=2 where Sim_slot=1 and param=0");
                    dataDb.execSQL("insert into tbUSSDQuery (Code,Sim_slot,type) values('" + cCode1 + "',1,0)");
                    dataDb.execSQL("insert into tbIndicator (q_id,Name) values(2,'" + cSim1 + "')");
                }
            } catch (Exception ex) {
            }
        }

        dictDbName = "Dicti.db";
        dictDbPath = getDatabasePath(dictDbName).toString();

        log(appLog, "check DB_Dicti");
        int dbcheckver = -1;

        try {
            // Opening throws SQLiteException when the file cannot be opened, which leaves dictDb
            // unchanged, null on a first run.
            dictDb = SQLiteDatabase.openDatabase(dictDbPath, null, SQLiteDatabase.OPEN_READWRITE);
        } catch (SQLiteException ex) {
        }

        // the dictionary is replaced from the assets unless it is at least version 2
        boolean dictDbValid = false;
        if (dictDb != null) {
            try {
                Cursor cursor = dictDb.rawQuery("select max(dbVer) from tDBVer", null);
                cursor.moveToFirst();
                dbcheckver = cursor.getInt(0);
                cursor.close();
            } catch (Exception ignored) {
            }

            // A missing or unreadable tDBVer leaves dbcheckver at -1, so such a file also counts
            // as outdated and is closed.
            if (dbcheckver >= 2) {
                dictDbValid = true;
            } else {
                dictDb.close();
            }
        }

        if (!dictDbValid) {
            // Opening and closing once creates the file if needed. The handle is closed before
            // copyDatabase deletes and replaces the file, and the reopen below then picks up the
            // copied version.
            dictDb = openOrCreateDatabase(dictDbName, Context.MODE_PRIVATE, null);
            dictDb.close();

            try {
                copyDatabase();
            } catch (IOException ex) {
                log(appLog, ex.getMessage());
                ex.printStackTrace();
            }

            dictDb = openOrCreateDatabase(dictDbName, Context.MODE_PRIVATE, null);

            log(appLog, "End check DB_Dicti");
        }

        dataDb.execSQL("CREATE TABLE IF NOT EXISTS [Logo] ([_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, [Image] GRAPHIC NOT NULL)");

        // Databases at versions 0 to 3 receive the Logo images from the dictionary, keeping their
        // _id values.
        if ((dbVer >= 0) && (dbVer < 4)) {
            try {
                Cursor cur = dictDb.rawQuery("select _id,Image from Logo", null);
                if (cur != null) {
                    while (cur.moveToNext()) {
                        ContentValues values = new ContentValues();

                        values.put("_id", cur.getInt(0));
                        values.put("Image", cur.getBlob(1));
                        dataDb.insert("Logo", null, values);
                    }
                    cur.close();
                }
            } catch (Exception ex) {
            }
        }

        dataDb.execSQL("CREATE TABLE IF NOT EXISTS [Skin] ([_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, [Image] GRAPHIC NOT NULL)");
        // A view of tbStat with lower-case column names: ind_id, date, value and tvalue.
        dataDb.execSQL("Create view IF NOT EXISTS vCPStat as select param as ind_id, Date as date, VALUE as value,TVALUE as tvalue from tbStat");

    }

    /**
     * Returns the indicator ids of one query in cursor order, or an empty array when the query has
     * none.
     */
    public static int[] getIndicatorIds(int queryId) {
        Cursor cursor = dataDb.rawQuery("select ind_id from tbIndicator where q_id=" + queryId, null);
        int[] indicatorIds = new int[cursor.getCount()];
        int j = 0;
        while (cursor.moveToNext()) {
            indicatorIds[j] = cursor.getInt(0);
            j++;
        }
        cursor.close();
        return indicatorIds;
    }

    /**
     * Returns the slot of an indicator. Ids of 0 and up are looked up through their query in
     * tbUSSDQuery, giving -1 when either lookup finds nothing. Ids between -100 and -1 give -1.
     */
    public static int getSimSlot(int indicatorId) {
        int i = -1;
        if (indicatorId >= 0) {
            int j = getQueryIdForIndicator(indicatorId);
            Cursor cursor = dataDb.rawQuery("select Sim_slot from tbUSSDQuery where q_id=" + j, null);
            if ((cursor != null)
                    && (cursor.moveToFirst())) {
                i = cursor.getInt(0);
            }
            if (cursor != null) {
                cursor.close();
            }
        } else if (indicatorId < -100) {
            // built-in indicators encode the slot in the second digit, e.g. -211 is slot 1
            i = Integer.valueOf(String.valueOf(indicatorId).substring(1, 2)).intValue() - 1;
        }
        return i;
    }

    /**
     * Returns the current time in the log format dd.MM.yyyy HH:mm:ss.
     */
    private static String currentTimestamp() {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(Long.valueOf(System.currentTimeMillis()));
    }

    /**
     * Returns the slot stored for a USSD query, or -1 when the query id is unknown.
     */
    public static int getSimSlotForQuery(int queryId) {
        Cursor cursor = dataDb.rawQuery("select Sim_slot from tbUSSDQuery where q_id=" + queryId, null);
        int i = -1;
        if ((cursor != null)
                && (cursor.moveToFirst())) {
            i = cursor.getInt(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        return i;
    }

    /**
     * Copies the newest incoming or outgoing call, the newest received SMS, the newest sent SMS
     * and the newest MMS in each direction into the local log tables. start calls it only while
     * pCount is 0, so it runs on the first start. Each source is either the system provider or the
     * module's provider, depending on useSystemCallLog and useSystemSmsProvider. Any exception
     * ends the whole import silently.
     */
    private void initCallSmsLog() {
        log(app.debugLog, "InitCallSmsLog");
        Cursor cursor;
        try {
            // "_id desc LIMIT 1" in the sort order limits each query to the newest row.
            cursor = getContentResolver().query(useSystemCallLog ? CallLog.Calls.CONTENT_URI : Uri.parse("content://com.welrifen.ussddualwidgetmodule/call"), null, "type in(1,2)", null, "_id desc LIMIT 1");
            if (cursor.moveToFirst()) {
                int type = cursor.getInt(cursor.getColumnIndex("type"));
                long date = cursor.getLong(cursor.getColumnIndex("date"));
                int id = cursor.getInt(cursor.getColumnIndex("_id"));
                String phone = cursor.getString(cursor.getColumnIndex("number"));
                int duration = cursor.getInt(cursor.getColumnIndex("duration"));
                long simId = -1;
                try {
                    // The SIM id comes from a simid column, or else a sim_id column. Without
                    // either, phone_type 1 maps to 0, and 2 or 5 map to 1.
                    if (cursor.getColumnIndex("simid") != -1) {
                        simId = cursor.getLong(cursor.getColumnIndex("simid"));
                    }
                    if ((simId == -1) && (cursor.getColumnIndex("sim_id") != -1)) {
                        simId = cursor.getLong(cursor.getColumnIndex("sim_id"));
                    }
                } catch (Exception ex) {
                }

                if (simId == -1) {

                    if (cursor.getColumnIndex("phone_type") != -1) {
                        try {
                            int phoneType = cursor.getInt(cursor.getColumnIndex("phone_type"));
                            if (phoneType == 1) {
                                simId = 0;
                            } else if ((phoneType == 5) || (phoneType == 2)) {
                                simId = 1;
                            }
                        } catch (Exception ex) {
                        }
                    }
                }

                // FileUtils.getSlotBySimId turns the id into a slot, but an id that stayed -1 is
                // stored as -1 whatever that lookup returns.
                int slot = FileUtils.getSlotBySimId(app.instance.getApplicationContext(), simId);
                int simSlot = simId == -1 ? -1 : slot;

                ContentValues values = new ContentValues();
                values.put("_id", id);
                values.put("simid", simSlot);
                values.put("number", phone);
                values.put("duration", duration);
                values.put("date", date);
                values.put("type", type);
                // Imported rows store package -1, while type keeps the provider's code.
                values.put("package", -1);
                try {
                    // A row whose (_id, date) pair is already present violates the primary key and
                    // is not inserted.
                    dataDb.insert("call_log", null, values);
                } catch (Exception ignored) {
                }
            }
            cursor.close();


            cursor = getContentResolver().query(useSystemSmsProvider ? Uri.parse("content://sms/") : Uri.parse("content://com.welrifen.ussddualwidgetmodule/sms"), null, "type=1", null, "_id desc LIMIT 1");
            if (cursor.moveToFirst()) {
                int type = cursor.getInt(cursor.getColumnIndex("type"));
                long date = cursor.getLong(cursor.getColumnIndex("date"));
                int id = cursor.getInt(cursor.getColumnIndex("_id"));
                String body = cursor.getString(cursor.getColumnIndex("body"));
                String address = cursor.getString(cursor.getColumnIndex("address"));
                long simId = -1;
                try {
                    simId = cursor.getLong(cursor.getColumnIndex("sim_id"));
                } catch (Exception ex) {
                }
                try {
                    if ((simId == -1) && (cursor.getColumnIndex("sim_slot") != -1)) {
                        // sim_slot is 1-based here, so 1 becomes 0 and 2 becomes 1.
                        simId = cursor.getLong(cursor.getColumnIndex("sim_slot")) - 1;
                    }
                } catch (Exception ex) {
                }

                int slot = FileUtils.getSlotBySimId(app.instance.getApplicationContext(), simId);
                int simSlot = simId == -1 ? -1 : slot;

                ContentValues values = new ContentValues();
                values.put("_id", id);
                values.put("simid", simSlot);
                values.put("address", address);
                values.put("body", body);
                values.put("date", date);
                values.put("type", type);
                values.put("package", -1);
                try {
                    dataDb.insert("sms_log", null, values);
                } catch (Exception ignored) {
                }
            }
            cursor.close();

            // The same import for the newest sent SMS, type 2.
            cursor = getContentResolver().query(useSystemSmsProvider ? Uri.parse("content://sms/") : Uri.parse("content://com.welrifen.ussddualwidgetmodule/sms"), null, "type=2", null, "_id desc LIMIT 1");
            if (cursor.moveToFirst()) {
                int type = cursor.getInt(cursor.getColumnIndex("type"));
                long date = cursor.getLong(cursor.getColumnIndex("date"));
                int id = cursor.getInt(cursor.getColumnIndex("_id"));
                String body = cursor.getString(cursor.getColumnIndex("body"));
                String address = cursor.getString(cursor.getColumnIndex("address"));
                long simId = -1;
                try {
                    simId = cursor.getLong(cursor.getColumnIndex("sim_id"));
                } catch (Exception ex) {
                }
                try {
                    if ((simId == -1) && (cursor.getColumnIndex("sim_slot") != -1)) {
                        simId = cursor.getLong(cursor.getColumnIndex("sim_slot")) - 1;
                    }
                } catch (Exception ex) {
                }

                int slot = FileUtils.getSlotBySimId(app.instance.getApplicationContext(), simId);
                int simSlot = simId == -1 ? -1 : slot;
                ContentValues values = new ContentValues();
                values.put("_id", id);
                values.put("simid", simSlot);
                values.put("address", address);
                values.put("body", body);
                values.put("date", date);
                values.put("type", type);
                values.put("package", -1);

                try {
                    dataDb.insert("sms_log", null, values);
                } catch (Exception ignored) {
                }
            }
            cursor.close();

            log(app.debugLog, "find mms/inbox");
            // Incoming MMS are those whose m_type is not 128 or is NULL; the sent query below asks
            // for m_type 128.
            cursor = getContentResolver().query(useSystemSmsProvider ? Uri.parse("content://mms/inbox") : Uri.parse("content://com.welrifen.ussddualwidgetmodule/mms_in"), null, "m_type<>128 or m_type is null", null, "_id desc LIMIT 1");
            if (cursor != null) {

                if (cursor.moveToFirst()) {
                    long date = cursor.getLong(cursor.getColumnIndex("date"));
                    // MMS dates may be stored in seconds
                    if (date < 10000000000L) {
                        // Values below 10^10 are treated as seconds. 10^10 ms is only about 116
                        // days after the epoch, while second counts stay below 10^10 for
                        // centuries.
                        date = date * 1000;
                    }
                    int id = cursor.getInt(cursor.getColumnIndex("_id"));
                    // The address is read separately through FileUtils.getMmsAddress, with 1 for
                    // incoming and 2 for sent. MMS bodies are stored empty.
                    String address = FileUtils.getMmsAddress(id, 1);
                    long simId = -1;
                    try {
                        simId = cursor.getLong(cursor.getColumnIndex("sim_id"));
                    } catch (Exception ex) {
                    }
                    try {
                        if ((simId == -1) && (cursor.getColumnIndex("sim_slot") != -1)) {
                            simId = cursor.getLong(cursor.getColumnIndex("sim_slot")) - 1;
                        }
                    } catch (Exception ex) {
                    }

                    int slot = FileUtils.getSlotBySimId(app.instance.getApplicationContext(), simId);
                    int simSlot = simId == -1 ? -1 : slot;
                    ContentValues values = new ContentValues();
                    values.put("_id", id);
                    values.put("simid", simSlot);
                    values.put("address", address);
                    values.put("body", "");
                    values.put("date", date);
                    // type is fixed at 1 for inbox rows and 2 for sent rows, the same codes the
                    // SMS queries above select.
                    values.put("type", 1);
                    values.put("package", -1);

                    try {
                        dataDb.insert("mms_log", null, values);
                    } catch (Exception ignored) {
                    }
                }
            }
            cursor.close();


            log(app.debugLog, "find mms/sent");
            cursor = getContentResolver().query(useSystemSmsProvider ? Uri.parse("content://mms/sent") : Uri.parse("content://com.welrifen.ussddualwidgetmodule/mms_out"), null, "m_type=128", null, "_id desc LIMIT 1");
            if (cursor != null) {

                if (cursor.moveToFirst()) {
                    log(app.debugLog, "is find mms/sent");

                    long date = cursor.getLong(cursor.getColumnIndex("date"));
                    if (date < 10000000000L) {
                        date = date * 1000;
                    }
                    int id = cursor.getInt(cursor.getColumnIndex("_id"));
                    String address = FileUtils.getMmsAddress(id, 2);
                    long simId = -1;
                    try {
                        simId = cursor.getLong(cursor.getColumnIndex("sim_id"));
                    } catch (Exception ex) {
                    }
                    try {
                        if ((simId == -1) && (cursor.getColumnIndex("sim_slot") != -1)) {
                            simId = cursor.getLong(cursor.getColumnIndex("sim_slot")) - 1;
                        }
                    } catch (Exception ex) {
                    }
                    int slot = FileUtils.getSlotBySimId(app.instance.getApplicationContext(), simId);
                    int simSlot = simId == -1 ? -1 : slot;
                    ContentValues values = new ContentValues();
                    values.put("_id", id);
                    values.put("simid", simSlot);
                    values.put("address", address);
                    values.put("body", "");
                    values.put("date", date);
                    values.put("type", 2);
                    values.put("package", -1);

                    try {
                        log(app.debugLog, "try insert mms/sent");
                        dataDb.insert("mms_log", null, values);
                    } catch (Exception ignored) {
                    }
                }
            }
            cursor.close();
        } catch (Exception ex) {
        }

    }

    /**
     * Returns the SIM serial stored with a USSD query; a missing query or a NULL value gives "".
     */
    public static String getSerialNumber(int queryId) {
        String str = "";
        Cursor cur = dataDb.rawQuery("select SN from tbUSSDQuery where q_id=" + queryId, null);
        if ((cur != null) && (cur.moveToFirst())) {
            str = cur.getString(0);
        }
        if (cur != null) {
            cur.close();
        }
        if (str == null) {
            return "";
        }
        return str;
    }

    /**
     * Fills in missing SIM names once. For each slot whose key is absent, it asks the telephony
     * siminfo provider for display_name and stores the result. If the lookup fails, the current
     * default is stored instead, so the provider is not asked again.
     */
    private static void initSimNames() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(instance);
        if (!prefs.contains("psim0")) {
            try {
                Uri simInfoUri = Uri.parse("content://telephony/siminfo");
                Cursor simCursor = instance.getContentResolver().query(simInfoUri, null, "slot=0", null, "slot");
                if (simCursor.moveToFirst()) {
                    sim0Name = simCursor.getString(simCursor.getColumnIndex("display_name"));
                }
                simCursor.close();
            } catch (Exception ex) {
            }

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("psim0", sim0Name);
            editor.commit();
        }

        if (!prefs.contains("psim1")) {
            try {
                Uri simInfoUri = Uri.parse("content://telephony/siminfo");
                Cursor simCursor = instance.getContentResolver().query(simInfoUri, null, "slot=1", null, "slot");
                if (simCursor.moveToFirst()) {
                    sim1Name = simCursor.getString(simCursor.getColumnIndex("display_name"));
                }
                simCursor.close();
            } catch (Exception ex) {
            }

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("psim1", sim1Name);
            editor.commit();
        }
    }

    /**
     * Returns the name of an indicator. Stored names come from tbIndicator; built-in ids use
     * characters 2 and 3 of the id string, so -211 gives "-211", then "11", which selects
     * title_ind_1Ci. The slot digit is skipped, so -111 and -211 share a title, and ids such as
     * -141 with no matching pair get "".
     */
    public static String getIndicatorName(int i) {
        String str = "";
        if (i >= 0) {
            Cursor cursor = dataDb.rawQuery("select Name from tbIndicator where ind_id=" + i, null);
            if ((cursor != null)
                    && (cursor.moveToFirst())) {
                str = cursor.getString(0);
            }
            if (cursor != null) {
                cursor.close();
            }
        } else if (i < -100) {
            String kind = String.valueOf(i).substring(2, 4);
            if (kind.equals("11")) {
                str = instance.getApplicationContext().getString(R.string.title_ind_1Ci);
            } else if (kind.equals("12")) {
                str = instance.getApplicationContext().getString(R.string.title_ind_1Co);
            } else if (kind.equals("21")) {
                str = instance.getApplicationContext().getString(R.string.title_ind_2Ci);
            } else if (kind.equals("22")) {
                str = instance.getApplicationContext().getString(R.string.title_ind_2Co);
            } else if (kind.equals("30")) {
                str = instance.getApplicationContext().getString(R.string.title_indInet);
            }
        }
        return str;
    }

    /**
     * Writes the bundled Dicti.db.zip asset next to the database path, deletes the current
     * Dicti.db, unzips into the databases directory and removes the zip. initDatabase closes
     * dictDb before calling this.
     */
    private void copyDatabase() throws IOException {
        String zipFileName;
        zipFileName = getDatabasePath(dictDbName).toString() + ".zip";


        log(appLog, "copyDataBase");

        log(appLog, "DB_Dicti=" + dictDbName);
        log(appLog, "DB_Dicti_PATH=" + dictDbPath);

        InputStream myInput;
        myInput = getAssets().open("Dicti.db.zip");
        OutputStream myOutput = new FileOutputStream(zipFileName);

        byte[] _buffer = new byte[1024];
        int length;
        // Copies in 1 KB chunks until read reports the end of the stream.
        while ((length = myInput.read(_buffer)) > 0) {
            myOutput.write(_buffer, 0, length);
        }

        myOutput.flush();
        myOutput.close();
        myInput.close();

        new File(dictDbPath).delete();
        FileUtils.unzip(zipFileName, new File(zipFileName).getParent() + "/");
        new File(zipFileName).delete();
    }

    /**
     * Finds the SMS API the device offers by trying class and method lookups in a fixed order and
     * returning the code of the first that succeeds. The codes are those of smsManagerClass: 4 and
     * 5 mean methods of the standard SmsManager, and -1 means nothing was found. Order matters: 4,
     * the getDefault(int) method, is tested before the classes for 1, 2, 7 and 3, and 1 is tried
     * only on the matched model. isMtk is set by one platform class on Android O or later, by the
     * modem socket file, or when 0 or 10 is chosen. It is never cleared here.
     */
    private static int detectSmsManagerType() {
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            try {
                Class.forName("com.mediatek.internal.telephony.MtkRadioIndication");
                isMtk = true;
            } catch (ClassNotFoundException e) {
            }
        }
        try {
            if ((new File("/dev/socket/rild-mtk-modem")).exists()) {
                isMtk = true;
            }
            // Class.forName throws ClassNotFoundException when the class is absent, which moves on
            // to the next probe.
            Class.forName(smsManagerClass(0));
            isMtk = true;
            return 0;
        } catch (ClassNotFoundException e0) {
            try {
                if ((new File("/dev/socket/rild-mtk-modem")).exists()) {
                    isMtk = true;
                }
                Class.forName(smsManagerClass(10));
                isMtk = true;
                return 10;
            } catch (ClassNotFoundException e1) {
                try {
                    Class.forName(smsManagerClass(8));
                    return 8;
                } catch (ClassNotFoundException e2) {
                    try {
                        // getMethod throws when SmsManager has no getDefault(int), and the
                        // Exception catch below moves on to the next probe.
                        Class.forName("android.telephony.SmsManager").getMethod("getDefault", new Class[]{Integer.TYPE});
                        return 4;
                    } catch (Exception e3) {
                        if (Build.MODEL.contains("S7562")) {
                            try {
                                Class.forName(smsManagerClass(1));
                                return 1;
                            } catch (ClassNotFoundException e4) {
                            }
                        }
                        try {
                            Class.forName(smsManagerClass(2));
                            return 2;
                        } catch (ClassNotFoundException e5) {
                            try {
                                Class.forName(smsManagerClass(7));
                                return 7;
                            } catch (ClassNotFoundException e6) {
                                try {
                                    Class.forName(smsManagerClass(3));
                                    return 3;
                                } catch (ClassNotFoundException e7) {
                                    try {
                                        Class.forName("android.telephony.MultiSimSmsManager");
                                        return 6;
                                    } catch (Exception e8) {
                                        try {
                                            // The last probe looks for a sendMultipartTextMessage
                                            // overload with an extra int parameter; if that is
                                            // missing too, the result is -1.
                                            Class.forName("android.telephony.SmsManager").getMethod("sendMultipartTextMessage", new Class[]{String.class, String.class, ArrayList.class, ArrayList.class, ArrayList.class, Integer.TYPE});
                                            return 5;
                                        } catch (Exception e9) {
                                            return -1;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the USSD code of a query, or "" for an unknown q_id.
     */
    public static String getUssdCode(int queryId) {
        String str = "";
        Cursor cur = dataDb.rawQuery("select Code from tbUSSDQuery where q_id=" + queryId, null);
        if ((cur != null) && (cur.moveToFirst())) {
            str = cur.getString(0);
        }
        if (cur != null) {
            cur.close();
        }
        return str;
    }

    /**
     * Returns the query type; it is 0 both when the row's type is 0 and when the q_id is unknown.
     */
    public static int getQueryType(int queryId) {
        int i = 0;
        Cursor cur = dataDb.rawQuery("select type from tbUSSDQuery where q_id=" + queryId, null);
        if ((cur != null)
                && (cur.moveToFirst())) {
            i = cur.getInt(0);
        }
        if (cur != null) {
            cur.close();
        }
        return i;
    }

    /**
     * Cancels every alarm a query may have scheduled. An alarm is cancelled only when both the
     * request code and the intent's action and component match how it was set. For query 7 the
     * request codes are 7, 100007 and 200007, and 100007 is tried both with the plain QUERY_DATA
     * intent and with the AppReceiver intent.
     */
    public static void cancelQueryAlarms(int queryId) {
        Intent intent = new Intent("com.welrifen.ussd.QUERY_DATA");
        PendingIntent pendingIntent1 = PendingIntent.getBroadcast(instance.getApplicationContext(), queryId, intent, 0);
        alarmManager.cancel(pendingIntent1);
        PendingIntent pendingIntent2 = PendingIntent.getBroadcast(instance.getApplicationContext(), queryId + 100000, intent, 0);
        alarmManager.cancel(pendingIntent2);
        // the periodic alarm (DataService.scheduleAlarmPeriodic, AppReceiver) fires AlarmShedule1 at AppReceiver
        alarmManager.cancel(PendingIntent.getBroadcast(instance.getApplicationContext(), queryId + 100000, new Intent("com.welrifen.ussddualwidgetpro.AlarmShedule1").setClass(instance.getApplicationContext(), AppReceiver.class), 0));
        PendingIntent pendingIntent3 = PendingIntent.getBroadcast(instance.getApplicationContext(), queryId + 200000, intent, 0);
        alarmManager.cancel(pendingIntent3);
    }

    /**
     * Exports an indicator's values as broadcast variables. Ids above 0 use the prefix UDW plus
     * the id: N is the name, T* are parts of the newest reading time (startTime), T1* are parts of
     * the last change time (endTime), and the values follow pDate and pText. Built-in ids use a
     * key from the switch, so -211 sends UDW2CIL, UDW2CID, UDW2CIW and UDW2CIM. Nothing is sent
     * for id 0, for ids between -100 and -1, or when the id is not in indicators.
     */
    public static void saveIndicatorPrefs(int indicatorId) {
        NumberFormat numberFormat = NumberFormat.getNumberInstance();
        numberFormat.setMinimumFractionDigits(2);
        numberFormat.setMaximumFractionDigits(2);
        SharedPreferences sharedpreferences = instance.getApplicationContext().getSharedPreferences("ind_" + indicatorId, 0);
        boolean bDate = sharedpreferences.getBoolean("pDate", false);
        boolean bText = sharedpreferences.getBoolean("pText", false);
        for (int i = 0; i < indicators.size(); i++) {
            if (indicators.get(i).id == indicatorId) {
                String key = "";
                if (indicatorId > 0) {
                    sendZooperVariable("UDW" + indicatorId + "N", getIndicatorName(indicatorId));
                    sendZooperVariable("UDW" + indicatorId + "T", new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(Long.valueOf(indicators.get(i).startTime)));
                    sendZooperVariable("UDW" + indicatorId + "TF", new SimpleDateFormat("dd.MM.yy HH:mm").format(Long.valueOf(indicators.get(i).startTime)));
                    sendZooperVariable("UDW" + indicatorId + "TY", new SimpleDateFormat("yy").format(Long.valueOf(indicators.get(i).startTime)));
                    sendZooperVariable("UDW" + indicatorId + "TYY", new SimpleDateFormat("yyyy").format(Long.valueOf(indicators.get(i).startTime)));
                    sendZooperVariable("UDW" + indicatorId + "TM", new SimpleDateFormat("MM").format(Long.valueOf(indicators.get(i).startTime)));
                    sendZooperVariable("UDW" + indicatorId + "TD", new SimpleDateFormat("dd").format(Long.valueOf(indicators.get(i).startTime)));
                    sendZooperVariable("UDW" + indicatorId + "Th", new SimpleDateFormat("HH").format(Long.valueOf(indicators.get(i).startTime)));
                    sendZooperVariable("UDW" + indicatorId + "Tm", new SimpleDateFormat("mm").format(Long.valueOf(indicators.get(i).startTime)));
                    sendZooperVariable("UDW" + indicatorId + "Ts", new SimpleDateFormat("ss").format(Long.valueOf(indicators.get(i).startTime)));

                    sendZooperVariable("UDW" + indicatorId + "T1", new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(Long.valueOf(indicators.get(i).endTime)));
                    sendZooperVariable("UDW" + indicatorId + "T1F", new SimpleDateFormat("dd.MM.yy HH:mm").format(Long.valueOf(indicators.get(i).endTime)));
                    sendZooperVariable("UDW" + indicatorId + "T1Y", new SimpleDateFormat("yy").format(Long.valueOf(indicators.get(i).endTime)));
                    sendZooperVariable("UDW" + indicatorId + "T1YY", new SimpleDateFormat("yyyy").format(Long.valueOf(indicators.get(i).endTime)));
                    sendZooperVariable("UDW" + indicatorId + "T1M", new SimpleDateFormat("MM").format(Long.valueOf(indicators.get(i).endTime)));
                    sendZooperVariable("UDW" + indicatorId + "T1D", new SimpleDateFormat("dd").format(Long.valueOf(indicators.get(i).endTime)));

                    sendZooperVariable("UDW" + indicatorId + "T1h", new SimpleDateFormat("HH").format(Long.valueOf(indicators.get(i).endTime)));
                    sendZooperVariable("UDW" + indicatorId + "T1m", new SimpleDateFormat("mm").format(Long.valueOf(indicators.get(i).endTime)));
                    sendZooperVariable("UDW" + indicatorId + "T1s", new SimpleDateFormat("ss").format(Long.valueOf(indicators.get(i).endTime)));

                    // The numeric suffixes are: V the newest value, L the last change, LN the last
                    // decrease, LP the last increase, L0 the newest delta, and D, W and M the day,
                    // week and month sums. Each sum also has an N form for decreases only and a P
                    // form for increases only. With pDate, V is the value formatted as a date;
                    // with pText, V is the text. pDate wins when both are set.
                    if ((!bDate) && (!bText)) {
                        sendZooperVariable("UDW" + indicatorId + "V", numberFormat.format(indicators.get(i).openingBalance));
                        sendZooperVariable("UDW" + indicatorId + "L", numberFormat.format(indicators.get(i).balanceDelta));
                        sendZooperVariable("UDW" + indicatorId + "LN", numberFormat.format(indicators.get(i).limit));
                        sendZooperVariable("UDW" + indicatorId + "LP", numberFormat.format(indicators.get(i).rate));
                        sendZooperVariable("UDW" + indicatorId + "L0", numberFormat.format(indicators.get(i).closingBalance));
                        sendZooperVariable("UDW" + indicatorId + "D", numberFormat.format(indicators.get(i).income));
                        sendZooperVariable("UDW" + indicatorId + "DN", numberFormat.format(indicators.get(i).minBalance));
                        sendZooperVariable("UDW" + indicatorId + "DP", numberFormat.format(indicators.get(i).totalSpent));
                        sendZooperVariable("UDW" + indicatorId + "W", numberFormat.format(indicators.get(i).expense));
                        sendZooperVariable("UDW" + indicatorId + "WN", numberFormat.format(indicators.get(i).maxBalance));
                        sendZooperVariable("UDW" + indicatorId + "WP", numberFormat.format(indicators.get(i).totalCharged));
                        sendZooperVariable("UDW" + indicatorId + "M", numberFormat.format(indicators.get(i).fee));
                        sendZooperVariable("UDW" + indicatorId + "MN", numberFormat.format(indicators.get(i).averageBalance));
                        sendZooperVariable("UDW" + indicatorId + "MP", numberFormat.format(indicators.get(i).totalReceived));

                    } else if (bDate) {
                        sendZooperVariable("UDW" + indicatorId + "V", FileUtils.formatDateValue(indicators.get(i).openingBalance));

                    } else if (bText) {
                        sendZooperVariable("UDW" + indicatorId + "V", indicators.get(i).label);
                    }
                } else if (indicatorId < -100) {
                    switch (indicatorId) {
                        case -230:
                            key = "2I";
                            break;
                        case -122:
                            key = "1SO";
                            break;
                        case -222:
                            key = "2SO";
                            break;
                        case -121:
                            key = "1SI";
                            break;
                        case -221:
                            key = "2SI";
                            break;
                        case -130:
                            key = "1I";
                            break;
                        case -212:
                            key = "2CO";
                            break;
                        case -211:
                            key = "2CI";
                            break;
                        case -112:
                            key = "1CO";
                            break;
                        case -111:
                            key = "1CI";
                            break;
                    }
                    // Internet ids send two-decimal numbers, SMS ids rounded counts and call ids
                    // formatted durations. MMS ids match no case above and send nothing.
                    if ((indicatorId == -130) || (indicatorId == -230)) {
                        sendZooperVariable("UDW" + key + "L", numberFormat.format(indicators.get(i).balanceDelta));
                        sendZooperVariable("UDW" + key + "D", numberFormat.format(indicators.get(i).income));
                        sendZooperVariable("UDW" + key + "W", numberFormat.format(indicators.get(i).expense));
                        sendZooperVariable("UDW" + key + "M", numberFormat.format(indicators.get(i).fee));
                    } else if ((indicatorId == -121) || (indicatorId == -122) || (indicatorId == -221) || (indicatorId == -222)) {
                        sendZooperVariable("UDW" + key + "L", "" + Math.round(indicators.get(i).balanceDelta));
                        sendZooperVariable("UDW" + key + "D", "" + Math.round(indicators.get(i).income));
                        sendZooperVariable("UDW" + key + "W", "" + Math.round(indicators.get(i).expense));
                        sendZooperVariable("UDW" + key + "M", "" + Math.round(indicators.get(i).fee));
                    } else if ((indicatorId == -111) || (indicatorId == -112) || (indicatorId == -211) || (indicatorId == -212)) {
                        sendZooperVariable("UDW" + key + "L", FileUtils.formatDuration((int) Math.round(indicators.get(i).balanceDelta)));
                        sendZooperVariable("UDW" + key + "D", FileUtils.formatDuration((int) Math.round(indicators.get(i).income)));
                        sendZooperVariable("UDW" + key + "W", FileUtils.formatDuration((int) Math.round(indicators.get(i).expense)));
                        sendZooperVariable("UDW" + key + "M", FileUtils.formatDuration((int) Math.round(indicators.get(i).fee)));
                    }
                }
                break;
            }
        }
    }

    /**
     * Recomputes the built-in indicators from the log tables. logType 0 does all of them, -1
     * calls, -2 SMS, -3 internet and -4 MMS, the same codes vJournal uses as param. Each result
     * row is mapped to an id, reset through ensureIndicator and filled with day, week and month
     * totals, and calls and internet also get the newest nonzero value. With zooper on, each
     * updated id is exported.
     */
    public static void updateCallSmsStats(int logType) {
        NumberFormat numberFormat = NumberFormat.getNumberInstance();
        numberFormat.setMinimumFractionDigits(2);
        numberFormat.setMaximumFractionDigits(2);
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        cal.get(Calendar.DAY_OF_WEEK);
        cal.set(year, month, day, 0, 0, 0);
        cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
        long weekBegin = cal.getTimeInMillis();
        cal.add(Calendar.DATE, 7);
        long weekEnd = cal.getTimeInMillis();
        cal.set(year, month, 1, 0, 0, 0);
        long monthBegin = cal.getTimeInMillis();
        if (monthBegin > System.currentTimeMillis())
            cal.add(Calendar.MONTH, -1);
        monthBegin = cal.getTimeInMillis();
        cal.add(Calendar.MONTH, 1);
        long monthEnd = cal.getTimeInMillis();
        cal.set(year, month, day, 0, 0, 0);
        long dayBegin = cal.getTimeInMillis();
        cal.add(Calendar.DATE, 1);
        long dayEnd = cal.getTimeInMillis();
        // Only rows from the earlier of week start and month start are scanned, which covers both
        // windows. A week that began in the previous month moves the start back to that day.
        long periodStart = 0;
        if (weekBegin < monthBegin)
            periodStart = weekBegin;
        else
            periodStart = monthBegin;
        String str;
        int indicatorId;
        // built-in indicator ids: "-" + slot (1 or 2) + kind (1 call, 2 sms, 3 internet, 4 mms) + type
        if ((logType == 0) || (logType == -1)) {
            // For calls, duration is summed per simid and type. LastValue is the duration of the
            // newest call with a duration above 0 for that simid and type.
            str = "select simid,type,sum(case when Date between " + dayBegin + " and " + dayEnd + "  then duration else 0 end) as DayValue,sum(case when Date between " + weekBegin + " and " + weekEnd + " then duration else 0 end) as WeekValue,sum(case when Date between " + monthBegin + " and " + monthEnd + " then duration else 0 end) as MonthValue,(select duration from call_log b where b.simid=a.simid and a.type=b.type and duration>0 order by Date desc Limit 1)as LastValue from call_log as a where Date >=" + periodStart + " group by simid,type";
            Cursor cursor = dataDb.rawQuery(str, null);
            if ((cursor != null) && (cursor.moveToFirst())) {
                do {
                    int slot;
                    // A simid of 0 or -1 counts as slot 1, and every other value as slot 2. For
                    // example, simid 1 with type 2 gives "-" + 2 + "1" + 2, which is -212.
                    if ((cursor.getInt(0) == 0) || (cursor.getInt(0) == -1))
                        slot = 1;
                    else
                        slot = 2;
                    indicatorId = Integer.parseInt("-" + slot + "1" + cursor.getInt(1));
                    ensureIndicator(indicatorId);
                    for (int m2 = 0; ; m2++) {
                        if (m2 >= indicators.size()) {
                            break;
                        }
                        if (app.indicators.get(m2).id == indicatorId) {
                            // getInt reads the sums as whole numbers.
                            app.indicators.get(m2).income = cursor.getInt(cursor.getColumnIndex("DayValue"));
                            app.indicators.get(m2).expense = cursor.getInt(cursor.getColumnIndex("WeekValue"));
                            app.indicators.get(m2).fee = cursor.getInt(cursor.getColumnIndex("MonthValue"));
                            app.indicators.get(m2).balanceDelta = cursor.getInt(cursor.getColumnIndex("LastValue"));
                            break;
                        }
                    }
                    if (zooper)
                        saveIndicatorPrefs(indicatorId);
                } while (cursor.moveToNext());
            }
            if (cursor != null)
                cursor.close();
        }
        if ((logType == 0) || (logType == -2)) {
            // SMS and MMS totals count rows instead of summing a value, and have no last value.
            str = "select simid,type,sum(case when Date between " + dayBegin + " and " + dayEnd + "  then 1 else 0 end) as DayValue,sum(case when Date between " + weekBegin + " and " + weekEnd + " then 1 else 0 end) as WeekValue,sum(case when Date between " + monthBegin + " and " + monthEnd + " then 1 else 0 end) as MonthValue from sms_log as a  where Date >=" + periodStart + " group by simid,type";
            Cursor cursor = dataDb.rawQuery(str, null);
            if ((cursor != null) && (cursor.moveToFirst())) {
                do {
                    int slot;
                    if ((cursor.getInt(0) == 0) || (cursor.getInt(0) == -1))
                        slot = 1;
                    else
                        slot = 2;
                    indicatorId = Integer.parseInt("-" + slot + "2" + cursor.getInt(1));
                    ensureIndicator(indicatorId);
                    for (int m2 = 0; ; m2++) {
                        if (m2 >= indicators.size()) {
                            break;
                        }
                        if (app.indicators.get(m2).id == indicatorId) {
                            app.indicators.get(m2).income = cursor.getInt(cursor.getColumnIndex("DayValue"));
                            app.indicators.get(m2).expense = cursor.getInt(cursor.getColumnIndex("WeekValue"));
                            app.indicators.get(m2).fee = cursor.getInt(cursor.getColumnIndex("MonthValue"));
                            break;
                        }
                    }
                    if (zooper)
                        saveIndicatorPrefs(indicatorId);
                } while (cursor.moveToNext());
            }
            if (cursor != null)
                cursor.close();
        }
        if ((logType == 0) || (logType == -4)) {
            str = "select simid,type,sum(case when Date between " + dayBegin + " and " + dayEnd + "  then 1 else 0 end) as DayValue,sum(case when Date between " + weekBegin + " and " + weekEnd + " then 1 else 0 end) as WeekValue,sum(case when Date between " + monthBegin + " and " + monthEnd + " then 1 else 0 end) as MonthValue from mms_log as a  where Date >=" + periodStart + " group by simid,type";
            Cursor cursor = dataDb.rawQuery(str, null);
            if ((cursor != null) && (cursor.moveToFirst())) {
                do {
                    int slot;
                    if ((cursor.getInt(0) == 0) || (cursor.getInt(0) == -1))
                        slot = 1;
                    else
                        slot = 2;
                    indicatorId = Integer.parseInt("-" + slot + "4" + cursor.getInt(1));
                    ensureIndicator(indicatorId);
                    for (int m2 = 0; ; m2++) {
                        if (m2 >= indicators.size()) {
                            break;
                        }
                        if (app.indicators.get(m2).id == indicatorId) {
                            app.indicators.get(m2).income = cursor.getInt(cursor.getColumnIndex("DayValue"));
                            app.indicators.get(m2).expense = cursor.getInt(cursor.getColumnIndex("WeekValue"));
                            app.indicators.get(m2).fee = cursor.getInt(cursor.getColumnIndex("MonthValue"));
                            break;
                        }
                    }
                    if (zooper)
                        saveIndicatorPrefs(indicatorId);
                } while (cursor.moveToNext());
            }
            if (cursor != null)
                cursor.close();
        }
        if ((logType == 0) || (logType == -3)) {
            // Internet totals are bytes, Rx_delta plus Tx_delta from vinet_log, grouped by simid
            // only, so the id is always -130 or -230. ILastValue is the newest session with
            // traffic.
            str = "select simid,sum(case when date between " + dayBegin + " and " + dayEnd + "  then Rx_delta+Tx_delta else 0 end) as IDayValue,sum(case when date between " + weekBegin + " and " + weekEnd + " then Rx_delta+Tx_delta else 0 end) as IWeekValue,sum(case when date between " + monthBegin + " and " + monthEnd + " then Rx_delta+Tx_delta else 0 end) as IMonthValue,(select Rx_delta+Tx_delta from vinet_log b where b.simid=a.simid and Rx_delta+Tx_delta>0 order by Date desc Limit 1)as ILastValue from vinet_log as a  where Date >=" + periodStart + " group by simid";

            Cursor cursor = dataDb.rawQuery(str, null);
            if ((cursor != null) && (cursor.moveToFirst())) {
                do {
                    int slot;
                    if ((cursor.getInt(0) == 0) || (cursor.getInt(0) == -1))
                        slot = 1;
                    else
                        slot = 2;
                    indicatorId = Integer.parseInt("-" + slot + "30");
                    ensureIndicator(indicatorId);
                    for (int m2 = 0; ; m2++) {
                        if (m2 >= indicators.size()) {
                            break;
                        }
                        if (app.indicators.get(m2).id == indicatorId) {
                            app.indicators.get(m2).income = cursor.getInt(cursor.getColumnIndex("IDayValue"));
                            app.indicators.get(m2).expense = cursor.getInt(cursor.getColumnIndex("IWeekValue"));
                            app.indicators.get(m2).fee = cursor.getInt(cursor.getColumnIndex("IMonthValue"));
                            app.indicators.get(m2).balanceDelta = cursor.getInt(cursor.getColumnIndex("ILastValue"));
                            break;
                        }
                    }
                    if (zooper)
                        saveIndicatorPrefs(indicatorId);
                } while (cursor.moveToNext());
            }
            if (cursor != null)
                cursor.close();
        }

    }

    /**
     * Returns the class name for each probe code of detectSmsManagerType. Any other code,
     * including 4 and 5, maps to the standard android.telephony.SmsManager.
     */
    private static String smsManagerClass(int type) {
        String className;
        switch (type) {
            case 0:
                className = "android.telephony.gemini.GeminiSmsManager";
                break;
            case 2:
                className = "android.telephony.MSimSmsManager";
                break;
            case 3:
                className = "android.telephony.HtcIfSmsManager";
                break;
            case 1:
                className = "android.plugin.PlugInServiceManager";
                break;
            case 7:
                className = "com.htc.wrap.android.telephony.HtcWrapIfSmsManager";
                break;
            case 8:
                className = "com.asus.telephony.AsusMSimSmsManager";
                break;
            case 6:
                className = "android.telephony.MultiSimSmsManager";
                break;
            case 10:
                className = "com.mediatek.telephony.SmsManagerEx";
                break;
            default:
                className = "android.telephony.SmsManager";
                break;
        }
        return className;
    }

    /**
     * Makes sure a record exists and zeroes its numbers and startTime, while endTime and label
     * keep their old values. It is called before the built-in indicators are refilled.
     */
    private static void ensureIndicator(int indicatorId) {
        boolean found = false;
        for (int i = 0; i < indicators.size(); i++) {
            if (indicators.get(i).id == indicatorId) {
                found = true;
                indicators.get(i).openingBalance = 0;
                indicators.get(i).closingBalance = 0;
                indicators.get(i).income = 0;
                indicators.get(i).expense = 0;
                indicators.get(i).fee = 0;
                indicators.get(i).minBalance = 0;
                indicators.get(i).maxBalance = 0;
                indicators.get(i).averageBalance = 0;
                indicators.get(i).totalSpent = 0;
                indicators.get(i).totalCharged = 0;
                indicators.get(i).totalReceived = 0;
                indicators.get(i).balanceDelta = 0;
                indicators.get(i).limit = 0;
                indicators.get(i).rate = 0;
                indicators.get(i).startTime = 0;
                break;
            }
        }
        if (!found) {
            indicators.add(new StatRecord(indicatorId));
        }
    }

    /**
     * Order matters here. The crash handler is set first to cover the rest of startup, and
     * instance is assigned before any static helper runs. The locale is applied before resources
     * are read. Data.db is opened and the log writers are created before initDatabase, which both
     * logs and queries. When permissions are missing, start is left to ActPerm.
     */
    @Override
    public final void onCreate() {
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
        super.onCreate();
        app.instance = this;
        alarmManager = (AlarmManager) instance.getSystemService(Context.ALARM_SERVICE);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(app.instance);

        language = sharedpreferences.getString("pLanguage", "");
        if (!language.equals(""))
            setLocale(this, language);
        answerLogging = sharedpreferences.getBoolean("pdoAnswerLog", false);

        dataDb = openOrCreateDatabase("Data.db", Context.MODE_PRIVATE, null);

        try {
            // errorLog is always opened, in append mode; the other writers depend on the logging
            // flags.
            errorLog = new PrintWriter(new OutputStreamWriter(openFileOutput("loge.txt", Context.MODE_APPEND)));
            // With debugLogging on, the three logs are plain text and answer logging is forced on.
            if (debugLogging) {
                app.answerLogging = true;
                debugLog = new PrintWriter(new OutputStreamWriter(
                        openFileOutput("USSDDualWidget.txt", Context.MODE_APPEND)));
                appLog = new PrintWriter(new OutputStreamWriter(
                        openFileOutput("USSDDualWidget_app.txt", Context.MODE_APPEND)));
                ussdLog = new PrintWriter(new OutputStreamWriter(openFileOutput("log_ussd.txt", Context.MODE_APPEND)));
            } else if (app.answerLogging) {
                // answer logging writes the debug logs encrypted
                debugLogging = true;
                // The AES key is the first 16 characters of the package name, which gives a
                // 128-bit key. A package name shorter than 16 characters makes substring throw;
                // the catch below handles it, and debugLog, appLog and ussdLog stay null. Two
                // Cipher objects are created because each CipherOutputStream needs its own cipher
                // state. log_ussd.txt stays unencrypted.
                String encKey = instance.getApplicationContext().getPackageName().substring(0, 16);
                SecretKeySpec skeySpec = new SecretKeySpec(encKey.getBytes(), "AES");
                Cipher cipher = Cipher.getInstance("AES");
                cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
                Cipher cipher1 = Cipher.getInstance("AES");
                cipher1.init(Cipher.ENCRYPT_MODE, skeySpec);
                app.debugLog = new PrintWriter(new CipherOutputStream(
                        openFileOutput("USSDDualWidget.txt", Context.MODE_APPEND), cipher));
                app.appLog = new PrintWriter(new CipherOutputStream(
                        openFileOutput("USSDDualWidget_app.txt", Context.MODE_APPEND), cipher1));
                app.ussdLog = new PrintWriter(new OutputStreamWriter(openFileOutput("log_ussd.txt", Context.MODE_APPEND)));

            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        log(appLog, "on App Create=ussddualwidgetpro");
        log(appLog, "elapsedRealtime=" + SystemClock.elapsedRealtime());

        if (debugLogging) {
            log(appLog, FileUtils.getDeviceInfo());
        }

        log(debugLog, "FindModule=" + FileUtils.isModuleEnabled());

        initDatabase();

        // ActPerm is started as a new task because it is launched from the application rather than
        // from an activity.
        if (ActPerm.getMissingPermissions(getApplicationContext()).size() > 0) {
            log(debugLog, "invalid permissions:" + ActPerm.getMissingPermissions(getApplicationContext()).toString());
            Intent actI = new Intent(this, ActPerm.class);
            actI.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(actI);
        } else
            start();
    }

    /** The start that needs the runtime permissions; ActPerm runs it once they are granted. */
    void start() {
        {
            // Module and telephony setup come before the SMS probe. The probe comes before
            // loadSettings because it can set isMtk, which loadSettings uses for its first-run
            // defaults.
            FileUtils.prepareModule();
            FileUtils.initTelephony();
            smsType = detectSmsManagerType();
            log(debugLog, "SMStype=" + smsType);
            loadSettings();

            log(appLog, "InitCount");
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(instance);
            // pCount counts starts; only the first start, when pCount is 0, imports the newest log
            // rows.
            int count = sharedPreferences.getInt("pCount", 0);
            if (count == 0) {
                initCallSmsLog();
            }
            count++;
            SharedPreferences.Editor ed = sharedPreferences.edit();
            ed.putInt("pCount", count);
            ed.commit();
            loadUssdQueryFlag();

            // The preferences directory is derived by replacing "files" in the files-directory
            // path. If the alternate /dbdata location exists, it is used instead.
            sharedPrefsPath = getFilesDir().toString().replace("files", "shared_prefs");
            if (new File("/dbdata/databases/" + getPackageName() + "/shared_prefs").exists()) {
                sharedPrefsPath = "/dbdata/databases/" + getPackageName() + "/shared_prefs";
            }

            // BalanceRefreshRunnable runs on its own thread, so start returns without waiting for
            // it.
            new Thread(new BalanceRefreshRunnable(this)).start();

            Intent myIntent = new Intent(this, DataService.class);
            // From Android O on, the service is started in the foreground when foreground is set.
            // Otherwise startService is tried; on O or later a background start can throw
            // IllegalStateException, in which case foreground is turned on and the foreground
            // start is used.
            if ((app.foreground) && (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)) {
                startForegroundService(myIntent);
            } else {
                try {
                    startService(myIntent);
                } catch (IllegalStateException ignored) {
                    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        app.foreground = true;
                        startForegroundService(myIntent);
                    }
                }
            }

            // The accessibility service is started directly only below Android O.
            if ((ussdReader) && (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O)) {
                try {
                    myIntent = new Intent(this, USSDAccessibilityService.class);
                    startService(myIntent);
                } catch (Exception ignored) {
                }
            }

            // For dual-SIM type 6, this logs the declared constructors of the internal RIL class,
            // each with its parameter types.
            if (dualSimType == 6) {
                try {
                    log(debugLog, "XVersion=" + FileUtils.getXposedVersion(instance.getApplicationContext()));
                    Class cl = Class.forName("com.android.internal.telephony.RIL");
                    Constructor[] cons = cl.getDeclaredConstructors();
                    String str = "";
                    for (Constructor c : cons) {
                        str = str + "\n" + c.getName() + Arrays.toString(c.getParameterTypes());
                    }
                    log(debugLog, "RIL c:" + str);
                } catch (Exception ex) {
                    log(debugLog, "E RIL  c:" + ex.getMessage());
                }
            }

            // licensed is true when the hash returned by FileUtils.getSignatureHash equals one of
            // two fixed strings.
            app.licensed =
                    (FileUtils.getSignatureHash(this).equals("776d1495177340dc824bdb4c05f15a86"))
                            ||
                            (FileUtils.getSignatureHash(this).equals("a77eef990f51bf6b67cfe9893d02b45f"));

            log(debugLog, "v=" + app.licensed);

            // With type 8 and SMS blocking on, a missing WRITE_SMS permission leads to
            // DataService.installBinaries and FileUtils.setWriteSmsAppOp. This happens only when
            // binary installs are enabled or the module is active.
            if ((dualSimType == 8) && (blockSms)) {
                boolean canWriteSms = FileUtils.hasWriteSmsPermission();

                log(debugLog, "WRITE_SMS=" + canWriteSms);
                if (!canWriteSms) {
                    if ((binaryInstallEnabled) || FileUtils.isModuleEnabled()) {
                        DataService.installBinaries();
                        FileUtils.setWriteSmsAppOp();
                    }
                }
            }

            if (Build.VERSION.SDK_INT >= 19) {
                try {
                    // A VmPolicy built with no detections replaces any earlier VM policy, so no VM
                    // violations are detected.
                    StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
                } catch (Exception ignored) {
                }
            }


            // On API 29 or later, for the brand matched here, when the app's NLS notification
            // listener is enabled, the NLS service is started. The ActAbout component is then
            // disabled and re-enabled with DONT_KILL_APP, so the process keeps running.
            if ((Build.VERSION.SDK_INT >= 29) && (Build.BRAND.toLowerCase().contains("xiaomi"))) {
                if (FileUtils.isNotificationListenerEnabled(instance.getApplicationContext().getPackageName() + "/" + instance.getApplicationContext().getPackageName() + ".NLS")) {
                    try {
                        myIntent = new Intent(this, NLS.class);
                        startService(myIntent);
                    } catch (Exception ignored) {
                    }
                    log(debugLog, "RelaunchApp");
                    PackageManager pm = getPackageManager();
                    ComponentName componentName = new ComponentName(getApplicationContext(), ActAbout.class);
                    pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                    pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                }
            }
        }
    }

    @Override
    public void onTerminate() {
        // Closes both databases before the framework's own teardown.
        dataDb.close();
        if (dictDb != null)
            dictDb.close();
        super.onTerminate();
    }
}
