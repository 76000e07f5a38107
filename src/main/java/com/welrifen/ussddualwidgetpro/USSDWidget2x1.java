/*
 * Draws and refreshes home-screen widgets of this provider in three layouts. Per-widget settings
 * come from a SharedPreferences file named "wdg_<id>", and per-indicator display flags come from a
 * file named "ind_<id>". The public update methods collect this provider's widget ids and choose
 * which ones to refresh: all of them, those showing one indicator id, or those showing any id from
 * a set. For each chosen widget they build RemoteViews with buildViews, then push a null update
 * followed by the built views. buildViews reads the shared app.indicators list, logo images from
 * app.dataDb and skins from SkinDialog, and it wires click PendingIntents.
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
 * Holds no instance fields, and its rendering methods are static, so other components can refresh
 * widgets through this class without a provider instance.
 */
public class USSDWidget2x1 extends AppWidgetProvider {

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		// For each removed widget, its preferences are cleared and then the backing XML file under
		// app.sharedPrefsPath is deleted, so no settings for that id remain on disk.
		for(int widgetId:appWidgetIds){
			SharedPreferences prefs = context.getApplicationContext()
					.getSharedPreferences("wdg_" + String.valueOf(widgetId), 
					Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
        	edit.clear();
        	// commit() writes synchronously, so the cleared file is written before the delete
        	// below; an asynchronous apply() could write the file again after it was deleted.
        	edit.commit();	
        	File f = new File(app.sharedPrefsPath+"/wdg_"+widgetId+".xml");
        	f.delete();
        }			        
        
		
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
	}

	/** обновление всех виджетов 2x1 */
	public static void updateAll(Context context) {
		// Lists every placed instance of this provider; an empty array makes the loop a no-op.
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
		int[] app2x1IDs = widgetManager.getAppWidgetIds(new ComponentName(context, USSDWidget2x1.class));				 
		
		for (int i = 0; i < app2x1IDs.length; i++) {
			// The views are built before any update is sent, so the null update and the real
			// update go out back to back.
			RemoteViews view = buildViews(context, app2x1IDs[i]);
			
			// Any exception from the null update is swallowed on purpose here, so the built views
			// are still applied on the next line.
			try{
				widgetManager.updateAppWidget(app2x1IDs[i], null);
			}
			catch(Exception e){
				
			}
			
			widgetManager.updateAppWidget(app2x1IDs[i], view);
		}
	}

	/** обновление виджетов, отображающих показатель indicator_id */
	public static void updateForIndicator(Context context, int indicator_id) {
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
		int[] app2x1IDs = widgetManager.getAppWidgetIds(new ComponentName(context, USSDWidget2x1.class));
		for (int j = 0; j < app2x1IDs.length; j++) {
			SharedPreferences prefs;
			
			// Reads the same "wdg_<id>" file through the application instance's context rather
			// than the context passed in.
			prefs = app.getInstance().getApplicationContext()
					.getSharedPreferences("wdg_" + String.valueOf(app2x1IDs[j]), 
					Context.MODE_PRIVATE);
			// A widget matches if any of its four indicator slots equals indicator_id. Missing
			// keys default to "-1", so unset slots match only when indicator_id is -1. Example:
			// pind_id="5" with the other slots absent is refreshed for 5 and also for -1. A stored
			// value that is not an integer string makes Integer.valueOf throw
			// NumberFormatException.
			if ((Integer.valueOf(prefs.getString("pind_id", "-1"))==indicator_id) ||
				(Integer.valueOf(prefs.getString("pind_id1", "-1"))==indicator_id) ||
				(Integer.valueOf(prefs.getString("pind_id2", "-1"))==indicator_id) ||
				(Integer.valueOf(prefs.getString("pind_id3", "-1"))==indicator_id)	
				) {
				RemoteViews view = buildViews(context, app2x1IDs[j]);
				try{
					widgetManager.updateAppWidget(app2x1IDs[j], null);
				}
				catch(Exception e){
					
				}
				widgetManager.updateAppWidget(app2x1IDs[j], view);
			}
		}

	}

	/**
	 *  обновление виджетов, отображающих показатели из набора indicator_id
	 * */
	
	public static void updateForIndicators(Context context, Set indicator_id) {
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
		int[] app2x1IDs = widgetManager.getAppWidgetIds(new ComponentName(context, USSDWidget2x1.class));
		
		for (int j = 0; j < app2x1IDs.length; j++) {
			SharedPreferences prefs;
			
			prefs = app.getInstance().getApplicationContext()
					.getSharedPreferences("wdg_" + String.valueOf(app2x1IDs[j]), 
					Context.MODE_PRIVATE);
			// The set is raw and contains() uses Integer equality, so callers must put Integer
			// objects in it; Long or String elements never match. As in updateForIndicator, unset
			// slots parse to -1.
			if ( indicator_id.contains(Integer.valueOf(prefs.getString("pind_id", "-1")))  ||
					indicator_id.contains(Integer.valueOf(prefs.getString("pind_id1", "-1"))) ||
					indicator_id.contains(Integer.valueOf(prefs.getString("pind_id2", "-1"))) ||
					indicator_id.contains(Integer.valueOf(prefs.getString("pind_id3", "-1")))	
				) {
				RemoteViews view = buildViews(context, app2x1IDs[j]);
				try{
					widgetManager.updateAppWidget(app2x1IDs[j], null);
				}
				catch(Exception e){
					
				}
				widgetManager.updateAppWidget(app2x1IDs[j], view);
			}
		}

	}

	/** сборка внешнего вида виджета*/
	private static RemoteViews buildViews(Context context, int pWId) {
		
		// Starts with the default-locale formatter and replaces it with one for app.language when
		// that is non-empty. This single formatter is reused for every number below, so its
		// fraction settings carry over between uses.
		NumberFormat df = NumberFormat.getNumberInstance();
		RemoteViews view = null;
	   	SharedPreferences prefs;
		int indicator_id;
		
		if (!"".equals(app.language))
	    	df = NumberFormat.getNumberInstance(new Locale(app.language));
		
		prefs = context.getApplicationContext()
				.getSharedPreferences("wdg_" + String.valueOf(pWId), Context.MODE_PRIVATE);
		
		// показать десятичные символы?
		boolean bShowFrac = prefs.getBoolean("pShowFrac", true); 
		// pShowFrac switches between exactly two fraction digits and none. Example, in an English
		// locale: 1234.56 becomes "1,234.56" with pShowFrac on and "1,235" with it off.
		if (bShowFrac) {
			df.setMinimumFractionDigits(2);
			df.setMaximumFractionDigits(2);
		} else {
			df.setMinimumFractionDigits(0);
			df.setMaximumFractionDigits(0);
		}
		
		// The main indicator comes from "pind_id" (default "0"). Its SIM slot and query id feed
		// the default label and the click intents of the standard and compact layouts.
		indicator_id = Integer.valueOf(prefs.getString("pind_id", "0"));
		int nSlot = app.getSimSlot(indicator_id);
		int query_id = app.getQueryIdForIndicator(indicator_id);
	   	// WidgetType 0 selects the standard layout, 1 the compact layout and 2 the multi-indicator
	   	// layout. Any other value leaves view null, and null is returned.
	   	int wid_type = prefs.getInt("WidgetType", 0);
	   	// A pSkin value of -1 means no skin bitmap is applied at the end.
	   	int bkgr_id = prefs.getInt("pSkin", -1);
	   			   						
	   	if (wid_type==0) {
			// отрисовка стандартного виджета 
			boolean bIsDate = context
					.getApplicationContext()
					.getSharedPreferences("ind_" + String.valueOf(indicator_id),
							Context.MODE_PRIVATE).getBoolean("pDate", false);
			boolean bIsText = context
					.getApplicationContext()
					.getSharedPreferences("ind_" + String.valueOf(indicator_id),
							Context.MODE_PRIVATE).getBoolean("pText", false);
			view = new RemoteViews(
					context.getPackageName(), R.layout.widget_2x1);

			// The default label is built from the zero-based slot, so slot 0 shows "SIM1".
			view.setTextViewText(R.id.textView1,
					prefs.getString("pLabel", "SIM" + String.valueOf(nSlot + 1)));
			// The label deliberately uses the same pfontValue size as the value text.
			view.setFloat(R.id.textView1, "setTextSize",
					prefs.getInt("pfontValue", 20));
			view.setTextColor(R.id.textView1,
					prefs.getInt("pColorLabel", Color.WHITE));
			// pAlpha is a transparency percentage. p*255/100 uses integer division before
			// Math.round, so 50 gives 255-127=128, 0 gives 255 (opaque) and 100 gives 0.
			view.setInt(R.id.imagView2, "setAlpha", 255 - Math.round(prefs.getInt("pAlpha", 0) * 255 / 100));

			view.setTextColor(R.id.textView5,
					prefs.getInt("pColorValue", Color.WHITE));
			view.setFloat(R.id.textView5, "setTextSize",
					prefs.getInt("pfontValue", 20));

			// Видимость и размер шрифта времени обновления
			view.setInt(R.id.textViewTimeUpd, "setVisibility", 
					(prefs.getBoolean("pTimeUpd", true) ? View.VISIBLE : View.GONE));

			view.setFloat(R.id.textViewTimeUpd, "setTextSize",
					prefs.getInt("pfontTimeUpd", 9));

			// Цвет параметров
			view.setTextColor(R.id.textView2,
					prefs.getInt("pColorPar", Color.WHITE));
			view.setTextColor(R.id.textView4,
					prefs.getInt("pColorPar", Color.WHITE));

			// Цвет заголовков
			view.setTextColor(R.id.textViewChange,
					prefs.getInt("pColorTitle", Color.WHITE));
			view.setTextColor(R.id.textViewChange2,
					prefs.getInt("pColorTitle", Color.WHITE));
			view.setTextColor(R.id.textViewTimeUpd,
					prefs.getInt("pColorTitle", Color.WHITE));

			// Тексты заголовков параметров
			view.setTextViewText(R.id.textViewChange, context.getString(R.string.text_delta_show));
			view.setTextViewText(R.id.textViewChange2, context.getString(R.string.text_delta_balance));

			// Размер шрифта параметров
			view.setFloat(R.id.textView2, "setTextSize",
					prefs.getInt("pfontPar", 12));
			view.setFloat(R.id.textView4, "setTextSize",
					prefs.getInt("pfontPar", 12));

			// Показывать линии под параметрами?
			int linesVis = (prefs.getBoolean("pShowLines", true) ? View.VISIBLE
					: View.GONE);
			view.setInt(R.id.LineShow1, "setVisibility",
					linesVis);
			view.setInt(R.id.LineShow3, "setVisibility",
					linesVis);

			/*
			 * Заполнение данными для отображения
			 */
			for (int i = 0; i < app.indicators.size(); i++)
				if (app.indicators.get(i).id == indicator_id) {
					
					// дата или текстовое значение без форматирования
					if (bIsDate || bIsText) {
						// Date indicators show openingBalance through FileUtils.formatDateValue,
						// and text indicators show the label. Otherwise the number is formatted
						// with the pMoney suffix, for example 12.5 with "USD" and fractions on
						// gives "12.50 USD".
						if (bIsDate)
							view.setTextViewText(R.id.textView5, FileUtils.formatDateValue(
										app.indicators.get(i).openingBalance));
						else if (bIsText)
							view.setTextViewText(R.id.textView5, app.indicators.get(i).label);
					} else {
						view.setTextViewText(R.id.textView5, df
								.format(app.indicators.get(i).openingBalance)
								+ " " + prefs.getString("pMoney", ""));
					}
					// startTime is treated as epoch milliseconds and printed in the default time
					// zone.
					view.setTextViewText(R.id.textViewTimeUpd, 
							(new SimpleDateFormat("dd.MM.yy HH:mm").format(
							new java.util.Date(app.indicators.get(i).startTime))));
					// Отображения дельты счета
					if (!bIsDate && !bIsText)
						switch (Integer.parseInt(prefs.getString("pWdgData", "0"))) {
							// pWdgData picks which pair fills the two parameter fields: 0 gives
							// balanceDelta/income, 1 gives limit/minBalance, 2 gives
							// rate/totalSpent. Any other value leaves them as the layout has them.
							case 0:
								view.setTextViewText(R.id.textView2, df
										.format(app.indicators.get(i).balanceDelta));
								view.setTextViewText(R.id.textView4, df
										.format(app.indicators.get(i).income));
								break;
							case 1:
								view.setTextViewText(R.id.textView2, df
										.format(app.indicators.get(i).limit));
								view.setTextViewText(R.id.textView4, df
										.format(app.indicators.get(i).minBalance));
								break;
							case 2:
								view.setTextViewText(R.id.textView2, df
										.format(app.indicators.get(i).rate));
								view.setTextViewText(R.id.textView4, df
										.format(app.indicators.get(i).totalSpent));
								break;
						}
					
					// This runs after the switch, so with pAllDelta set, closingBalance replaces
					// whatever the switch put in textView2.
					if (!bIsDate && !bIsText) {
						// Отображать в дельте счета все доступные изменения 
						if (prefs.getBoolean("pAllDelta", false))
							view.setTextViewText(R.id.textView2, df
									.format(app.indicators.get(i).closingBalance));
					}

					// Stops at the first indicator whose id matches. If none matches, the value
					// fields keep the layout's defaults.
					break;
				}
			
			int icon_id = prefs.getInt("pIcon", -1);
			
			if (prefs.getBoolean("pShowIcon", true)) {
				view.setInt(R.id.imagView1, "setVisibility",
						View.VISIBLE);
				// Looks up the blob by _id in the Logo table. If no row exists, no image is set
				// and the layout's own image stays. If icon_id is -1 or there is no database,
				// default_logo is used.
				if (icon_id!=-1 && app.dataDb!=null) {
					// отображение иконки из базы
					Cursor cWork = app.dataDb.rawQuery("select * from Logo"
							+ " where _id="+String.valueOf(icon_id),null);
					if (cWork != null) {
						if (cWork.moveToFirst()) {
							byte[] img_byte = cWork.getBlob(cWork.getColumnIndex("Image"));	
							view.setImageViewBitmap(R.id.imagView1, BitmapFactory.decodeByteArray(img_byte, 0, img_byte.length));
						}
					}
					if (cWork!=null)
						cWork.close();
				
				} else
					view.setImageViewResource(
						R.id.imagView1,
						R.drawable.default_logo);
			} else
				view.setInt(R.id.imagView1, "setVisibility",
						View.GONE);

			// Действие по клику на виджете
			PendingIntent pActionClick, pIconClick;
			// pAction_click 0 opens StatActivity for this widget. Using pWId as the request code
			// keeps each widget's PendingIntent separate, because intents that differ only in
			// extras would otherwise resolve to the same PendingIntent.
			if (Integer.parseInt(prefs.getString("pAction_click", "0")) == 0) {
				Intent intentAction = new Intent(context, StatActivity.class);
				intentAction.putExtra("WidgetId", pWId);
				pActionClick = PendingIntent.getActivity(context.getApplicationContext(),
						pWId, intentAction, 0);
			} else {
			    // Mode 2 opens the journal for the indicator's slot. The NEW_TASK flag is needed
			    // because the intent is started from outside an activity.
			    if (Integer.parseInt(prefs.getString("pAction_click", "0")) == 2) {
			    	Intent intentAction = UnLoadActivity.buildJournalIntent(nSlot);
			    	intentAction.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					pActionClick = PendingIntent.getActivity(context.getApplicationContext(),
							pWId, intentAction, PendingIntent.FLAG_CANCEL_CURRENT);
			    } else {
					// The remaining modes build a manual QUERY_DATA broadcast whose job array is
					// {slot, query id, 1}. FLAG_UPDATE_CURRENT refreshes the extras of the
					// existing PendingIntent under request code -pWId.
					Intent intentAction = new Intent(
							"com.welrifen.ussd.QUERY_DATA");
					int[] job = new int[3];
					job[0] = nSlot;
					job[1] = query_id;
					job[2] = 1;
					intentAction.putExtra("job", job);
					intentAction.putExtra("bManual", true);
					
					pActionClick = PendingIntent.getBroadcast(context.getApplicationContext(),
							-pWId, intentAction,
							PendingIntent.FLAG_UPDATE_CURRENT);
			    }					
			}
			// Действие по клику по иконке
			if (Integer.parseInt(prefs.getString("pIcoClick", "0")) == 0) {
				// pIcoClick 0 makes the icon open the widget's settings screen; any other value
				// sends the same query broadcast as the body click.
				Intent intentAction = new Intent(context, PrefWidget.class);
				intentAction.putExtra("WidgetId", pWId);
				pIconClick = PendingIntent.getActivity(context.getApplicationContext(),
						pWId, intentAction, 0);
			} else {
				Intent intentAction = new Intent(
						"com.welrifen.ussd.QUERY_DATA");
				int[] job = new int[3];
				job[0] = nSlot;
				job[1] = query_id;
				job[2] = 1;
				intentAction.putExtra("job", job);
				intentAction.putExtra("bManual", true);
				pIconClick = PendingIntent.getBroadcast(context.getApplicationContext(),
						-pWId, intentAction,
						PendingIntent.FLAG_UPDATE_CURRENT);
			}
			// The icon always gets a click action. The background gets one only when pAction_click
			// is not 3, so in mode 3 the broadcast built above is never attached.
			view.setOnClickPendingIntent(R.id.imagView1, pIconClick);
			// Обработка клика на всем виджете, кроме режима клика 3
			if (Integer.parseInt(prefs.getString("pAction_click", "0")) != 3)
				view.setOnClickPendingIntent(R.id.imagView2, pActionClick);
				
		} else
		if (wid_type==1) {
			// отрисовка компактного виджета 
			boolean bIsDate = context
					.getApplicationContext()
					.getSharedPreferences("ind_" + String.valueOf(indicator_id),
							Context.MODE_PRIVATE).getBoolean("pDate", false);
			boolean bIsText = context
					.getApplicationContext()
					.getSharedPreferences("ind_" + String.valueOf(indicator_id),
							Context.MODE_PRIVATE).getBoolean("pText", false);
	        // In the compact layout the background is either the chosen pbackgroundColor or
	        // transparent.
	        view = new RemoteViews(context.getPackageName(), R.layout.widget_one1);
	        if (prefs.getBoolean("pbackground", false))
	        	view.setInt(R.id.mainLayout, "setBackgroundColor", prefs.getInt("pbackgroundColor", Color.WHITE));
	        else
	        	view.setInt(R.id.mainLayout, "setBackgroundColor", Color.TRANSPARENT);
	        view.setTextViewText(R.id.textViewLabelSum, prefs.getString("pLabel", "SIM"+String.valueOf(nSlot+1)));
	        // Заполнение значения баланса
	    	for (int i =0; i< app.indicators.size(); i++){
	    		if (app.indicators.get(i).id == indicator_id) {
					// Non-negative ids are formatted here with the date, text and money rules.
					// Negative ids delegate to app.formatIndicator(i, 0).
					if (indicator_id >= 0) {
						if (bIsDate || bIsText) {
							if (bIsDate)
								view.setTextViewText(R.id.textViewSum1, 
										FileUtils.formatDateValue(
										app.indicators.get(i).openingBalance));
							else if (bIsText)
								view.setTextViewText(R.id.textViewSum1, app.indicators.get(i).label);
						} else {
							view.setTextViewText(R.id.textViewSum1, 
									df.format(app.indicators.get(i).openingBalance) + " " +
									prefs.getString("pMoney", ""));
						}
					} else
    	         		view.setTextViewText(R.id.textViewSum1, app.formatIndicator(i, 0));
			        break;
    			}					    	         		
	    	}
			view.setTextColor(R.id.textViewSum1, prefs.getInt("pColor", Color.WHITE));
			view.setTextColor(R.id.textViewLabelSum, prefs.getInt("pColor", Color.WHITE));
	        view.setFloat(R.id.textViewLabelSum, "setTextSize", prefs.getInt("pfontLabel", 12));
	        view.setFloat(R.id.textViewSum1, "setTextSize", prefs.getInt("pfontValue", 16));
	        // The stored alignment is OR-ed with CENTER_VERTICAL. The default "3" is Gravity.LEFT,
	        // so by default the text is left-aligned and vertically centred.
	        view.setInt(R.id.layoutLabelSum, "setGravity",Gravity.CENTER_VERTICAL | Integer.valueOf(prefs.getString("pAlignLabel", "3")));
	        view.setInt(R.id.layoutSum, "setGravity",Gravity.CENTER_VERTICAL | Integer.valueOf(prefs.getString("pAlignValue", "3")));
		 	PendingIntent pActionClick;
			// Uses the same three-way click choice as the standard layout, attached to the whole
			// mainLayout.
			if (Integer.parseInt(prefs.getString("pAction_click", "0"))==0) {
				Intent intentAction = new Intent(context, StatActivity.class);
				intentAction.putExtra("WidgetId", pWId);
				pActionClick=PendingIntent.getActivity(context.getApplicationContext(), pWId, intentAction, 0);
			}
			else {
			    if (Integer.parseInt(prefs.getString("pAction_click", "0")) == 2) {
			    	Intent intentAction = UnLoadActivity.buildJournalIntent(nSlot);
			    	intentAction.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					pActionClick=PendingIntent.getActivity(context.getApplicationContext(), pWId, intentAction, PendingIntent.FLAG_CANCEL_CURRENT);
			    } else {
					Intent intentAction = new Intent("com.welrifen.ussd.QUERY_DATA");
					int[] job = new int[3];
					job[0] = nSlot;
					job[1] = query_id;
					job[2] = 1;
					intentAction.putExtra("job", job);
					intentAction.putExtra("bManual", true);
					pActionClick = PendingIntent.getBroadcast(context.getApplicationContext(), -pWId, intentAction, PendingIntent.FLAG_UPDATE_CURRENT);
			    }
			}
			if (Integer.parseInt(prefs.getString("pAction_click", "0")) != 3)
				view.setOnClickPendingIntent(R.id.mainLayout, pActionClick);
			// Tapping the label always opens this widget's settings, regardless of pAction_click.
			Intent intentAction = new Intent(context, PrefWidget.class);
			intentAction.putExtra("WidgetId", pWId);
			PendingIntent pTextClick=PendingIntent.getActivity(context.getApplicationContext(), pWId, intentAction, 0);
			view.setOnClickPendingIntent(R.id.textViewLabelSum, pTextClick );
	   	} else		
	   	if (wid_type==2) {
			// отрисовка виджета с несколькими показателями 
	        view = new RemoteViews(context.getPackageName(), R.layout.widget_multi);
	        // This layout ignores pind_id and reads three indicator ids, from pind_id1 to
	        // pind_id3, each with its own slot and query id.
	        int nind_id1 = Integer.valueOf(prefs.getString("pind_id1", "0"));
	        int nSlot1 = app.getSimSlot(nind_id1);
	        int qid1 = app.getQueryIdForIndicator(nind_id1); 
	      	int nind_id2 = Integer.valueOf(prefs.getString("pind_id2", "0"));
	        int nSlot2 = app.getSimSlot(nind_id2);
	        int qid2 = app.getQueryIdForIndicator(nind_id2); 
	        int nind_id3 = Integer.valueOf(prefs.getString("pind_id3", "0"));
	        int nSlot3 = app.getSimSlot(nind_id3);
	        int qid3 = app.getQueryIdForIndicator(nind_id3); 
	        
	        int lineVis = (prefs.getBoolean("pShowLines", true) ? View.VISIBLE: View.GONE);
			view.setInt(R.id.LineShowm1, "setVisibility", lineVis);
			view.setInt(R.id.LineShowm2, "setVisibility", lineVis);
			view.setInt(R.id.LineShowm3, "setVisibility", lineVis);
			view.setInt(R.id.LineShowm4, "setVisibility", lineVis);
			view.setInt(R.id.LineShowm5, "setVisibility", lineVis);
			// The third row and two of its divider lines are hidden when nind_id3 is in (-100, 0].
			// For example, the default 0 or -5 hides the row, while -100 or a positive id keeps
			// it.
			if (nind_id3<=0 && (nind_id3>-100)) {
		        view.setInt(R.id.layoutLabelSum3, "setVisibility", View.GONE);
		        view.setInt(R.id.layoutSum3, "setVisibility", View.GONE);
		        view.setInt(R.id.LineShowm2, "setVisibility", View.GONE);
		        view.setInt(R.id.LineShowm4, "setVisibility", View.GONE);
			}	
			boolean bIsDate1 = context
					.getApplicationContext()
					.getSharedPreferences("ind_" + String.valueOf(nind_id1),
							Context.MODE_PRIVATE).getBoolean("pDate", false);
			boolean bIsDate2 = context
					.getApplicationContext()
					.getSharedPreferences("ind_" + String.valueOf(nind_id2),
							Context.MODE_PRIVATE).getBoolean("pDate", false);
			boolean bIsDate3 = context
					.getApplicationContext()
					.getSharedPreferences("ind_" + String.valueOf(nind_id3),
							Context.MODE_PRIVATE).getBoolean("pDate", false);
			boolean bIsText1 = context
					.getApplicationContext()
					.getSharedPreferences("ind_" + String.valueOf(nind_id1),
							Context.MODE_PRIVATE).getBoolean("pText", false);
			boolean bIsText2 = context
					.getApplicationContext()
					.getSharedPreferences("ind_" + String.valueOf(nind_id2),
							Context.MODE_PRIVATE).getBoolean("pText", false);
			boolean bIsText3 = context
					.getApplicationContext()
					.getSharedPreferences("ind_" + String.valueOf(nind_id3),
							Context.MODE_PRIVATE).getBoolean("pText", false);

			// Uses the same transparency formula as the standard layout, applied to the background
			// image.
			view.setInt(R.id.imagView2, "setAlpha",255 - Math.round(prefs.getInt("pAlpha", 0) * 255 / 100));
	        view.setTextViewText(R.id.textViewLabelSum1, prefs.getString("pLabel0", "")); 
	        view.setTextColor(R.id.textViewLabelSum1, prefs.getInt("pColor1", Color.WHITE));
	        view.setTextColor(R.id.textViewSum2, prefs.getInt("pColor1", Color.WHITE));
	        view.setFloat(R.id.textViewLabelSum1, "setTextSize", prefs.getInt("pfont1", 18));
	        view.setFloat(R.id.textViewSum2, "setTextSize", prefs.getInt("pfont1", 18));
	        view.setTextViewText(R.id.textViewLabelSum2, prefs.getString("pLabel1", "")); 
	        view.setTextColor(R.id.textViewLabelSum2, prefs.getInt("pColor2", Color.WHITE));
	        view.setTextColor(R.id.textViewSum3, prefs.getInt("pColor2", Color.WHITE));
	        view.setFloat(R.id.textViewLabelSum2, "setTextSize", prefs.getInt("pfont2", 18));
	        view.setFloat(R.id.textViewSum3, "setTextSize", prefs.getInt("pfont2", 18));
	        view.setTextViewText(R.id.textViewLabelSum3, prefs.getString("pLabel2", "")); 
	        view.setTextColor(R.id.textViewLabelSum3, prefs.getInt("pColor3", Color.WHITE));
	        view.setTextColor(R.id.textViewSum4, prefs.getInt("pColor3", Color.WHITE));
	        view.setFloat(R.id.textViewLabelSum3, "setTextSize", prefs.getInt("pfont3", 18));
	        view.setFloat(R.id.textViewSum4, "setTextSize", prefs.getInt("pfont3", 18));
	        // One value alignment is shared by all three rows; label alignment is not set in this
	        // layout.
	        int alignValue=Gravity.CENTER_VERTICAL|Integer.valueOf(prefs.getString("pAlignValue", "3")); 
	        view.setInt(R.id.layoutSum1, "setGravity",alignValue);
	        view.setInt(R.id.layoutSum2, "setGravity",alignValue);
	        view.setInt(R.id.layoutSum3, "setGravity",alignValue);
			// Each row's icon follows the same database or default_logo rule as the standard
			// layout, driven by its own pShowIconN and pIconN keys.
			if (prefs.getBoolean("pShowIcon1", false)) {
				int icon_id = prefs.getInt("pIcon1", -1);				
				view.setInt(R.id.imagView11, "setVisibility",
						View.VISIBLE);
				if (icon_id!=-1 && app.dataDb!=null) {
					// отображение иконки из базы
					Cursor cWork = app.dataDb.rawQuery("select * from Logo"
							+ " where _id="+String.valueOf(icon_id),null);
					if (cWork != null) {
						if (cWork.moveToFirst()) {
							byte[] img_byte = cWork.getBlob(cWork.getColumnIndex("Image"));	
							view.setImageViewBitmap(R.id.imagView11, BitmapFactory.decodeByteArray(img_byte, 0, img_byte.length));
						}
					}
					if (cWork!=null)
						cWork.close();
				
				} else
					view.setImageViewResource(
							R.id.imagView11,
							R.drawable.default_logo);
			} else
				view.setInt(R.id.imagView11, "setVisibility",
						View.GONE);
			if (prefs.getBoolean("pShowIcon2", false)) {
				int icon_id = prefs.getInt("pIcon2", -1);				
				view.setInt(R.id.imagView12, "setVisibility",
						View.VISIBLE);
				if (icon_id!=-1 && app.dataDb!=null) {
					// отображение иконки из базы
					Cursor cWork = app.dataDb.rawQuery("select * from Logo"
							+ " where _id="+String.valueOf(icon_id),null);
					if (cWork != null) {
						if (cWork.moveToFirst()) {
							byte[] img_byte = cWork.getBlob(cWork.getColumnIndex("Image"));	
							view.setImageViewBitmap(R.id.imagView12, BitmapFactory.decodeByteArray(img_byte, 0, img_byte.length));
						}
					}
					if (cWork!=null)
						cWork.close();
				
				} else
					view.setImageViewResource(
							R.id.imagView12,
							R.drawable.default_logo);
			} else
				view.setInt(R.id.imagView12, "setVisibility",
						View.GONE);
			if (prefs.getBoolean("pShowIcon3", false)) {
				int icon_id = prefs.getInt("pIcon3", -1);				
				view.setInt(R.id.imagView13, "setVisibility",
						View.VISIBLE);
				if (icon_id!=-1 && app.dataDb!=null) {
					// отображение иконки из базы
					Cursor cWork = app.dataDb.rawQuery("select * from Logo"
							+ " where _id="+String.valueOf(icon_id),null);
					if (cWork != null) {
						if (cWork.moveToFirst()) {
							byte[] img_byte = cWork.getBlob(cWork.getColumnIndex("Image"));	
							view.setImageViewBitmap(R.id.imagView13, BitmapFactory.decodeByteArray(img_byte, 0, img_byte.length));
						}
					}
					if (cWork!=null)
						cWork.close();
				
				} else
					view.setImageViewResource(
							R.id.imagView13,
							R.drawable.default_logo);
			} else
				view.setInt(R.id.imagView13, "setVisibility",
						View.GONE);
	        // Заполнение значений показателей
	    	for (int i =0; i< app.indicators.size(); i++){
	    		// There is no break, so each indicator is checked against all three ids, and a
	    		// repeated id fills every row that uses it. The shared formatter's fraction digits
	    		// are reset for each row before formatting. Rows 1 to 3 write to textViewSum2,
	    		// textViewSum3 and textViewSum4.
	    		if (app.indicators.get(i).id == nind_id1) {
					if (nind_id1 >= 0) {
		    			if (prefs.getBoolean("pShowFrac1", true)) {
		    				df.setMinimumFractionDigits(2);
		    				df.setMaximumFractionDigits(2);
		    			} else {
		    				df.setMinimumFractionDigits(0);
		    				df.setMaximumFractionDigits(0);
		    			}
						if (bIsDate1 || bIsText1) {
							if (bIsDate1)
								view.setTextViewText(R.id.textViewSum2, 
										FileUtils.formatDateValue(
										app.indicators.get(i).openingBalance));
							else if (bIsText1)
								view.setTextViewText(R.id.textViewSum2, app.indicators.get(i).label);
						} else {
							view.setTextViewText(R.id.textViewSum2, 
									df.format(app.indicators.get(i).openingBalance) + " " +
									prefs.getString("pMoney1", ""));
						}
					} else
    	         		view.setTextViewText(R.id.textViewSum2, app.formatIndicator(i, 0));
	    		} 					    	         	
	    		if (app.indicators.get(i).id == nind_id2) {
					if (nind_id2 >= 0) {
		    			if (prefs.getBoolean("pShowFrac2", true)) {
		    				df.setMinimumFractionDigits(2);
		    				df.setMaximumFractionDigits(2);
		    			} else {
		    				df.setMinimumFractionDigits(0);
		    				df.setMaximumFractionDigits(0);
		    			}
						if (bIsDate2 || bIsText2) {
							if (bIsDate2)
								view.setTextViewText(R.id.textViewSum3, 
										FileUtils.formatDateValue(
										app.indicators.get(i).openingBalance));
							else if (bIsText2)
								view.setTextViewText(R.id.textViewSum3, app.indicators.get(i).label);
						} else {
							view.setTextViewText(R.id.textViewSum3, 
									df.format(app.indicators.get(i).openingBalance) + " " +
									prefs.getString("pMoney2", ""));
						}
					} else
    	         		view.setTextViewText(R.id.textViewSum3, app.formatIndicator(i, 0));
	    		} 					    	         	
	    		if (app.indicators.get(i).id == nind_id3) {
	 				if (nind_id3 >= 0) {
		    			if (prefs.getBoolean("pShowFrac3", true)) {
		    				df.setMinimumFractionDigits(2);
		    				df.setMaximumFractionDigits(2);
		    			} else {
		    				df.setMinimumFractionDigits(0);
		    				df.setMaximumFractionDigits(0);
		    			}
						if (bIsDate3 || bIsText3) {
							if (bIsDate3)
								view.setTextViewText(R.id.textViewSum4, 
										FileUtils.formatDateValue(
										app.indicators.get(i).openingBalance));
							else if (bIsText3)
								view.setTextViewText(R.id.textViewSum4, app.indicators.get(i).label);
						} else {
							view.setTextViewText(R.id.textViewSum4, 
									df.format(app.indicators.get(i).openingBalance) + " " +
									prefs.getString("pMoney3", ""));
						}
					} else
    	         		view.setTextViewText(R.id.textViewSum4, app.formatIndicator(i, 0));
	    		}
			}
    		
		 	PendingIntent pActionClick;
		 	
			// Mode 2 opens the journal for the slot that UnLoadActivity.consensusValue derives
			// from the three slots. Mode 0 opens StatActivity. Every other mode, including 3,
			// builds a QUERY_DATA_MULTI broadcast.
			if (Integer.parseInt(prefs.getString("pAction_click", "0"))==2) {
		    	Intent intentAction = UnLoadActivity.buildJournalIntent(UnLoadActivity.consensusValue(nSlot1, nSlot2, nSlot3));
		    	intentAction.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				pActionClick=PendingIntent.getActivity(context.getApplicationContext(), pWId, intentAction, PendingIntent.FLAG_CANCEL_CURRENT);
			} else   
			if (Integer.parseInt(prefs.getString("pAction_click", "0"))==0) {
				Intent intentAction = new Intent(context, StatActivity.class);
				intentAction.putExtra("WidgetId", pWId);
				pActionClick=PendingIntent.getActivity(context.getApplicationContext(), pWId, intentAction, 0);
			} else {
				Intent intentAction = new Intent("com.welrifen.ussd.QUERY_DATA_MULTI");
				intentAction.putExtra("bManual", true);
				// Duplicate query ids are dropped and their positions left at -1. Example: query
				// ids 7,7,9 give aq_id {7,-1,9}, and 7,9,9 give {7,9,-1}, because qid3 is compared
				// with qid2 even when qid2 was kept.
				int [] lslot = {nSlot1, -1, -1};
				int [] lq_id = {qid1, -1, -1};
				// одинаковые ID не добавляем
				if (qid2!=qid1){
					lslot[1] = nSlot2;
					lq_id[1] = qid2;
				}	
				if (qid3!=qid1 && qid3!=qid2){
					lslot[2] = nSlot3;
					lq_id[2] = qid3;
				}	
				intentAction.putExtra("aSlot",lslot);	
				intentAction.putExtra("aq_id",lq_id);	
				pActionClick=PendingIntent.getBroadcast(context.getApplicationContext(), -pWId, intentAction, PendingIntent.FLAG_UPDATE_CURRENT);
			}
			Intent intentAction = new Intent(context, PrefWidget.class);
			intentAction.putExtra("WidgetId", pWId);
			PendingIntent pTextClick=PendingIntent.getActivity(context.getApplicationContext(), pWId, intentAction, 0);
			// The settings tap goes on the first icon when it is shown, and otherwise on
			// imagView10.
			if (prefs.getBoolean("pShowIcon1", false))
				view.setOnClickPendingIntent(R.id.imagView11, pTextClick);
			else
				view.setOnClickPendingIntent(R.id.imagView10, pTextClick);
			// Mode 3 leaves the background without a click action, as in the other layouts.
			if (Integer.parseInt(prefs.getString("pAction_click", "0"))!=3)
				view.setOnClickPendingIntent(R.id.imagView2, pActionClick);
	   	}
	   	
	   	// A skin replaces the background image only for the standard and multi layouts. If
	   	// getSkinBitmap returns null, the layout's own image stays.
	   	if ((wid_type==0 || wid_type ==2) && bkgr_id != -1) {
	   		Bitmap bmpWork = SkinDialog.getSkinBitmap(bkgr_id);
	   		if (bmpWork!=null)
	   			view.setImageViewBitmap(R.id.imagView2, bmpWork);
	   	}
		return view;
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		// Ignores the ids passed in and rebuilds every instance of this provider through
		// updateAll.
		app.log(app.appLog, "2x1 onUpdate");
		
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		
		updateAll(context);
	}
}
