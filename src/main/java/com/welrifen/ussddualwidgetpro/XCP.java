package com.welrifen.ussddualwidgetpro;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Провайдер общего доступа к журналу
 */
public class XCP extends ContentProvider {


    @Override
    public int delete(Uri uri, String arg1, String[] arg2) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(final Uri uri, ContentValues values) {
        Uri lastUri = null;
        if ("/xlog".equals(uri.getPath())) {

            app.log(app.debugLog, "x##:" + values.getAsString("msg"));
            lastUri = Uri.parse("content://x");
        }
        return lastUri;
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    /**
     * The path "/doLog" yields a one-row cursor whose doLog column is 1 or 0. Other paths, or a
     * failed query, return null.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        Cursor cursor = null;
        if ("/doLog".equals(uri.getPath())) {
            try {
                cursor = app.dataDb.rawQuery("select " + (app.debugLogging ? 1 : 0) + " as doLog", null);
            } catch (Exception e) {
            }
        }

        return cursor;
    }

    @Override
    public int update(Uri arg0, ContentValues arg1, String arg2, String[] arg3) {
        return 0;
    }

}
