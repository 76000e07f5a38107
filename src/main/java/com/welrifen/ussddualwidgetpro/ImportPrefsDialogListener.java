/*
 * Replaces a widget's settings with a saved set read from a SQLite "prefs" table, chosen by the
 * tapped list item. Each row holds a key, a type code and a text value. The value is parsed to its
 * type and written into the widget's SharedPreferences. Afterwards the database is closed and the
 * widget settings screen is finished and reloaded.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

final class ImportPrefsDialogListener implements DialogInterface.OnClickListener {
    private final SQLiteDatabase database;
    private final String[] prefNames;
    private PrefWidget prefWidget;

    ImportPrefsDialogListener(PrefWidget prefWidget, SQLiteDatabase database, String[] prefNames) {
        this.prefWidget = prefWidget;
        this.database = database;
        this.prefNames = prefNames;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // This flag is set to false before the clear and the writes, so PrefWidget sees it off for
        // the whole import.
        this.prefWidget.listenToChanges = false;
        SharedPreferences.Editor e = this.prefWidget.widgetPrefs.edit();
        // All existing widget prefs are wiped first, so any key absent from the saved set ends up
        // unset.
        e.clear();
        e.commit();
        // which indexes prefNames, so the dialog items must be in the same order as that array.
        Cursor cursor = this.database.rawQuery("select * from prefs where name=? order by name, key", new String[]{this.prefNames[which]});
        while (cursor.moveToNext()) {
            try {
                String type = cursor.getString(cursor.getColumnIndex("type"));
                String key = cursor.getString(cursor.getColumnIndex("key"));
                String val = cursor.getString(cursor.getColumnIndex("value"));
                // Rows for wdg_name and size are never copied, and a row whose type is not S, I,
                // B, L or F is skipped.
                if (!key.equals("wdg_name") && !key.equals("size")) {
                    if (type.equals("S")) {
                        e.putString(key, val);
                    } else if (type.equals("I")) {
                        e.putInt(key, Integer.valueOf(val).intValue());
                    } else if (type.equals("B")) {
                        e.putBoolean(key, Boolean.valueOf(val).booleanValue());
                    } else if (type.equals("L")) {
                        e.putLong(key, Long.valueOf(val).longValue());
                    } else if (type.equals("F")) {
                        e.putFloat(key, Float.valueOf(val).floatValue());
                    }
                    e.commit();
                }
            } catch (Exception ex) {
                // A row whose value fails to parse, such as "abc" under type I, is logged and
                // skipped, while earlier rows stay committed.
                app.log(app.debugLog, "error import pref " + cursor.getString(cursor.getColumnIndex("key")) + ":" + ex.getMessage());
            }
        }
        cursor.close();
        this.database.close();
        this.prefWidget.finish();
        this.prefWidget.reload();
    }
}
