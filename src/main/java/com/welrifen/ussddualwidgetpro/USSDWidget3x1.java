/*
 * Draws and refreshes a 3x1 home-screen widget that shows balance indicators. It has two layouts:
 * one indicator with three extra figures (type 0), or up to three indicators side by side (type
 * 2). Each widget instance keeps its settings in a SharedPreferences file named "wdg_" plus its
 * widget id, and each indicator keeps its display flags in a file named "ind_" plus the indicator
 * id. onUpdate and the public static update methods get widget ids from AppWidgetManager, call
 * buildViews for each one and push the resulting RemoteViews. buildViews reads the settings and
 * the shared app.indicators list, then wires taps to activities or query broadcasts. onDeleted
 * removes a widget's settings file when the widget is removed.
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
 * Widget provider for the 3x1 size. The system calls its callbacks, and the public static update
 * methods let callers redraw instances after indicator data changes without waiting for a system
 * update.
 */
public class USSDWidget3x1 extends AppWidgetProvider {
	
	/**
	 * For each removed widget, empties its "wdg_<id>" preferences and then deletes the backing XML
	 * file under app.sharedPrefsPath. For example, id 42 clears "wdg_42" and deletes "wdg_42.xml".
	 */
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
        for (int i=0;i<appWidgetIds.length;i++)
        {
        	SharedPreferences settings = context.getApplicationContext().getSharedPreferences("wdg_"+String.valueOf(appWidgetIds[i]), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            // commit writes the cleared map synchronously, so the write has finished before the
            // file is deleted two lines below.
            editor.clear();
            editor.commit();
            File f = new File(app.sharedPrefsPath+"/wdg_"+String.valueOf(appWidgetIds[i])+".xml");
            f.delete();
        }
	}

	/**
	 * Adds nothing to the base behaviour when the first instance is placed.
	 */
	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}

	/**
	 * Delegates to AppWidgetProvider, which dispatches the widget update and delete broadcasts to
	 * onUpdate and onDeleted.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
	}

	/**
	 * Ignores the ids passed in and redraws every instance through updateAllWidgets, so a system
	 * update for one widget refreshes all 3x1 widgets.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		app.log(app.appLog, "3x1 onUpdate");
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		updateAllWidgets(context);
	}
	
	/**
	 * Rebuilds the views for every placed instance of this provider; with no instances the id
	 * array is empty and nothing is sent.
	 */
	public static void updateAllWidgets(Context context) {
		AppWidgetManager awm = AppWidgetManager.getInstance(context);
        ComponentName cn = new ComponentName(context, USSDWidget3x1.class);
        int[] appWidgetIds = awm.getAppWidgetIds(cn);
        for (int i=0;i<appWidgetIds.length;i++)
        {
        	RemoteViews updateViews = buildViews(context, appWidgetIds[i]);
        	// Pushes null first, inside a catch that discards any exception, then sends the full
        	// view set; a failure of the first call never stops the second.
        	try {
                awm.updateAppWidget(appWidgetIds[i], null);
			} catch (Exception e) {
			}
            awm.updateAppWidget(appWidgetIds[i], updateViews);
        }
	}

	/**
	 * Redraws only the widgets whose settings reference the given indicator id in any of four
	 * keys: pind_id for the single layout, pind_id1 to pind_id3 for the multi layout. Missing keys
	 * read as "-1", so for id 5 a widget with only pind_id2="5" is redrawn, and a widget with no
	 * keys is skipped unless id is -1.
	 */
	public static void updateWidgetsForIndicator(Context context, int id) {
		AppWidgetManager awm = AppWidgetManager.getInstance(context);
	    ComponentName cn = new ComponentName(context, USSDWidget3x1.class);
	    int[] appWidgetIds = awm.getAppWidgetIds(cn);
	    for (int i = 0; i < appWidgetIds.length; i++) {
	    	RemoteViews updateViews;
	        SharedPreferences settings =
	        		app.getInstance().getApplicationContext().getSharedPreferences("wdg_" + String.valueOf(appWidgetIds[i]), Context.MODE_PRIVATE);
	        // Each stored string is parsed with Integer.valueOf, and the widget is skipped only
	        // when all four values differ from id.
	        if (Integer.valueOf(settings.getString("pind_id", "-1")) != id &&
	        	Integer.valueOf(settings.getString("pind_id1", "-1")) != id &&
	        	Integer.valueOf(settings.getString("pind_id2", "-1")) != id &&
	        	Integer.valueOf(settings.getString("pind_id3", "-1")) != id)
	            continue;
	        updateViews = buildViews(context, appWidgetIds[i]);
	    	try {
	            awm.updateAppWidget(appWidgetIds[i], null);
			} catch (Exception e) {
			}
	        awm.updateAppWidget(appWidgetIds[i], updateViews);
	     }
	}

	/**
	 * Uses the same filter as updateWidgetsForIndicator but checks against a set, so one pass
	 * covers several changed indicators. A widget that references more than one of them is still
	 * rebuilt only once.
	 */
	public static void updateWidgetsForIndicators(Context context, Set<Integer> ids) {
		AppWidgetManager awm = AppWidgetManager.getInstance(context);
	    ComponentName cn = new ComponentName(context, USSDWidget3x1.class);
	    int[] appWidgetIds = awm.getAppWidgetIds(cn);
	    for (int i = 0; i < appWidgetIds.length; i++) {
	    	RemoteViews updateViews;
	        SharedPreferences settings =
	        		app.getInstance().getApplicationContext().getSharedPreferences("wdg_" + String.valueOf(appWidgetIds[i]), Context.MODE_PRIVATE);
	        if (!ids.contains(Integer.valueOf(settings.getString("pind_id", "-1"))) &&
	        	!ids.contains(Integer.valueOf(settings.getString("pind_id1", "-1"))) &&
	        	!ids.contains(Integer.valueOf(settings.getString("pind_id2", "-1"))) &&
	        	!ids.contains(Integer.valueOf(settings.getString("pind_id3", "-1"))))
	            continue;
	        updateViews = buildViews(context, appWidgetIds[i]);
	        try {
	            awm.updateAppWidget(appWidgetIds[i], null);
			} catch (Exception e) {
			}
	        awm.updateAppWidget(appWidgetIds[i], updateViews);
	     }
	}

	/**
	 * Builds the complete RemoteViews for one widget from its settings: wtype 0 fills the
	 * single-indicator layout, wtype 2 the three-column layout, and a chosen skin replaces the
	 * background last.
	 */
	private static RemoteViews buildViews(Context context, int appWidgetId)
	{
    	// Uses the default locale unless app.language is non-empty, in which case grouping and
    	// decimal symbols follow that language.
    	NumberFormat nf = NumberFormat.getNumberInstance();
    	if (!"".equals(app.language))
        	nf = NumberFormat.getNumberInstance(new Locale(app.language));
		RemoteViews updateViews = null;
        boolean bDate, bText, bShowLines;
        int indId;
        int simid;
        int q_id;
        int wtype = 0;
        SharedPreferences settings = context.getApplicationContext().getSharedPreferences("wdg_" + String.valueOf(appWidgetId), Context.MODE_PRIVATE);
        // pShowFrac (default true) fixes the fraction digits at exactly two, otherwise at zero, so
        // 1234.56 prints as 1,234.56 or 1,235 in an English locale. The multi layout resets these
        // digits for each column.
        if (settings.getBoolean("pShowFrac", true)) {
            nf.setMinimumFractionDigits(2);
            nf.setMaximumFractionDigits(2);
        } else {
            nf.setMinimumFractionDigits(0);
            nf.setMaximumFractionDigits(0);
        }
        // The single layout takes its indicator from pind_id (default "0"). The slot and query id
        // derived from it feed the default label and the refresh broadcasts.
        indId = Integer.valueOf(settings.getString("pind_id", "0"));
        simid = app.getSimSlot(indId);
        q_id = app.getQueryIdForIndicator(indId);
        wtype = settings.getInt("WidgetType", 0);
        int skin_id = settings.getInt("pSkin", -1);
        
        if (wtype==0) {
            updateViews = new RemoteViews(context.getPackageName(), R.layout.widget3x1);
            int i;
            SharedPreferences indSettings = null;
            // These per-indicator flags replace the number: pDate shows the value as a date, and
            // pText shows the indicator label.
            indSettings = context.getApplicationContext().getSharedPreferences("ind_" + String.valueOf(indId), Context.MODE_PRIVATE);
            bDate = indSettings.getBoolean("pDate", false);
            bText = indSettings.getBoolean("pText", false);
            // The default label is "SIM" plus the one-based slot, so slot 0 gives SIM1.
            updateViews.setTextViewText(R.id.tSimCard, settings.getString("pLabel", "SIM"+String.valueOf(simid+1)));
            updateViews.setFloat(R.id.tSimCard,"setTextSize", settings.getInt("pfontValue", 20));
            updateViews.setTextColor(R.id.tSimCard, settings.getInt("pColorLabel", Color.WHITE));
            // pAlpha is a transparency percentage turned into an opacity from 0 to 255, with
            // integer division before rounding. For example, pAlpha 40 gives 40*255/100 = 102, so
            // the alpha is 153; pAlpha 0 keeps it fully opaque at 255.
            updateViews.setInt(R.id.back, "setAlpha", 255-Math.round((settings.getInt("pAlpha", 0)*255)/100) );
            updateViews.setTextColor(R.id.tBalance, settings.getInt("pColorValue", Color.WHITE));
            updateViews.setFloat(R.id.tBalance,"setTextSize", settings.getInt("pfontValue", 20));
            // pTimeUpd (default true) controls the update-time line; GONE rather than INVISIBLE
            // lets the layout reclaim its space.
            updateViews.setInt(R.id.tCTime, "setVisibility", settings.getBoolean("pTimeUpd", true)?View.VISIBLE:View.GONE);
            updateViews.setFloat(R.id.tCTime,"setTextSize", settings.getInt("pfontTimeUpd", 9));

            // pColorPar colours the three value fields, while pColorTitle colours their captions
            // and the time line.
            updateViews.setTextColor(R.id.tF13, settings.getInt("pColorPar", Color.WHITE));
            updateViews.setTextColor(R.id.tF23, settings.getInt("pColorPar", Color.WHITE));
            updateViews.setTextColor(R.id.tF33, settings.getInt("pColorPar", Color.WHITE));

            updateViews.setTextColor(R.id.tF12, settings.getInt("pColorTitle", Color.WHITE));
            updateViews.setTextColor(R.id.tF22, settings.getInt("pColorTitle", Color.WHITE));
            updateViews.setTextColor(R.id.tF32, settings.getInt("pColorTitle", Color.WHITE));
            updateViews.setTextColor(R.id.tCTime, settings.getInt("pColorTitle", Color.WHITE));

            updateViews.setTextViewText(R.id.tF12, context.getString(R.string.surr_const));
            updateViews.setTextViewText(R.id.tF22, context.getString(R.string.debt_const));
            updateViews.setTextViewText(R.id.tF32, context.getString(R.string.ltc_const));

            updateViews.setFloat(R.id.tF13, "setTextSize", settings.getInt("pfontPar", 12));
            updateViews.setFloat(R.id.tF23, "setTextSize", settings.getInt("pfontPar", 12));
            updateViews.setFloat(R.id.tF33, "setTextSize", settings.getInt("pfontPar", 12));
            
            // pShowLines toggles the three divider views together.
            bShowLines = settings.getBoolean("pShowLines", true);
            int lineVisible;
            if (bShowLines)
            	lineVisible = View.VISIBLE;
            else
            	lineVisible = View.GONE;
            
            updateViews.setInt(R.id.line1, "setVisibility", lineVisible);
            updateViews.setInt(R.id.line2, "setVisibility", lineVisible);
            updateViews.setInt(R.id.line3, "setVisibility", lineVisible);
            
            // Searches app.indicators linearly for indId; the first match fills the views and the
            // loop breaks. With no match, the balance and the extra fields keep the layout's own
            // text.
            for (i=0;i<app.indicators.size();i++)
            {
            	if (app.indicators.get(i).id!=indId)
            		continue;
        		// A date indicator shows openingBalance through FileUtils.formatDateValue, and a
        		// text indicator shows its label. Date wins when both flags are set. Plain numbers
        		// get the pMoney suffix after a space.
        		if (!bDate && !bText) {
	                updateViews.setTextViewText(R.id.tBalance, nf.format(app.indicators.get(i).openingBalance)+" "+settings.getString("pMoney", ""));
        		}
        		else {
        			if (bDate)
        				updateViews.setTextViewText(R.id.tBalance, FileUtils.formatDateValue(app.indicators.get(i).openingBalance));
        			else if (bText)
        				updateViews.setTextViewText(R.id.tBalance, app.indicators.get(i).label);
        		}
                // The start time is shown as day.month.two-digit-year, then hours and minutes on a
                // 24-hour clock.
                updateViews.setTextViewText(R.id.tCTime, new SimpleDateFormat("dd.MM.yy HH:mm").format(app.indicators.get(i).startTime));
        		// Date and text indicators stop here, so the three extra fields are not filled for
        		// them.
        		if (bDate||bText)
        			break;
                // pWdgData picks one of three triples of figures for the rows captioned with
                // surr_const, debt_const and ltc_const; a value outside 0 to 2 leaves the fields
                // untouched.
                switch (Integer.parseInt(settings.getString("pWdgData", "0"))) {
                case 0: {
                        updateViews.setTextViewText(R.id.tF13, nf.format(app.indicators.get(i).balanceDelta));
                        updateViews.setTextViewText(R.id.tF23, nf.format(app.indicators.get(i).income));
                        updateViews.setTextViewText(R.id.tF33, nf.format(app.indicators.get(i).fee));
                        break;
                    }
                case 1: {
                        updateViews.setTextViewText(R.id.tF13, nf.format(app.indicators.get(i).limit));
                        updateViews.setTextViewText(R.id.tF23, nf.format(app.indicators.get(i).minBalance));
                        updateViews.setTextViewText(R.id.tF33, nf.format(app.indicators.get(i).averageBalance));
                        break;
                    }
                case 2: {
                        updateViews.setTextViewText(R.id.tF13, nf.format(app.indicators.get(i).rate));
                        updateViews.setTextViewText(R.id.tF23, nf.format(app.indicators.get(i).totalSpent));
                        updateViews.setTextViewText(R.id.tF33, nf.format(app.indicators.get(i).totalCharged));
                        break;
                    }
                }
                // pAllDelta replaces the first figure with closingBalance, whatever pWdgData
                // chose.
                if (!bDate && !bText && settings.getBoolean("pAllDelta", false))
                    updateViews.setTextViewText(R.id.tF13, nf.format(app.indicators.get(i).closingBalance));
        		break;
            }
            // When pShowIcon (default true) is set, a stored logo id and an open database load the
            // image from the Image blob of the matching Logo row; otherwise the bundled logo
            // drawable is used. If the query finds no row, no image is set and the layout's own
            // source stays.
            int icon_id = settings.getInt("pIcon", -1);
            if (settings.getBoolean("pShowIcon", true)) {
                updateViews.setInt(R.id.simicon, "setVisibility", View.VISIBLE);
                if ((icon_id != -1) && (app.dataDb != null)) {
                    String sql = "select * from Logo where _id=" + icon_id;
                    Cursor c = app.dataDb.rawQuery(sql, null);
                    if (c != null) {
                        if (c.moveToFirst()) {
                            int logoIndex = c.getColumnIndex("Image");
							byte[] b = c.getBlob(logoIndex);
							updateViews.setImageViewBitmap(R.id.simicon, BitmapFactory.decodeByteArray(b, 0, b.length));
                        }
                    }
                    // The cursor is closed whether or not a row was found.
                    if (c != null) {
                        c.close();
                    }
                }
                else
                    updateViews.setImageViewResource(R.id.simicon, R.drawable.logo);
            }
            else {
                updateViews.setInt(R.id.simicon, "setVisibility", View.GONE);
            }
            // pAction_click chooses what a tap on the background does: 0 opens StatActivity for
            // this widget, 2 opens the journal intent for the slot, 3 attaches no handler, and any
            // other value broadcasts QUERY_DATA.
            PendingIntent pi;
            if (Integer.parseInt(settings.getString("pAction_click", "0")) == 0) {
                Intent intentStat = new Intent(context, StatActivity.class);
                intentStat.putExtra("WidgetId", appWidgetId);
                // The widget id is the request code because PendingIntent matching ignores extras.
                // With one shared code, every widget would reuse the first PendingIntent and carry
                // the first widget's WidgetId.
                pi = PendingIntent.getActivity(context.getApplicationContext(), appWidgetId, intentStat, 0);
            }
            else if (Integer.parseInt(settings.getString("pAction_click", "0")) == 2) {
                Intent iJournal = UnLoadActivity.buildJournalIntent(simid);
                pi = PendingIntent.getActivity(context.getApplicationContext(), appWidgetId, iJournal, PendingIntent.FLAG_CANCEL_CURRENT);
            }
            else {
                Intent intentUpdate = new Intent("com.welrifen.ussd.QUERY_DATA");
                // job packs the slot, the query id and the constant 1, in that order.
                int job[] = new int[] { simid, q_id, 1 };
                intentUpdate.putExtra("job", job);
                intentUpdate.putExtra("bManual", true);
                // Broadcasts use the negated widget id as request code with FLAG_UPDATE_CURRENT,
                // so a rebuild refreshes the job extras of the existing PendingIntent.
                pi = PendingIntent.getBroadcast(context.getApplicationContext(), -appWidgetId, intentUpdate, PendingIntent.FLAG_UPDATE_CURRENT);
                }
            if (Integer.parseInt(settings.getString("pAction_click", "0")) != 3)
            	updateViews.setOnClickPendingIntent(R.id.back, pi);
            PendingIntent pi1;
            // pIcoClick 0 opens PrefWidget for this widget; any other value sends the same
            // QUERY_DATA broadcast as a background tap. Both broadcast branches build an equal
            // intent under the same request code, so they resolve to one PendingIntent.
            if (Integer.parseInt(settings.getString("pIcoClick", "0")) == 0) {
                Intent intent1 = new Intent(context, PrefWidget.class);
                intent1.putExtra("WidgetId", appWidgetId);
                pi1 = PendingIntent.getActivity(context.getApplicationContext(), appWidgetId, intent1, 0);
            }
            else {
                Intent intent1 = new Intent("com.welrifen.ussd.QUERY_DATA");
                int job[] = new int[] { simid, q_id, 1 };
                intent1.putExtra("job", job);
                intent1.putExtra("bManual", true);
                pi1 = PendingIntent.getBroadcast(context.getApplicationContext(), -appWidgetId, intent1, PendingIntent.FLAG_UPDATE_CURRENT);         
                }
            updateViews.setOnClickPendingIntent(R.id.simicon, pi1);
        }
        // In the three-column layout each column has its own indicator, colour, font, fraction,
        // currency, data and icon keys with suffix 1, 2 or 3; the label keys use 0, 1 and 2
        // instead.
        if (wtype==2) {
            updateViews = new RemoteViews(context.getPackageName(), R.layout.widget3x1m);

            int simids[] = new int[3];
            int qids[] = new int[3];

            // The slots and query ids of the three indicators are kept in arrays for the refresh
            // broadcast and the journal intent built below.
            int ind1Id = Integer.valueOf(settings.getString("pind_id1", "0"));
            simids[0] = app.getSimSlot(ind1Id);
            qids[0] = app.getQueryIdForIndicator(ind1Id);
            int ind2Id = Integer.valueOf(settings.getString("pind_id2", "0"));
            simids[1] = app.getSimSlot(ind2Id);
            qids[1] = app.getQueryIdForIndicator(ind2Id);
            int ind3Id = Integer.valueOf(settings.getString("pind_id3", "0"));
            simids[2] = app.getSimSlot(ind3Id);
            qids[2] = app.getQueryIdForIndicator(ind3Id);
            
            // One setting drives all eight separator images, including the ones the two-column
            // case below hides again.
            int lineVisible;
            if (settings.getBoolean("pShowLines", true))
            	lineVisible = View.VISIBLE;
            else
            	lineVisible = View.GONE;

            updateViews.setInt(R.id.img1, "setVisibility", lineVisible);
            updateViews.setInt(R.id.img2, "setVisibility", lineVisible);
            updateViews.setInt(R.id.img3, "setVisibility", lineVisible);
            updateViews.setInt(R.id.img4, "setVisibility", lineVisible);

            updateViews.setInt(R.id.img5, "setVisibility", lineVisible);
            updateViews.setInt(R.id.img6, "setVisibility", lineVisible);
            updateViews.setInt(R.id.img7, "setVisibility", lineVisible);
            updateViews.setInt(R.id.img8, "setVisibility", lineVisible);

            // Ids from -99 to 0 mean that no third indicator is set. For example, 0 or -5 hides
            // the third column and its separators, while -100 or any positive id keeps it.
            if ((ind3Id <= 0)&&(ind3Id>-100)) {
                // only 2 indicators
                updateViews.setInt(R.id.llSimCard3, "setVisibility", View.GONE);
                updateViews.setInt(R.id.llBalance3, "setVisibility", View.GONE);
                updateViews.setInt(R.id.llCTime3, "setVisibility", View.GONE);
                updateViews.setInt(R.id.img2, "setVisibility", View.GONE);
                updateViews.setInt(R.id.img4, "setVisibility", View.GONE);
                updateViews.setInt(R.id.img6, "setVisibility", View.GONE);
            }

            // The date and text flags come from each column's own "ind_" file, as in the single
            // layout.
            boolean bDate1 = context.getApplicationContext().
            		getSharedPreferences("ind_" + String.valueOf(ind1Id), Context.MODE_PRIVATE).getBoolean("pDate", false);
            boolean bDate2 = context.getApplicationContext().
            		getSharedPreferences("ind_" + String.valueOf(ind2Id), Context.MODE_PRIVATE).getBoolean("pDate", false);
            boolean bDate3 = context.getApplicationContext().
            		getSharedPreferences("ind_" + String.valueOf(ind3Id), Context.MODE_PRIVATE).getBoolean("pDate", false);
            boolean bText1 = context.getApplicationContext().
            		getSharedPreferences("ind_" + String.valueOf(ind1Id), Context.MODE_PRIVATE).getBoolean("pText", false);
            boolean bText2 = context.getApplicationContext().
            		getSharedPreferences("ind_" + String.valueOf(ind2Id), Context.MODE_PRIVATE).getBoolean("pText", false);
            boolean bText3 = context.getApplicationContext().
            		getSharedPreferences("ind_" + String.valueOf(ind3Id), Context.MODE_PRIVATE).getBoolean("pText", false);

            // Same opacity formula as the single layout: pAlpha 40 gives 153.
            updateViews.setInt(R.id.back, "setAlpha", 255-Math.round((settings.getInt("pAlpha", 0)*255)/100) );

            updateViews.setTextViewText(R.id.tSimCard1, settings.getString("pLabel0", ""));
            updateViews.setTextColor(R.id.tSimCard1, settings.getInt("pColor1", Color.WHITE));
            updateViews.setTextColor(R.id.tBalance1, settings.getInt("pColor1", Color.WHITE));
            updateViews.setFloat(R.id.tSimCard1,"setTextSize", settings.getInt("pfont1", 18));
            updateViews.setFloat(R.id.tBalance1,"setTextSize", settings.getInt("pfont1", 18));
            updateViews.setTextColor(R.id.tCTime1, settings.getInt("pColor1", Color.WHITE));
            updateViews.setFloat(R.id.tCTime1,"setTextSize", settings.getInt("pfont1", 18));
            updateViews.setFloat(R.id.tCTime1, "setTextSize", settings.getInt("pfont1", 18));

            updateViews.setTextViewText(R.id.tSimCard2, settings.getString("pLabel1", ""));
            updateViews.setTextColor(R.id.tSimCard2, settings.getInt("pColor2", Color.WHITE));
            updateViews.setTextColor(R.id.tBalance2, settings.getInt("pColor2", Color.WHITE));
            updateViews.setFloat(R.id.tSimCard2,"setTextSize", settings.getInt("pfont2", 18));
            updateViews.setFloat(R.id.tBalance2,"setTextSize", settings.getInt("pfont2", 18));
            updateViews.setTextColor(R.id.tCTime2, settings.getInt("pColor2", Color.WHITE));
            updateViews.setFloat(R.id.tCTime2,"setTextSize", settings.getInt("pfont2", 18));
            updateViews.setFloat(R.id.tCTime2, "setTextSize", settings.getInt("pfont2", 18));

            updateViews.setTextViewText(R.id.tSimCard3, settings.getString("pLabel2", ""));
            updateViews.setTextColor(R.id.tSimCard3, settings.getInt("pColor3", Color.WHITE));
            updateViews.setTextColor(R.id.tBalance3, settings.getInt("pColor3", Color.WHITE));
            updateViews.setFloat(R.id.tSimCard3,"setTextSize", settings.getInt("pfont3", 18));
            updateViews.setFloat(R.id.tBalance3,"setTextSize", settings.getInt("pfont3", 18));
            updateViews.setTextColor(R.id.tCTime3, settings.getInt("pColor3", Color.WHITE));
            updateViews.setFloat(R.id.tCTime3,"setTextSize", settings.getInt("pfont3", 18));
            updateViews.setFloat(R.id.tCTime3, "setTextSize", settings.getInt("pfont3", 18));

            // pAlignValue holds a Gravity horizontal constant as a string and is ORed with
            // CENTER_VERTICAL. The default 3 equals Gravity.LEFT, and 5 would give Gravity.RIGHT.
            int pAlignMask = Integer.valueOf(settings.getString("pAlignValue", "3"));

            updateViews.setInt(R.id.llBalance1, "setGravity", Gravity.CENTER_VERTICAL|pAlignMask);
            updateViews.setInt(R.id.llBalance2, "setGravity", Gravity.CENTER_VERTICAL|pAlignMask);
            updateViews.setInt(R.id.llBalance3, "setGravity", Gravity.CENTER_VERTICAL|pAlignMask);
            updateViews.setInt(R.id.llCTime1, "setGravity", Gravity.CENTER_VERTICAL|pAlignMask);
            updateViews.setInt(R.id.llCTime2, "setGravity", Gravity.CENTER_VERTICAL|pAlignMask);
            updateViews.setInt(R.id.llCTime3, "setGravity", Gravity.CENTER_VERTICAL|pAlignMask);
            
            // Each column's icon follows the same rule as the single layout, but pShowIcon1 to
            // pShowIcon3 default to false.
            if (settings.getBoolean("pShowIcon1", false)) {
                int icon_id = settings.getInt("pIcon1", -1);
                updateViews.setInt(R.id.iconSimCard1, "setVisibility", View.VISIBLE);
                if ((icon_id != -1) && (app.dataDb != null)) {
                    String sql = "select * from Logo where _id=" + icon_id;
                    Cursor c = app.dataDb.rawQuery(sql, null);
                    if (c != null) {
                        if (c.moveToFirst()) {
                            int logoIndex = c.getColumnIndex("Image");
                            byte b[] = c.getBlob(logoIndex);
                            updateViews.setImageViewBitmap(R.id.iconSimCard1, BitmapFactory.decodeByteArray(b, 0, b.length));
                        }
                    }
                    if (c != null) {
                        c.close();
                    }
                }
                else
                    updateViews.setImageViewResource(R.id.iconSimCard1, R.drawable.logo);
            }
            else {
                updateViews.setInt(R.id.iconSimCard1, "setVisibility", View.GONE);
            }

            if (settings.getBoolean("pShowIcon2", false)) {
                int icon_id = settings.getInt("pIcon2", -1);
                updateViews.setInt(R.id.iconSimCard2, "setVisibility", View.VISIBLE);
                if ((icon_id != -1) && (app.dataDb != null)) {
                    String sql = "select * from Logo where _id=" + icon_id;
                    Cursor c = app.dataDb.rawQuery(sql, null);
                    if (c != null) {
                        if (c.moveToFirst()) {
                            int logoIndex = c.getColumnIndex("Image");
                            byte b[] = c.getBlob(logoIndex);
                            updateViews.setImageViewBitmap(R.id.iconSimCard2, BitmapFactory.decodeByteArray(b, 0, b.length));
                        }
                    }
                    if (c != null) {
                        c.close();
                    }
                }
                else
                    updateViews.setImageViewResource(R.id.iconSimCard2, R.drawable.logo);
            }
            else {
                updateViews.setInt(R.id.iconSimCard2, "setVisibility", View.GONE);
            }
            if (settings.getBoolean("pShowIcon3", false)) {
                int icon_id = settings.getInt("pIcon3", -1);
                updateViews.setInt(R.id.iconSimCard3, "setVisibility", View.VISIBLE);
                if ((icon_id != -1) && (app.dataDb != null)) {
                    String sql = "select * from Logo where _id=" + icon_id;
                    Cursor c = app.dataDb.rawQuery(sql, null);
                    if (c != null) {
                        if (c.moveToFirst()) {
                            int logoIndex = c.getColumnIndex("Image");
                            byte b[] = c.getBlob(logoIndex);
                            updateViews.setImageViewBitmap(R.id.iconSimCard3, BitmapFactory.decodeByteArray(b, 0, b.length));
                        }
                    }
                    if (c != null) {
                        c.close();
                    }
                }
                else
                    updateViews.setImageViewResource(R.id.iconSimCard3, R.drawable.logo);
            }
            else {
                updateViews.setInt(R.id.iconSimCard3, "setVisibility", View.GONE);
            }

            // Every indicator is checked against all three column ids without breaking, so an
            // indicator chosen for two columns fills both. A column whose id matches no indicator
            // keeps the layout's text.
            for (int i=0;i<app.indicators.size();i++) {
                if (app.indicators.get(i).id==ind1Id) {
                	// Non-negative ids take the numeric path. Negative ids take both lines from
                	// app.formatIndicator, with argument 0 for the balance line and 1 for the
                	// second line.
                	if (ind1Id >= 0) {
                        // nf is shared across columns, so each column sets its own fraction digits
                        // before formatting instead of inheriting the previous column's setting.
                        if (settings.getBoolean("pShowFrac1", true)) {
                            nf.setMinimumFractionDigits(2);
                            nf.setMaximumFractionDigits(2);
                        } else {
                            nf.setMinimumFractionDigits(0);
                            nf.setMaximumFractionDigits(0);
                        }
                		if (!bDate1 && !bText1) {
		                    updateViews.setTextViewText(R.id.tBalance1, nf.format(app.indicators.get(i).openingBalance)+" "+settings.getString("pMoney1", ""));
		                    // The second line shows one figure chosen by pWdgData1: balanceDelta,
		                    // limit or rate; any other value leaves it unset.
		                    switch (Integer.parseInt(settings.getString("pWdgData1", "0"))) {
		                    case 0: updateViews.setTextViewText(R.id.tCTime1, nf.format(app.indicators.get(i).balanceDelta)); break;
		                    case 1: updateViews.setTextViewText(R.id.tCTime1, nf.format(app.indicators.get(i).limit)); break;
		                    case 2: updateViews.setTextViewText(R.id.tCTime1, nf.format(app.indicators.get(i).rate)); break;
		                    }
                		}
                		else {
                			if (bDate1)
                				updateViews.setTextViewText(R.id.tBalance1, FileUtils.formatDateValue(app.indicators.get(i).openingBalance));
                			else if (bText1)
                				updateViews.setTextViewText(R.id.tBalance1, app.indicators.get(i).label);
		                    // Date and text values leave the second line empty.
		                    updateViews.setTextViewText(R.id.tCTime1, "");
                		}
                		// pAllDelta1 overrides the second line with closingBalance, whatever
                		// pWdgData1 chose.
                		if (!bDate1 && !bText1 && settings.getBoolean("pAllDelta1", false))
                			updateViews.setTextViewText(R.id.tCTime1, nf.format(app.indicators.get(i).closingBalance));
                	}
                	else {
                        updateViews.setTextViewText(R.id.tBalance1, app.formatIndicator(i, 0));
                        updateViews.setTextViewText(R.id.tCTime1, app.formatIndicator(i, 1));
                	}
                }
                if (app.indicators.get(i).id==ind2Id) {
                	// Same rules as the first column, read from the keys with suffix 2.
                	if (ind2Id >= 0) {
                        if (settings.getBoolean("pShowFrac2", true)) {
                            nf.setMinimumFractionDigits(2);
                            nf.setMaximumFractionDigits(2);
                        } else {
                            nf.setMinimumFractionDigits(0);
                            nf.setMaximumFractionDigits(0);
                        }
                		if (!bDate2 && !bText2) {
		                    updateViews.setTextViewText(R.id.tBalance2, nf.format(app.indicators.get(i).openingBalance)+" "+settings.getString("pMoney2", ""));
		                    switch (Integer.parseInt(settings.getString("pWdgData2", "0"))) {
		                    case 0: updateViews.setTextViewText(R.id.tCTime2, nf.format(app.indicators.get(i).balanceDelta)); break;
		                    case 1: updateViews.setTextViewText(R.id.tCTime2, nf.format(app.indicators.get(i).limit)); break;
		                    case 2: updateViews.setTextViewText(R.id.tCTime2, nf.format(app.indicators.get(i).rate)); break;
		                    }
                		}
                		else {
                			if (bDate2)
                				updateViews.setTextViewText(R.id.tBalance2, FileUtils.formatDateValue(app.indicators.get(i).openingBalance));
                			else if (bText2)
                				updateViews.setTextViewText(R.id.tBalance2, app.indicators.get(i).label);
		                    updateViews.setTextViewText(R.id.tCTime2, "");
                		}
                		if (!bDate2 && !bText2 && settings.getBoolean("pAllDelta2", false))
                			updateViews.setTextViewText(R.id.tCTime2, nf.format(app.indicators.get(i).closingBalance));
                	}
                	else {
                        updateViews.setTextViewText(R.id.tBalance2, app.formatIndicator(i, 0));
                        updateViews.setTextViewText(R.id.tCTime2, app.formatIndicator(i, 1));
                	}
                }
                if (app.indicators.get(i).id==ind3Id) {
                	// Same rules as the first column, read from the keys with suffix 3.
                	if (ind3Id >= 0) {
                        if (settings.getBoolean("pShowFrac3", true)) {
                            nf.setMinimumFractionDigits(2);
                            nf.setMaximumFractionDigits(2);
                        } else {
                            nf.setMinimumFractionDigits(0);
                            nf.setMaximumFractionDigits(0);
                        }
                		if (!bDate3 && !bText3) {
		                    updateViews.setTextViewText(R.id.tBalance3, nf.format(app.indicators.get(i).openingBalance)+" "+settings.getString("pMoney3", ""));
		                    switch (Integer.parseInt(settings.getString("pWdgData3", "0"))) {
		                    case 0: updateViews.setTextViewText(R.id.tCTime3, nf.format(app.indicators.get(i).balanceDelta)); break;
		                    case 1: updateViews.setTextViewText(R.id.tCTime3, nf.format(app.indicators.get(i).limit)); break;
		                    case 2: updateViews.setTextViewText(R.id.tCTime3, nf.format(app.indicators.get(i).rate)); break;
		                    }
                		}
                		else {
                			if (bDate3)
                				updateViews.setTextViewText(R.id.tBalance3, FileUtils.formatDateValue(app.indicators.get(i).openingBalance));
                			else if (bText3)
                				updateViews.setTextViewText(R.id.tBalance3, app.indicators.get(i).label);
		                    updateViews.setTextViewText(R.id.tCTime3, "");
                		}
	                	if (!bDate3 && !bText3 && settings.getBoolean("pAllDelta3", false))
                			updateViews.setTextViewText(R.id.tCTime3, nf.format(app.indicators.get(i).closingBalance));
                	}
                	else {
                        updateViews.setTextViewText(R.id.tBalance3, app.formatIndicator(i, 0));
                        updateViews.setTextViewText(R.id.tCTime3, app.formatIndicator(i, 1));
                	}
                }
            }
            PendingIntent pi;
            // Same choices as the single layout, except that value 1 or any unlisted value sends
            // one QUERY_DATA_MULTI broadcast covering all columns.
            if (Integer.parseInt(settings.getString("pAction_click", "0")) == 2) {
                // The journal opens for the slot that UnLoadActivity.consensusValue derives from
                // the three column slots.
                Intent iJournal = UnLoadActivity.buildJournalIntent(UnLoadActivity.consensusValue(simids[0], simids[1], simids[2]));
                pi = PendingIntent.getActivity(context.getApplicationContext(), appWidgetId, iJournal, PendingIntent.FLAG_CANCEL_CURRENT);
            }
            else if (Integer.parseInt(settings.getString("pAction_click", "0")) == 0) {
                Intent intentStat = new Intent(context, StatActivity.class);
                intentStat.putExtra("WidgetId", appWidgetId);
                pi = PendingIntent.getActivity(context.getApplicationContext(), appWidgetId, intentStat, 0);
            }
            else {
                Intent intentUpdate = new Intent("com.welrifen.ussd.QUERY_DATA_MULTI");
                intentUpdate.putExtra("bManual", true);
                // each distinct query is requested only once
                int aslots[] = new int[] { simids[0], -1, -1};
                int aqid[] = new int[] { qids[0], -1, -1};
                if (qids[1]!=qids[0]) {
                    aslots[1] = simids[1];
                    aqid[1] = qids[1];
                }
                if ((qids[2]!=qids[0])&&(qids[2]!=qids[1])) {
                    aslots[2] = simids[2];
                    aqid[2] = qids[2];
                }
                intentUpdate.putExtra("aSlot", aslots);
                intentUpdate.putExtra("aq_id", aqid);
                pi = PendingIntent.getBroadcast(context.getApplicationContext(), -appWidgetId, intentUpdate, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            if (Integer.parseInt(settings.getString("pAction_click", "0")) != 3)
            	updateViews.setOnClickPendingIntent(R.id.back, pi);

            // The settings screen is attached to the first icon when it is shown, and otherwise to
            // iconSimCard1Ph, so column one always leads to PrefWidget.
            Intent intent1 = new Intent(context, PrefWidget.class);
            intent1.putExtra("WidgetId", appWidgetId);
            PendingIntent pi1 = PendingIntent.getActivity(context.getApplicationContext(), appWidgetId, intent1, 0);
            if (!settings.getBoolean("pShowIcon1", false))
                updateViews.setOnClickPendingIntent(R.id.iconSimCard1Ph, pi1);
            else
                updateViews.setOnClickPendingIntent(R.id.iconSimCard1, pi1);
        }
        // A skin is applied after everything else so its bitmap replaces the layout background; a
        // null bitmap from SkinDialog.getSkinBitmap keeps the default.
        if (((wtype==0)||(wtype==2))&&(skin_id!=-1)) {
            Bitmap b = SkinDialog.getSkinBitmap(skin_id);
            if (b!=null)
                updateViews.setImageViewBitmap(R.id.back, b);
        }
		return updateViews;
	}
}
