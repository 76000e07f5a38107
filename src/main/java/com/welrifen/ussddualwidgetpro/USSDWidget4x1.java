/*
 * Renders this provider's home-screen widgets from per-widget settings and the in-memory indicator
 * list, then pushes the result to the widget host. Each widget instance keeps its settings in a
 * private preferences file named "wdg_" plus its id. Each indicator it shows may have an "ind_"
 * plus id file, whose pDate and pText flags switch the value from a number to a date or a label.
 * buildViews turns one widget's settings into a RemoteViews, choosing a single-indicator layout or
 * a three-column layout from the WidgetType setting, and wires tap actions to activities or
 * data-query broadcasts. The refresh methods list this provider's widget ids, some filter them by
 * the indicator ids they reference, and each hands the built views to the AppWidgetManager;
 * onDeleted removes the per-widget settings.
 */
package com.welrifen.ussddualwidgetpro;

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
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Set;

/**
 * Widget provider whose instances share one render path, buildViews; the public static refresh
 * methods let a caller redraw widgets directly, outside the update broadcast.
 */
public class USSDWidget4x1 extends AppWidgetProvider {
   
    /**
     * Called with the ids of removed instances. For each one the "wdg_" preferences are emptied
     * and committed first, and then the backing XML file under app.sharedPrefsPath is deleted. An
     * id that never had settings just produces an empty commit and a delete of a missing file,
     * which returns false without throwing.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        SharedPreferences.Editor ed;
        File fxm;
        for (int wId : appWidgetIds) {
            ed = context.getApplicationContext().getSharedPreferences("wdg_"+String.valueOf(wId), Context.MODE_PRIVATE).edit();
            ed.clear();
            ed.commit();
            fxm = new File(app.sharedPrefsPath+"/wdg_"+wId+".xml");
            fxm.delete();
        }
    }

    /**
     * Only delegates to the base class; no setup is done when the first instance appears.
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    /**
     * Delegates to AppWidgetProvider, which dispatches the standard widget broadcasts to onUpdate,
     * onDeleted and onEnabled; no custom actions are handled here.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }

    /**
     * The ids passed in are not used: refreshAll redraws every instance of this provider, so an
     * update for one widget also redraws its siblings.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        app.log(app.appLog, "4x1 onUpdate");
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        refreshAll(context);
    }

    /**
     * Builds the full view tree for one widget id from its "wdg_" preferences. WidgetType 0 gives
     * the single-indicator layout usswidget4x1 and WidgetType 2 gives the three-column layout
     * usswidget2x1; only these two values build views. Values come from app.indicators, matched by
     * id, so that list must already be loaded; an id with no entry leaves that area's texts as the
     * layout sets them. Stored numeric strings such as pind_id, pWdgData and pAction_click are
     * parsed with Integer.valueOf or parseInt, so a non-numeric value throws
     * NumberFormatException.
     */
    private static RemoteViews buildViews(Context context, int widgetId) {
        // Starts with the default-locale number format and replaces it with one for app.language
        // when that setting is non-empty; the locale decides the grouping and decimal separators.
        NumberFormat nf=NumberFormat.getNumberInstance();
        if (!"".equals(app.language)){
            Locale loc = new Locale(app.language);
            nf=NumberFormat.getNumberInstance(loc);
        }
        RemoteViews rv = null;
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences("wdg_"+String.valueOf(widgetId), Context.MODE_PRIVATE);
        // pShowFrac fixes both the minimum and the maximum fraction digits, so numbers show
        // exactly two decimals or none: 1234.56 becomes "1,234.56" or "1,235" in an English
        // locale. In the three-column layout these digits are set again per column before that
        // column's numbers are formatted.
        if (sp.getBoolean("pShowFrac", true)){
            nf.setMinimumFractionDigits(2);
            nf.setMaximumFractionDigits(2);
        }else{
            nf.setMinimumFractionDigits(0);
            nf.setMaximumFractionDigits(0);
        }
        // This single indicator id drives both the SIM slot and the query id used by the tap
        // broadcasts further down.
        int indid = Integer.valueOf(sp.getString("pind_id", "0"));
        int nslot = app.getSimSlot(indid);
        int nqueryid = app.getQueryIdForIndicator(indid);
        int iWdgType = sp.getInt("WidgetType", 0);
        // -1 means no skin; any other value is applied as a bitmap after the layout branch.
        int iSkin = sp.getInt("pSkin", -1);
        if (iWdgType==0){
            // Per-indicator flags: pDate shows the opening balance as a date and pText shows the
            // indicator label; both default to false, which means a formatted number.
            SharedPreferences spi = context.getApplicationContext().getSharedPreferences("ind_"+String.valueOf(indid), Context.MODE_PRIVATE);
            boolean bDate = spi.getBoolean("pDate", false);
            boolean bText = spi.getBoolean("pText", false);
            rv = new RemoteViews(context.getPackageName(), R.layout.usswidget4x1);
            rv.setTextViewText(R.id.tvScrTitle, sp.getString("pLabel", ""));
            rv.setTextColor(R.id.tvScrTitle, sp.getInt("pColorLabel", Color.WHITE));
            rv.setFloat(R.id.tvScrTitle, "setTextSize", sp.getInt("pfontValue",20));
            // set transparent
            int t = sp.getInt("pAlpha", 0);
            // pAlpha is a transparency percentage turned into an opacity of 0..255 with integer
            // arithmetic. For example 40 gives 255*40/100 = 102, then 255 - 102 = 153, so the
            // panel is drawn at 153 of 255. A value of 0 gives full opacity 255 and 100 gives 0.
            t=Math.round(255*t/100);
            t=255-t;
            rv.setInt(R.id.llstat, "setAlpha", t);
            rv.setTextColor(R.id.tvBalance, sp.getInt("pColorValue", Color.WHITE));
            rv.setFloat(R.id.tvBalance, "setTextSize", sp.getInt("pfontValue",20));
            // pTimeUpd hides the update-time line with GONE, which frees its space instead of
            // leaving a gap.
            rv.setInt(R.id.tvTimeUpd, "setVisibility", (sp.getBoolean("pTimeUpd", true) ? View.VISIBLE : View.GONE));
            rv.setFloat(R.id.tvTimeUpd, "setTextSize", sp.getInt("pfontTimeUpd",9));

            // The four parameter rows share the pColorPar colour and, below, the pfontPar size.
            // Their captions use pColorTitle, as does the update-time text.
            rv.setTextColor(R.id.tvL41, sp.getInt("pColorPar", Color.WHITE));
            rv.setTextColor(R.id.tvL42, sp.getInt("pColorPar", Color.WHITE));
            rv.setTextColor(R.id.tvL43, sp.getInt("pColorPar", Color.WHITE));
            rv.setTextColor(R.id.tvL44, sp.getInt("pColorPar", Color.WHITE));
            rv.setTextColor(R.id.tvLab1, sp.getInt("pColorTitle", Color.WHITE));
            rv.setTextColor(R.id.tvLab2, sp.getInt("pColorTitle", Color.WHITE));
            rv.setTextColor(R.id.tvLab3, sp.getInt("pColorTitle", Color.WHITE));
            rv.setTextColor(R.id.tvLab4, sp.getInt("pColorTitle", Color.WHITE));
            // добавляем названия показателей
            rv.setTextViewText(R.id.tvLab1, context.getString(R.string.wdgTitle1));
            rv.setTextViewText(R.id.tvLab2, context.getString(R.string.wdgTitle2));
            rv.setTextViewText(R.id.tvLab3, context.getString(R.string.wdgTitle3));
            rv.setTextViewText(R.id.tvLab4, context.getString(R.string.wdgTitle4));
            // header color
            rv.setTextColor(R.id.tvTimeUpd, sp.getInt("pColorTitle", Color.WHITE));
            rv.setFloat(R.id.tvL41, "setTextSize", sp.getInt("pfontPar",12));
            rv.setFloat(R.id.tvL42, "setTextSize", sp.getInt("pfontPar",12));
            rv.setFloat(R.id.tvL43, "setTextSize", sp.getInt("pfontPar",12));
            rv.setFloat(R.id.tvL44, "setTextSize", sp.getInt("pfontPar",12));

            // One switch, pShowLines, shows or hides all four separator views together.
            rv.setInt(R.id.v1, "setVisibility", (sp.getBoolean("pShowLines", true) ? View.VISIBLE : View.GONE));
            rv.setInt(R.id.v2, "setVisibility", (sp.getBoolean("pShowLines", true) ? View.VISIBLE : View.GONE));
            rv.setInt(R.id.v3, "setVisibility", (sp.getBoolean("pShowLines", true) ? View.VISIBLE : View.GONE));
            rv.setInt(R.id.v4, "setVisibility", (sp.getBoolean("pShowLines", true) ? View.VISIBLE : View.GONE));
            
            // Searches the list for the indicator whose id equals indid. The break at the end of
            // the body stops at the first match, so a later entry with the same id is never shown.
            for (int i = 0; i < app.indicators.size(); i++) {
                if (app.indicators.get(i).id != indid) continue;
                // pDate wins over pText when both are set. In either case only the main value
                // changes, and the four parameter rows keep whatever text the layout gives them.
                if (bDate || bText){
                    if (bDate) {
                        rv.setTextViewText(R.id.tvBalance, FileUtils.formatDateValue(app.indicators.get(i).openingBalance));
                    }else{
                        if (bText) {
                            rv.setTextViewText(R.id.tvBalance, app.indicators.get(i).label);
                        }
                    }
                } else {
                    // In numeric mode the text is the opening balance plus the currency suffix
                    // from pMoney, joined by a space; an empty pMoney leaves a trailing space.
                    rv.setTextViewText(R.id.tvBalance, nf.format(app.indicators.get(i).openingBalance)+" "+sp.getString("pMoney", ""));
                }
                // Shows the matched indicator's update time in the fixed day.month.two-digit-year
                // hours:minutes pattern, whatever the widget language.
                rv.setTextViewText(R.id.tvTimeUpd, new SimpleDateFormat("dd.MM.yy HH:mm").format(app.indicators.get(i).startTime));
                if (!bDate && !bText) {
                    // pWdgData picks which four figures fill rows 1 to 4. 0 gives delta, income,
                    // fee and expense; 1 gives limit, minimum, average and maximum balance; 2
                    // gives rate, total spent, total charged and total received. Any other number
                    // matches no case and leaves the rows unchanged.
                    switch (Integer.parseInt(sp.getString("pWdgData", "0"))) {
                        case 0:
                            rv.setTextViewText(R.id.tvL41, nf.format(app.indicators.get(i).balanceDelta));
                            rv.setTextViewText(R.id.tvL42, nf.format(app.indicators.get(i).income));
                            rv.setTextViewText(R.id.tvL43, nf.format(app.indicators.get(i).fee));
                            rv.setTextViewText(R.id.tvL44, nf.format(app.indicators.get(i).expense));
                            break;
                        case 1:
                            rv.setTextViewText(R.id.tvL41, nf.format(app.indicators.get(i).limit));
                            rv.setTextViewText(R.id.tvL42, nf.format(app.indicators.get(i).minBalance));
                            rv.setTextViewText(R.id.tvL43, nf.format(app.indicators.get(i).averageBalance));
                            rv.setTextViewText(R.id.tvL44, nf.format(app.indicators.get(i).maxBalance));
                            break;
                        case 2:
                            rv.setTextViewText(R.id.tvL41, nf.format(app.indicators.get(i).rate));
                            rv.setTextViewText(R.id.tvL42, nf.format(app.indicators.get(i).totalSpent));
                            rv.setTextViewText(R.id.tvL43, nf.format(app.indicators.get(i).totalCharged));
                            rv.setTextViewText(R.id.tvL44, nf.format(app.indicators.get(i).totalReceived));
                            break;
                    }
                }
                // Runs after the switch so that, when pAllDelta is on, row 1 shows the closing
                // balance whatever pWdgData chose.
                if (!bDate && !bText) {
                    if (sp.getBoolean("pAllDelta", false)) {
                        rv.setTextViewText(R.id.tvL41, nf.format(app.indicators.get(i).closingBalance));
                    }
                }
                break;
            }
            // заполняем иконку на виджете
            // получить код и взять логотип из базы
            int iIco = sp.getInt("pIcon", -1);
            if (sp.getBoolean("pShowIcon", true)){
                rv.setInt(R.id.ImageView01, "setVisibility", View.VISIBLE);
                // With an icon id and an open database, the image is decoded from that row's Image
                // blob; otherwise the packaged logo drawable is used. When the query returns no
                // row, the ImageView keeps the layout's image.
                if (iIco!=-1 && app.dataDb!=null){
                    Cursor cIco = app.dataDb.rawQuery("select * from Logo where _id="+iIco, null);
                    if (cIco!=null){
                        if (cIco.moveToFirst()) {
                            byte[] bits = cIco.getBlob(cIco.getColumnIndex("Image"));
                            Bitmap bm = BitmapFactory.decodeByteArray(bits, 0, bits.length);
                            rv.setImageViewBitmap(R.id.ImageView01, bm);
                        }
                    }
                    // The cursor is closed on every path that opened it, whether or not a row was
                    // found.
                    if (cIco != null) cIco.close();
                }else{
                    rv.setImageViewResource(R.id.ImageView01, R.drawable.logo);
                }
            }else{
                rv.setInt(R.id.ImageView01, "setVisibility", View.GONE);
            }
            // pAction_click selects what a tap on the panel does. 1 sends a manual QUERY_DATA
            // broadcast for this indicator's slot and query, and 2 opens the journal for the slot.
            // Any other value builds a StatActivity intent carrying the widget id.
            PendingIntent pi = null;
            if (Integer.parseInt(sp.getString("pAction_click", "0"))==1){
                Intent queryIntent = new Intent("com.welrifen.ussd.QUERY_DATA");
                // The job array holds the slot, the query id and then 1, in that order.
                queryIntent.putExtra("job", new int[] {nslot, nqueryid, 1});
                queryIntent.putExtra("bManual", true);
                // The request code is derived from the widget id, so each widget gets its own
                // broadcast PendingIntent and FLAG_UPDATE_CURRENT refreshes only that widget's
                // extras.
                pi = PendingIntent.getBroadcast(context.getApplicationContext(), -widgetId, queryIntent,  PendingIntent.FLAG_UPDATE_CURRENT);
            }else if (Integer.parseInt(sp.getString("pAction_click", "0"))==2){
                Intent intent = UnLoadActivity.buildJournalIntent(nslot);
                // FLAG_CANCEL_CURRENT drops any earlier matching PendingIntent for this request
                // code before the new one is created.
                pi = PendingIntent.getActivity(context.getApplicationContext(), widgetId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            }else{
                Intent intent = new Intent(context, StatActivity.class);
                intent.putExtra("WidgetId", widgetId);
                pi = PendingIntent.getActivity(context.getApplicationContext(), widgetId, intent, 0);
            }
            // With value 3 this build attaches no panel tap handler, and the PendingIntent made in
            // the last branch above is not used.
            if (Integer.parseInt(sp.getString("pAction_click", "0"))!=3)
                rv.setOnClickPendingIntent(R.id.llstat, pi);

            PendingIntent piSet = null;
            // The icon's tap opens PrefWidget for this widget when pIcoClick is 0. Otherwise it
            // sends the same manual query broadcast as panel action 1, with the same request code.
            if (Integer.parseInt(sp.getString("pIcoClick", "0"))==0){
                Intent intent = new Intent(context, PrefWidget.class);
                intent.putExtra("WidgetId", widgetId);
                piSet = PendingIntent.getActivity(context.getApplicationContext(), widgetId, intent, 0);
            }else{
                Intent queryIntent = new Intent("com.welrifen.ussd.QUERY_DATA");
                queryIntent.putExtra("job", new int[] {nslot, nqueryid, 1});
                queryIntent.putExtra("bManual", true);
                piSet = PendingIntent.getBroadcast(context.getApplicationContext(), -widgetId, queryIntent,  PendingIntent.FLAG_UPDATE_CURRENT);
            }
            rv.setOnClickPendingIntent(R.id.ImageView01, piSet);
        // double
        }else if (iWdgType==2){
            // Three-column layout: each column shows the indicator chosen by pind_id1, pind_id2 or
            // pind_id3, and its settings keys carry the suffix 1, 2 or 3.
            rv = new RemoteViews(context.getPackageName(), R.layout.usswidget2x1);
            // sim slots
            int indid1 = Integer.valueOf(sp.getString("pind_id1", "0"));
            // Slots and query ids for all three columns are resolved up front because the
            // request-all tap action below combines them.
            int nslot1 = app.getSimSlot(indid1);
            int nqueryid1 = app.getQueryIdForIndicator(indid1);
            int indid2 = Integer.valueOf(sp.getString("pind_id2", "0"));
            int nslot2 = app.getSimSlot(indid2);
            int nqueryid2 = app.getQueryIdForIndicator(indid2);
            int indid3 = Integer.valueOf(sp.getString("pind_id3", "0"));
            int nslot3 = app.getSimSlot(indid3);
            int nqueryid3 = app.getQueryIdForIndicator(indid3);
            // pShowLines toggles all eleven separators together; the third column's separators may
            // be hidden again just below.
            rv.setInt(R.id.v21, "setVisibility", (sp.getBoolean("pShowLines", true) ? View.VISIBLE : View.GONE));
            rv.setInt(R.id.v24, "setVisibility", (sp.getBoolean("pShowLines", true) ? View.VISIBLE : View.GONE));
            rv.setInt(R.id.v27, "setVisibility", (sp.getBoolean("pShowLines", true) ? View.VISIBLE : View.GONE));
            rv.setInt(R.id.v30, "setVisibility", (sp.getBoolean("pShowLines", true) ? View.VISIBLE : View.GONE));
            rv.setInt(R.id.v33, "setVisibility", (sp.getBoolean("pShowLines", true) ? View.VISIBLE : View.GONE));
            rv.setInt(R.id.v36, "setVisibility", (sp.getBoolean("pShowLines", true) ? View.VISIBLE : View.GONE));
            rv.setInt(R.id.v39, "setVisibility", (sp.getBoolean("pShowLines", true) ? View.VISIBLE : View.GONE));
            rv.setInt(R.id.v42, "setVisibility", (sp.getBoolean("pShowLines", true) ? View.VISIBLE : View.GONE));
            rv.setInt(R.id.h21, "setVisibility", (sp.getBoolean("pShowLines", true) ? View.VISIBLE : View.GONE));
            rv.setInt(R.id.h22, "setVisibility", (sp.getBoolean("pShowLines", true) ? View.VISIBLE : View.GONE));
            rv.setInt(R.id.h23, "setVisibility", (sp.getBoolean("pShowLines", true) ? View.VISIBLE : View.GONE));
            // third column is hidden when no third indicator is chosen
            if (indid3<=0 && indid3>-100){
                // Ids from -99 to 0 hide the third column's title, cells and separators. Because
                // this runs after the pShowLines step, it overrides that setting for those four
                // separators. Ids of 1 and up, and of -100 and below, keep the column; for example
                // -100 is shown.
                rv.setInt(R.id.llTitle3, "setVisibility", View.GONE);
                rv.setInt(R.id.tvL15, "setVisibility", View.GONE);
                rv.setInt(R.id.tvL25, "setVisibility", View.GONE);
                rv.setInt(R.id.tvL35, "setVisibility", View.GONE);
                rv.setInt(R.id.v24, "setVisibility", View.GONE);
                rv.setInt(R.id.v30, "setVisibility", View.GONE);
                rv.setInt(R.id.v36, "setVisibility", View.GONE);
                rv.setInt(R.id.v42, "setVisibility", View.GONE);
            }
            // The three "ind_" files are read even for an id of 0 or a negative id. An id without
            // a file yields the false defaults, so its column shows numbers.
            SharedPreferences spi_1 = context.getApplicationContext().getSharedPreferences("ind_"+String.valueOf(indid1), Context.MODE_PRIVATE);
            SharedPreferences spi_2 = context.getApplicationContext().getSharedPreferences("ind_"+String.valueOf(indid2), Context.MODE_PRIVATE);
            SharedPreferences spi_3 = context.getApplicationContext().getSharedPreferences("ind_"+String.valueOf(indid3), Context.MODE_PRIVATE);
            boolean bDate1 = spi_1.getBoolean("pDate", false);
            boolean bDate2 = spi_2.getBoolean("pDate", false);
            boolean bDate3 = spi_3.getBoolean("pDate", false);
            boolean bText1 = spi_1.getBoolean("pText", false);
            boolean bText2 = spi_2.getBoolean("pText", false);
            boolean bText3 = spi_3.getBoolean("pText", false);
            // set transparent
            int t = sp.getInt("pAlpha", 0);
            // Uses the same opacity rule as the single layout: a pAlpha percentage p becomes 255 -
            // 255*p/100.
            t=Math.round(255*t/100);
            t=255-t;
            rv.setInt(R.id.llstat, "setAlpha", t);

            // Colour and font keys run from 1 to 3 but title labels run from 0 to 2, so column 1
            // pairs pLabel0 with pColor1 and pfont1.
            rv.setTextViewText(R.id.tvt1, sp.getString("pLabel0", ""));
            rv.setTextColor(R.id.tvt1, sp.getInt("pColor1", Color.WHITE));
            rv.setTextColor(R.id.tvb1, sp.getInt("pColor1", Color.WHITE));
            rv.setFloat(R.id.tvt1, "setTextSize", sp.getInt("pfont1",18));
            rv.setFloat(R.id.tvb1, "setTextSize", sp.getInt("pfont1",18));
            rv.setTextColor(R.id.tvL11, sp.getInt("pColor1", Color.WHITE));
            rv.setFloat(R.id.tvL11, "setTextSize", sp.getInt("pfont1",18));
            rv.setFloat(R.id.tvL11, "setTextSize", sp.getInt("pfont1",18));
            rv.setTextColor(R.id.tvL14, sp.getInt("pColor1", Color.WHITE));
            rv.setFloat(R.id.tvL14, "setTextSize", sp.getInt("pfont1",18));
            rv.setFloat(R.id.tvL14, "setTextSize", sp.getInt("pfont1",18));
            rv.setTextViewText(R.id.tvt2, sp.getString("pLabel1", ""));
            rv.setTextColor(R.id.tvt2, sp.getInt("pColor2", Color.WHITE));
            rv.setTextColor(R.id.tvb2, sp.getInt("pColor2", Color.WHITE));
            rv.setFloat(R.id.tvt2, "setTextSize", sp.getInt("pfont2",18));
            rv.setFloat(R.id.tvb2, "setTextSize", sp.getInt("pfont2",18));
            rv.setTextColor(R.id.tvL21, sp.getInt("pColor2", Color.WHITE));
            rv.setFloat(R.id.tvL21, "setTextSize", sp.getInt("pfont2",18));
            rv.setFloat(R.id.tvL21, "setTextSize", sp.getInt("pfont2",18));
            rv.setTextColor(R.id.tvL24, sp.getInt("pColor2", Color.WHITE));
            rv.setFloat(R.id.tvL24, "setTextSize", sp.getInt("pfont2",18));
            rv.setFloat(R.id.tvL24, "setTextSize", sp.getInt("pfont2",18));
            rv.setTextViewText(R.id.tvt3, sp.getString("pLabel2", ""));
            rv.setTextColor(R.id.tvt3, sp.getInt("pColor3", Color.WHITE));
            rv.setTextColor(R.id.tvb3, sp.getInt("pColor3", Color.WHITE));
            rv.setFloat(R.id.tvt3, "setTextSize", sp.getInt("pfont3",18));
            rv.setFloat(R.id.tvb3, "setTextSize", sp.getInt("pfont3",18));
            rv.setTextColor(R.id.tvL31, sp.getInt("pColor3", Color.WHITE));
            rv.setFloat(R.id.tvL31, "setTextSize", sp.getInt("pfont3",18));
            rv.setFloat(R.id.tvL31, "setTextSize", sp.getInt("pfont3",18));
            rv.setTextColor(R.id.tvL34, sp.getInt("pColor3", Color.WHITE));
            rv.setFloat(R.id.tvL34, "setTextSize", sp.getInt("pfont3",18));
            rv.setFloat(R.id.tvL34, "setTextSize", sp.getInt("pfont3",18));

            // pAlignValue is a Gravity constant stored as a string, and its default 3 is
            // Gravity.LEFT. It sets the horizontal placement of the other cells and is OR-ed with
            // CENTER_VERTICAL, so vertical centring is kept whatever is chosen.
            int iAlign = Integer.valueOf(sp.getString("pAlignValue", "3"));
            rv.setInt(R.id.tvL12, "setGravity", iAlign|Gravity.CENTER_VERTICAL);
            rv.setInt(R.id.tvL13, "setGravity", iAlign|Gravity.CENTER_VERTICAL);
            rv.setInt(R.id.tvL15, "setGravity", iAlign|Gravity.CENTER_VERTICAL);
            rv.setInt(R.id.tvL22, "setGravity", iAlign|Gravity.CENTER_VERTICAL);
            rv.setInt(R.id.tvL23, "setGravity", iAlign|Gravity.CENTER_VERTICAL);
            rv.setInt(R.id.tvL25, "setGravity", iAlign|Gravity.CENTER_VERTICAL);
            rv.setInt(R.id.tvL32, "setGravity", iAlign|Gravity.CENTER_VERTICAL);
            rv.setInt(R.id.tvL33, "setGravity", iAlign|Gravity.CENTER_VERTICAL);
            rv.setInt(R.id.tvL35, "setGravity", iAlign|Gravity.CENTER_VERTICAL);

            // Column icons default to hidden, while the single layout's pShowIcon defaults to
            // shown. A shown icon is loaded from the Logo table the same way, with the same
            // fallback to the packaged logo.
            if (sp.getBoolean("pShowIcon1", false)){
                int iIco = sp.getInt("pIcon1", -1);    
                rv.setInt(R.id.iconB1, "setVisibility", View.VISIBLE);
                if (iIco!=-1 && app.dataDb!=null){
                    Cursor cIco = app.dataDb.rawQuery("select * from Logo where _id="+iIco, null);
                    if (cIco!=null){
                        if (cIco.moveToFirst()) {
                            byte[] bits = cIco.getBlob(cIco.getColumnIndex("Image"));
                            Bitmap bm = BitmapFactory.decodeByteArray(bits, 0, bits.length);
                            rv.setImageViewBitmap(R.id.iconB1, bm);
                        }
                    }
                    if (cIco != null) cIco.close();
                }else{
                    rv.setImageViewResource(R.id.iconB1, R.drawable.logo);
                }
            }else{
                rv.setInt(R.id.iconB1, "setVisibility", View.GONE);
            }

            if (sp.getBoolean("pShowIcon2", false)){
                int iIco = sp.getInt("pIcon2", -1);
                rv.setInt(R.id.iconB2, "setVisibility", View.VISIBLE);
                if (iIco!=-1 && app.dataDb!=null){
                    Cursor cIco = app.dataDb.rawQuery("select * from Logo where _id="+iIco, null);
                    if (cIco!=null){
                        if (cIco.moveToFirst()) {
                            byte[] bits = cIco.getBlob(cIco.getColumnIndex("Image"));
                            Bitmap bm = BitmapFactory.decodeByteArray(bits, 0, bits.length);
                            rv.setImageViewBitmap(R.id.iconB2, bm);
                        }
                    }
                    if (cIco != null) cIco.close();
                }else{
                    rv.setImageViewResource(R.id.iconB2, R.drawable.logo);
                }
            }else{
                rv.setInt(R.id.iconB2, "setVisibility", View.GONE);
            }

            if (sp.getBoolean("pShowIcon3", false)){
                int iIco = sp.getInt("pIcon3", -1);
                rv.setInt(R.id.iconB3, "setVisibility", View.VISIBLE);
                if (iIco!=-1 && app.dataDb!=null){
                    Cursor cIco = app.dataDb.rawQuery("select * from Logo where _id="+iIco, null);
                    if (cIco!=null){
                        if (cIco.moveToFirst()) {
                            byte[] bits = cIco.getBlob(cIco.getColumnIndex("Image"));
                            Bitmap bm = BitmapFactory.decodeByteArray(bits, 0, bits.length);
                            rv.setImageViewBitmap(R.id.iconB3, bm);
                        }
                    }
                    if (cIco != null) cIco.close();
                }else{
                    rv.setImageViewResource(R.id.iconB3, R.drawable.logo);
                }
            }else{
                rv.setInt(R.id.iconB3, "setVisibility", View.GONE);
            }

            // Fills column 1 from the indicator matching indid1. Unlike the single layout, this
            // loop has no break, so every entry with that id is written in turn and the last one
            // wins.
            for (int i = 0; i < app.indicators.size(); i++) {
                if (app.indicators.get(i).id!=indid1) continue;

                // Ids of 0 and above are formatted here from the column's own settings. Negative
                // ids take the else branch, where app.formatIndicator supplies the three texts.
                if (indid1>=0) {
                  // Fraction digits are reset for each column because the three columns share one
                  // NumberFormat; without this a column would take the previous column's setting.
                  if (sp.getBoolean("pShowFrac1", true)) {
                      nf.setMinimumFractionDigits(2);
                      nf.setMaximumFractionDigits(2);
                  } else {
                      nf.setMinimumFractionDigits(0);
                      nf.setMaximumFractionDigits(0);
                  }
                  if (bDate1 || bText1){
                      if (bDate1) {
                          rv.setTextViewText(R.id.tvb1, FileUtils.formatDateValue(app.indicators.get(i).openingBalance));
                      }else{
                          if (bText1) {
                              rv.setTextViewText(R.id.tvb1, app.indicators.get(i).label);
                          }
                      }
                      // In date or text mode the two figure cells are blanked, so no numbers
                      // appear next to the date or label.
                      rv.setTextViewText(R.id.tvL11, "");
                      rv.setTextViewText(R.id.tvL14, "");
                  } else {
                      rv.setTextViewText(R.id.tvb1, nf.format(app.indicators.get(i).openingBalance) + " " + sp.getString("pMoney1", ""));
                      // Only the first two figures of each pWdgData set are shown here: delta and
                      // income, limit and minimum balance, or rate and total spent.
                      switch (Integer.parseInt(sp.getString("pWdgData1", "0"))) {
                          case 0:
                              rv.setTextViewText(R.id.tvL11, nf.format(app.indicators.get(i).balanceDelta));
                              rv.setTextViewText(R.id.tvL14, nf.format(app.indicators.get(i).income));
                              break;
                          case 1:
                              rv.setTextViewText(R.id.tvL11, nf.format(app.indicators.get(i).limit));
                              rv.setTextViewText(R.id.tvL14, nf.format(app.indicators.get(i).minBalance));
                              break;
                          case 2:
                              rv.setTextViewText(R.id.tvL11, nf.format(app.indicators.get(i).rate));
                              rv.setTextViewText(R.id.tvL14, nf.format(app.indicators.get(i).totalSpent));
                              break;
                      }
                  }
                  if (!bDate1 && !bText1) {
                      // pAllDelta1 replaces the first figure with the closing balance after the
                      // switch, as in the single layout.
                      if (sp.getBoolean("pAllDelta1", false)) {
                          rv.setTextViewText(R.id.tvL11, nf.format(app.indicators.get(i).closingBalance));
                      }
                  }
                }else{
                    // The list index i is passed, not the id, and the second arguments 0, 1 and 2
                    // fill the main value and the two figure cells.
                    rv.setTextViewText(R.id.tvb1, app.formatIndicator(i, 0));
                    rv.setTextViewText(R.id.tvL11, app.formatIndicator(i, 1));
                    rv.setTextViewText(R.id.tvL14, app.formatIndicator(i, 2));
                }
            } // for
            // Column 2 repeats the column 1 steps with the keys suffixed 2 and the tvb2, tvL21 and
            // tvL24 cells.
            for (int i = 0; i < app.indicators.size(); i++) {
                if (app.indicators.get(i).id!=indid2) continue;
                if (indid2>=0) {
                    if (sp.getBoolean("pShowFrac2", true)){
                        nf.setMinimumFractionDigits(2);
                        nf.setMaximumFractionDigits(2);
                    }else{
                        nf.setMinimumFractionDigits(0);
                        nf.setMaximumFractionDigits(0);
                    }
                    if (bDate2 || bText2){
                        if (bDate2) {
                            rv.setTextViewText(R.id.tvb2, FileUtils.formatDateValue(app.indicators.get(i).openingBalance));
                        }else{
                            if (bText2) {
                                rv.setTextViewText(R.id.tvb2, app.indicators.get(i).label);
                            }
                        }
                        rv.setTextViewText(R.id.tvL21, "");
                        rv.setTextViewText(R.id.tvL24, "");
                    } else {
                        rv.setTextViewText(R.id.tvb2, nf.format(app.indicators.get(i).openingBalance)+" "+sp.getString("pMoney2", ""));
                        switch (Integer.parseInt(sp.getString("pWdgData2", "0"))) {
                            case 0:
                                rv.setTextViewText(R.id.tvL21, nf.format(app.indicators.get(i).balanceDelta));
                                rv.setTextViewText(R.id.tvL24, nf.format(app.indicators.get(i).income));
                                break;
                            case 1:
                                rv.setTextViewText(R.id.tvL21, nf.format(app.indicators.get(i).limit));
                                rv.setTextViewText(R.id.tvL24, nf.format(app.indicators.get(i).minBalance));
                                break;
                            case 2:
                                rv.setTextViewText(R.id.tvL21, nf.format(app.indicators.get(i).rate));
                                rv.setTextViewText(R.id.tvL24, nf.format(app.indicators.get(i).totalSpent));
                                break;
                        }
                    }
                    if (!bDate2 && !bText2) {
                        if (sp.getBoolean("pAllDelta2", false)) {
                            rv.setTextViewText(R.id.tvL21, nf.format(app.indicators.get(i).closingBalance));
                        }
                    }
                }else{
                    rv.setTextViewText(R.id.tvb2, app.formatIndicator(i, 0));
                    rv.setTextViewText(R.id.tvL21, app.formatIndicator(i, 1));
                    rv.setTextViewText(R.id.tvL24, app.formatIndicator(i, 2));
                }
            } // for
            // Column 3 repeats the same steps with the suffix 3. An id of 0 matches no entry
            // unless the list holds one with id 0, so its cells keep the layout's text.
            for (int i = 0; i < app.indicators.size(); i++) {
                if (app.indicators.get(i).id!=indid3) continue;
                if (indid3>=0) {
                    if (sp.getBoolean("pShowFrac3", true)){
                        nf.setMinimumFractionDigits(2);
                        nf.setMaximumFractionDigits(2);
                    }else{
                        nf.setMinimumFractionDigits(0);
                        nf.setMaximumFractionDigits(0);
                    }
                    if (bDate3 || bText3){
                        if (bDate3) {
                            rv.setTextViewText(R.id.tvb3, FileUtils.formatDateValue(app.indicators.get(i).openingBalance));
                        }else{
                            if (bText3) {
                                rv.setTextViewText(R.id.tvb3, app.indicators.get(i).label);
                            }
                        }
                        rv.setTextViewText(R.id.tvL31, "");
                        rv.setTextViewText(R.id.tvL34, "");
                    } else {
                        rv.setTextViewText(R.id.tvb3, nf.format(app.indicators.get(i).openingBalance)+" "+sp.getString("pMoney3", ""));
                        switch (Integer.parseInt(sp.getString("pWdgData3", "0"))) {
                            case 0:
                                rv.setTextViewText(R.id.tvL31, nf.format(app.indicators.get(i).balanceDelta));
                                rv.setTextViewText(R.id.tvL34, nf.format(app.indicators.get(i).income));
                                break;
                            case 1:
                                rv.setTextViewText(R.id.tvL31, nf.format(app.indicators.get(i).limit));
                                rv.setTextViewText(R.id.tvL34, nf.format(app.indicators.get(i).minBalance));
                                break;
                            case 2:
                                rv.setTextViewText(R.id.tvL31, nf.format(app.indicators.get(i).rate));
                                rv.setTextViewText(R.id.tvL34, nf.format(app.indicators.get(i).totalSpent));
                                break;
                        }
                    }
                    if (!bDate3 && !bText3) {
                        if (sp.getBoolean("pAllDelta3", false)) {
                            rv.setTextViewText(R.id.tvL31, nf.format(app.indicators.get(i).closingBalance));
                        }
                    }
                }else{
                    rv.setTextViewText(R.id.tvb3, app.formatIndicator(i, 0));
                    rv.setTextViewText(R.id.tvL31, app.formatIndicator(i, 1));
                    rv.setTextViewText(R.id.tvL34, app.formatIndicator(i, 2));
                }
            } // for

            // In this layout pAction_click 2 opens the journal for one slot that
            // UnLoadActivity.consensusValue picks from the three, and 0 opens StatActivity. 3
            // attaches nothing, and 1 or any other value sends one QUERY_DATA_MULTI broadcast
            // covering all columns.
            PendingIntent pi = null;
            if (Integer.parseInt(sp.getString("pAction_click", "0"))==2){
                Intent intent = UnLoadActivity.buildJournalIntent(UnLoadActivity.consensusValue(nslot1, nslot2, nslot3));
                pi = PendingIntent.getActivity(context.getApplicationContext(), widgetId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            }else if (Integer.parseInt(sp.getString("pAction_click", "0"))==0){
                Intent intent = new Intent(context, StatActivity.class);
                intent.putExtra("WidgetId", widgetId);
                pi = PendingIntent.getActivity(context.getApplicationContext(), widgetId, intent, 0);
            }else{ // request all
                Intent queryIntent = new Intent("com.welrifen.ussd.QUERY_DATA_MULTI");
                queryIntent.putExtra("bManual", true);
                int[] aSlot = new int[3];
                int[] aq_id = new int[3];
                // Repeated query ids are left out, so each distinct query id appears once. Entry 0
                // is always column 1, and entries 1 and 2 stay -1 unless their query id differs
                // from every earlier one. For example query ids 7, 7 and 9 give aq_id {7, -1, 9}
                // and aSlot {slot1, -1, slot3}.
                aSlot[0] = nslot1; aSlot[1] = -1; aSlot[2] = -1;
                aq_id[0] = nqueryid1; aq_id[1] = -1; aq_id[2] = -1;
                if (nqueryid2!=nqueryid1){ aSlot[1] = nslot2; aq_id[1] = nqueryid2; }
                if (nqueryid3!=nqueryid1 && nqueryid3!=nqueryid2) { aSlot[2] = nslot3; aq_id[2] = nqueryid3; }
                queryIntent.putExtra("aSlot", aSlot);
                queryIntent.putExtra("aq_id", aq_id);
                pi = PendingIntent.getBroadcast(context.getApplicationContext(), -widgetId, queryIntent,  PendingIntent.FLAG_UPDATE_CURRENT);
            }
            if (Integer.parseInt(sp.getString("pAction_click", "0"))!=3) rv.setOnClickPendingIntent(R.id.llstat, pi);

            // A tap on the first column's title, or on its icon when that icon is shown, always
            // opens PrefWidget here; the handler goes on whichever of the two views is visible.
            Intent intent = new Intent(context, PrefWidget.class);
            intent.putExtra("WidgetId", widgetId);
            PendingIntent piSet = PendingIntent.getActivity(context.getApplicationContext(), widgetId, intent, 0);
            if (!sp.getBoolean("pShowIcon1", false))
                rv.setOnClickPendingIntent(R.id.llTitle1, piSet);
            else
                rv.setOnClickPendingIntent(R.id.iconB1, piSet);
        } // double
        // skin
        if (iSkin!=-1) {
            // The skin bitmap is set as the image of llstat, the same view whose opacity was set
            // above. A null bitmap from SkinDialog leaves the layout background.
            Bitmap bm = SkinDialog.getSkinBitmap(iSkin);
            if (bm!=null) rv.setImageViewBitmap(R.id.llstat, bm);
        }
        return(rv);
    }
    /**
     * Redraws every instance of this provider, whatever indicators it shows.
     */
    public static void refreshAll(Context context) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        RemoteViews wdg = null;
        for(int nwid: mgr.getAppWidgetIds(new ComponentName(context, USSDWidget4x1.class))) {
            wdg = buildViews(context, nwid);
            // buildViews runs first, and then the widget is sent a null view set, with any
            // exception from that call ignored, followed by the freshly built views.
            try{mgr.updateAppWidget(nwid, null); } catch (Exception e) {}
            mgr.updateAppWidget(nwid, wdg);
        }
    }
    /**
     * Redraws only widgets that name indicatorId in pind_id, pind_id1, pind_id2 or pind_id3, so
     * one check serves both layouts. Missing keys default to "-1", which matches nothing unless
     * indicatorId is itself -1. Each key must hold a numeric string, or Integer.valueOf throws.
     */
    public static void refreshByIndicator(Context context, int indicatorId) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        RemoteViews wdg = null;
        for(int nwid: mgr.getAppWidgetIds(new ComponentName(context, USSDWidget4x1.class))) {
            SharedPreferences sp = app.getInstance().getApplicationContext().getSharedPreferences("wdg_"+String.valueOf(nwid), Context.MODE_PRIVATE);
            // учитывать также и двойной виджет
            if (!(Integer.valueOf(sp.getString("pind_id", "-1"))==indicatorId
                || Integer.valueOf(sp.getString("pind_id1", "-1"))==indicatorId
                || Integer.valueOf(sp.getString("pind_id2", "-1"))==indicatorId
                || Integer.valueOf(sp.getString("pind_id3", "-1"))==indicatorId)
            ) continue;
            // A matching widget gets the same build, null update and fresh update sequence as in
            // refreshAll.
            wdg = buildViews(context, nwid);
            try{mgr.updateAppWidget(nwid, null); } catch (Exception e) {}
            mgr.updateAppWidget(nwid, wdg);
        }
    }
    /**
     * Uses the same filter as refreshByIndicator but for a set of ids: a widget is redrawn if any
     * of its four indicator settings is in the set. The set is untyped and contains is called with
     * Integer objects, so it must hold Integer values to match; an empty set redraws nothing.
     */
    public static void refreshByIndicators(Context context, Set list) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        RemoteViews wdg = null;
        for(int nwid: mgr.getAppWidgetIds(new ComponentName(context, USSDWidget4x1.class))) {
            SharedPreferences sp = app.getInstance().getApplicationContext().getSharedPreferences("wdg_"+String.valueOf(nwid), Context.MODE_PRIVATE);
            if (!(list.contains(Integer.valueOf(sp.getString("pind_id", "-1")))
                || list.contains(Integer.valueOf(sp.getString("pind_id1", "-1")))
                || list.contains(Integer.valueOf(sp.getString("pind_id2", "-1")))
                || list.contains(Integer.valueOf(sp.getString("pind_id3", "-1"))))
            ) continue;
            // Uses the same build, null update and fresh update sequence as refreshAll.
            wdg = buildViews(context, nwid);
            try{mgr.updateAppWidget(nwid, null); } catch (Exception e) {}
            mgr.updateAppWidget(nwid, wdg);
        }
    }
}
