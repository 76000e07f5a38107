/*
 * Shows one row per indicator, with balances, deltas and statistics taken from app.indicators. The
 * rows cover either every indicator in tbIndicator, the ids configured for a widget, or a single
 * requested indicator. onResume works out the ids from extras or per-widget preferences, then
 * calls populateIndicators, which inflates ind_row for each id and then recolours the text.
 * onCreate checks permissions first. It may forward a query id from the intent data as a broadcast
 * and finish, then registers two receivers that onDestroy unregisters, and wires up the menu
 * buttons. selectedIndId, set in onResume, is what the upload menu item passes on.
 */
package com.welrifen.ussddualwidgetpro;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrifen.ussdservice.USSDDumbExtendedNetworkService;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class StatActivity extends BaseActivity {
	private LinearLayout container;
	private LayoutInflater inflater;
	/**
	 * Stays 0 when the activity is not opened from a widget.
	 */
	private int widgetId = 0;
	/**
	 * Passed to UnLoadActivity; -1 when no indicator stands out.
	 */
	private int selectedIndId = -1;
	/**
	 * Comes from the ind_id extra. A value above 0 limits the list to that indicator.
	 */
	private int requestedIndId = -1;
	/**
	 * A single -1 entry means every indicator in tbIndicator.
	 */
	int[] indicatorIds;	
	
	SharedPreferences prefs;
	
	/**
	 * Both receivers are registered only on the path where permissions are granted. The try in
	 * onDestroy absorbs the exception unregisterReceiver throws when they were never registered.
	 */
	private BroadcastReceiver finishReceiver = new StatFinishReceiver(this);
	private BroadcastReceiver updateReceiver = new StatShowReceiver(this);
	
	/**
	 * Walks the view tree recursively and does nothing when the font colour is white. The
	 * statistic labels are excluded, and txtIndDiffer is recoloured only while it is white (zero
	 * delta), so green and red deltas keep their colour.
	 */
	private void applyTextColor(View view) {
		if (app.fontColor!=Color.WHITE) {
			try {
				if (view instanceof ViewGroup) {
					ViewGroup vg = (ViewGroup)view;
					for (int i = 0; i < vg.getChildCount(); i++) {
						applyTextColor(vg.getChildAt(i));
					} 
				} 
				else if (view instanceof TextView) {		
					if ((view.getId()!=R.id.txtIndMinLabel)&&
						(view.getId()!=R.id.txtIndIncomeLabel)&&
						(view.getId()!=R.id.txtIndMaxLabel)&&	
						(view.getId()!=R.id.txtIndAverVal)&&	
						(view.getId()!=R.id.txtIndAverLabel)&&		
						(view.getId()!=R.id.txtIndIncomeVal)&&
						((view.getId()!=R.id.txtIndDiffer)||(((TextView)view).getCurrentTextColor()==Color.WHITE))	
						) {
						((TextView)view).setTextColor(app.fontColor);
					}			
				} 
			} catch (Exception ex) {
				ex.printStackTrace();
			}	
		}
	}
	
	void populateIndicators(int[] indicatorIds) {
		NumberFormat nf = NumberFormat.getNumberInstance();
		// Always two decimals in the default locale, e.g. 12.5 becomes "12.50".
		nf.setMinimumFractionDigits (2) ;
		nf.setMaximumFractionDigits (2) ;
		container.removeAllViews();
		// All-indicators mode goes in tbIndicator order by N, and rows with pHide set are never
		// inflated.
		if (indicatorIds[0]==-1) {
			Cursor cInd = app.dataDb.rawQuery("select ind_id, Name from tbIndicator order by N", null);
			if ((cInd!=null)&&(cInd.moveToFirst())) {
				do {
					int i=cInd.getInt(0);
					// Per-indicator preferences live in a file named "ind_" plus the id: pHide,
					// pDate and pText.
					SharedPreferences wPrefs=getApplicationContext().getSharedPreferences ("ind_" +String.valueOf(i), Context.MODE_PRIVATE); 	

					if (!wPrefs.getBoolean("pHide", false)) {		
						boolean bDate = wPrefs.getBoolean("pDate",false);
						boolean bText = wPrefs.getBoolean("pText",false);
						
						View row = inflater.inflate(R.layout.ind_row, container,false);

						TextView txtDate = (TextView) row.findViewById(R.id.txtIndDate);
						((TextView) row.findViewById(R.id.txtIndName)).setText(cInd.getString(1));
						// Linear scan for the matching entry in app.indicators, stopping at the
						// first match. If none matches, the row shows only the name.
						for (int ii=0;ii<app.indicators.size();ii++) {
							if (app.indicators.get(ii).id==i) {	
								// Date and text indicators show only the start time. Numeric ones
								// add the closing balance in brackets.
								if (bDate || bText){
									txtDate.setText(new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(app.indicators.get(ii).startTime));									
								}
								else {
									txtDate.setText((new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(app.indicators.get(ii).startTime))
											+" ("+nf.format(app.indicators.get(ii).closingBalance)+")");
								}

								TextView txtDiffer = (TextView) row.findViewById(R.id.txtIndDiffer);
								// For date or text indicators the value is shown as a date or
								// label, and the detail panel and delta are hidden.
								if (bDate || bText){
									if (bDate) {
										((TextView) row.findViewById(R.id.txtIndVal)).setText(FileUtils.formatDateValue(app.indicators.get(ii).openingBalance));
									}
									else if (bText) {
										((TextView) row.findViewById(R.id.txtIndVal)).setText(app.indicators.get(ii).label);	
									}								
									LinearLayout l = (LinearLayout) row.findViewById(R.id.rowDetailsPanel);
									l.setVisibility(View.GONE);
									txtDiffer.setVisibility(View.GONE);
								}
								else {									
									((TextView) row.findViewById(R.id.txtIndVal)).setText(nf.format(app.indicators.get(ii).openingBalance));
									Double txtVal = app.indicators.get(ii).balanceDelta;
									txtDiffer.setText("("+nf.format(txtVal)+")");
									// The sign picks the colour: -3.5 shows "(-3.50)" in red,
									// positive values show green, and zero shows white.
									if (txtVal>0)
										txtDiffer.setTextColor(Color.GREEN);
									else if (txtVal<0)
										txtDiffer.setTextColor(Color.RED);
									else if (txtVal==0)
										txtDiffer.setTextColor(Color.WHITE);
									((TextView) row.findViewById(R.id.txtIndMinLabel)).setText(nf.format(app.indicators.get(ii).minBalance));
									((TextView) row.findViewById(R.id.txtIndIncomeLabel)).setText(nf.format(app.indicators.get(ii).totalSpent));
									((TextView) row.findViewById(R.id.txtIndMaxLabel)).setText(nf.format(app.indicators.get(ii).maxBalance));
									((TextView) row.findViewById(R.id.txtIndAverVal)).setText(nf.format(app.indicators.get(ii).totalReceived));
									((TextView) row.findViewById(R.id.txtIndAverLabel)).setText(nf.format(app.indicators.get(ii).averageBalance));
									((TextView) row.findViewById(R.id.txtIndIncomeVal)).setText(nf.format(app.indicators.get(ii).totalCharged));									
								}
								ImageButton btn = (ImageButton) row.findViewById(R.id.btnIndUpd);
								int queryId = app.getQueryIdForIndicator(i);
								int queryType = app.getQueryType(queryId);
								// Queries of type 2 get the update button disabled, but the
								// listener is still attached.
								if (queryType==2) btn.setEnabled(false);
								btn.setOnClickListener(new StatManualQueryListener(this,i, txtDate));									

								break;
							}							
						}
						
						// Row click and long-click listeners exist only when the journal is
						// enabled.
						if (app.showJournal) {
							row.setOnClickListener(new StatShowClickListener(this,i));	
							row.setOnLongClickListener(new StatMenuLongClickListener(this));
						}
						
						container.addView(row);
					}
				}
				while (cInd.moveToNext());

			}
			else {
				// An empty or unreadable indicator table sends the user to PrefAct and closes this
				// screen.
				Intent intent = new Intent(StatActivity.this, PrefAct.class);
				intent.putExtra("WidgetId", widgetId);
				startActivity(intent);
				finish();		 	
			}
			if (cInd != null) cInd.close();	
		}
		else {
			for (int i : indicatorIds) {
				// Non-positive ids are skipped, which covers the unused slots read as "0" from
				// widget preferences.
				if (i>0) {
					SharedPreferences wPrefs=getApplicationContext().getSharedPreferences ("ind_" +String.valueOf(i), Context.MODE_PRIVATE);
					boolean bDate = wPrefs.getBoolean("pDate",false);
					boolean bText = wPrefs.getBoolean("pText",false);					
					
					View row = inflater.inflate(R.layout.ind_row, container,false);
					TextView txtDate = (TextView) row.findViewById(R.id.txtIndDate);	
					((TextView) row.findViewById(R.id.txtIndName)).setText(app.getIndicatorName(i));
					for (int ii=0;ii<app.indicators.size();ii++) {
						if (app.indicators.get(ii).id==i) {
							TextView txtDiffer = (TextView) row.findViewById(R.id.txtIndDiffer);	
							if (bDate || bText) {
								txtDate.setText(new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(app.indicators.get(ii).startTime));																																	
							}
							else {
								txtDate.setText((new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(app.indicators.get(ii).startTime))
										+" ("+nf.format(app.indicators.get(ii).closingBalance)+")");	
							}		
							if (bDate ||bText){
								if (bDate) {
									((TextView) row.findViewById(R.id.txtIndVal)).setText(FileUtils.formatDateValue(app.indicators.get(ii).openingBalance));
								}
								else if (bText) {
									((TextView) row.findViewById(R.id.txtIndVal)).setText(app.indicators.get(ii).label);	
								}
								LinearLayout l = (LinearLayout) row.findViewById(R.id.rowDetailsPanel);
								l.setVisibility(View.GONE);
								txtDiffer.setVisibility(View.GONE);
							}
							else {																							
								((TextView) row.findViewById(R.id.txtIndVal)).setText(nf.format(app.indicators.get(ii).openingBalance));
								Double txtVal = app.indicators.get(ii).balanceDelta;
								txtDiffer.setText("("+nf.format(txtVal)+")");
								if (txtVal>0)
									txtDiffer.setTextColor(Color.GREEN);
								else if (txtVal<0)
									txtDiffer.setTextColor(Color.RED);
								else if (txtVal==0)
									txtDiffer.setTextColor(Color.WHITE);								
								((TextView) row.findViewById(R.id.txtIndMinLabel)).setText(nf.format(app.indicators.get(ii).minBalance));
								((TextView) row.findViewById(R.id.txtIndIncomeLabel)).setText(nf.format(app.indicators.get(ii).totalSpent));
								((TextView) row.findViewById(R.id.txtIndMaxLabel)).setText(nf.format(app.indicators.get(ii).maxBalance));
								((TextView) row.findViewById(R.id.txtIndAverVal)).setText(nf.format(app.indicators.get(ii).totalReceived));
								((TextView) row.findViewById(R.id.txtIndAverLabel)).setText(nf.format(app.indicators.get(ii).averageBalance));
								((TextView) row.findViewById(R.id.txtIndIncomeVal)).setText(nf.format(app.indicators.get(ii).totalCharged));								
							}							
							((ImageButton) row.findViewById(R.id.btnIndUpd)).setOnClickListener(new StatQueryClickListener(this,i, txtDate));									
							break;
						}
					}
					
					if (app.showJournal) {
						row.setOnClickListener(new StatItemClickListener(this,i));
						row.setOnLongClickListener(new StatLongClickListener(this));
					}	
					
					// In this mode hidden indicators are still built but not added to the
					// container.
					if (!wPrefs.getBoolean("pHide", false)) {
						container.addView(row);	
					}
				}
			}			
		}

		// Applied after all rows are added, so every inflated TextView is reached.
		applyTextColor(container);	
	}

	@SuppressWarnings("deprecation")
	private boolean handleQueryIntent() {
		boolean result=false;
		String action = getIntent().getDataString();
		if ((app.inputQuery) && (action!=null) && (!action.equals(""))) {
			result=true;
			Intent aService = new Intent("com.welrifen.ussd.QUERY_DATA");
			int queryId=-1;
			try {
				queryId = Integer.parseInt(action);
			} catch (Exception ex) {			
			}
			app.log(app.debugLog,"UDWQ_:"+String.valueOf(queryId));
			if (queryId!=-1) {
				int simNo = app.getSimSlotForQuery(queryId);
				aService.putExtra("job", new int[] {simNo,queryId,1});
				aService.putExtra("bManual", true);
				new Thread(new DelayedBroadcastRunnable(this,aService)).start();					
			}		
		}
		return result;
	}
	
	/**
	 * The range runs from the date1 preference to the end of today. If a date fails to parse, the
	 * values already set stay, and both are 0 when date1 fails.
	 */
	final void onIndicatorClick(int indId) {
		long dFrom=0;
		long dTo=0;
		SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy");

		Calendar c = Calendar.getInstance();

		int y = c.get(Calendar.YEAR);
		int m = c.get(Calendar.MONTH);
		int d = c.get(Calendar.DAY_OF_MONTH);

		// Calendar months are 0-based, hence m+1, giving today as dd.MM.yyyy.
		String strDateNow = UnLoadActivity.format2(d)+"."+UnLoadActivity.format2(m+1)+"."+y;

		String strDate1 = prefs.getString("date1", strDateNow);
		try {
			dFrom = f.parse(strDate1).getTime();
			// Adding 86400000-1 ms moves midnight to 23:59:59.999 of the same day.
			dTo = f.parse(strDateNow).getTime()+86400000-1;
		} catch (Exception ex) {
		}									

		Intent intent = new Intent(StatActivity.this,LogGroupView.class);
		intent.putExtra("ind_id", indId);
		intent.putExtra("date_begin", dFrom);
		intent.putExtra("date_end", dTo);
		startActivity(intent);		
	}
	
	@Override
	protected void onCreate(Bundle bundle) {
		// The locale is set before super.onCreate so the layout inflates in the chosen language.
		if (!app.language.equals("") && (!app.language.equals(Locale.getDefault().toString()))) {
			app.setLocale(getApplicationContext(), app.language);
		}			
		super.onCreate(bundle);		
		ArrayList<String>missingPermissions = ActPerm.getMissingPermissions(getApplicationContext());
		// With permissions missing none of the setup below runs, so prefs and container stay null.
		if (missingPermissions.size()>0) {
			Intent intentActPerm = new Intent(this, ActPerm.class);
			startActivity(intentActPerm);
			finish();
		}
		else {
			prefs = PreferenceManager.getDefaultSharedPreferences(app.getInstance());
			// When muting is on, the SDK is 26 or higher and dualSimType is 8, the user is asked
			// for notification policy access; cancelling goes to UnmuteListener.
			if (app.mute && Build.VERSION.SDK_INT>=26 && app.dualSimType==8 ) {
				if (!app.notificationManager.isNotificationPolicyAccessGranted()) {
					new AlertDialog.Builder(StatActivity.this)
					.setTitle(getString(R.string.app_name))
					.setMessage(getString(R.string.uddw_65))
					.setPositiveButton(android.R.string.ok, new NotificationPolicyListener(this))
					.setNegativeButton(android.R.string.cancel, new UnmuteListener(this))
					.create().show();
				}
			}	
			// finish() does not return early, so the rest of onCreate still runs.
			if (handleQueryIntent()) finish();
			widgetId = getIntent().getIntExtra("WidgetId", 0);
			requestedIndId = getIntent().getIntExtra("ind_id", -1);
				
			if (app.rateDue) {
				startActivity(new Intent(this, LicenseDialog.class));
				finish();	
			}
			else {		
				try {
					// Lists installed USSD apps only on SDK 17 or lower, excluding 4.2.2 releases,
					// and only when no USSD binding or reader is active. Any exception is ignored.
					if ((app.dualSimType!=5)&&(!USSDDumbExtendedNetworkService.ussdBind)&&(!app.ussdReader)
							&& (Build.VERSION.SDK_INT<=17) && ((Build.VERSION.SDK_INT!=17) || (!Build.VERSION.RELEASE.startsWith("4.2.2")))) {			
						if (app.hasUssdQuery) {
							new AlertDialog.Builder(StatActivity.this)
							.setTitle(getString(R.string.app_name))
							.setMessage(getString(R.string.uddw_18)+Utils.getInstalledUssdApps())
							.setPositiveButton(android.R.string.ok, null)
							.create().show();
						}
					}		
				} catch (Exception ex) {			
				}
			}
			setContentView(R.layout.st_activity);

			if (app.backgroundColor!=Color.BLACK) {
				LinearLayout l = (LinearLayout)findViewById(R.id.lineStat);
				l.setBackgroundColor(app.backgroundColor);
			}
			
			registerReceiver(updateReceiver, new IntentFilter("com.welrifen.ussd.UPDATE_DATA"));
			registerReceiver(finishReceiver, new IntentFilter("com.welrifen.ussddualwidgetpro.FinishStat"));
			
			ImageButton btn = (ImageButton)findViewById(R.id.btnOpenMenu);		
			// The menu button is shown only for themes 0 and 1.
			btn.setVisibility((app.theme==0||app.theme==1)?View.VISIBLE:View.GONE);
			btn.setOnClickListener(new OpenMenuClickListener(this));
			
			container = (LinearLayout) findViewById(R.id.lnlstPanel);
			inflater = getLayoutInflater();		
			container.setLongClickable(true);
			container.setOnLongClickListener(new OpenMenuLongClickListener(this));
	
			// The rating dialog is offered once it has not been shown or enabled and more than
			// 432000000 ms (five days) have passed since dateRate.
			if ((!app.rateShown) && (!app.rateEnabled) && ((System.currentTimeMillis()-app.dateRate)>432000000)) {	
				try {
					app.showRatingDialog(this);		
				} catch (Exception ex) {		
				}
			}
		}
	}	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Item ids 1 and 2 are matched in onOptionsItemSelected.
		menu.add(0, 1, 0, R.string.GMopMU).setIcon(R.drawable.ic_menu_upload);	
		menu.add(0, 2, 0, R.string.Settings).setIcon(R.drawable.ic_menu_preferences);
		return true;
	}
	
	@Override
	protected void onDestroy() {
		try {
			unregisterReceiver(updateReceiver);
			unregisterReceiver(finishReceiver);
		} catch (Exception ex) {			
		}			
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {		
		super.onNewIntent(intent);
		// Restarting with the new intent makes onCreate and onResume read its extras, because
		// getIntent would otherwise still return the old one.
		finish();
		startActivity(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {  
			case 1: {					
				Intent in = new Intent(StatActivity.this,UnLoadActivity.class);
				// May be -1 when no indicator was singled out in onResume.
				in.putExtra("ind_id", selectedIndId);
				startActivity(in); 
				break;
			}
			case 2: {
				Intent intent = new Intent(StatActivity.this, PrefAct.class);
				intent.putExtra("WidgetId", widgetId);
				startActivity(intent);		
				break;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Recomputed on every resume, so changes to widget preferences show after returning from
		// settings.
		selectedIndId = -1;
		if (requestedIndId>0) {
			indicatorIds = new int[] {requestedIndId};
			selectedIndId=requestedIndId;
		}
		else {
			indicatorIds = new int[] {-1};	
			int indicatorId = -1;	
			int indicatorId1 = 0;	
			int indicatorId2 = 0;	
			int indicatorId3 = 0;
			int indicatorId4 = 0;
			int indicatorId5 = 0;
			int indicatorId6 = 0;
			if (widgetId > 0) {
				SharedPreferences wPrefs=getApplicationContext().getSharedPreferences("wdg_"+widgetId, Context.MODE_PRIVATE);
				// Widget preferences store ids as strings. pind_id is the single indicator, used
				// when pind_id1 to pind_id3 are all 0 or below; otherwise all six slots are used.
				indicatorId=Integer.valueOf(wPrefs.getString("pind_id","-1"));	
				indicatorId1=Integer.valueOf(wPrefs.getString("pind_id1","0"));	
				indicatorId2=Integer.valueOf(wPrefs.getString("pind_id2","0"));
				indicatorId3=Integer.valueOf(wPrefs.getString("pind_id3","0"));
				indicatorId4=Integer.valueOf(wPrefs.getString("pind_id4","0"));
				indicatorId5=Integer.valueOf(wPrefs.getString("pind_id5","0"));
				indicatorId6=Integer.valueOf(wPrefs.getString("pind_id6","0"));
				if ((indicatorId1<=0) && (indicatorId2<=0) && (indicatorId3<=0)) {
					indicatorIds = new int[] {indicatorId};		
				}
				else {
					indicatorIds = new int[] {indicatorId1, indicatorId2, indicatorId3, indicatorId4, indicatorId5, indicatorId6};		
				}
			}
			else {
				if (getIntent().hasExtra("aInd")) {
					// Without a widget the caller may pass the ids directly in aInd.
					indicatorIds = getIntent().getIntArrayExtra("aInd");				
				}	
			}
			// The first positive of pind_id, pind_id1 and pind_id2 becomes the selection. In the
			// aInd path all three stay at their defaults, so it remains -1.
			if (indicatorId>0) selectedIndId=indicatorId;
			else if (indicatorId1>0) selectedIndId=indicatorId1;
			else if (indicatorId2>0) selectedIndId=indicatorId2;
		}	
		// A missing or empty aInd array falls back to showing all indicators.
		if ((indicatorIds==null)||(indicatorIds.length==0)) indicatorIds = new int[] {-1};		
		populateIndicators(indicatorIds);			
		super.onResume();
	}
}
