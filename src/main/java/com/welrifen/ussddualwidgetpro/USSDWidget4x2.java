/*
 * Builds and refreshes a home-screen widget that shows up to six indicator rows, each with a
 * label, an optional icon and three value texts. Per-instance settings live in a preferences file
 * named "wdg_" plus the widget id, per-indicator flags live in "ind_" plus the indicator id, and
 * the numbers come from the shared app.indicators list. The three static refresh methods choose
 * which placed instances to redraw and hand each id to buildWidgetViews, which turns those
 * settings and values into a RemoteViews and attaches the tap intents. onUpdate redraws every
 * instance, and onDeleted erases the settings file of each removed instance.
 */
package com.welrifen.ussddualwidgetpro;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.RemoteViews;

import java.io.File;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Set;

/**
 * The static refresh methods look instances up through AppWidgetManager by this provider's
 * ComponentName, so any part of the app holding a Context can call them without knowing widget
 * ids.
 */
public class USSDWidget4x2 extends AppWidgetProvider {
    /**
     * Only delegates to the base class; no setup is done when the first instance is placed.
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }


    /**
     * For each removed instance, empties its settings and then deletes the backing file, so
     * nothing that buildWidgetViews reads under that id survives.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        for (int i = 0; i < appWidgetIds.length; i++) {
            SharedPreferences preferences = context.getApplicationContext().getSharedPreferences(
                    "wdg_" + String.valueOf(appWidgetIds[i]), Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            // commit() writes synchronously, so the emptied file is on disk before the delete
            // below; apply() would write asynchronously and could race with the deletion.
            editor.clear();
            editor.commit();
            // The path joins app.sharedPrefsPath with the same "wdg_<id>" name passed to
            // getSharedPreferences above plus the .xml suffix the platform gives preference files.
            // File.delete returns false rather than throwing when the file is absent, and the
            // result is not checked.
            File wdg_file = new File(app.sharedPrefsPath + "/wdg_" + appWidgetIds[i] + ".xml");
            wdg_file.delete();
        }
    }

    /**
     * Rebuilds every placed instance of this provider, whatever indicators it shows; with no
     * instances the id array is empty and nothing happens.
     */
    public static void refreshAllWidgets(Context context) {
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        ComponentName myWidget = new ComponentName(context, USSDWidget4x2.class);
        int[] mWidgetIds = widgetManager.getAppWidgetIds(myWidget);
        for (int i = 0; i < mWidgetIds.length; i++) {
            // The views are built before the null update, so an exception while building leaves
            // the widget currently on screen untouched and ends the loop for later instances.
            RemoteViews views = buildWidgetViews(context, mWidgetIds[i]);
            try {
                // A null RemoteViews is pushed first and any exception from that call is
                // swallowed, so the real update on the next line still runs.
                widgetManager.updateAppWidget(mWidgetIds[i], null);
            } catch (Exception e) {
            }
            widgetManager.updateAppWidget(mWidgetIds[i], views);
        }
    }

    /**
     * Redraws only instances whose settings reference the given indicator id under any of the
     * seven keys pind_id and pind_id1 through pind_id6; the settings are opened through
     * app.getInstance()'s application context rather than the context argument.
     */
    public static void refreshWidgetsByPindId(Context context, int pind_id) {
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        ComponentName myWidget = new ComponentName(context, USSDWidget4x2.class);
        int[] mWidgetIds = widgetManager.getAppWidgetIds(myWidget);
        for (int i = 0; i < mWidgetIds.length; i++) {
            int mWidgetID = mWidgetIds[i];
            SharedPreferences wdg_prefs = app.getInstance().getApplicationContext()
                    .getSharedPreferences("wdg_" + String.valueOf(mWidgetID), Activity.MODE_PRIVATE);
            // Missing keys read as "-1", so calling this with -1 matches every instance that
            // leaves any slot unset, while buildWidgetViews reads the same missing slot as 0. A
            // stored string that is not a decimal integer makes Integer.valueOf throw
            // NumberFormatException out of this method, skipping the remaining instances. Example:
            // an instance storing pind_id3 = "12" is redrawn when pind_id is 12.
            if ((Integer.valueOf(wdg_prefs.getString("pind_id", "-1")) == pind_id) ||
                (Integer.valueOf(wdg_prefs.getString("pind_id1", "-1")) == pind_id) ||
                (Integer.valueOf(wdg_prefs.getString("pind_id2", "-1")) == pind_id) ||
                (Integer.valueOf(wdg_prefs.getString("pind_id3", "-1")) == pind_id) ||
                (Integer.valueOf(wdg_prefs.getString("pind_id4", "-1")) == pind_id) ||
                (Integer.valueOf(wdg_prefs.getString("pind_id5", "-1")) == pind_id) ||
                (Integer.valueOf(wdg_prefs.getString("pind_id6", "-1")) == pind_id)) {
                RemoteViews views = buildWidgetViews(context, mWidgetID);
                try {
                    // Same clear-then-set sequence as refreshAllWidgets: a failing null update is
                    // ignored so the built views are still pushed.
                    widgetManager.updateAppWidget(mWidgetID, null);
                } catch (Exception e) {
                }
                widgetManager.updateAppWidget(mWidgetID, views);
            }
        }
    }

    /**
     * Set form of refreshWidgetsByPindId: an instance is rebuilt once if any of its seven slots
     * holds an id in pindSet, so a batch of changed indicators costs one rebuild per affected
     * widget instead of one per indicator.
     */
    public static void refreshWidgetsByPindSet(Context context, Set<Integer> pindSet) {
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        ComponentName myWidget = new ComponentName(context, USSDWidget4x2.class);
        int[] mWidgetIds = widgetManager.getAppWidgetIds(myWidget);
        for (int i = 0; i < mWidgetIds.length; i++) {
            int mWidgetID = mWidgetIds[i];
            SharedPreferences wdg_prefs = app.getInstance().getApplicationContext()
                    .getSharedPreferences("wdg_" + String.valueOf(mWidgetID), Activity.MODE_PRIVATE);
            // Each stored string is boxed with Integer.valueOf so contains compares Integer
            // values; a missing slot becomes -1, so a set holding -1 matches instances with unset
            // slots. Example: pindSet {4, 9} and slots "0", "4", "0", ... triggers a rebuild
            // through the second key.
            if ((pindSet.contains(Integer.valueOf(wdg_prefs.getString("pind_id", "-1")))) ||
                (pindSet.contains(Integer.valueOf(wdg_prefs.getString("pind_id1", "-1")))) ||
                (pindSet.contains(Integer.valueOf(wdg_prefs.getString("pind_id2", "-1")))) ||
                (pindSet.contains(Integer.valueOf(wdg_prefs.getString("pind_id3", "-1")))) ||
                (pindSet.contains(Integer.valueOf(wdg_prefs.getString("pind_id4", "-1")))) ||
                (pindSet.contains(Integer.valueOf(wdg_prefs.getString("pind_id5", "-1")))) ||
                (pindSet.contains(Integer.valueOf(wdg_prefs.getString("pind_id6", "-1"))))) {
                RemoteViews views = buildWidgetViews(context, mWidgetID);
                try {
                    widgetManager.updateAppWidget(mWidgetID, null);
                } catch (Exception e) {
                }
                widgetManager.updateAppWidget(mWidgetID, views);
            }
        }
    }

    /**
     * Builds the complete RemoteViews for one instance from its "wdg_" settings, the per-indicator
     * "ind_" flags and the entries of app.indicators, and attaches the tap and settings
     * PendingIntents. updateAppWidget replaces the whole view state, so every visual setting has
     * to be applied here on each call rather than assumed from an earlier build.
     */
    private static RemoteViews buildWidgetViews(Context context, int mWidgetID) {
        NumberFormat nf = NumberFormat.getNumberInstance();
        // An empty app.language keeps the default-locale formatter; otherwise a Locale built from
        // that language code decides the grouping and decimal separators of every nf.format call
        // below.
        if (!"".equals(app.language)) {
            nf = NumberFormat.getNumberInstance(new Locale(app.language));
        }

        SharedPreferences wdg_prefs = context.getApplicationContext()
                .getSharedPreferences("wdg_" + String.valueOf(mWidgetID), Activity.MODE_PRIVATE);
        // Widget-wide starting fraction setting; each row that finds its indicator later resets nf
        // from its own pShowFrac1..6 before formatting. Example in an English locale: 1234.56
        // becomes "1,234.56" with fractions on and "1,235" with them off.
        if (wdg_prefs.getBoolean("pShowFrac", true)) {
            nf.setMinimumFractionDigits(2);
            nf.setMaximumFractionDigits(2);
        } else {
            nf.setMinimumFractionDigits(0);
            nf.setMaximumFractionDigits(0);
        }

        int pind_id = Integer.valueOf(wdg_prefs.getString("pind_id", "0"));
        app.getSimSlot(pind_id);
        app.getQueryIdForIndicator(pind_id);
        RemoteViews updateViews = null;
        int pind_id1, simSlot1, q_id1;
        int pind_id2, simSlot2, q_id2;
        int pind_id3, simSlot3, q_id3;
        int pind_id4, simSlot4, q_id4;
        int pind_id5, simSlot5, q_id5;
        int pind_id6, simSlot6, q_id6;
        // WidgetType defaults to 2, and only type 2 inflates the layout and fills it; pSkin -1
        // means no skin bitmap is applied at the end.
        int WidgetType = wdg_prefs.getInt("WidgetType", 2);
        int pSkin = wdg_prefs.getInt("pSkin", -1);
        if (WidgetType == 2) {
            updateViews = new RemoteViews(context.getPackageName(), R.layout.widget4x2);
            boolean date1, date2, date3, date4, date5, date6;
            boolean text1, text2, text3, text4, text5, text6;
            // Each slot's indicator id is a string preference defaulting to "0", mapped to a SIM
            // slot and a query id through the app's lookups; those two values are used only when
            // building the tap intent at the end. A non-numeric stored string throws
            // NumberFormatException.
            pind_id1 = Integer.valueOf(wdg_prefs.getString("pind_id1", "0"));
            simSlot1 = app.getSimSlot(pind_id1);
            q_id1 = app.getQueryIdForIndicator(pind_id1);

            pind_id2 = Integer.valueOf(wdg_prefs.getString("pind_id2", "0"));
            simSlot2 = app.getSimSlot(pind_id2);
            q_id2 = app.getQueryIdForIndicator(pind_id2);
            pind_id3 = Integer.valueOf(wdg_prefs.getString("pind_id3", "0"));
            simSlot3 = app.getSimSlot(pind_id3);
            q_id3 = app.getQueryIdForIndicator(pind_id3);
            pind_id4 = Integer.valueOf(wdg_prefs.getString("pind_id4", "0"));
            simSlot4 = app.getSimSlot(pind_id4);
            q_id4 = app.getQueryIdForIndicator(pind_id4);
            pind_id5 = Integer.valueOf(wdg_prefs.getString("pind_id5", "0"));
            simSlot5 = app.getSimSlot(pind_id5);
            q_id5 = app.getQueryIdForIndicator(pind_id5);
            pind_id6 = Integer.valueOf(wdg_prefs.getString("pind_id6", "0"));
            simSlot6 = app.getSimSlot(pind_id6);
            q_id6 = app.getQueryIdForIndicator(pind_id6);
            // pShowLines, default true, sets one visibility for 23 views at once: VISIBLE when on,
            // GONE (taking no layout space) when off.
            boolean withLines = wdg_prefs.getBoolean("pShowLines", true);
            //************************************************************************************
            //	Установка видимости вложенных Layout`ов и линий
            //************************************************************************************
            int viz;
            if (withLines) viz = View.VISIBLE;
            else viz = View.GONE;
            // This block must stay before the row 5 and row 6 hiding below: RemoteViews applies
            // its actions in recorded order, so the later GONE overrides the visibility set here
            // for views both blocks touch, such as 2131362109 and 2131362120.
            updateViews.setInt(2131362059, "setVisibility", viz);
            updateViews.setInt(2131362063, "setVisibility", viz);
            updateViews.setInt(2131362105, "setVisibility", viz);
            updateViews.setInt(2131362109, "setVisibility", viz);
            updateViews.setInt(2131362113, "setVisibility", viz);
            updateViews.setInt(2131362069, "setVisibility", viz);
            updateViews.setInt(2131362072, "setVisibility", viz);
            updateViews.setInt(2131362117, "setVisibility", viz);
            updateViews.setInt(2131362120, "setVisibility", viz);
            updateViews.setInt(2131362123, "setVisibility", viz);
            updateViews.setInt(2131362086, "setVisibility", viz);
            updateViews.setInt(2131362089, "setVisibility", viz);
            updateViews.setInt(2131362126, "setVisibility", viz);
            updateViews.setInt(2131362129, "setVisibility", viz);
            updateViews.setInt(2131362132, "setVisibility", viz);
            updateViews.setInt(2131362099, "setVisibility", viz);
            updateViews.setInt(2131362102, "setVisibility", viz);
            updateViews.setInt(2131362135, "setVisibility", viz);
            updateViews.setInt(2131362138, "setVisibility", viz);
            updateViews.setInt(2131362141, "setVisibility", viz);
            updateViews.setInt(2131362079, "setVisibility", viz);
            updateViews.setInt(2131362095, "setVisibility", viz);
            updateViews.setInt(2131362096, "setVisibility", viz);
            // pAlignValue is parsed from a string and OR'd as horizontal Gravity bits with
            // CENTER_VERTICAL on 18 views. The default "3" is Gravity.LEFT, giving 16 | 3 = 19;
            // "5" (Gravity.RIGHT) gives 21.
            int v_align = Integer.valueOf(wdg_prefs.getString("pAlignValue", "3"));
            updateViews.setInt(2131362067, "setGravity", Gravity.CENTER_VERTICAL | v_align);
            updateViews.setInt(2131362070, "setGravity", Gravity.CENTER_VERTICAL | v_align);
            updateViews.setInt(2131362073, "setGravity", Gravity.CENTER_VERTICAL | v_align);
            updateViews.setInt(2131362118, "setGravity", Gravity.CENTER_VERTICAL | v_align);
            updateViews.setInt(2131362121, "setGravity", Gravity.CENTER_VERTICAL | v_align);
            updateViews.setInt(2131362124, "setGravity", Gravity.CENTER_VERTICAL | v_align);
            updateViews.setInt(2131362084, "setGravity", Gravity.CENTER_VERTICAL | v_align);
            updateViews.setInt(2131362087, "setGravity", Gravity.CENTER_VERTICAL | v_align);
            updateViews.setInt(2131362090, "setGravity", Gravity.CENTER_VERTICAL | v_align);
            updateViews.setInt(2131362127, "setGravity", Gravity.CENTER_VERTICAL | v_align);
            updateViews.setInt(2131362130, "setGravity", Gravity.CENTER_VERTICAL | v_align);
            updateViews.setInt(2131362133, "setGravity", Gravity.CENTER_VERTICAL | v_align);
            updateViews.setInt(2131362097, "setGravity", Gravity.CENTER_VERTICAL | v_align);
            updateViews.setInt(2131362100, "setGravity", Gravity.CENTER_VERTICAL | v_align);
            updateViews.setInt(2131362103, "setGravity", Gravity.CENTER_VERTICAL | v_align);
            updateViews.setInt(2131362136, "setGravity", Gravity.CENTER_VERTICAL | v_align);
            updateViews.setInt(2131362139, "setGravity", Gravity.CENTER_VERTICAL | v_align);
            updateViews.setInt(2131362142, "setGravity", Gravity.CENTER_VERTICAL | v_align);


            // Row 5 is hidden when its id lies in -99 to 0, which includes the 0 of an unset slot;
            // an id of -100 or lower, or any positive id, keeps its eight views. Example: pind_id5
            // = 0 hides the row, pind_id5 = -100 leaves it shown.
            if ((pind_id5 <= 0) && (pind_id5 > -100)) {
                updateViews.setInt(2131362110, "setVisibility", View.GONE);
                updateViews.setInt(2131362121, "setVisibility", View.GONE);
                updateViews.setInt(2131362130, "setVisibility", View.GONE);
                updateViews.setInt(2131362139, "setVisibility", View.GONE);
                updateViews.setInt(2131362109, "setVisibility", View.GONE);
                updateViews.setInt(2131362120, "setVisibility", View.GONE);
                updateViews.setInt(2131362129, "setVisibility", View.GONE);
                updateViews.setInt(2131362138, "setVisibility", View.GONE);
            }
            // Same test for row 6 with its own eight views; rows 1 to 4 have no such test and stay
            // visible whatever their id.
            if ((pind_id6 <= 0) && (pind_id6 > -100)) {
                updateViews.setInt(2131362114, "setVisibility", View.GONE);
                updateViews.setInt(2131362124, "setVisibility", View.GONE);
                updateViews.setInt(2131362133, "setVisibility", View.GONE);
                updateViews.setInt(2131362142, "setVisibility", View.GONE);
                updateViews.setInt(2131362113, "setVisibility", View.GONE);
                updateViews.setInt(2131362123, "setVisibility", View.GONE);
                updateViews.setInt(2131362132, "setVisibility", View.GONE);
                updateViews.setInt(2131362141, "setVisibility", View.GONE);
            }
            // Each row's per-indicator file "ind_<id>" supplies pDate, default false; an unset
            // slot reads the file for id 0.
            SharedPreferences ind_prefs1 = context.getApplicationContext()
                    .getSharedPreferences("ind_" + String.valueOf(pind_id1), Activity.MODE_PRIVATE);
            date1 = ind_prefs1.getBoolean("pDate", false);
            SharedPreferences ind_prefs2 = context.getApplicationContext()
                    .getSharedPreferences("ind_" + String.valueOf(pind_id2), Activity.MODE_PRIVATE);
            date2 = ind_prefs2.getBoolean("pDate", false);
            SharedPreferences ind_prefs3 = context.getApplicationContext()
                    .getSharedPreferences("ind_" + String.valueOf(pind_id3), Activity.MODE_PRIVATE);
            date3 = ind_prefs3.getBoolean("pDate", false);
            SharedPreferences ind_prefs4 = context.getApplicationContext()
                    .getSharedPreferences("ind_" + String.valueOf(pind_id4), Activity.MODE_PRIVATE);
            date4 = ind_prefs4.getBoolean("pDate", false);
            SharedPreferences ind_prefs5 = context.getApplicationContext()
                    .getSharedPreferences("ind_" + String.valueOf(pind_id5), Activity.MODE_PRIVATE);
            date5 = ind_prefs5.getBoolean("pDate", false);
            SharedPreferences ind_prefs6 = context.getApplicationContext()
                    .getSharedPreferences("ind_" + String.valueOf(pind_id6), Activity.MODE_PRIVATE);
            date6 = ind_prefs6.getBoolean("pDate", false);

            // pText comes from the same per-indicator file as pDate; when both are true, the date
            // form wins in the row blocks below.
            SharedPreferences ind_prefs10 = context.getApplicationContext()
                    .getSharedPreferences("ind_" + String.valueOf(pind_id1), Activity.MODE_PRIVATE);
            text1 = ind_prefs10.getBoolean("pText", false);
            SharedPreferences ind_prefs20 = context.getApplicationContext()
                    .getSharedPreferences("ind_" + String.valueOf(pind_id2), Activity.MODE_PRIVATE);
            text2 = ind_prefs20.getBoolean("pText", false);
            SharedPreferences ind_prefs30 = context.getApplicationContext()
                    .getSharedPreferences("ind_" + String.valueOf(pind_id3), Activity.MODE_PRIVATE);
            text3 = ind_prefs30.getBoolean("pText", false);
            SharedPreferences ind_prefs40 = context.getApplicationContext()
                    .getSharedPreferences("ind_" + String.valueOf(pind_id4), Activity.MODE_PRIVATE);
            text4 = ind_prefs40.getBoolean("pText", false);
            SharedPreferences ind_prefs50 = context.getApplicationContext()
                    .getSharedPreferences("ind_" + String.valueOf(pind_id5), Activity.MODE_PRIVATE);
            text5 = ind_prefs50.getBoolean("pText", false);
            SharedPreferences ind_prefs60 = context.getApplicationContext()
                    .getSharedPreferences("ind_" + String.valueOf(pind_id6), Activity.MODE_PRIVATE);
            text6 = ind_prefs60.getBoolean("pText", false);

            // pAlpha is a transparency percentage turned into an alpha where 255 is opaque and 0
            // invisible. The product is divided as integers before Math.round, so fractions are
            // truncated: pAlpha 40 gives 10200 / 100 = 102 and tt = 153, pAlpha 33 gives 8415 /
            // 100 = 84 and tt = 171, the default 0 gives 255, and 100 gives 0.
            int tt = 255 - Math.round(wdg_prefs.getInt("pAlpha", 0) * 255 / 100);
            updateViews.setInt(2131362045, "setAlpha", tt);

            // Label keys are numbered from 0 and style keys from 1, so row n takes its text from
            // pLabel(n-1) but its colour and size from pColor n and pfont n.
            updateViews.setTextViewText(2131362058, wdg_prefs.getString("pLabel0", ""));

            // Colour and size go to the row's label and to all three of its value views
            // (2131362058, 2131362068, 2131362085 and 2131362098 for row 1), so the four texts of
            // a row share one style. The single-float setTextSize is in scaled pixels, so the
            // default 18 means 18sp.
            updateViews.setTextColor(2131362058, wdg_prefs.getInt("pColor1", Color.WHITE));
            updateViews.setTextColor(2131362068, wdg_prefs.getInt("pColor1", Color.WHITE));
            updateViews.setFloat(2131362058, "setTextSize", wdg_prefs.getInt("pfont1", 18));
            updateViews.setFloat(2131362068, "setTextSize", wdg_prefs.getInt("pfont1", 18));

            updateViews.setTextColor(2131362085, wdg_prefs.getInt("pColor1", Color.WHITE));
            updateViews.setFloat(2131362085, "setTextSize", wdg_prefs.getInt("pfont1", 18));
            updateViews.setFloat(2131362085, "setTextSize", wdg_prefs.getInt("pfont1", 18));

            updateViews.setTextColor(2131362098, wdg_prefs.getInt("pColor1", Color.WHITE));
            updateViews.setFloat(2131362098, "setTextSize", wdg_prefs.getInt("pfont1", 18));
            updateViews.setFloat(2131362098, "setTextSize", wdg_prefs.getInt("pfont1", 18));

            // Row 2 repeats the pattern with pLabel1, pColor2 and pfont2; rows 3 to 6 follow with
            // each key shifted by one.
            updateViews.setTextViewText(2131362062, wdg_prefs.getString("pLabel1", ""));
            updateViews.setTextColor(2131362062, wdg_prefs.getInt("pColor2", Color.WHITE));
            updateViews.setTextColor(2131362071, wdg_prefs.getInt("pColor2", Color.WHITE));
            updateViews.setFloat(2131362062, "setTextSize", wdg_prefs.getInt("pfont2", 18));
            updateViews.setFloat(2131362071, "setTextSize", wdg_prefs.getInt("pfont2", 18));
            updateViews.setTextColor(2131362088, wdg_prefs.getInt("pColor2", Color.WHITE));
            updateViews.setFloat(2131362088, "setTextSize", wdg_prefs.getInt("pfont2", 18));
            updateViews.setFloat(2131362088, "setTextSize", wdg_prefs.getInt("pfont2", 18));
            updateViews.setTextColor(2131362101, wdg_prefs.getInt("pColor2", Color.WHITE));
            updateViews.setFloat(2131362101, "setTextSize", wdg_prefs.getInt("pfont2", 18));
            updateViews.setFloat(2131362101, "setTextSize", wdg_prefs.getInt("pfont2", 18));

            updateViews.setTextViewText(2131362066, wdg_prefs.getString("pLabel2", ""));
            updateViews.setTextColor(2131362066, wdg_prefs.getInt("pColor3", Color.WHITE));
            updateViews.setTextColor(2131362074, wdg_prefs.getInt("pColor3", Color.WHITE));
            updateViews.setFloat(2131362066, "setTextSize", wdg_prefs.getInt("pfont3", 18));
            updateViews.setFloat(2131362074, "setTextSize", wdg_prefs.getInt("pfont3", 18));
            updateViews.setTextColor(2131362091, wdg_prefs.getInt("pColor3", Color.WHITE));
            updateViews.setFloat(2131362091, "setTextSize", wdg_prefs.getInt("pfont3", 18));
            updateViews.setFloat(2131362091, "setTextSize", wdg_prefs.getInt("pfont3", 18));
            updateViews.setTextColor(2131362104, wdg_prefs.getInt("pColor3", Color.WHITE));
            updateViews.setFloat(2131362104, "setTextSize", wdg_prefs.getInt("pfont3", 18));
            updateViews.setFloat(2131362104, "setTextSize", wdg_prefs.getInt("pfont3", 18));

            updateViews.setTextViewText(2131362108, wdg_prefs.getString("pLabel3", ""));
            updateViews.setTextColor(2131362108, wdg_prefs.getInt("pColor4", Color.WHITE));
            updateViews.setTextColor(2131362119, wdg_prefs.getInt("pColor4", Color.WHITE));
            updateViews.setFloat(2131362108, "setTextSize", wdg_prefs.getInt("pfont4", 18));
            updateViews.setFloat(2131362119, "setTextSize", wdg_prefs.getInt("pfont4", 18));
            updateViews.setTextColor(2131362128, wdg_prefs.getInt("pColor4", Color.WHITE));
            updateViews.setFloat(2131362128, "setTextSize", wdg_prefs.getInt("pfont4", 18));
            updateViews.setFloat(2131362128, "setTextSize", wdg_prefs.getInt("pfont4", 18));
            updateViews.setTextColor(2131362137, wdg_prefs.getInt("pColor4", Color.WHITE));
            updateViews.setFloat(2131362137, "setTextSize", wdg_prefs.getInt("pfont4", 18));
            updateViews.setFloat(2131362137, "setTextSize", wdg_prefs.getInt("pfont4", 18));

            updateViews.setTextViewText(2131362112, wdg_prefs.getString("pLabel4", ""));
            updateViews.setTextColor(2131362112, wdg_prefs.getInt("pColor5", Color.WHITE));
            updateViews.setTextColor(2131362122, wdg_prefs.getInt("pColor5", Color.WHITE));
            updateViews.setFloat(2131362112, "setTextSize", wdg_prefs.getInt("pfont5", 18));
            updateViews.setFloat(2131362122, "setTextSize", wdg_prefs.getInt("pfont5", 18));
            updateViews.setTextColor(2131362131, wdg_prefs.getInt("pColor5", Color.WHITE));
            updateViews.setFloat(2131362131, "setTextSize", wdg_prefs.getInt("pfont5", 18));
            updateViews.setFloat(2131362131, "setTextSize", wdg_prefs.getInt("pfont5", 18));
            updateViews.setTextColor(2131362140, wdg_prefs.getInt("pColor5", Color.WHITE));
            updateViews.setFloat(2131362140, "setTextSize", wdg_prefs.getInt("pfont5", 18));
            updateViews.setFloat(2131362140, "setTextSize", wdg_prefs.getInt("pfont5", 18));

            updateViews.setTextViewText(2131362116, wdg_prefs.getString("pLabel5", ""));
            updateViews.setTextColor(2131362116, wdg_prefs.getInt("pColor6", Color.WHITE));
            updateViews.setTextColor(2131362125, wdg_prefs.getInt("pColor6", Color.WHITE));
            updateViews.setFloat(2131362116, "setTextSize", wdg_prefs.getInt("pfont6", 18));
            updateViews.setFloat(2131362125, "setTextSize", wdg_prefs.getInt("pfont6", 18));
            updateViews.setTextColor(2131362134, wdg_prefs.getInt("pColor6", Color.WHITE));
            updateViews.setFloat(2131362134, "setTextSize", wdg_prefs.getInt("pfont6", 18));
            updateViews.setFloat(2131362134, "setTextSize", wdg_prefs.getInt("pfont6", 18));
            updateViews.setTextColor(2131362143, wdg_prefs.getInt("pColor6", Color.WHITE));
            updateViews.setFloat(2131362143, "setTextSize", wdg_prefs.getInt("pfont6", 18));
            updateViews.setFloat(2131362143, "setTextSize", wdg_prefs.getInt("pfont6", 18));

            // With pShowIcon1 on, the icon view is made visible and filled from the Logo table row
            // whose _id equals pIcon1, its Image blob decoded into a bitmap; if no row matches,
            // the image is left as the layout defines it. With no icon chosen (pIcon1 -1) or no
            // open database, the drawable resource 2130837528 is shown instead. With pShowIcon1
            // off, the view is GONE.
            if (wdg_prefs.getBoolean("pShowIcon1", false)) {
                int iconId;
                iconId = wdg_prefs.getInt("pIcon1", -1);
                updateViews.setInt(2131362057, "setVisibility", View.VISIBLE);
                if ((iconId != -1) && (app.dataDb != null)) {
                    Cursor itemCursor = app.dataDb.rawQuery("select * from Logo where _id=" + String.valueOf(iconId), null);
                    if (itemCursor != null) {
                        if (itemCursor.moveToFirst()) {
                            // BitmapFactory.decodeByteArray returns null when the bytes are not in
                            // a supported image format.
                            byte[] image = itemCursor.getBlob(itemCursor.getColumnIndex("Image"));
                            updateViews.setImageViewBitmap(2131362057, BitmapFactory.decodeByteArray(image, 0, image.length));
                        }
                    }
                    // The cursor is closed whether or not moveToFirst found a row.
                    if (itemCursor != null) itemCursor.close();
                } else updateViews.setImageViewResource(2131362057, 2130837528);
            } else updateViews.setInt(2131362057, "setVisibility", View.GONE);

            // Icons 2 to 6 repeat the same lookup with their own pShowIcon and pIcon keys and
            // image views.
            if (wdg_prefs.getBoolean("pShowIcon2", false)) {
                int iconId;
                iconId = wdg_prefs.getInt("pIcon2", -1);
                updateViews.setInt(2131362061, "setVisibility", View.VISIBLE);
                if ((iconId != -1) && (app.dataDb != null)) {
                    Cursor itemCursor = app.dataDb.rawQuery("select * from Logo where _id=" + String.valueOf(iconId), null);
                    if (itemCursor != null) {
                        if (itemCursor.moveToFirst()) {
                            byte[] image = itemCursor.getBlob(itemCursor.getColumnIndex("Image"));
                            updateViews.setImageViewBitmap(2131362061, BitmapFactory.decodeByteArray(image, 0, image.length));
                        }
                    }
                    if (itemCursor != null) itemCursor.close();
                } else updateViews.setImageViewResource(2131362061, 2130837528);
            } else updateViews.setInt(2131362061, "setVisibility", View.GONE);

            if (wdg_prefs.getBoolean("pShowIcon3", false)) {
                int iconId;
                iconId = wdg_prefs.getInt("pIcon3", -1);
                updateViews.setInt(2131362065, "setVisibility", View.VISIBLE);
                if ((iconId != -1) && (app.dataDb != null)) {
                    Cursor itemCursor = app.dataDb.rawQuery("select * from Logo where _id=" + String.valueOf(iconId), null);
                    if (itemCursor != null) {
                        if (itemCursor.moveToFirst()) {
                            byte[] image = itemCursor.getBlob(itemCursor.getColumnIndex("Image"));
                            updateViews.setImageViewBitmap(2131362065, BitmapFactory.decodeByteArray(image, 0, image.length));
                        }
                    }
                    if (itemCursor != null) itemCursor.close();
                } else updateViews.setImageViewResource(2131362065, 2130837528);
            } else updateViews.setInt(2131362065, "setVisibility", View.GONE);

            if (wdg_prefs.getBoolean("pShowIcon4", false)) {
                int iconId;
                iconId = wdg_prefs.getInt("pIcon4", -1);
                updateViews.setInt(2131362107, "setVisibility", View.VISIBLE);
                if ((iconId != -1) && (app.dataDb != null)) {
                    Cursor itemCursor = app.dataDb.rawQuery("select * from Logo where _id=" + String.valueOf(iconId), null);
                    if (itemCursor != null) {
                        if (itemCursor.moveToFirst()) {
                            byte[] image = itemCursor.getBlob(itemCursor.getColumnIndex("Image"));
                            updateViews.setImageViewBitmap(2131362107, BitmapFactory.decodeByteArray(image, 0, image.length));
                        }
                    }
                    if (itemCursor != null) itemCursor.close();
                } else updateViews.setImageViewResource(2131362107, 2130837528);
            } else updateViews.setInt(2131362107, "setVisibility", View.GONE);

            if (wdg_prefs.getBoolean("pShowIcon5", false)) {
                int iconId;
                iconId = wdg_prefs.getInt("pIcon5", -1);
                updateViews.setInt(2131362111, "setVisibility", View.VISIBLE);
                if ((iconId != -1) && (app.dataDb != null)) {
                    Cursor itemCursor = app.dataDb.rawQuery("select * from Logo where _id=" + String.valueOf(iconId), null);
                    if (itemCursor != null) {
                        if (itemCursor.moveToFirst()) {
                            byte[] image = itemCursor.getBlob(itemCursor.getColumnIndex("Image"));
                            updateViews.setImageViewBitmap(2131362111, BitmapFactory.decodeByteArray(image, 0, image.length));
                        }
                    }
                    if (itemCursor != null) itemCursor.close();
                } else updateViews.setImageViewResource(2131362111, 2130837528);
            } else updateViews.setInt(2131362111, "setVisibility", View.GONE);

            if (wdg_prefs.getBoolean("pShowIcon6", false)) {
                int iconId;
                iconId = wdg_prefs.getInt("pIcon6", -1);
                updateViews.setInt(2131362115, "setVisibility", View.VISIBLE);
                if ((iconId != -1) && (app.dataDb != null)) {
                    Cursor itemCursor = app.dataDb.rawQuery("select * from Logo where _id=" + String.valueOf(iconId), null);
                    if (itemCursor != null) {
                        if (itemCursor.moveToFirst()) {
                            byte[] image = itemCursor.getBlob(itemCursor.getColumnIndex("Image"));
                            updateViews.setImageViewBitmap(2131362115, BitmapFactory.decodeByteArray(image, 0, image.length));
                        }
                    }
                    if (itemCursor != null) itemCursor.close();
                } else updateViews.setImageViewResource(2131362115, 2130837528);
            } else updateViews.setInt(2131362115, "setVisibility", View.GONE);

            // Single pass over app.indicators in which every entry is compared with all six slot
            // ids, so an indicator chosen for several rows fills each of them, and a slot whose id
            // matches no entry keeps the texts its views have in the layout.
            for (int i = 0; i < app.indicators.size(); i++) {
                if (app.indicators.get(i).id == pind_id1) {
                    // Ids of 0 and above are formatted here with nf and the row's own keys; a
                    // negative id that matches an entry goes to app.formatIndicator, with 0, 1 and
                    // 2 selecting the text for the first, second and third value view.
                    if (pind_id1 >= 0) {
                        // nf is shared by all rows, so each row sets its fraction digits before
                        // any format call; a format moved above this block would inherit the
                        // previous row's setting.
                        if (wdg_prefs.getBoolean("pShowFrac1", true)) {
                            nf.setMinimumFractionDigits(2);
                            nf.setMaximumFractionDigits(2);
                        } else {
                            nf.setMinimumFractionDigits(0);
                            nf.setMaximumFractionDigits(0);
                        }

                        if (!date1 && !text1) {
                            // Plain numeric rows show openingBalance, a space and the pMoney1
                            // suffix. Example in an English locale with fractions on: 1500.5 and
                            // suffix "USD" give "1,500.50 USD"; an empty suffix still leaves the
                            // trailing space.
                            updateViews.setTextViewText(2131362068, nf.format(app.indicators.get(i).openingBalance) + " " + wdg_prefs.getString("pMoney1", ""));
                            // pWdgData1 picks the two fields for the second and third value views:
                            // 0 balanceDelta and income, 1 limit and minBalance, 2 rate and
                            // totalSpent. Any other number matches no case and leaves both views
                            // with their layout text; a non-numeric string makes parseInt throw.
                            switch (Integer.parseInt(wdg_prefs.getString("pWdgData1", "0"))) {
                                case 0:
                                    updateViews.setTextViewText(2131362085, nf.format(app.indicators.get(i).balanceDelta));
                                    updateViews.setTextViewText(2131362098, nf.format(app.indicators.get(i).income));
                                    break;
                                case 1:
                                    updateViews.setTextViewText(2131362085, nf.format(app.indicators.get(i).limit));
                                    updateViews.setTextViewText(2131362098, nf.format(app.indicators.get(i).minBalance));
                                    break;
                                case 2:
                                    updateViews.setTextViewText(2131362085, nf.format(app.indicators.get(i).rate));
                                    updateViews.setTextViewText(2131362098, nf.format(app.indicators.get(i).totalSpent));
                                    break;
                            }
                        } else {
                            // Date indicators are shown as FileUtils.formatDateValue of the numeric
                            // value, not through nf.
                            if (date1) updateViews.setTextViewText(2131362068, FileUtils.formatDateValue(app.indicators.get(i).openingBalance));
                            else if (text1) updateViews.setTextViewText(2131362068, app.indicators.get(i).label);
                            // In date or text mode the second and third value views are blanked so
                            // no number appears beside the date or label.
                            updateViews.setTextViewText(2131362085, "");
                            updateViews.setTextViewText(2131362098, "");
                        }
                        // pAllDelta1 puts closingBalance into the second value view; it runs after
                        // the switch so it wins over what the chosen case wrote, and it is skipped
                        // in date or text mode so the blanking above stays.
                        if (!date1 && !text1 && wdg_prefs.getBoolean("pAllDelta1", false))
                            updateViews.setTextViewText(2131362085, nf.format(app.indicators.get(i).closingBalance));
                    } else {
                        // formatIndicator receives the list position i, not the indicator id.
                        updateViews.setTextViewText(2131362068, app.formatIndicator(i, 0));
                        updateViews.setTextViewText(2131362085, app.formatIndicator(i, 1));
                        updateViews.setTextViewText(2131362098, app.formatIndicator(i, 2));
                    }
                }
                // Rows 2 to 6 repeat row 1's logic with their own numbered keys; only the
                // preference suffix and the three target view ids differ.
                if (app.indicators.get(i).id == pind_id2) {
                    if (pind_id2 >= 0) {
                        if (wdg_prefs.getBoolean("pShowFrac2", true)) {
                            nf.setMinimumFractionDigits(2);
                            nf.setMaximumFractionDigits(2);
                        } else {
                            nf.setMinimumFractionDigits(0);
                            nf.setMaximumFractionDigits(0);
                        }

                        if (!date2 && !text2) {
                            updateViews.setTextViewText(2131362071, nf.format(app.indicators.get(i).openingBalance) + " " + wdg_prefs.getString("pMoney2", ""));
                            switch (Integer.parseInt(wdg_prefs.getString("pWdgData2", "0"))) {
                                case 0:
                                    updateViews.setTextViewText(2131362088, nf.format(app.indicators.get(i).balanceDelta));
                                    updateViews.setTextViewText(2131362101, nf.format(app.indicators.get(i).income));
                                    break;
                                case 1:
                                    updateViews.setTextViewText(2131362088, nf.format(app.indicators.get(i).limit));
                                    updateViews.setTextViewText(2131362101, nf.format(app.indicators.get(i).minBalance));
                                    break;
                                case 2:
                                    updateViews.setTextViewText(2131362088, nf.format(app.indicators.get(i).rate));
                                    updateViews.setTextViewText(2131362101, nf.format(app.indicators.get(i).totalSpent));
                                    break;
                            }
                        } else {
                            if (date2) updateViews.setTextViewText(2131362071, FileUtils.formatDateValue(app.indicators.get(i).openingBalance));
                            else if (text2) updateViews.setTextViewText(2131362071, app.indicators.get(i).label);
                            updateViews.setTextViewText(2131362088, "");
                            updateViews.setTextViewText(2131362101, "");
                        }
                        // As in row 1, the closingBalance override for row 2 has to stay after the
                        // switch to take effect.
                        if (!date2 && !text2 && wdg_prefs.getBoolean("pAllDelta2", false))
                            updateViews.setTextViewText(2131362088, nf.format(app.indicators.get(i).closingBalance));
                    } else {
                        updateViews.setTextViewText(2131362071, app.formatIndicator(i, 0));
                        updateViews.setTextViewText(2131362088, app.formatIndicator(i, 1));
                        updateViews.setTextViewText(2131362101, app.formatIndicator(i, 2));
                    }
                }
                // Row 3 writes to 2131362074, 2131362091 and 2131362104, the same views styled
                // with pColor3 and pfont3 above.
                if (app.indicators.get(i).id == pind_id3) {
                    if (pind_id3 >= 0) {
                        if (wdg_prefs.getBoolean("pShowFrac3", true)) {
                            nf.setMinimumFractionDigits(2);
                            nf.setMaximumFractionDigits(2);
                        } else {
                            nf.setMinimumFractionDigits(0);
                            nf.setMaximumFractionDigits(0);
                        }

                        if (!date3 && !text3) {
                            updateViews.setTextViewText(2131362074, nf.format(app.indicators.get(i).openingBalance) + " " + wdg_prefs.getString("pMoney3", ""));
                            switch (Integer.parseInt(wdg_prefs.getString("pWdgData3", "0"))) {
                                case 0:
                                    updateViews.setTextViewText(2131362091, nf.format(app.indicators.get(i).balanceDelta));
                                    updateViews.setTextViewText(2131362104, nf.format(app.indicators.get(i).income));
                                    break;
                                case 1:
                                    updateViews.setTextViewText(2131362091, nf.format(app.indicators.get(i).limit));
                                    updateViews.setTextViewText(2131362104, nf.format(app.indicators.get(i).minBalance));
                                    break;
                                case 2:
                                    updateViews.setTextViewText(2131362091, nf.format(app.indicators.get(i).rate));
                                    updateViews.setTextViewText(2131362104, nf.format(app.indicators.get(i).totalSpent));
                                    break;
                            }
                        } else {
                            if (date3) updateViews.setTextViewText(2131362074, FileUtils.formatDateValue(app.indicators.get(i).openingBalance));
                            else if (text3) updateViews.setTextViewText(2131362074, app.indicators.get(i).label);
                            updateViews.setTextViewText(2131362091, "");
                            updateViews.setTextViewText(2131362104, "");
                        }
                        if (!date3 && !text3 && wdg_prefs.getBoolean("pAllDelta3", false))
                            updateViews.setTextViewText(2131362091, nf.format(app.indicators.get(i).closingBalance));
                    } else {
                        updateViews.setTextViewText(2131362074, app.formatIndicator(i, 0));
                        updateViews.setTextViewText(2131362091, app.formatIndicator(i, 1));
                        updateViews.setTextViewText(2131362104, app.formatIndicator(i, 2));
                    }
                }
                // Row 4 writes to 2131362119, 2131362128 and 2131362137, matching the pColor4 and
                // pfont4 views above.
                if (app.indicators.get(i).id == pind_id4) {
                    if (pind_id4 >= 0) {
                        if (wdg_prefs.getBoolean("pShowFrac4", true)) {
                            nf.setMinimumFractionDigits(2);
                            nf.setMaximumFractionDigits(2);
                        } else {
                            nf.setMinimumFractionDigits(0);
                            nf.setMaximumFractionDigits(0);
                        }

                        if (!date4 && !text4) {
                            updateViews.setTextViewText(2131362119, nf.format(app.indicators.get(i).openingBalance) + " " + wdg_prefs.getString("pMoney4", ""));
                            switch (Integer.parseInt(wdg_prefs.getString("pWdgData4", "0"))) {
                                case 0:
                                    updateViews.setTextViewText(2131362128, nf.format(app.indicators.get(i).balanceDelta));
                                    updateViews.setTextViewText(2131362137, nf.format(app.indicators.get(i).income));
                                    break;
                                case 1:
                                    updateViews.setTextViewText(2131362128, nf.format(app.indicators.get(i).limit));
                                    updateViews.setTextViewText(2131362137, nf.format(app.indicators.get(i).minBalance));
                                    break;
                                case 2:
                                    updateViews.setTextViewText(2131362128, nf.format(app.indicators.get(i).rate));
                                    updateViews.setTextViewText(2131362137, nf.format(app.indicators.get(i).totalSpent));
                                    break;
                            }
                        } else {
                            if (date4) updateViews.setTextViewText(2131362119, FileUtils.formatDateValue(app.indicators.get(i).openingBalance));
                            else if (text4) updateViews.setTextViewText(2131362119, app.indicators.get(i).label);
                            updateViews.setTextViewText(2131362128, "");
                            updateViews.setTextViewText(2131362137, "");
                        }
                        if (!date4 && !text4 && wdg_prefs.getBoolean("pAllDelta4", false))
                            updateViews.setTextViewText(2131362128, nf.format(app.indicators.get(i).closingBalance));
                    } else {
                        updateViews.setTextViewText(2131362119, app.formatIndicator(i, 0));
                        updateViews.setTextViewText(2131362128, app.formatIndicator(i, 1));
                        updateViews.setTextViewText(2131362137, app.formatIndicator(i, 2));
                    }
                }
                // Row 5 is filled only when some indicator has id pind_id5; the hiding test above
                // decides visibility separately, so a matching id in -99 to 0 is written here even
                // though eight of the row's views are already GONE.
                if (app.indicators.get(i).id == pind_id5) {
                    if (pind_id5 >= 0) {
                        if (wdg_prefs.getBoolean("pShowFrac5", true)) {
                            nf.setMinimumFractionDigits(2);
                            nf.setMaximumFractionDigits(2);
                        } else {
                            nf.setMinimumFractionDigits(0);
                            nf.setMaximumFractionDigits(0);
                        }

                        if (!date5 && !text5) {
                            updateViews.setTextViewText(2131362122, nf.format(app.indicators.get(i).openingBalance) + " " + wdg_prefs.getString("pMoney5", ""));
                            switch (Integer.parseInt(wdg_prefs.getString("pWdgData5", "0"))) {
                                case 0:
                                    updateViews.setTextViewText(2131362131, nf.format(app.indicators.get(i).balanceDelta));
                                    updateViews.setTextViewText(2131362140, nf.format(app.indicators.get(i).income));
                                    break;
                                case 1:
                                    updateViews.setTextViewText(2131362131, nf.format(app.indicators.get(i).limit));
                                    updateViews.setTextViewText(2131362140, nf.format(app.indicators.get(i).minBalance));
                                    break;
                                case 2:
                                    updateViews.setTextViewText(2131362131, nf.format(app.indicators.get(i).rate));
                                    updateViews.setTextViewText(2131362140, nf.format(app.indicators.get(i).totalSpent));
                                    break;
                            }
                        } else {
                            if (date5) updateViews.setTextViewText(2131362122, FileUtils.formatDateValue(app.indicators.get(i).openingBalance));
                            else if (text5) updateViews.setTextViewText(2131362122, app.indicators.get(i).label);
                            updateViews.setTextViewText(2131362131, "");
                            updateViews.setTextViewText(2131362140, "");
                        }
                        if (!date5 && !text5 && wdg_prefs.getBoolean("pAllDelta5", false))
                            updateViews.setTextViewText(2131362131, nf.format(app.indicators.get(i).closingBalance));
                    } else {
                        updateViews.setTextViewText(2131362122, app.formatIndicator(i, 0));
                        updateViews.setTextViewText(2131362131, app.formatIndicator(i, 1));
                        updateViews.setTextViewText(2131362140, app.formatIndicator(i, 2));
                    }
                }
                // Row 6 writes to 2131362125, 2131362134 and 2131362143, matching the pColor6 and
                // pfont6 views above.
                if (app.indicators.get(i).id == pind_id6) {
                    if (pind_id6 >= 0) {
                        if (wdg_prefs.getBoolean("pShowFrac6", true)) {
                            nf.setMinimumFractionDigits(2);
                            nf.setMaximumFractionDigits(2);
                        } else {
                            nf.setMinimumFractionDigits(0);
                            nf.setMaximumFractionDigits(0);
                        }

                        if (!date6 && !text6) {
                            updateViews.setTextViewText(2131362125, nf.format(app.indicators.get(i).openingBalance) + " " + wdg_prefs.getString("pMoney6", ""));
                            switch (Integer.parseInt(wdg_prefs.getString("pWdgData6", "0"))) {
                                case 0:
                                    updateViews.setTextViewText(2131362134, nf.format(app.indicators.get(i).balanceDelta));
                                    updateViews.setTextViewText(2131362143, nf.format(app.indicators.get(i).income));
                                    break;
                                case 1:
                                    updateViews.setTextViewText(2131362134, nf.format(app.indicators.get(i).limit));
                                    updateViews.setTextViewText(2131362143, nf.format(app.indicators.get(i).minBalance));
                                    break;
                                case 2:
                                    updateViews.setTextViewText(2131362134, nf.format(app.indicators.get(i).rate));
                                    updateViews.setTextViewText(2131362143, nf.format(app.indicators.get(i).totalSpent));
                                    break;
                            }
                        } else {
                            if (date6) updateViews.setTextViewText(2131362125, FileUtils.formatDateValue(app.indicators.get(i).openingBalance));
                            else if (text6) updateViews.setTextViewText(2131362125, app.indicators.get(i).label);
                            updateViews.setTextViewText(2131362134, "");
                            updateViews.setTextViewText(2131362143, "");
                        }
                        if (!date6 && !text6 && wdg_prefs.getBoolean("pAllDelta6", false))
                            updateViews.setTextViewText(2131362134, nf.format(app.indicators.get(i).closingBalance));
                    } else {
                        updateViews.setTextViewText(2131362125, app.formatIndicator(i, 0));
                        updateViews.setTextViewText(2131362134, app.formatIndicator(i, 1));
                        updateViews.setTextViewText(2131362143, app.formatIndicator(i, 2));
                    }
                }
            }
            PendingIntent pi1 = null;
            // pAction_click decides what a tap on 2131362045 does: 2 opens the journal intent, 0
            // opens StatActivity for this instance, 3 attaches nothing, and 1 or any other number
            // sends the multi-query broadcast. The string is parsed again in each test, so a
            // non-numeric value throws at the first parse.
            if (Integer.parseInt(wdg_prefs.getString("pAction_click", "0")) == 2) {
                // consensusValue receives the SIM slots of rows 1 to 3 only. FLAG_CANCEL_CURRENT
                // discards any existing matching PendingIntent with this request code, so a new
                // slot choice is not masked by a stale one.
                Intent journalIntent = UnLoadActivity.buildJournalIntent(
                        UnLoadActivity.consensusValue(simSlot1, simSlot2, simSlot3));
                pi1 = PendingIntent.getActivity(context.getApplicationContext(),
                        mWidgetID, journalIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            } else if (Integer.parseInt(wdg_prefs.getString("pAction_click", "0")) == 0) {
                Intent runIntent = new Intent(context, StatActivity.class);
                // The request code is the widget id, so each instance gets its own PendingIntent;
                // with flags 0 an existing matching one is reused with the extras it already had.
                runIntent.putExtra("WidgetId", mWidgetID);
                pi1 = PendingIntent.getActivity(context.getApplicationContext(),
                        mWidgetID, runIntent, 0);
            } else {
                Intent intent = new Intent("com.welrifen.ussd.QUERY_DATA_MULTI");
                intent.putExtra("bManual", true);
                // Each query id is requested only once
                int[] aSlot = {simSlot1, -1, -1, -1, -1, -1};
                int[] aq_id = {q_id1, -1, -1, -1, -1, -1};
                // Later rows are compared with every earlier q_id, not only the kept ones; the
                // result is the same because any dropped q_id equals one that was kept.
                if (q_id2 != q_id1) {
                    aSlot[1] = simSlot2;
                    aq_id[1] = q_id2;
                }
                if ((q_id3 != q_id1) && (q_id3 != q_id2)) {
                    aSlot[2] = simSlot3;
                    aq_id[2] = q_id3;
                }
                if ((q_id4 != q_id1) && (q_id4 != q_id2) && (q_id4 != q_id3)) {
                    aSlot[3] = simSlot4;
                    aq_id[3] = q_id4;
                }
                if ((q_id5 != q_id1) && (q_id5 != q_id2) && (q_id5 != q_id3) && (q_id5 != q_id4)) {
                    aSlot[4] = simSlot5;
                    aq_id[4] = q_id5;
                }
                if ((q_id6 != q_id1) && (q_id6 != q_id2) && (q_id6 != q_id3) && (q_id6 != q_id4) && (q_id6 != q_id5)) {
                    aSlot[5] = simSlot6;
                    aq_id[5] = q_id6;
                }
                intent.putExtra("aSlot", aSlot);
                intent.putExtra("aq_id", aq_id);
                // The request code is the negated widget id, and FLAG_UPDATE_CURRENT writes the
                // fresh aSlot and aq_id extras into a matching PendingIntent instead of keeping
                // those of an earlier build.
                pi1 = PendingIntent.getBroadcast(context.getApplicationContext(),
                        -mWidgetID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            // Action 3 leaves 2131362045 without a tap handler; every other value attaches pi1
            // there.
            if (Integer.parseInt(wdg_prefs.getString("pAction_click", "0")) != 3)
                updateViews.setOnClickPendingIntent(2131362045, pi1);

            PendingIntent pi2 = null;
            // The settings activity PrefWidget is opened for this instance; it shares request code
            // mWidgetID with the action-0 intent, but PendingIntent matching compares the target
            // component, so the two stay separate.
            Intent pref4x2 = new Intent(context, PrefWidget.class);
            pref4x2.putExtra("WidgetId", mWidgetID);
            pi2 = PendingIntent.getActivity(context.getApplicationContext(),
                    mWidgetID, pref4x2, 0);
            // The settings tap goes on 2131362056 when the row 1 icon is hidden, and on the icon
            // view 2131362057 itself when it is shown.
            if (!wdg_prefs.getBoolean("pShowIcon1", false))
                updateViews.setOnClickPendingIntent(2131362056, pi2);
            else updateViews.setOnClickPendingIntent(2131362057, pi2);
        }
        // Applied after the alpha on the same view, so a skin replaces the layout image while
        // keeping the transparency set above; a null bitmap from SkinDialog leaves the view as it
        // was.
        if (pSkin != -1) {
            Bitmap bmpSkin = SkinDialog.getSkinBitmap(pSkin);
            if (bmpSkin != null) updateViews.setImageViewBitmap(2131362045, bmpSkin);
        }
        // For WidgetType 2 this is the fully populated views, which the refresh methods push
        // straight to AppWidgetManager.
        return updateViews;
    }


    /**
     * Delegates to AppWidgetProvider, whose onReceive dispatches widget broadcasts to onUpdate,
     * onDeleted and the other callbacks; dropping the super call would stop them firing.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The log entry is written before any rebuilding, so it is recorded even if a rebuild
        // throws.
        app.log(app.appLog, "4x2 onUpdate");
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // refreshAllWidgets ignores appWidgetIds and redraws every instance of this provider, so
        // each system update refreshes all of them together.
        refreshAllWidgets(context);
    }
}
