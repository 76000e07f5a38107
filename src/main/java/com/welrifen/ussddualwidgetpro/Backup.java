/*
 * An activity that backs up and restores the app's SQLite database and shared preferences, with
 * two checkboxes choosing the data part, the log part or both. Export checkpoints the live Data.db
 * and copies it to a file named by date. It then writes the chosen preference files as rows of a
 * prefs table inside the copy, drops the tables and views of any unchecked part and vacuums the
 * copy. Import opens a backup read-only in the static restoredDb, replaces the live rows table by
 * table, rewrites the preference files, then refreshes indicators and widgets. The click handlers
 * and onActivityResult show the spinner dialog with id 1 and start the work on a new thread;
 * createBackup and restoreBackup each end by dismissing that dialog.
 */
package com.welrifen.ussddualwidgetpro;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class Backup extends BaseActivity
{
    /**
     * Read at the start of each createBackup and restoreBackup call to decide whether the data
     * tables and preference files are included; the buttons do nothing unless this box or the log
     * box is checked.
     */
    private CheckBox dataCheckBox;
    /**
     * Read the same way to decide whether the statistics, answer and call, SMS, MMS and internet
     * log tables are included.
     */
    private CheckBox logCheckBox;
    /**
     * Built in onCreateDialog for dialog id 1 and shown through showDialog(1).
     */
    private ProgressDialog progressDialog;
    /**
     * Static so that importTable can read the backup opened by restoreBackup. It keeps its last
     * value after restoreBackup closes it, so onDestroy may close it a second time; that call sits
     * in a try that swallows any exception.
     */
    private static SQLiteDatabase restoredDb = null;
    /**
     * Public and static, so other classes can read it; true from the end of onCreate until
     * onDestroy, for whichever instance set it last.
     */
    public static boolean running = false;
    /**
     * Reset to an empty string before each backup or restore thread starts.
     */
    String statusText = "";

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // This is set before super.onCreate so it is already in place while BaseActivity's
        // onCreate runs.
        dialogMode = 1;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.backup);
        dataCheckBox = (CheckBox) findViewById(R.id.cbData);
        logCheckBox = (CheckBox) findViewById(R.id.cbLog);
        // Set only after the layout and checkboxes are ready.
        running = true;
    }


    @Override
    protected void onDestroy()
    {
        // Closes a backup database left open by an import, so the file is not held after the
        // screen goes away.
        if (restoredDb != null)
        {
            try
            {
                restoredDb.close();
            } catch (Exception e)
            {
            }
        }
        // Cleared before super.onDestroy, so the flag is already false while the base class tears
        // down.
        running = false;
        super.onDestroy();
    }

    //<editor-fold defaultstate="collapsed" desc="import/export">
    private static int jSQLtype(String SQLtype)
    {
        // Maps a declared SQLite column type to the code that importTable's switch uses: 1 int, 2
        // double, 3 string, 4 blob, 5 long. Null is treated as the empty string, and matching is
        // exact after uppercasing, so "integer" gives 1 while "INT(11)", "VARCHAR(20)" or "" fall
        // through to 3, a string.
        SQLtype = SQLtype == null ? "" : SQLtype;
        SQLtype = SQLtype.toUpperCase();
        if (SQLtype.equals("INT") || SQLtype.equals("INTEGER"))
        {
            return 1;
        } else if (SQLtype.equals("TEXT") || SQLtype.equals("STRING"))
        {
            return 3;
        } else if (SQLtype.equals("BIGINT") || SQLtype.equals("LONG"))
        {
            return 5;
        } else if (SQLtype.equals("BLOB") || SQLtype.equals("GRAPHIC") || SQLtype.equals("IMAGE"))
        {
            return 4;
        } else if (SQLtype.equals("FLOAT") || SQLtype.equals("DOUBLE") || SQLtype.equals("NUMERIC"))
        {
            return 2;
        } else
        {
            return 3;
        }
    }

    /**
     * Replaces every row of tableName in app.dataDb with the rows of the same table in restoredDb,
     * which must already be open. filter is appended straight after the table name, so it has to
     * be empty or begin with a space; every call here passes "". Errors are logged and swallowed
     * at three levels: a bad value leaves that column unset, a bad row is skipped, and a failure
     * outside the row loop ends the import of that table.
     */
    private void importTable(String tableName, String filter)
    {
        app.log(app.debugLog, "import " + tableName);
        try
        {
            // очищаем таблицу
            app.dataDb.execSQL("delete from " + tableName);
            // The backup table is read with "select *", so its column positions follow the backup
            // schema, which may differ from the live one.
            Cursor cSource = restoredDb.rawQuery("select * from " + tableName + filter, null);
            // The "limit 0" query returns no rows; it is used only to ask the live table which
            // column names it has.
            Cursor cInsert = app.dataDb.rawQuery("select * from " + tableName + " limit 0", null);
            ArrayList<Integer> fromIndex = new ArrayList<>();
            // table_info returns one row per column with its name and declared type, which supply
            // both the name check and the getter to use.
            Cursor cursor = restoredDb.rawQuery("PRAGMA table_info(" + tableName + ")", null);
            ArrayList<Integer> type = new ArrayList<>();
            ArrayList<String> names = new ArrayList<>();
            // only columns that also exist in the current database are copied
            int column = 0;
            while (cursor.moveToNext())
            {
                String colType = cursor.getString(cursor.getColumnIndex("type"));
                String columnName = cursor.getString(cursor.getColumnIndex("name"));
                // getColumnIndex returns -1 for a name the live table lacks, so columns dropped
                // since the backup are skipped.
                if (cInsert.getColumnIndex(columnName) != -1)
                {
                    // fromIndex keeps each column's position in the backup table. column counts
                    // every backup column, skipped ones included, so the positions stay aligned
                    // with the "select *" in cSource. SQLite lists table_info in the same order as
                    // "select *". For example, backup columns a,b,c with b absent here give
                    // fromIndex [0,2].
                    fromIndex.add(column);
                    names.add(columnName);
                    type.add(jSQLtype(colType));
                }
                column++;
            }
            cursor.close();
            cInsert.close();
            // m counts source rows for log messages only. It is raised before the insert, so an
            // insert error on the first row logs m=1 while a value error on that row logs m=0.
            int m = 0;
            while (cSource.moveToNext())
            {
                try
                {
                    ContentValues values = new ContentValues();
                    for (int i = 0; i < fromIndex.size(); i++)
                    {
                        try
                        {
                            // jSQLtype only returns 1 to 5, so every kept column matches one case
                            // and the switch needs no default.
                            switch (type.get(i))
                            {
                                case 1:
                                    values.put(names.get(i), cSource.getInt(fromIndex.get(i)));
                                    break;
                                case 2:
                                    values.put(names.get(i), cSource.getDouble(fromIndex.get(i)));
                                    break;
                                case 3:
                                    values.put(names.get(i), cSource.getString(fromIndex.get(i)));
                                    break;
                                case 5:
                                    values.put(names.get(i), cSource.getLong(fromIndex.get(i)));
                                    break;
                                case 4:
                                    values.put(names.get(i), cSource.getBlob(fromIndex.get(i)));
                                    break;
                            }
                        } catch (Exception e)
                        {
                            app.log(app.debugLog, "error import " + tableName + ",m=" + m + ",i=" + i + ":"
                                    + e.getMessage());
                        }
                    }
                    m = m + 1;
                    // Live columns with no matching backup column take the table defaults.
                    // SQLiteDatabase.insert reports a failed insert by returning -1 rather than
                    // throwing; the result is not checked, so such a row is dropped without a log
                    // line.
                    app.dataDb.insert(tableName, null, values);
                } catch (Exception e)
                {
                    app.log(app.debugLog, "error import " + tableName + ",m=" + m + ":" + e.getMessage());
                }
            }
            cSource.close();
        } catch (Exception e)
        {
            app.log(app.debugLog, "error import " + tableName + ":" + e.getMessage());
        }
        app.log(app.debugLog, "import " + tableName + " end");
    }

    /**
     * Builds the backup file and returns its path. IOException from the file copy propagates to
     * the caller. A failing drop or a non-numeric widget setting also escapes after the finally
     * block closes the copy, and in both cases the progress dialog is left for the caller.
     */
    public final String createBackup() throws IOException
    {
        boolean isData = dataCheckBox.isChecked();
        boolean isLog = logCheckBox.isChecked();
        // The live database file that is copied byte for byte.
        File currentDB = getDatabasePath("Data.db");
        File backupDir = new File(app.storagePath + "/backup");
        // The first choice is app.storagePath/backup. If mkdirs cannot create it, the second check
        // moves to the app-specific folder under Android/data on external storage.
        if (!backupDir.exists())
        {
            backupDir.mkdirs();
        }
        if (!backupDir.exists())
        {
            Context appContext = app.getInstance().getApplicationContext();
            // The return value is ignored; the call is made so the platform creates the app's
            // external files folder before the path below is built by hand.
            appContext.getExternalFilesDir(null);
            backupDir = new File(Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + this.getPackageName() + "/backup");
            backupDir.mkdirs();
        }
        app.log(app.debugLog, "dir=" + backupDir.toString() + ", fileBackupDir.exists()=" + backupDir.exists());
        app.log(app.debugLog, "canRead=" + backupDir.canRead() + ", canWrite=" + backupDir.canWrite() + ", canExecute=" + backupDir.canExecute());
        // Only day, month and year go into the name, so two backups made on the same day target
        // the same file.
        java.text.DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
        java.util.Date dcr = new java.util.Date(System.currentTimeMillis());
        File backupDB = new File(backupDir, "USSDDualWidget_Backup_" + (dateFormat.format(dcr)) + ".db");
        try
        {
            // A checkpoint writes pending write-ahead-log pages into Data.db, so the file copy
            // holds the latest committed data. Any failure is ignored and the copy goes ahead.
            app.dataDb.execSQL("PRAGMA wal_checkpoint");
        } catch (Exception e)
        {
        }
        FileUtils.copyFileByPath(currentDB.getPath(), backupDB.getPath());
        app.log(app.debugLog, "backup copyFile");
        // Everything from here on changes only the copy, never the live database; the finally
        // block closes it whatever happens.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(backupDB.toString(), null, SQLiteDatabase.OPEN_READWRITE);
        try
        {
            try
            {
                // Both drops may fail when the table is absent, so their errors are ignored. prefs
                // is then recreated empty, so preference rows from the live database never reach
                // the backup.
                db.execSQL("drop table prefs");
            } catch (Exception e)
            {
            }
            try
            {
                db.execSQL("drop table tblog");
            } catch (Exception e)
            {
            }
            // Each preference becomes one text row: the file name, the key, a one-letter type code
            // and the value as text.
            db.execSQL("CREATE TABLE IF NOT EXISTS prefs(name TEXT,key TEXT, type Text,value Text)");
            // The preference XML files are listed straight from the app's shared preferences
            // folder; each file name without ".xml" is the name passed to getSharedPreferences.
            File dirPref = new File(app.sharedPrefsPath);
            if (isData)
            {
                for (File pref : dirPref.listFiles())
                {
                    String prefName = pref.getName().replace(".xml", "");
                    // With debug logging on, every preference file is saved. Otherwise only files
                    // with the listed prefixes are saved, including the package-name-prefixed
                    // file, which is the default preferences file.
                    if (app.debugLogging || prefName.startsWith("ind_") || prefName.startsWith("q_") || prefName.startsWith("wdg_") || prefName.startsWith("jfilter") || prefName.startsWith(this.getPackageName() + "_"))
                    {
                        SharedPreferences preferences = getApplicationContext().getSharedPreferences(prefName, Context.MODE_PRIVATE);
                        // Widget files get two extra rows, the widget size and a readable widget
                        // name, before their ordinary keys.
                        if (prefName.startsWith("wdg_"))
                        {
                            AppWidgetManager awm = AppWidgetManager.getInstance(getApplicationContext());
                            int widgetID = -1;
                            try
                            {
                                // The widget id is the text after "wdg_". If parsing fails the id
                                // stays -1, getAppWidgetInfo returns null, and continue skips the
                                // whole file, its ordinary keys included.
                                widgetID = Integer.valueOf(prefName.substring(4));
                            } catch (Exception e)
                            {
                            }
                            AppWidgetProviderInfo awpi = awm.getAppWidgetInfo(widgetID);
                            if (awpi == null)
                            {
                                continue;
                            }
                            // The size packs width and height as two digits, e.g. a 4x2 widget
                            // gives 42. A provider class not listed here leaves -1.
                            int size = -1;
                            String cname = awpi.provider.getClassName();
                            if (cname.equals(USSDWidget1x1.class.getName()))
                            {
                                size = 11;
                            } else if (cname.equals(USSDWidget2x1.class.getName()))
                            {
                                size = 21;
                            } else if (cname.equals(USSDWidget3x1.class.getName()))
                            {
                                size = 31;
                            } else if (cname.equals(USSDWidget4x1.class.getName()))
                            {
                                size = 41;
                            } else if (cname.equals(USSDWidget4x2.class.getName()))
                            {
                                size = 42;
                            }

                            ContentValues values = new ContentValues();
                            values.put("name", prefName);
                            values.put("key", "size");
                            values.put("type", "I");
                            values.put("value", size);
                            db.insert("prefs", null, values);

                            values = new ContentValues();
                            values.put("name", prefName);
                            values.put("key", "wdg_name");
                            values.put("type", "S");

                            // The same widget id is looked up again to recompute size for the
                            // readable name; its preference file is opened under the same "wdg_"
                            // name.
                            Context appContext = app.getInstance();
                            AppWidgetManager awm0 = AppWidgetManager.getInstance(appContext.getApplicationContext());
                            AppWidgetProviderInfo awpi0 = awm0.getAppWidgetInfo(widgetID);
                            SharedPreferences prefs1 = app.getInstance().getSharedPreferences("wdg_" + String.valueOf(widgetID), Context.MODE_PRIVATE);
                            size = -1;
                            cname = awpi0.provider.getClassName();
                            if (cname.equals(USSDWidget1x1.class.getName()))
                            {
                                size = 11;
                            } else if (cname.equals(USSDWidget2x1.class.getName()))
                            {
                                size = 21;
                            } else if (cname.equals(USSDWidget3x1.class.getName()))
                            {
                                size = 31;
                            } else if (cname.equals(USSDWidget4x1.class.getName()))
                            {
                                size = 41;
                            } else if (cname.equals(USSDWidget4x2.class.getName()))
                            {
                                size = 42;
                            }
                            // Tracing the division: size 42 gives "4" and "2", so "4x2"; size -1
                            // gives -1/10 = 0 and -1%10 = -1, so "0x-1".
                            String wdgName = String.valueOf(size / 10) + "x" + String.valueOf(size % 10);
                            // The indicator ids are stored as strings, and "-1" marks an empty
                            // slot. A non-numeric value makes Integer.valueOf throw, which ends
                            // the backup.
                            int indID = Integer.valueOf(prefs1.getString("pind_id", "-1"));
                            int indID1 = Integer.valueOf(prefs1.getString("pind_id1", "-1"));
                            int indID2 = Integer.valueOf(prefs1.getString("pind_id2", "-1"));
                            int indID3 = Integer.valueOf(prefs1.getString("pind_id3", "-1"));
                            int indID4 = Integer.valueOf(prefs1.getString("pind_id4", "-1"));
                            int indID5 = Integer.valueOf(prefs1.getString("pind_id5", "-1"));
                            int indID6 = Integer.valueOf(prefs1.getString("pind_id6", "-1"));
                            // One name is appended for each filled slot, in slot order. For
                            // example a 2x1 widget with pind_id 3 and pind_id1 7 gives "2x1_" plus
                            // the names of indicators 3 and 7, joined by "_".
                            if (indID != -1)
                            {
                                wdgName += "_" + app.getIndicatorName(indID);
                            }
                            if (indID1 != -1)
                            {
                                wdgName += "_" + app.getIndicatorName(indID1);
                            }
                            if (indID2 != -1)
                            {
                                wdgName += "_" + app.getIndicatorName(indID2);
                            }
                            if (indID3 != -1)
                            {
                                wdgName += "_" + app.getIndicatorName(indID3);
                            }
                            if (indID4 != -1)
                            {
                                wdgName += "_" + app.getIndicatorName(indID4);
                            }
                            if (indID5 != -1)
                            {
                                wdgName += "_" + app.getIndicatorName(indID5);
                            }
                            if (indID6 != -1)
                            {
                                wdgName += "_" + app.getIndicatorName(indID6);
                            }
                            values.put("value", wdgName);
                            db.insert("prefs", null, values);
                        }
                        String tkey;
                        // The type code comes from the runtime class of each value. Any other
                        // kind, such as a string set, gets an empty code, which the restore
                        // branches do not match, so that key is not written back.
                        for (String key : preferences.getAll().keySet())
                        {
                            Object prefData = preferences.getAll().get(key);
                            tkey = "";
                            if (prefData instanceof String)
                            {
                                tkey = "S";
                            } else if (prefData instanceof Integer)
                            {
                                tkey = "I";
                            } else if (prefData instanceof Boolean)
                            {
                                tkey = "B";
                            } else if (prefData instanceof Long)
                            {
                                tkey = "L";
                            } else if (prefData instanceof Float)
                            {
                                tkey = "F";
                            }
                            ContentValues values = new ContentValues();
                            values.put("name", prefName);
                            values.put("key", key);
                            values.put("type", tkey);
                            // Values are stored as text and parsed back on restore, e.g. Boolean
                            // true becomes "true" and returns through Boolean.valueOf.
                            values.put("value", String.valueOf(prefData));
                            db.insert("prefs", null, values);
                        }
                    }
                }
            }
            // These drops have no IF EXISTS, so a missing table throws and ends the backup after
            // the copy is closed.
            if (!isData)
            {
                db.execSQL("drop table tbUSSDQuery");
                db.execSQL("drop table tbIndicator");
                db.execSQL("drop table tbNotify");
                db.execSQL("drop table tbNumberList");
                db.execSQL("drop table Logo");
                db.execSQL("drop table Skin");
            }
            // Without logs, the log views and tables are removed from the copy. An import of such
            // a file then finds no log tables, which only matters when the log box is checked at
            // import time.
            if (!isLog)
            {
                db.execSQL("drop view vStat");
                db.execSQL("drop view vinet_log");
                db.execSQL("drop view vJournal");
                db.execSQL("drop table Answerlog");
                db.execSQL("drop table tbStat");
                db.execSQL("drop table call_log");
                db.execSQL("drop table sms_log");
                db.execSQL("drop table mms_log");
                db.execSQL("drop table inet_log");
            }
            // VACUUM rebuilds the copy so the pages freed by the drops are released and the file
            // shrinks.
            db.execSQL("VACUUM");
        } finally
        {
            db.close();
        }
        try
        {
            // The spinner id 1 is shown by btExportClick; any error, for example when it is not
            // showing, is ignored.
            dismissDialog(1);
        } catch (Exception e)
        {
        }
        return backupDB.toString();
    }


    /**
     * Replaces live data with the contents of backupDB, in this order: data tables, then
     * preference files, then log tables. Each part is chosen by its checkbox at call time, and
     * restoredDb is opened here and closed at the end.
     */
    public final void restoreBackup(File backupDB)
    {
        boolean isData = dataCheckBox.isChecked();
        boolean isLog = logCheckBox.isChecked();
        // The live database is vacuumed once before anything is deleted or inserted.
        app.dataDb.execSQL("VACUUM");
        app.log(app.debugLog, "RestoreBackup");
        // Opened read-only so the backup file is never changed. It is kept in the static field
        // because importTable reads it from there.
        restoredDb = SQLiteDatabase.openDatabase(backupDB.toString(), null, SQLiteDatabase.OPEN_READONLY);
        app.log(app.debugLog, "openDatabase");
        if (isData)
        {
            importTable("tbUSSDQuery", "");
            importTable("tbIndicator", "");
            importTable("tbNotify", "");
            importTable("tbNumberList", "");
            importTable("Logo", "");
            importTable("Skin", "");

            app.log(app.debugLog, "import prefs");
            Cursor cursor;
            // Ordering by name puts all rows of one preference file next to each other, which the
            // grouping loop below depends on.
            cursor = restoredDb.rawQuery("select * from prefs order by name, key", null);
            // An empty prefs table gives false, and the whole preference step is skipped.
            boolean hasPref = (cursor != null && cursor.moveToFirst());
            if (hasPref)
            {
                SharedPreferences prefs;
                SharedPreferences.Editor editor;
                boolean hasNextRow;
                do
                {
                    String pName = cursor.getString(cursor.getColumnIndex("name"));
                    // Widget files are not restored; their rows are stepped over one at a time.
                    if (!pName.startsWith("wdg_"))
                    {
                        app.log(app.debugLog, "import prefs " + pName);
                        // The target file is cleared and committed before any key is written, so
                        // keys that are not in the backup disappear from it.
                        prefs = getApplicationContext().getSharedPreferences(pName, Context.MODE_PRIVATE);
                        editor = prefs.edit();
                        try
                        {
                            editor.clear();
                            editor.commit();
                        } catch (Exception e)
                        {
                        }
                        boolean samePref = false;
                        // rows are sorted by name, so all keys of one preference file follow each other
                        do
                        {
                            try
                            {
                                String type = cursor.getString(cursor.getColumnIndex("type"));
                                String key = cursor.getString(cursor.getColumnIndex("key"));
                                String value = cursor.getString(cursor.getColumnIndex("value"));
                                // These four keys are never written back. Since the file was just
                                // cleared, they are absent afterwards, not kept.
                                if (!key.equals("pjcallcorrect") && !key.equals("pjsmscorrect") && !(key.equals("slot_equals_subid") || key.equals("notuse simid as_subid_sms")))
                                {
                                    if (type.equals("S"))
                                    {
                                        editor.putString(key, value);
                                    } else if (type.equals("I"))
                                    {
                                        // A value that does not parse, e.g. "abc" for type I,
                                        // throws; the catch logs it and moves on to the next row.
                                        editor.putInt(key, Integer.valueOf(value));
                                    } else if (type.equals("B"))
                                    {
                                        editor.putBoolean(key, Boolean.valueOf(value));
                                    } else if (type.equals("L"))
                                    {
                                        editor.putLong(key, Long.valueOf(value));
                                    } else if (type.equals("F"))
                                    {
                                        editor.putFloat(key, Float.valueOf(value));
                                    }
                                    // Each key is committed on its own, so keys already written
                                    // stay saved if a later row fails.
                                    editor.commit();
                                }
                            } catch (Exception e)
                            {
                                app.log(app.debugLog, "error import pref " + cursor.getString(cursor.getColumnIndex("key")) + ":" + e.getMessage());
                            }
                            // hasNextRow holds whether moveToNext reached another row. The inner
                            // loop stops when the name changes or the
                            // rows run out. The outer loop then starts the next group on the row
                            // already under the cursor, without moving again.
                            hasNextRow = cursor.moveToNext();
                            if (hasNextRow)
                            {
                                samePref = (cursor.getString(cursor.getColumnIndex("name")).equals(pName));
                            } else
                            {
                                samePref = false;
                            }
                        } while (samePref);
                    } else
                    {
                        // One step per skipped widget row; the outer loop then starts the next
                        // group from the new row.
                        hasNextRow = cursor.moveToNext();
                    }
                } while (!cursor.isAfterLast());

            }
            cursor.close();
            app.log(app.debugLog, "import prefs end");
        }
        // Log tables are copied with explicit column lists, each in its own try, so one failing
        // table does not stop the next. The delete runs before the select, so if the backup lacks
        // a table, the select throws after the live rows are already gone.
        if (isLog)
        {
            // cStat is closed in each import's finally, also when a read throws.
            Cursor cStat = null;
            app.log(app.debugLog, "import tbStat");
            // i counts call_log rows for the per-row log lines only.
            int i = 0;
            try
            {
                app.dataDb.execSQL("delete from tbStat");
                cStat = restoredDb.rawQuery("select * from tbStat", null);
                while (cStat.moveToNext())
                {
                    ContentValues values = new ContentValues();

                    values.put("Date", cStat.getLong(cStat.getColumnIndex("Date")));
                    values.put("Sim_slot", cStat.getInt(cStat.getColumnIndex("Sim_slot")));
                    values.put("param", cStat.getInt(cStat.getColumnIndex("param")));
                    values.put("VALUE", cStat.getDouble(cStat.getColumnIndex("VALUE")));
                    // getColumnIndex returns -1 when a backup has no TVALUE column, and reading
                    // index -1 throws, so TVALUE is left out of those rows.
                    try
                    {
                        values.put("TVALUE", cStat.getString(cStat.getColumnIndex("TVALUE")));
                    } catch (Exception e)
                    {
                    }
                    values.put("type", cStat.getInt(cStat.getColumnIndex("type")));
                    values.put("answer_id", cStat.getInt(cStat.getColumnIndex("answer_id")));
                    // Unlike call_log, these inserts run outside a transaction, so each row is
                    // saved on its own.
                    app.dataDb.insert("tbStat", null, values);
                }
                app.log(app.debugLog, "import tbStat end");
            } catch (Exception e)
            {
                app.log(app.debugLog, "error import tbStat:" + e.getMessage());
            } finally
            {
                if (cStat != null) cStat.close();
            }
            app.log(app.debugLog, "import Answerlog");
            try
            {
                app.dataDb.execSQL("delete from Answerlog");
                cStat = restoredDb.rawQuery("select * from Answerlog", null);
                while (cStat.moveToNext())
                {
                    ContentValues values = new ContentValues();
                    // The original ids are copied, so restored answers keep the ids they had in
                    // the backup.
                    values.put("id", cStat.getInt(cStat.getColumnIndex("id")));
                    values.put("date", cStat.getLong(cStat.getColumnIndex("date")));
                    values.put("type", cStat.getInt(cStat.getColumnIndex("type")));
                    values.put("Answer", cStat.getString(cStat.getColumnIndex("Answer")));
                    app.dataDb.insert("Answerlog", null, values);
                }
            } catch (Exception e)
            {
                app.log(app.debugLog, "error import Answerlog:" + e.getMessage());
            } finally
            {
                if (cStat != null) cStat.close();
            }
            app.log(app.debugLog, "import Answerlog end");
            app.log(app.debugLog, "import call_log");
            // call_log is the only table imported in a transaction: the delete and all inserts are
            // kept only if setTransactionSuccessful is reached. After an exception the rollback
            // leaves the earlier live call_log in place.
            app.dataDb.beginTransaction();
            app.dataDb.setLockingEnabled(false);

            try
            {
                app.dataDb.execSQL("delete from call_log");
                cStat = restoredDb.rawQuery("select * from call_log", null);
                // One ContentValues is reused for every row; each row puts the same seven keys, so
                // the previous row's values are always overwritten.
                ContentValues values = new ContentValues();
                while (cStat.moveToNext())
                {
                    values.put("_id", cStat.getInt(cStat.getColumnIndex("_id")));
                    values.put("simid", cStat.getInt(cStat.getColumnIndex("simid")));
                    values.put("date", cStat.getLong(cStat.getColumnIndex("date")));
                    values.put("duration", cStat.getInt(cStat.getColumnIndex("duration")));
                    values.put("number", cStat.getString(cStat.getColumnIndex("number")));
                    values.put("type", cStat.getInt(cStat.getColumnIndex("type")));
                    values.put("package", cStat.getInt(cStat.getColumnIndex("package")));
                    app.dataDb.insert("call_log", null, values);
                    i += 1;
                    app.log(app.debugLog, String.valueOf(i) + "  ");
                }
                app.dataDb.setTransactionSuccessful();
            } catch (Exception e)
            {
                app.log(app.debugLog, "error import call_log:" + e.getMessage());
            } finally
            {
                // endTransaction commits or rolls back depending on whether
                // setTransactionSuccessful ran; the cursor is closed afterwards in both cases.
                app.dataDb.endTransaction();
                if (cStat != null) cStat.close();
            }
            app.log(app.debugLog, "import call_log end");
            app.log(app.debugLog, "import sms_log");
            try
            {
                app.dataDb.execSQL("delete from sms_log");
                // Same shape as Answerlog, with no transaction: a failure partway keeps the rows
                // inserted so far.
                cStat = restoredDb.rawQuery("select * from sms_log", null);
                while (cStat.moveToNext())
                {
                    ContentValues values = new ContentValues();
                    values.put("_id", cStat.getInt(cStat.getColumnIndex("_id")));
                    values.put("simid", cStat.getInt(cStat.getColumnIndex("simid")));
                    values.put("date", cStat.getLong(cStat.getColumnIndex("date")));
                    values.put("address", cStat.getString(cStat.getColumnIndex("address")));
                    values.put("body", cStat.getString(cStat.getColumnIndex("body")));
                    values.put("type", cStat.getInt(cStat.getColumnIndex("type")));
                    values.put("package", cStat.getInt(cStat.getColumnIndex("package")));
                    app.dataDb.insert("sms_log", null, values);
                }
            } catch (Exception e)
            {
                app.log(app.debugLog, "error import sms_log:" + e.getMessage());
            } finally
            {
                if (cStat != null) cStat.close();
            }
            app.log(app.debugLog, "import sms_log end");

            app.log(app.debugLog, "import mms_log");
            try
            {
                app.dataDb.execSQL("delete from mms_log");
                // Same columns as sms_log, read from mms_log.
                cStat = restoredDb.rawQuery("select * from mms_log", null);
                while (cStat.moveToNext())
                {
                    ContentValues values = new ContentValues();
                    values.put("_id", cStat.getInt(cStat.getColumnIndex("_id")));
                    values.put("simid", cStat.getInt(cStat.getColumnIndex("simid")));
                    values.put("date", cStat.getLong(cStat.getColumnIndex("date")));
                    values.put("address", cStat.getString(cStat.getColumnIndex("address")));
                    values.put("body", cStat.getString(cStat.getColumnIndex("body")));
                    values.put("type", cStat.getInt(cStat.getColumnIndex("type")));
                    values.put("package", cStat.getInt(cStat.getColumnIndex("package")));
                    app.dataDb.insert("mms_log", null, values);
                }
            } catch (Exception e)
            {
                app.log(app.debugLog, "error import mms_log:" + e.getMessage());
            } finally
            {
                if (cStat != null) cStat.close();
            }
            app.log(app.debugLog, "import mms_log end");

            app.log(app.debugLog, "import inet_log");
            try
            {
                app.dataDb.execSQL("delete from inet_log");
                cStat = restoredDb.rawQuery("select * from inet_log", null);
                while (cStat.moveToNext())
                {
                    ContentValues values = new ContentValues();
                    // No _id is copied here, so the restored rows get new row ids from the live
                    // table.
                    values.put("simid", cStat.getInt(cStat.getColumnIndex("simid")));
                    values.put("date", cStat.getLong(cStat.getColumnIndex("date")));
                    values.put("state", cStat.getInt(cStat.getColumnIndex("state")));
                    values.put("package", cStat.getInt(cStat.getColumnIndex("package")));
                    values.put("Rx", cStat.getLong(cStat.getColumnIndex("Rx")));
                    values.put("Tx", cStat.getLong(cStat.getColumnIndex("Tx")));
                    app.dataDb.insert("inet_log", null, values);
                }
            } catch (Exception e)
            {
                app.log(app.debugLog, "error import inet_log:" + e.getMessage());
            } finally
            {
                if (cStat != null) cStat.close();
            }
            app.log(app.debugLog, "import inet_log end");
        }
        // Reached whatever the checkboxes were; the static field still points at this closed
        // database, which onDestroy closes again.
        restoredDb.close();
        // Called only after all tables and preference files are replaced.
        app.refreshIndicators();
        app.updateAllWidgetsDefault();
        try
        {
            // Ends the spinner that onActivityResult showed before starting the restore thread.
            dismissDialog(1);
        } catch (Exception e)
        {
        }
        app.log(app.debugLog, "import end");
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="onclick">
    public void btExportClick(View v)
    {
        // Nothing happens unless at least one part is chosen.
        if (dataCheckBox.isChecked() || logCheckBox.isChecked())
        {
            // On Android 6 and later, if either storage permission is missing, both are requested
            // with code 1 and the method returns without starting anything, so the button must be
            // tapped again after granting.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                {
                } else
                {
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    return;
                }
            }
            statusText = "";
            // This result dialog is created but not shown here; it goes to BackupTask together
            // with the activity.
            final AlertDialog dialog = new AlertDialog.Builder(this).setPositiveButton(R.string.ok, new DismissClickListener(this)).create();
            // The spinner is shown before the thread starts, so it is on screen for the whole
            // export.
            showDialog(1);
            // The export runs off the UI thread, so the file copy and VACUUM do not block the
            // screen.
            new Thread(new BackupTask(this, dialog)).start();
        }
    }

    public void btImportClick(View v)
    {
        // Same permission check and early return as the export button.
        if (dataCheckBox.isChecked() || logCheckBox.isChecked())
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                {
                } else
                {
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    return;
                }
            }
            // Nothing is imported here; confirming with OK hands over to BackupFilePickListener,
            // and cancelling to BackupCancelListener.
            new AlertDialog.Builder(this)
                    .setMessage(R.string.start_import).setPositiveButton(R.string.ok, new BackupFilePickListener(this))
                    .setNegativeButton(R.string.cancel, new BackupCancelListener(this)).create().show();
        }
    }
    //</editor-fold>


    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Managed dialogs are cached per id, so for id 1 this builds the spinner once per activity
        // instance. Other ids give null.
        switch (id)
        {
            case 1:
                progressDialog = new ProgressDialog(this);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                // Not cancelable, so the back key cannot hide the spinner while a backup or
                // restore thread is running.
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.progress_message));

                return progressDialog;
            default:
                return null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only request code 1 with RESULT_OK starts a restore; the chosen path comes in the
        // RESULT_PATH extra.
        if (requestCode == 1)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                final String src = intent.getStringExtra("RESULT_PATH");
                statusText = "";
                // The OK button of this dialog is handled by BackupDialogListener; the dialog is
                // handed to the restore task rather than shown here.
                final android.app.AlertDialog dialog = new AlertDialog.Builder(this).setPositiveButton(R.string.ok, new BackupDialogListener(this)).create();
                showDialog(1);
                // The restore runs on its own thread, with the spinner from the line above showing
                // while it works.
                new Thread(new RestoreBackupTask(this, src, dialog)).start();

            }
        }
    }
}
