/*
 * Builds and refreshes the home-screen widgets that show balance-style indicator values, each
 * configured in its own SharedPreferences file named "wdg_" plus the widget id. Refresh requests
 * from the framework and the app's static update helpers all end in buildRemoteViews. It reads the
 * widget's settings and the per-indicator "ind_" preferences, takes values from the shared
 * app.indicators list, and returns one of four layouts chosen by the stored WidgetType. Each
 * update first pushes a null view and then the newly built one. Deleting a widget clears its
 * settings and removes the backing XML file, so a reused id starts from defaults.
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
import java.util.Locale;
import java.util.Set;

/**
 * All update paths are static, so other parts of the app can refresh widgets through a Context
 * without an instance of this provider.
 */
public class USSDWidget1x1 extends AppWidgetProvider {

	/**
	 * Removes the settings of every deleted widget. The preferences are cleared and committed
	 * synchronously first, so the cached SharedPreferences object is empty too, and then the XML
	 * file under app.sharedPrefsPath is deleted from disk.
	 */
	@Override
	public void onDeleted(final Context context, final int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		for (final int appWidgetId : appWidgetIds) {
			final SharedPreferences settings = context.getApplicationContext().getSharedPreferences("wdg_" + appWidgetId,
					Context.MODE_PRIVATE);
			final SharedPreferences.Editor editor = settings.edit();
			editor.clear();
			editor.commit();
			// The file name must follow the same "wdg_" + id scheme used by getSharedPreferences,
			// or the file would be left behind; the boolean result of delete is ignored.
			final File f = new File(app.sharedPrefsPath + "/wdg_" + appWidgetId + ".xml");
			f.delete();
		}
	}

	@Override
	public void onEnabled(final Context context) {
		super.onEnabled(context);
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		super.onReceive(context, intent);
	}

	/**
	 * The appWidgetIds passed in are not used on their own: every placed instance of this provider
	 * is rebuilt, including ones the framework did not ask about.
	 */
	@Override
	public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
		app.log(app.appLog, "1x1 onUpdate");
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		updateAllWidgets(context);
	}

	/**
	 * Asks AppWidgetManager for every instance of this provider and rebuilds each one from its
	 * stored settings. If no widgets are placed, the id array is empty and nothing happens.
	 */
	public static void updateAllWidgets(Context context) {
		RemoteViews views;
		int[] allWidgetIds;
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		allWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, USSDWidget1x1.class));
		for (final int appWidgetId : allWidgetIds) {
			views = buildRemoteViews(context, appWidgetId);
			// A null RemoteViews is pushed first, and any exception from that call is swallowed,
			// before the real views are applied on the next line.
			try {
				appWidgetManager.updateAppWidget(appWidgetId, null);
			} catch (Exception e) {
			}
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
	}

	/**
	 * Rebuilds only the widgets that show the indicator id on any of their four indicator keys
	 * (pind_id for single-value types, pind_id1..3 for multi-value types). It reads the
	 * preferences through app.getInstance() rather than the passed context.
	 */
	public static void updateWidgetsForPind(Context context, int id) {
		RemoteViews views;
		int[] allWidgetIds;
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		allWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, USSDWidget1x1.class));
		for (final int appWidgetId : allWidgetIds) {
			final SharedPreferences settings = app.getInstance().getApplicationContext()
					.getSharedPreferences("wdg_" + appWidgetId, Context.MODE_PRIVATE);
			// Missing keys default to "-1", so a widget that lacks a key matches only when id is
			// -1. A stored value that is not numeric throws NumberFormatException out of this
			// method.
			if (Integer.valueOf(settings.getString("pind_id", "-1")) == id
					|| Integer.valueOf(settings.getString("pind_id1", "-1")) == id
					|| Integer.valueOf(settings.getString("pind_id2", "-1")) == id
					|| Integer.valueOf(settings.getString("pind_id3", "-1")) == id) {
				views = buildRemoteViews(context, appWidgetId);
				try {
					appWidgetManager.updateAppWidget(appWidgetId, null);
				} catch (Exception e) {
				}
				appWidgetManager.updateAppWidget(appWidgetId, views);
			}
		}
	}

	/**
	 * Same as updateWidgetsForPind, but it matches against a set of indicator ids, so one pass
	 * over the widgets covers several changed indicators.
	 */
	public static void updateWidgetsForPinds(Context context, Set<Integer> ids) {
		RemoteViews views;
		int[] allWidgetIds;
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		allWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, USSDWidget1x1.class));
		for (final int appWidgetId : allWidgetIds) {
			final SharedPreferences settings = app.getInstance().getApplicationContext()
					.getSharedPreferences("wdg_" + appWidgetId, Context.MODE_PRIVATE);
			// For example, with ids = {5} a widget whose pind_id2 is "5" is rebuilt even if
			// pind_id is "-1". An empty set matches nothing.
			if (ids.contains(Integer.valueOf(settings.getString("pind_id", "-1")))
					|| ids.contains(Integer.valueOf(settings.getString("pind_id1", "-1")))
					|| ids.contains(Integer.valueOf(settings.getString("pind_id2", "-1")))
					|| ids.contains(Integer.valueOf(settings.getString("pind_id3", "-1")))) {
				views = buildRemoteViews(context, appWidgetId);
				try {
					appWidgetManager.updateAppWidget(appWidgetId, null);
				} catch (Exception e) {
				}
				appWidgetManager.updateAppWidget(appWidgetId, views);
			}
		}
	}

	/**
	 * Creates the full RemoteViews for one widget. WidgetType 0 is a single value with two
	 * secondary lines, 1 is a single value with a label, 2 shows two values and 3 shows up to
	 * three rows. Each branch sets the texts, colours, sizes, visibility and click PendingIntents
	 * for its layout. Any other WidgetType leaves view null, and null is returned.
	 */
	private static RemoteViews buildRemoteViews(Context context, int appWidgetId) {
		RemoteViews view = null;
		int pind_id, slot, q_id, pShowLines, widgetType, skinId;
		boolean bFracPart, bDate, bText;

		// When app.language is non-empty the formatter uses that language's locale for grouping
		// and decimal separators; otherwise it uses the device default.
		NumberFormat usdFormat = NumberFormat.getNumberInstance();
		if (!"".equals(app.language))
			usdFormat = NumberFormat.getNumberInstance(new Locale(app.language));
		SharedPreferences settings = context.getApplicationContext().getSharedPreferences("wdg_" + appWidgetId,
				Context.MODE_PRIVATE);
		// pShowFrac chooses exactly two decimals or none: with it on, 1234.5 becomes "1,234.50" in
		// an English locale, and with it off "1,235". Type 3 resets these digits for each row
		// later.
		bFracPart = settings.getBoolean("pShowFrac", true);
		if (bFracPart) {
			usdFormat.setMinimumFractionDigits(2);
			usdFormat.setMaximumFractionDigits(2);
		} else {
			usdFormat.setMinimumFractionDigits(0);
			usdFormat.setMaximumFractionDigits(0);
		}
		// Single-value layouts read "pind_id" with default "0". The same id selects the SIM slot
		// and query id for click actions and the "ind_" preferences that hold the date/text
		// display flags.
		pind_id = Integer.valueOf(settings.getString("pind_id", "0"));
		slot = app.getSimSlot(pind_id);
		q_id = app.getQueryIdForIndicator(pind_id);
		widgetType = settings.getInt("WidgetType", 0);
		skinId = settings.getInt("pSkin", -1);
		SharedPreferences settingsInd = context.getApplicationContext().getSharedPreferences("ind_" + pind_id,
				Context.MODE_PRIVATE);
		bDate = settingsInd.getBoolean("pDate", false);
		bText = settingsInd.getBoolean("pText", false);
		// Type 0 uses a label row or a decorative layout, a main value, two secondary lines, an
		// optional icon and an optional skin.
		if ((widgetType == 0)) {
			view = new RemoteViews(context.getPackageName(), R.layout.widget_layout1x1);
			// An empty label hides textView2 and shows relativeLayout in its place; a non-empty
			// label does the opposite, so only one of the two is ever visible.
			if (settings.getString("pLabel", "").equals("")) {
				view.setInt(R.id.textView2, "setVisibility", View.GONE);
				view.setInt(R.id.relativeLayout, "setVisibility", View.VISIBLE);
			} else {
				view.setTextViewText(R.id.textView2, settings.getString("pLabel", ""));
				view.setTextColor(R.id.textView2, settings.getInt("pColorLabel", Color.WHITE));
				view.setInt(R.id.relativeLayout, "setVisibility", View.GONE);
				view.setInt(R.id.textView2, "setVisibility", View.VISIBLE);
			}
			// transparency in percent, converted to an opacity of 0..255
			float alpha = settings.getInt("pAlpha", 0) * 255 / 100;
			// pAlpha holds transparency as a percentage; integer arithmetic runs before the float
			// assignment. For example, 40 gives 40*255/100 = 102, so the opacity set is 255-102 =
			// 153.
			view.setInt(R.id.widgetLayout, "setAlpha", 255 - Math.round(alpha));
			view.setTextColor(R.id.textView6, settings.getInt("pColorValue", Color.WHITE));
			view.setFloat(R.id.textView6, "setTextSize", settings.getInt("pfontValue", 14));
			view.setTextColor(R.id.textView4, settings.getInt("pColorPar", Color.WHITE));
			view.setTextColor(R.id.textView5, settings.getInt("pColorPar", Color.WHITE));
			view.setFloat(R.id.textView4, "setTextSize", settings.getInt("pfontPar", 10));
			view.setFloat(R.id.textView5, "setTextSize", settings.getInt("pfontPar", 10));
			view.setFloat(R.id.textView2, "setTextSize", settings.getInt("pfontPar", 10));
			// pShowLines toggles the decorative element with id comet between VISIBLE and GONE.
			pShowLines = settings.getBoolean("pShowLines", true) ? View.VISIBLE : View.GONE;
			view.setInt(R.id.comet, "setVisibility", pShowLines);

			// Finds the first indicator whose id equals pind_id and stops there. If none matches,
			// the text views keep whatever the layout defines.
			for (int i = 0; i < app.indicators.size(); i++) {
				if (app.indicators.get(i).id != pind_id)
					continue;
				// The main value is a formatted number plus the pMoney suffix unless the indicator
				// is flagged as a date or as text. The date flag wins when both are set, and
				// openingBalance is then passed to FileUtils.formatDateValue.
				if (!(bDate || bText))
					view.setTextViewText(R.id.textView6, usdFormat.format(app.indicators.get(i).openingBalance) + " "
							+ settings.getString("pMoney", ""));
				else if (bDate)
					view.setTextViewText(R.id.textView6, FileUtils.formatDateValue(app.indicators.get(i).openingBalance));
				else if (bText)
					view.setTextViewText(R.id.textView6, app.indicators.get(i).label);
				if (!bDate) {
					// pWdgData picks which pair of fields fills the two secondary lines: 0 gives
					// balanceDelta and income, 1 gives limit and minBalance, 2 gives rate and
					// totalSpent. Any other value leaves both lines unset. Date indicators skip
					// this block entirely.
					switch (Integer.parseInt(settings.getString("pWdgData", "0"))) {
					case 0:
						view.setTextViewText(R.id.textView4, usdFormat.format(app.indicators.get(i).balanceDelta));
						view.setTextViewText(R.id.textView5, usdFormat.format(app.indicators.get(i).income));
						break;
					case 1:
						view.setTextViewText(R.id.textView4, usdFormat.format(app.indicators.get(i).limit));
						view.setTextViewText(R.id.textView5, usdFormat.format(app.indicators.get(i).minBalance));
						break;
					case 2:
						view.setTextViewText(R.id.textView4, usdFormat.format(app.indicators.get(i).rate));
						view.setTextViewText(R.id.textView5, usdFormat.format(app.indicators.get(i).totalSpent));
						break;
					}
				}
				// In numeric mode, pAllDelta replaces the first secondary line with
				// closingBalance, overriding whatever the pWdgData switch put there.
				if (!(bDate || bText) && settings.getBoolean("pAllDelta", false))
					view.setTextViewText(R.id.textView4, usdFormat.format(app.indicators.get(i).closingBalance));
				break;
			}

			// icons
			boolean pShowIcon = settings.getBoolean("pShowIcon", true);
			// pIcon is a row id in the Logo table of app.dataDb. With no id or no open database,
			// the bundled default drawable is shown. If the query finds no row, the ImageView
			// keeps the layout's image. The cursor is closed on both paths.
			int id = settings.getInt("pIcon", -1);
			if (pShowIcon) {
				view.setInt(R.id.imageView1, "setVisibility", View.VISIBLE);
				if (id != -1 && app.dataDb != null) {
					// The Image column is a blob of encoded image bytes that BitmapFactory decodes
					// into the bitmap placed on the widget.
					Cursor cLogo = app.dataDb.rawQuery("select * from Logo where _id=" + id, null);
					if (cLogo != null && cLogo.moveToFirst()) {
						byte[] image = cLogo.getBlob(cLogo.getColumnIndex("Image"));
						Bitmap logo = BitmapFactory.decodeByteArray(image, 0, image.length);
						view.setImageViewBitmap(R.id.imageView1, logo);
					}
					if (cLogo != null)
						cLogo.close();
				} else
					view.setImageViewResource(R.id.imageView1, R.drawable.amobee);
			} else
				view.setInt(R.id.imageView1, "setVisibility", View.GONE);

			PendingIntent pendingIntent;
			// pAction_click for the whole widget: 0 opens StatActivity for this widget, 2 opens
			// the journal intent for the indicator's SIM slot, and any other value sends a manual
			// query broadcast. Value 3 builds the broadcast but does not attach it.
			if (Integer.parseInt(settings.getString("pAction_click", "0")) == 0) {
				final Intent mIntent = new Intent(context, StatActivity.class);
				mIntent.putExtra("WidgetId", appWidgetId);
				// Activity PendingIntents use the widget id as request code and broadcasts use its
				// negation, so each widget keeps its own intents and extras.
				pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), appWidgetId, mIntent, 0);
			} else if (Integer.parseInt(settings.getString("pAction_click", "0")) == 2) {
				final Intent mIntent = UnLoadActivity.buildJournalIntent(slot);
				mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), appWidgetId, mIntent,
						PendingIntent.FLAG_CANCEL_CURRENT);
			} else {
				// The broadcast carries a "job" array of {slot, query id, 1} plus bManual=true.
				// FLAG_UPDATE_CURRENT replaces the extras of an earlier PendingIntent with the
				// current slot and query id.
				final Intent mIntent = new Intent("com.welrifen.ussd.QUERY_DATA");
				mIntent.putExtra("job", new int[] { slot, q_id, 1 });
				mIntent.putExtra("bManual", true);
				pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), -appWidgetId, mIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
			}
			// With value 3 no handler is set on widgetLayout, so a tap on the body does nothing
			// here.
			if (Integer.parseInt(settings.getString("pAction_click", "0")) != 3)
				view.setOnClickPendingIntent(R.id.widgetLayout, pendingIntent);

			PendingIntent pendingIntent1;
			// pIcoClick 0 makes the icon open the widget settings screen PrefWidget. Any other
			// value makes it send the same manual query broadcast as the body.
			if (Integer.parseInt(settings.getString("pIcoClick", "0")) == 0) {
				final Intent settIntent = new Intent(context, PrefWidget.class);
				settIntent.putExtra("WidgetId", appWidgetId);
				pendingIntent1 = PendingIntent.getActivity(context.getApplicationContext(), appWidgetId, settIntent, 0);
			} else {
				final Intent mIntent = new Intent("com.welrifen.ussd.QUERY_DATA");
				mIntent.putExtra("job", new int[] { slot, q_id, 1 });
				mIntent.putExtra("bManual", true);
				pendingIntent1 = PendingIntent.getBroadcast(context.getApplicationContext(), -appWidgetId, mIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
			}
			view.setOnClickPendingIntent(R.id.imageView1, pendingIntent1);
			// skin
			if (skinId != -1) {
				// A skin bitmap, when configured and available, is drawn on widgetLayout. A null
				// result from SkinDialog leaves the layout's own background.
				Bitmap skinBitmap = SkinDialog.getSkinBitmap(skinId);
				if (skinBitmap != null)
					view.setImageViewBitmap(R.id.widgetLayout, skinBitmap);
			}
		} else if (widgetType == 1) {
			// Type 1 shows a single labelled value on a background that is either the chosen
			// colour or transparent.
			view = new RemoteViews(context.getPackageName(), R.layout.widget_layoutsms);
			if (settings.getBoolean("pbackground", false))
				view.setInt(R.id.wbg, "setBackgroundColor", settings.getInt("pbackgroundColor", Color.WHITE));
			else
				view.setInt(R.id.wbg, "setBackgroundColor", Color.TRANSPARENT);
			// The default label applies only when pLabel is absent, and then it is built from the
			// SIM slot: slot 0 gives "SIM1". A stored empty string stays empty.
			String lbl1 = settings.getString("pLabel", "SIM" + String.valueOf(slot + 1));
			view.setTextViewText(R.id.label1, lbl1);

			for (int i = 0; i < app.indicators.size(); i++) {
				if (app.indicators.get(i).id != pind_id)
					continue;
				// Non-negative ids use the date/text/number rules. Negative ids are formatted by
				// app.formatIndicator(i, 0) instead.
				if (pind_id >= 0) {
					if (!(bDate || bText))
						view.setTextViewText(R.id.textView1, usdFormat.format(app.indicators.get(i).openingBalance)
								+ " " + settings.getString("pMoney", ""));
					else if (bDate)
						view.setTextViewText(R.id.textView1,
								FileUtils.formatDateValue(app.indicators.get(i).openingBalance));
					else if (bText)
						view.setTextViewText(R.id.textView1, app.indicators.get(i).label);
				} else
					view.setTextViewText(R.id.textView1, app.formatIndicator(i, 0));
				break;
			}
			view.setTextColor(R.id.textView1, settings.getInt("pColor", Color.WHITE));
			view.setTextColor(R.id.label1, settings.getInt("pColor", Color.WHITE));
			view.setFloat(R.id.label1, "setTextSize", settings.getInt("pfontLabel", 12));
			view.setFloat(R.id.textView1, "setTextSize", settings.getInt("pfontValue", 14));
			// The stored alignment is OR-ed with CENTER_VERTICAL. The default "3" is Gravity.LEFT,
			// so values are left-aligned and vertically centred unless configured otherwise.
			view.setInt(R.id.linearLayout1, "setGravity",
					Gravity.CENTER_VERTICAL | Integer.valueOf(settings.getString("pAlignLabel", "3")));
			view.setInt(R.id.linearLayout2, "setGravity",
					Gravity.CENTER_VERTICAL | Integer.valueOf(settings.getString("pAlignValue", "3")));

			PendingIntent pendingIntent;
			// In this type and type 2, value 3 still builds a PendingIntent but leaves wbg without
			// a click handler.
			if (Integer.parseInt(settings.getString("pAction_click", "0")) == 0) {
				final Intent mIntent = new Intent(context, StatActivity.class);
				mIntent.putExtra("WidgetId", appWidgetId);
				pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), appWidgetId, mIntent, 0);
			} else if (Integer.parseInt(settings.getString("pAction_click", "0")) == 2) {
				final Intent mIntent = UnLoadActivity.buildJournalIntent(slot);
				mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), appWidgetId, mIntent,
						PendingIntent.FLAG_CANCEL_CURRENT);
			} else {
				final Intent mIntent = new Intent("com.welrifen.ussd.QUERY_DATA");
				mIntent.putExtra("job", new int[] { slot, q_id, 1 });
				mIntent.putExtra("bManual", true);
				pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), -appWidgetId, mIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
			}
			if (Integer.parseInt(settings.getString("pAction_click", "0")) != 3)
				view.setOnClickPendingIntent(R.id.wbg, pendingIntent);

			// The label opens the settings screen. When the label is empty it has nothing to tap,
			// so the whole label row gets the same PendingIntent.
			final Intent settIntent = new Intent(context, PrefWidget.class);
			settIntent.putExtra("WidgetId", appWidgetId);
			PendingIntent pendingIntent1 = PendingIntent.getActivity(context.getApplicationContext(), appWidgetId,
					settIntent, 0);
			view.setOnClickPendingIntent(R.id.label1, pendingIntent1);
			if (lbl1.equals(""))
				view.setOnClickPendingIntent(R.id.linearLayout1, pendingIntent1);
		} else if (widgetType == 2) {
			// Type 2 shows two indicators, each with its own SIM slot, query id and date/text
			// flags read from its "ind_" preferences.
			int pind_id1, pind_id2, slot1, slot2, q_id1, q_id2;
			boolean bDate1, bDate2, bText1, bText2;
			pind_id1 = Integer.valueOf(settings.getString("pind_id1", "0"));
			slot1 = app.getSimSlot(pind_id1);
			q_id1 = app.getQueryIdForIndicator(pind_id1);
			pind_id2 = Integer.valueOf(settings.getString("pind_id2", "0"));
			slot2 = app.getSimSlot(pind_id2);
			q_id2 = app.getQueryIdForIndicator(pind_id2);
			bDate1 = context.getApplicationContext().getSharedPreferences("ind_" + pind_id1, Context.MODE_PRIVATE)
					.getBoolean("pDate", false);
			bDate2 = context.getApplicationContext().getSharedPreferences("ind_" + pind_id2, Context.MODE_PRIVATE)
					.getBoolean("pDate", false);
			bText1 = context.getApplicationContext().getSharedPreferences("ind_" + pind_id1, Context.MODE_PRIVATE)
					.getBoolean("pText", false);
			bText2 = context.getApplicationContext().getSharedPreferences("ind_" + pind_id2, Context.MODE_PRIVATE)
					.getBoolean("pText", false);
			view = new RemoteViews(context.getPackageName(), R.layout.widget_layout1x1_label);

			// The loop scans the whole list without breaking because both ids must be found. If
			// both keys name the same indicator, both rows get its value.
			for (int i = 0; i < app.indicators.size(); i++) {
				if (app.indicators.get(i).id == pind_id1) {
					if (pind_id1 >= 0) {
						if (!(bDate1 || bText1))
							view.setTextViewText(R.id.textView12, usdFormat.format(app.indicators.get(i).openingBalance));
						else if (bDate1)
							view.setTextViewText(R.id.textView12,
									FileUtils.formatDateValue(app.indicators.get(i).openingBalance));
						else if (bText1)
							view.setTextViewText(R.id.textView12, app.indicators.get(i).label);
					} else
						view.setTextViewText(R.id.textView12, app.formatIndicator(i, 0));
				}
				if (app.indicators.get(i).id == pind_id2) {
					if (pind_id2 >= 0) {
						if (!(bDate2 || bText2))
							view.setTextViewText(R.id.textView13, usdFormat.format(app.indicators.get(i).openingBalance));
						else if (bDate2)
							view.setTextViewText(R.id.textView13,
									FileUtils.formatDateValue(app.indicators.get(i).openingBalance));
						else if (bText2)
							view.setTextViewText(R.id.textView13, app.indicators.get(i).label);
					} else
						view.setTextViewText(R.id.textView13, app.formatIndicator(i, 0));
				}
			}

			if (settings.getBoolean("pbackground", false))
				view.setInt(R.id.wbg, "setBackgroundColor", settings.getInt("pbackgroundColor", Color.WHITE));
			else
				view.setInt(R.id.wbg, "setBackgroundColor", Color.TRANSPARENT);

			view.setTextColor(R.id.textView12, settings.getInt("pColor0", Color.WHITE));
			view.setFloat(R.id.textView12, "setTextSize", settings.getInt("pfontValue", 14));
			String lbl1 = settings.getString("pLabel0", "");
			view.setTextViewText(R.id.textView14, lbl1);
			view.setTextColor(R.id.textView14, settings.getInt("pColor0", Color.WHITE));
			view.setFloat(R.id.textView14, "setTextSize", settings.getInt("pfontLabel", 10));

			view.setTextColor(R.id.textView13, settings.getInt("pColor1", Color.WHITE));
			view.setFloat(R.id.textView13, "setTextSize", settings.getInt("pfontValue", 14));
			view.setTextViewText(R.id.textView15, settings.getString("pLabel1", ""));
			view.setTextColor(R.id.textView15, settings.getInt("pColor1", Color.WHITE));
			view.setFloat(R.id.textView15, "setTextSize", settings.getInt("pfontLabel", 10));

			view.setInt(R.id.labelLayout1, "setGravity",
					Gravity.CENTER_VERTICAL | Integer.valueOf(settings.getString("pAlignLabel", "3")));
			view.setInt(R.id.linearLayout3, "setGravity",
					Gravity.CENTER_VERTICAL | Integer.valueOf(settings.getString("pAlignLabel", "3")));
			view.setInt(R.id.valueLayout1, "setGravity",
					Gravity.CENTER_VERTICAL | Integer.valueOf(settings.getString("pAlignValue", "3")));
			view.setInt(R.id.linearLayout1_0, "setGravity",
					Gravity.CENTER_VERTICAL | Integer.valueOf(settings.getString("pAlignValue", "3")));

			PendingIntent pendingIntent;
			// Any pAction_click other than 0 (including 2) becomes a query broadcast here.
			if (Integer.parseInt(settings.getString("pAction_click", "0")) == 0) {
				final Intent mIntent = new Intent(context, StatActivity.class);
				mIntent.putExtra("WidgetId", appWidgetId);
				pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), appWidgetId, mIntent, 0);
			} else {
				// Distinct query ids send both slot/query pairs in one multi-query broadcast.
				// Equal ids send a single "job" using only the first indicator's slot.
				if (q_id1 != q_id2) {
					final Intent mIntent = new Intent("com.welrifen.ussd.QUERY_DATA_MULTI");
					mIntent.putExtra("bManual", true);
					mIntent.putExtra("aSlot", new int[] { slot1, slot2 });
					mIntent.putExtra("aq_id", new int[] { q_id1, q_id2 });
					pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), -appWidgetId, mIntent,
							PendingIntent.FLAG_UPDATE_CURRENT);
				} else {
					final Intent mIntent = new Intent("com.welrifen.ussd.QUERY_DATA");
					mIntent.putExtra("job", new int[] { slot1, q_id1, 1 });
					mIntent.putExtra("bManual", true);
					pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), -appWidgetId, mIntent,
							PendingIntent.FLAG_UPDATE_CURRENT);
				}
			}
			if (Integer.parseInt(settings.getString("pAction_click", "0")) != 3)
				view.setOnClickPendingIntent(R.id.wbg, pendingIntent);

			final Intent settIntent = new Intent(context, PrefWidget.class);
			settIntent.putExtra("WidgetId", appWidgetId);
			PendingIntent pendingIntent1 = PendingIntent.getActivity(context.getApplicationContext(), appWidgetId,
					settIntent, 0);
			view.setOnClickPendingIntent(R.id.textView14, pendingIntent1);
			// As in type 1, an empty first label makes its whole row open the widget settings.
			if (lbl1.equals(""))
				view.setOnClickPendingIntent(R.id.labelLayout1, pendingIntent1);
		} else if (widgetType == 3) {
			// Type 3 shows up to three rows of label and value, with optional icons, line
			// decorations, a skin and transparency.
			int pind_id1, pind_id2, pind_id3, slot1, slot2, slot3, q_id1, q_id2, q_id3;
			boolean bDate1, bDate2, bDate3, bText1, bText2, bText3;
			view = new RemoteViews(context.getPackageName(), R.layout.widget_layout3);

			// indicators

			pind_id1 = Integer.valueOf(settings.getString("pind_id1", "0"));
			slot1 = app.getSimSlot(pind_id1);
			q_id1 = app.getQueryIdForIndicator(pind_id1);
			pind_id2 = Integer.valueOf(settings.getString("pind_id2", "0"));
			slot2 = app.getSimSlot(pind_id2);
			q_id2 = app.getQueryIdForIndicator(pind_id2);
			pind_id3 = Integer.valueOf(settings.getString("pind_id3", "0"));
			slot3 = app.getSimSlot(pind_id3);
			q_id3 = app.getQueryIdForIndicator(pind_id3);

			int v = settings.getBoolean("pShowLines", true) ? View.VISIBLE : View.GONE;
			view.setInt(R.id.comet1, "setVisibility", v);
			view.setInt(R.id.comet2, "setVisibility", v);
			view.setInt(R.id.comet3, "setVisibility", v);
			view.setInt(R.id.comet4, "setVisibility", v);
			// hide the third row when no third indicator is set
			if (!((pind_id3 > 0) || (pind_id3 <= -100))) {
				// With the default "0", or any id from -99 to 0, the third row and the
				// comet2/comet4 lines are hidden. An id of 1 or more, or -100 and below, keeps the
				// row.
				view.setInt(R.id.labelRow3, "setVisibility", View.GONE);
				view.setInt(R.id.linearLayout3_0, "setVisibility", View.GONE);

				view.setInt(R.id.comet2, "setVisibility", View.GONE);
				view.setInt(R.id.comet4, "setVisibility", View.GONE);

			}

			bDate1 = context.getApplicationContext().getSharedPreferences("ind_" + pind_id1, Context.MODE_PRIVATE)
					.getBoolean("pDate", false);
			bDate2 = context.getApplicationContext().getSharedPreferences("ind_" + pind_id2, Context.MODE_PRIVATE)
					.getBoolean("pDate", false);
			bDate3 = context.getApplicationContext().getSharedPreferences("ind_" + pind_id3, Context.MODE_PRIVATE)
					.getBoolean("pDate", false);
			bText1 = context.getApplicationContext().getSharedPreferences("ind_" + pind_id1, Context.MODE_PRIVATE)
					.getBoolean("pText", false);
			bText2 = context.getApplicationContext().getSharedPreferences("ind_" + pind_id2, Context.MODE_PRIVATE)
					.getBoolean("pText", false);
			bText3 = context.getApplicationContext().getSharedPreferences("ind_" + pind_id3, Context.MODE_PRIVATE)
					.getBoolean("pText", false);

			// Same transparency conversion as type 0: pAlpha 20 gives 20*255/100 = 51, so the
			// opacity is 204.
			float alpha = settings.getInt("pAlpha", 0) * 255 / 100;
			view.setInt(R.id.widgetLayout, "setAlpha", 255 - Math.round(alpha));
			view.setTextViewText(R.id.label0, settings.getString("pLabel0", ""));
			view.setTextColor(R.id.label0, settings.getInt("pColor1", Color.WHITE));
			view.setTextColor(R.id.label4, settings.getInt("pColor1", Color.WHITE));
			view.setFloat(R.id.label0, "setTextSize", settings.getInt("pfont1", 10));
			view.setFloat(R.id.label4, "setTextSize", settings.getInt("pfont1", 10));
			view.setTextViewText(R.id.label2, settings.getString("pLabel1", ""));
			view.setTextColor(R.id.label2, settings.getInt("pColor2", Color.WHITE));
			view.setTextColor(R.id.label5, settings.getInt("pColor2", Color.WHITE));
			view.setFloat(R.id.label2, "setTextSize", settings.getInt("pfont2", 10));
			view.setFloat(R.id.label5, "setTextSize", settings.getInt("pfont2", 10));
			view.setTextViewText(R.id.label3, settings.getString("pLabel2", ""));
			view.setTextColor(R.id.label3, settings.getInt("pColor3", Color.WHITE));
			view.setTextColor(R.id.label6, settings.getInt("pColor3", Color.WHITE));
			view.setFloat(R.id.label3, "setTextSize", settings.getInt("pfont3", 10));
			view.setFloat(R.id.label6, "setTextSize", settings.getInt("pfont3", 10));
			// The label alignment key is not used in this type; the three value rows share
			// pAlignValue.
			int v1 = Integer.valueOf(settings.getString("pAlignValue", "3"));
			view.setInt(R.id.value1Layout, "setGravity", Gravity.CENTER_VERTICAL | v1);
			view.setInt(R.id.linearLayout2_0, "setGravity", Gravity.CENTER_VERTICAL | v1);
			view.setInt(R.id.linearLayout3_0, "setGravity", Gravity.CENTER_VERTICAL | v1);

			// Each of the three rows has its own show flag and Logo id. Unlike type 0, icons are
			// hidden unless their flag is set.
			v = settings.getBoolean("pShowIcon1", false) ? View.VISIBLE : View.GONE;
			if (v == View.VISIBLE) {
				int id = settings.getInt("pIcon1", -1);
				view.setInt(R.id.icon1, "setVisibility", View.VISIBLE);
				if (id != -1 && app.dataDb != null) {
					Cursor cLogo = app.dataDb.rawQuery("select * from Logo where _id=" + id, null);
					if (cLogo != null && cLogo.moveToFirst()) {
						byte[] image = cLogo.getBlob(cLogo.getColumnIndex("Image"));
						Bitmap logo = BitmapFactory.decodeByteArray(image, 0, image.length);
						view.setImageViewBitmap(R.id.icon1, logo);
					}
					if (cLogo != null)
						cLogo.close();
				} else
					view.setImageViewResource(R.id.icon1, R.drawable.amobee);
			} else
				view.setInt(R.id.icon1, "setVisibility", View.GONE);

			v = settings.getBoolean("pShowIcon2", false) ? View.VISIBLE : View.GONE;
			if (v == View.VISIBLE) {
				int id = settings.getInt("pIcon2", -1);
				view.setInt(R.id.imageView2, "setVisibility", View.VISIBLE);
				if (id != -1 && app.dataDb != null) {
					Cursor cLogo = app.dataDb.rawQuery("select * from Logo where _id=" + id, null);
					if (cLogo != null && cLogo.moveToFirst()) {
						byte[] image = cLogo.getBlob(cLogo.getColumnIndex("Image"));
						Bitmap logo = BitmapFactory.decodeByteArray(image, 0, image.length);
						view.setImageViewBitmap(R.id.imageView2, logo);
					}
					if (cLogo != null)
						cLogo.close();
				} else
					view.setImageViewResource(R.id.imageView2, R.drawable.amobee);
			} else
				view.setInt(R.id.imageView2, "setVisibility", View.GONE);

			v = settings.getBoolean("pShowIcon3", false) ? View.VISIBLE : View.GONE;
			if (v == View.VISIBLE) {
				int id = settings.getInt("pIcon3", -1);
				view.setInt(R.id.imageView3, "setVisibility", View.VISIBLE);
				if (id != -1 && app.dataDb != null) {
					Cursor cLogo = app.dataDb.rawQuery("select * from Logo where _id=" + id, null);
					if (cLogo != null && cLogo.moveToFirst()) {
						byte[] image = cLogo.getBlob(cLogo.getColumnIndex("Image"));
						Bitmap logo = BitmapFactory.decodeByteArray(image, 0, image.length);
						view.setImageViewBitmap(R.id.imageView3, logo);
					}
					if (cLogo != null)
						cLogo.close();
				} else
					view.setImageViewResource(R.id.imageView3, R.drawable.amobee);
			} else
				view.setInt(R.id.imageView3, "setVisibility", View.GONE);

			// The shared formatter is reconfigured inside each row's branch before formatting, so
			// the pShowFrac1..3 settings apply per row and do not leak from one row to the next.
			for (int i = 0; i < app.indicators.size(); i++) {
				if (app.indicators.get(i).id == pind_id1) {
					if (pind_id1 >= 0) {
						if (settings.getBoolean("pShowFrac1", true)) {
							usdFormat.setMinimumFractionDigits(2);
							usdFormat.setMaximumFractionDigits(2);
						} else {
							usdFormat.setMinimumFractionDigits(0);
							usdFormat.setMaximumFractionDigits(0);
						}
						if (!(bDate1 || bText1))
							view.setTextViewText(R.id.label4, usdFormat.format(app.indicators.get(i).openingBalance)
									+ " " + settings.getString("pMoney1", ""));
						else if (bDate1)
							view.setTextViewText(R.id.label4,
									FileUtils.formatDateValue(app.indicators.get(i).openingBalance));
						else if (bText1)
							view.setTextViewText(R.id.label4, app.indicators.get(i).label);
					} else
						view.setTextViewText(R.id.label4, app.formatIndicator(i, 0));
				}
				if (app.indicators.get(i).id == pind_id2) {
					if (pind_id2 >= 0) {
						if (settings.getBoolean("pShowFrac2", true)) {
							usdFormat.setMinimumFractionDigits(2);
							usdFormat.setMaximumFractionDigits(2);
						} else {
							usdFormat.setMinimumFractionDigits(0);
							usdFormat.setMaximumFractionDigits(0);
						}
						if (!(bDate2 || bText2))
							view.setTextViewText(R.id.label5, usdFormat.format(app.indicators.get(i).openingBalance)
									+ " " + settings.getString("pMoney2", ""));
						else if (bDate2)
							view.setTextViewText(R.id.label5,
									FileUtils.formatDateValue(app.indicators.get(i).openingBalance));
						else if (bText2)
							view.setTextViewText(R.id.label5, app.indicators.get(i).label);
					} else
						view.setTextViewText(R.id.label5, app.formatIndicator(i, 0));
				}

				if (app.indicators.get(i).id == pind_id3) {
					if (pind_id3 >= 0) {
						if (settings.getBoolean("pShowFrac3", true)) {
							usdFormat.setMinimumFractionDigits(2);
							usdFormat.setMaximumFractionDigits(2);
						} else {
							usdFormat.setMinimumFractionDigits(0);
							usdFormat.setMaximumFractionDigits(0);
						}
						// The third row uses the pMoney3 suffix; a negative pind_id3 takes the
						// app.formatIndicator path.
						if (!(bDate3 || bText3))
							view.setTextViewText(R.id.label6, usdFormat.format(app.indicators.get(i).openingBalance)
									+ " " + settings.getString("pMoney3", ""));
						else if (bDate3)
							view.setTextViewText(R.id.label6,
									FileUtils.formatDateValue(app.indicators.get(i).openingBalance));
						else if (bText3)
							view.setTextViewText(R.id.label6, app.indicators.get(i).label);
					} else
						view.setTextViewText(R.id.label6, app.formatIndicator(i, 0));
				}
			}

			PendingIntent pendingIntent;
			// Value 2 opens the journal for the slot chosen by UnLoadActivity.consensusValue from
			// the three slots. Value 0 opens StatActivity. Other values send a multi-query
			// broadcast.
			if (Integer.parseInt(settings.getString("pAction_click", "0")) == 2) {
				final Intent mIntent = UnLoadActivity
						.buildJournalIntent(UnLoadActivity.consensusValue(slot1, slot2, slot3));
				mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), appWidgetId, mIntent,
						PendingIntent.FLAG_CANCEL_CURRENT);
			} else if (Integer.parseInt(settings.getString("pAction_click", "0")) == 0) {
				final Intent mIntent = new Intent(context, StatActivity.class);
				mIntent.putExtra("WidgetId", appWidgetId);
				pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), appWidgetId, mIntent, 0);
			} else {
				final Intent mIntent = new Intent("com.welrifen.ussd.QUERY_DATA_MULTI");
				mIntent.putExtra("bManual", true);
				// Duplicate query ids are dropped and their positions stay at -1. For example,
				// query ids 7, 7, 9 give aQId {7, -1, 9}, and 7, 9, 9 give {7, 9, -1}.
				int[] aSlot = new int[] { slot1, -1, -1 };
				int[] aQId = new int[] { q_id1, -1, -1 };
				if (q_id2 != q_id1) {
					aSlot[1] = slot2;
					aQId[1] = q_id2;
				}
				if (q_id3 != q_id1 && q_id3 != q_id2) {
					aSlot[2] = slot3;
					aQId[2] = q_id3;
				}
				mIntent.putExtra("aSlot", aSlot);
				mIntent.putExtra("aq_id", aQId);
				pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), -appWidgetId, mIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
			}

			final Intent settIntent = new Intent(context, PrefWidget.class);
			settIntent.putExtra("WidgetId", appWidgetId);
			PendingIntent pendingIntent1 = PendingIntent.getActivity(context.getApplicationContext(), appWidgetId,
					settIntent, 0);
			// The settings screen opens from the first icon when it is shown, and otherwise from
			// the first value row.
			if (!settings.getBoolean("pShowIcon1", false))
				view.setOnClickPendingIntent(R.id.value1Layout, pendingIntent1);
			else
				view.setOnClickPendingIntent(R.id.icon1, pendingIntent1);
			// Value 3 leaves widgetLayout without a click handler; the settings target above is
			// attached in every case.
			if (Integer.parseInt(settings.getString("pAction_click", "0")) != 3)
				view.setOnClickPendingIntent(R.id.widgetLayout, pendingIntent);

			// skin
			if (skinId != -1) {
				Bitmap skinBitmap = SkinDialog.getSkinBitmap(skinId);
				if (skinBitmap != null)
					view.setImageViewBitmap(R.id.widgetLayout, skinBitmap);
			}
		}
		// Returns null when WidgetType is outside 0..3; callers pass the result straight to
		// updateAppWidget.
		return view;
	}

}
