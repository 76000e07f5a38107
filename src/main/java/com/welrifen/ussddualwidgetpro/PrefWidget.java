/*
 * Holds the settings screen for one home-screen widget instance, whose values live in a per-widget
 * preference file named "wdg_" plus the widget id. onCreate reads the widget id and type from the
 * launching intent, maps the provider class to a size code, seeds default indicator ids, loads the
 * XML layout that fits provider and type, fills the list choices from tbIndicator and attaches
 * listeners. Edits reach the file through the preference framework or the icon, skin and import
 * results in onActivityResult. onSharedPreferenceChanged sets a flag, and onPause uses that flag
 * to refresh every widget of the same provider class.
 */
package com.welrifen.ussddualwidgetpro;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.welrifen.custompref.ColorPickerPreference;

public class PrefWidget extends PreferenceActivity
implements SharedPreferences.OnSharedPreferenceChangeListener,Preference.OnPreferenceChangeListener  {	
	private AppWidgetManager appWidgetManager;
	private int widgetId=-1;
	private int widgetType=-1;
	/**
	 * Size code derived from the provider class, columns times ten plus rows (4x1 gives 41). It
	 * stays -1 for a provider class onCreate does not list. The import query splits it back into
	 * "4x1" form.
	 */
	private int widgetCode=-1;
	AppWidgetProviderInfo providerInfo;
	SharedPreferences widgetPrefs;
	/**
	 * Request code that onActivityResult matches for an icon pick, next to skinRequestCode for a
	 * skin pick. Request code 1 is matched there as a literal for the import file pick.
	 */
	public static int iconRequestCode=5;
	public static int skinRequestCode=6;
	private Preference iconPref,iconPref1,iconPref2,iconPref3,iconPref4,iconPref5,iconPref6,skinPref;
	private ListPreference  indicatorPref,indicatorPref1,indicatorPref2,indicatorPref3,
	indicatorPref4,indicatorPref5,indicatorPref6;
	
	private ListPreference widgetTypePref;
	
	private EditTextPreference labelPref,moneyPref,labelPref0,labelPref1,labelPref2,labelPref3,
	labelPref4,labelPref5,moneyPref1,moneyPref2,moneyPref3,moneyPref4,moneyPref5,moneyPref6;
	
	private ListPreference widgetDataPref,widgetDataPref1,widgetDataPref2,widgetDataPref3,
	widgetDataPref4,widgetDataPref5,widgetDataPref6;
	private Preference restorePref;
	
	CheckBoxPreference backgroundCheckPref;
	ColorPickerPreference backgroundColorPref;

	/**
	 * Set by onSharedPreferenceChanged and never cleared here, so once any key changes, every
	 * later pause refreshes the widgets.
	 */
	private boolean prefsChanged=false;
	
	/**
	 * Refreshes all instances of this widget's provider class through that class's own static
	 * update method, using the application context. A provider class not matched here gets no
	 * refresh.
	 */
	final void updateWidgetProvider()
	{
		if(providerInfo.provider.getClassName().equals(USSDWidget4x1.class.getName()))
			USSDWidget4x1.refreshAll(getApplicationContext());
		else if(providerInfo.provider.getClassName().equals(USSDWidget3x1.class.getName()))
			USSDWidget3x1.updateAllWidgets(getApplicationContext());
		else if(providerInfo.provider.getClassName().equals(USSDWidget2x1.class.getName()))
			USSDWidget2x1.updateAll(getApplicationContext());
		else if (providerInfo.provider.getClassName().equals(USSDWidget1x1.class.getName()))
			USSDWidget1x1.updateAllWidgets(getApplicationContext());
		else if(providerInfo.provider.getClassName().equals(USSDWidget4x2.class.getName()))
			USSDWidget4x2.refreshAllWidgets(getApplicationContext());
	}
	/**
	 * Writes ten extra choices into entries and values starting at index i: five per SIM, for SIM1
	 * then SIM2. Values are built as "-" + SIM number + a two-digit code, so SIM1 gives "-111",
	 * "-112", "-121", "-122", "-130" and SIM2 gives "-211" through "-230". Callers must leave at
	 * least i+10 slots. Index i is a local copy, so the caller's counter does not move.
	 */
	private void fillIndicatorEntries(String[] entries,String[] values,int i)
	{
		for(int j=1;j<=2;j++)
		{
			entries[i]=getString(R.string.balance_ind) + "(SIM" + j+")";
			values[i]="-"+j+"11";
			i+=1;
			entries[i]=getString(R.string.last_recharge_ind)+ "(SIM" + j+")";
			values[i]="-"+j+"12";
			i+=1;
			entries[i]=getString(R.string.due_date_ind)+ "(SIM" + j+")";
			values[i]="-"+j+"21";
			i+=1;
			entries[i]=getString(R.string.phone_number_ind)+ "(SIM" + j+")";
			values[i]="-"+j+"22";
			i+=1;
			entries[i]=getString(R.string.unread_sms_ind)+ "(SIM" + j+")";
			values[i]="-"+j+"30";
			i+=1;
		}
	}
	/**
	 * Saves what a picker activity returned into the widget's preference file. Each commit also
	 * fires onSharedPreferenceChanged, because the listener stays registered from onCreate to
	 * onDestroy, so the widgets get refreshed on the next pause. Results that are not RESULT_OK
	 * are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode==iconRequestCode  && resultCode==RESULT_OK)
		{
			// Multi-indicator types keep one icon per slot. The "ind_num" extra (1 to 6) selects
			// the key suffix, for example 2 writes pIcon2 and pShowIcon2. Any other number writes
			// nothing.
			if(widgetType==2 || widgetType==3)
			{
				switch(data.getIntExtra("ind_num", -1))
				{
				case 1:
					SharedPreferences.Editor editor=widgetPrefs.edit();
					editor.putInt("pIcon1", data.getIntExtra("pIcon",-1));
					editor.putBoolean("pShowIcon1", data.getBooleanExtra("pShowIcon", true));
					editor.commit();
					break;
				case 2:
					editor=widgetPrefs.edit();
					editor.putInt("pIcon2", data.getIntExtra("pIcon",-1));
					editor.putBoolean("pShowIcon2", data.getBooleanExtra("pShowIcon", true));
					editor.commit();
					break;
				case 3:
					editor=widgetPrefs.edit();
					editor.putInt("pIcon3", data.getIntExtra("pIcon",-1));
					editor.putBoolean("pShowIcon3", data.getBooleanExtra("pShowIcon", true));
					editor.commit();
					break;
				case 4:
					editor=widgetPrefs.edit();
					editor.putInt("pIcon4", data.getIntExtra("pIcon",-1));
					editor.putBoolean("pShowIcon4", data.getBooleanExtra("pShowIcon", true));
					editor.commit();
					break;
				case 5:
					editor=widgetPrefs.edit();
					editor.putInt("pIcon5", data.getIntExtra("pIcon",-1));
					editor.putBoolean("pShowIcon5", data.getBooleanExtra("pShowIcon", true));
					editor.commit();
					break;
				case 6:
					editor=widgetPrefs.edit();
					editor.putInt("pIcon6", data.getIntExtra("pIcon",-1));
					editor.putBoolean("pShowIcon6", data.getBooleanExtra("pShowIcon", true));
					editor.commit();
					break;
				}
			}
			else
			{
				SharedPreferences.Editor editor=widgetPrefs.edit();
				// Single-icon types use the unsuffixed keys. A missing extra stores -1 for the
				// icon and true for show-icon.
				editor.putInt("pIcon", data.getIntExtra("pIcon",-1));
				editor.putBoolean("pShowIcon", data.getBooleanExtra("pShowIcon", true));
				
				editor.commit();
			}
		}
		else if(requestCode==skinRequestCode  && resultCode==RESULT_OK)
		{
			
			SharedPreferences.Editor editor=widgetPrefs.edit();
			editor.putInt("pSkin", data.getIntExtra("pSkin",-1));
			editor.commit();
		}
		else if(requestCode==1 && resultCode==RESULT_OK)
		{
			// The picked file is opened read-only and queried for stored widget names that begin
			// with this widget's size. With widgetCode 42 the pattern is "4x2%", so only
			// configurations from widgets of the same size are offered.
			SQLiteDatabase prefsDb= SQLiteDatabase.openDatabase(data.getStringExtra("RESULT_PATH"),null ,SQLiteDatabase.OPEN_READONLY);
			Cursor prefsCursor= prefsDb.rawQuery("select name,value from prefs where name like 'wdg_%' and key='wdg_name' and value like'" +widgetCode/10 +"x"+widgetCode%10+"%' order by value" , null) ;
			// Both arrays are sized from the cursor count, so an empty match produces a dialog
			// with no items.
			String[] entries=new String[prefsCursor.getCount()];
			final String[] values =new String[prefsCursor.getCount()];
			int i=0;
			while(prefsCursor.moveToNext())
			{
				entries[i]=prefsCursor.getString(1);
				values[i]=prefsCursor.getString(0);
				i+=1;
			}
			prefsCursor.close();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// The database stays open and is handed to the listener along with the pref-file names
			// in values. Entries show the stored wdg_name text, and values hold the matching name
			// column at the same index. Leaving the dialog without a choice closes the database.
			builder.setItems(entries, new ImportPrefsDialogListener(this,prefsDb,values));
			builder.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					prefsDb.close();
				}
			});
			builder.create().show();
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The theme is set before super.onCreate so that the preference views are built with it.
		// Values 4 and 5 take effect only on API 21 or later. Below that, and for any other value,
		// the default theme stays.
		if(app.theme==0)setTheme(android.R.style.Theme_Light);
		else if(app.theme==1)setTheme(android.R.style.Theme_Black);
		else if(app.theme==2) setTheme(android.R.style.Theme_Holo_Light);
		else if(app.theme==3) setTheme(android.R.style.Theme_Holo);
		else if(app.theme==4 && android.os.Build.VERSION.SDK_INT>=21) setTheme(android.R.style.Theme_Material_Light);
		else if(app.theme==5 && android.os.Build.VERSION.SDK_INT>=21) setTheme(android.R.style.Theme_Material);
		
		super.onCreate(savedInstanceState);
		app.log(app.debugLog, "Create PrefWidget");
		widgetId=getIntent().getIntExtra("WidgetId", -1);
		widgetType=getIntent().getIntExtra("WidgetType", -1);		
		appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
		providerInfo=appWidgetManager.getAppWidgetInfo(widgetId);
		String widgetClassName=providerInfo.provider.getClassName();
		if(widgetClassName.equals(USSDWidget1x1.class.getName()))
			widgetCode=11;
		else if(widgetClassName.equals(USSDWidget2x1.class.getName())) 
			widgetCode=21;
		else if(widgetClassName.equals(USSDWidget3x1.class.getName())) 
			widgetCode=31;
		else if(widgetClassName.equals(USSDWidget4x1.class.getName())) 
			widgetCode=41;
		else if(widgetClassName.equals(USSDWidget4x2.class.getName())) 
			widgetCode=42;
		
		// The preference manager and widgetPrefs point at the same file, so every value the screen
		// edits reaches this activity's change listener.
		getPreferenceManager().setSharedPreferencesName("wdg_"+widgetId);
		widgetPrefs=getSharedPreferences("wdg_"+widgetId, Context.MODE_PRIVATE);
		widgetPrefs.registerOnSharedPreferenceChangeListener(this);
		
		// the 4x2 widget only exists as an indicator widget
		if(providerInfo.provider.getClassName().equals(USSDWidget4x2.class.getName())) 
			widgetType=2;

		// An intent that carries a type stores it. An intent without one falls back to the stored
		// type, and to 0 when nothing is stored, so reopening the screen keeps the earlier type.
		if(widgetType!=-1)
		{
			SharedPreferences.Editor editor=widgetPrefs.edit();
			editor.putInt("WidgetType", widgetType);
			editor.commit();
		}
		widgetType=widgetPrefs.getInt("WidgetType", 0);
		// Single-indicator types get a default indicator on first open: the first tbIndicator row
		// by N. Type 1 also copies that indicator's name into the label.
		if(widgetType!=2 && widgetType!=3 &&!widgetPrefs.contains("pind_id"))
		{
			Cursor c=app.dataDb.rawQuery("select ind_id from tbIndicator  order by N", null);
			if(c!=null && c.moveToFirst())
			{
				SharedPreferences.Editor editor=widgetPrefs.edit();
				editor.putString("pind_id",String.valueOf(c.getInt(0)));
				if(widgetType==1) editor.putString("pLabel",app.getIndicatorName(c.getInt(0)));
				editor.commit();
			}
			if(c!=null) c.close();
		}
		// Two-slot types seed slots 1 and 2 with the first two indicators. With only one row both
		// slots get the same id. With no rows the ids stay 0 and nothing is written, because of
		// the id>0 checks.
		if((widgetType==2 || widgetType==3) && (!widgetPrefs.contains("pind_id1") || !widgetPrefs.contains("pind_id2")))
		{
			int id1=0,id2=0;
			Cursor c=app.dataDb.rawQuery("select ind_id from tbIndicator  order by N", null);
			if(c!=null && c.moveToFirst()) id1=c.getInt(0);
			if(c.moveToNext()) id2=c.getInt(0);
			else id2=id1;
			if(id1>0 && !widgetPrefs.contains("pind_id1"))
			{
				SharedPreferences.Editor editor=widgetPrefs.edit();
				editor.putString("pind_id1",String.valueOf(id1));
				editor.putString("pLabel0",String.valueOf(app.getIndicatorName(id1)));
				editor.commit();
			}
			if(id2>0 && !widgetPrefs.contains("pind_id2"))
			{
				SharedPreferences.Editor editor=widgetPrefs.edit();
				editor.putString("pind_id2",String.valueOf(id2));
				editor.putString("pLabel1",String.valueOf(app.getIndicatorName(id2)));
				editor.commit();
			}
			if(c!=null) c.close();
		}
		// Picks the preference XML from the provider class and the type. 2x1 with type 1 skips its
		// own branch here and falls through to the shared label layout further down.
		if(providerInfo.provider.getClassName().equals(USSDWidget4x1.class.getName()))
		{
			if(widgetType==0)
				addPreferencesFromResource(R.xml.prefswdg4x1);
			else if(widgetType==2)
				addPreferencesFromResource(R.xml.prefswdg3x1ind);
		}
		else if(providerInfo.provider.getClassName().equals(USSDWidget3x1.class.getName()))
		{
			if(widgetType==0)
				addPreferencesFromResource(R.xml.prefswdg3x1);
			else if(widgetType==2)
				addPreferencesFromResource(R.xml.prefswdg3x1ind);
		}
		else if(providerInfo.provider.getClassName().equals(USSDWidget2x1.class.getName()) && widgetType!=1)
		{
			if(widgetType==0)
				addPreferencesFromResource(R.xml.prefswdg2x1);
			else if(widgetType==2)
				addPreferencesFromResource(R.xml.prefswdg2x1ind);
		}
		else if(providerInfo.provider.getClassName().equals(USSDWidget1x1.class.getName()) && widgetType==0)
			addPreferencesFromResource(R.xml.prefswdg1x1);
		else if(providerInfo.provider.getClassName().equals(USSDWidget1x1.class.getName()) && widgetType==3)
			addPreferencesFromResource(R.xml.prefswdg1x1ind1);
		
		else if ((providerInfo.provider.getClassName().equals(USSDWidget1x1.class.getName()) || providerInfo.provider.getClassName().equals(USSDWidget2x1.class.getName())) && widgetType==1) 
			addPreferencesFromResource(R.xml.prefswdg1x1_2x1label);
		else if(providerInfo.provider.getClassName().equals(USSDWidget1x1.class.getName()) && widgetType==2)
		{
			// The 1x1 type-2 layout hooks its two label preferences here, since the later
			// multi-slot block skips 1x1 widgets.
			addPreferencesFromResource(R.xml.prefswdg1x1ind);
			labelPref0=(EditTextPreference)findPreference("pLabel0");
			labelPref0.setOnPreferenceChangeListener(this);
			// Calling the change handler by hand with the current value only fills in the summary
			// shown on open; it stores nothing. The same pattern repeats for every preference
			// below.
			onPreferenceChange(labelPref0,labelPref0.getText());
			
			labelPref1=(EditTextPreference)findPreference("pLabel1");
			labelPref1.setOnPreferenceChangeListener(this);
			onPreferenceChange(labelPref1,labelPref1.getText());
		}
		
		else if(providerInfo.provider.getClassName().equals(USSDWidget4x2.class.getName()) && widgetType==2)
			addPreferencesFromResource(R.xml.prefswdg4x2ind);


		// Single-indicator lists offer only the tbIndicator rows: values are the ind_id numbers as
		// strings, and entries are the Name column. An empty table leaves both arrays empty.
		if(widgetType!=2 && widgetType!=3)
		{
			indicatorPref=(ListPreference)findPreference("pind_id");
			Cursor indicatoCursor=app.dataDb.rawQuery("select * from tbIndicator order by N", null);
			String[] entries=new String[0];
			String[] values=new String[0];
			if (indicatoCursor != null && indicatoCursor.moveToFirst())
			{
				entries=new String[indicatoCursor.getCount()];
				values=new String[indicatoCursor.getCount()];
				int i=0;
				do{
					values[i]=String.valueOf(indicatoCursor.getInt(indicatoCursor.getColumnIndex("ind_id")));
					entries[i]=indicatoCursor.getString(indicatoCursor.getColumnIndex("Name"));
					i+=1;
				}while(indicatoCursor.moveToNext());
			}
			if (indicatoCursor != null) indicatoCursor.close();
			indicatorPref.setEntries(entries);
			indicatorPref.setEntryValues(values);
			indicatorPref.setOnPreferenceChangeListener(this);
			onPreferenceChange(indicatorPref,indicatorPref.getValue());
		}
		
		if(providerInfo.provider.getClassName().equals(USSDWidget1x1.class.getName()) && widgetType==2)
		{
			indicatorPref1=(ListPreference)findPreference("pind_id1");
			indicatorPref2=(ListPreference)findPreference("pind_id2");
			Cursor indicatoCursor=app.dataDb.rawQuery("select * from tbIndicator  order by N", null);
			String[] entries=new String[0];
			String[] values=new String[0];
			if (indicatoCursor != null && indicatoCursor.moveToFirst())
			{
				// Ten extra slots are reserved for the SIM choices that fillIndicatorEntries
				// appends after the table rows.
				entries=new String[indicatoCursor.getCount()+10];
				values=new String[indicatoCursor.getCount()+10];
				int i=0;
				do{
					values[i]=String.valueOf(indicatoCursor.getInt(indicatoCursor.getColumnIndex("ind_id")));
					entries[i]=indicatoCursor.getString(indicatoCursor.getColumnIndex("Name"));
					i+=1;
				}while(indicatoCursor.moveToNext());
				fillIndicatorEntries(entries,values,i);
			}
			if (indicatoCursor != null) indicatoCursor.close();
			indicatorPref1.setEntries(entries);
			indicatorPref1.setEntryValues(values);
			indicatorPref1.setOnPreferenceChangeListener(this);
			onPreferenceChange(indicatorPref1,indicatorPref1.getValue());
			indicatorPref2.setEntries(entries);
			indicatorPref2.setEntryValues(values);
			indicatorPref2.setOnPreferenceChangeListener(this);
			onPreferenceChange(indicatorPref2,indicatorPref2.getValue());
		}
		// Three-slot setup, for type 2 on every provider except 1x1 and for type 3. Slots 1 and 2
		// get the indicator list plus the SIM choices. Slot 3 gets a "clear" variant whose first
		// item "---" with value "0" lets that slot be left empty.
		if((!providerInfo.provider.getClassName().equals(USSDWidget1x1.class.getName()) && widgetType==2) ||
				widgetType==3)
		{
			indicatorPref1=(ListPreference)findPreference("pind_id1");
			indicatorPref2=(ListPreference)findPreference("pind_id2");
			indicatorPref3=(ListPreference)findPreference("pind_id3");
			labelPref0=(EditTextPreference)findPreference("pLabel0");
			labelPref0.setOnPreferenceChangeListener(this);
			onPreferenceChange(labelPref0,labelPref0.getText());
			
			labelPref1=(EditTextPreference)findPreference("pLabel1");
			labelPref1.setOnPreferenceChangeListener(this);
			onPreferenceChange(labelPref1,labelPref1.getText());

			labelPref2=(EditTextPreference)findPreference("pLabel2");
			labelPref2.setOnPreferenceChangeListener(this);
			onPreferenceChange(labelPref2,labelPref2.getText());
			
			Cursor indicatoCursor=app.dataDb.rawQuery("select * from tbIndicator  order by N", null);
			String[] entries=new String[0];
			String[] values=new String[0];
			String[] clearEntries=new String[0];
			String[] clearValues=new String[0];

			if (indicatoCursor != null && indicatoCursor.moveToFirst())
			{
				entries=new String[indicatoCursor.getCount()+10];
				values=new String[indicatoCursor.getCount()+10];
				// The clear arrays hold one more item than the plain ones because of the "---"
				// head. With 4 indicators they have 15 slots: index 0 is "---", 1 to 4 are the
				// rows and 5 to 14 are the SIM choices.
				clearEntries=new String[indicatoCursor.getCount()+1+10];
				clearValues=new String[indicatoCursor.getCount()+1+10];


				clearEntries[0]="---";
				clearValues[0]="0";
				int i=0;
				do{
					values[i]=String.valueOf(indicatoCursor.getInt(indicatoCursor.getColumnIndex("ind_id")));
					entries[i]=indicatoCursor.getString(indicatoCursor.getColumnIndex("Name"));
					
					//clear stuff of list
					clearValues[i+1]=String.valueOf(indicatoCursor.getInt(indicatoCursor.getColumnIndex("ind_id")));
					clearEntries[i+1]=indicatoCursor.getString(indicatoCursor.getColumnIndex("Name"));
					i+=1;
				}while(indicatoCursor.moveToNext());
				fillIndicatorEntries(entries,values,i);
				// After the loop i equals the row count. Adding one shifts the SIM choices past
				// the "---" head, so they line up with the rows that were written at i+1.
				i+=1;
				fillIndicatorEntries(clearEntries,clearValues,i);
			}
			if (indicatoCursor != null) indicatoCursor.close();
			indicatorPref1.setEntries(entries);
			indicatorPref1.setEntryValues(values);
			indicatorPref1.setOnPreferenceChangeListener(this);
			onPreferenceChange(indicatorPref1,indicatorPref1.getValue());
			indicatorPref2.setEntries(entries);
			indicatorPref2.setEntryValues(values);
			indicatorPref2.setOnPreferenceChangeListener(this);
			onPreferenceChange(indicatorPref2,indicatorPref2.getValue());
			
			indicatorPref3.setEntries(clearEntries);
			indicatorPref3.setEntryValues(clearValues);
			indicatorPref3.setOnPreferenceChangeListener(this);
			onPreferenceChange(indicatorPref3,indicatorPref3.getValue());
			
			
			moneyPref1=(EditTextPreference)findPreference("pMoney1");
			moneyPref1.setOnPreferenceChangeListener(this);
			onPreferenceChange(moneyPref1,moneyPref1.getText());
			moneyPref2=(EditTextPreference)findPreference("pMoney2");
			moneyPref2.setOnPreferenceChangeListener(this);
			onPreferenceChange(moneyPref2,moneyPref2.getText());
			moneyPref3=(EditTextPreference)findPreference("pMoney3");
			moneyPref3.setOnPreferenceChangeListener(this);
			onPreferenceChange(moneyPref3,moneyPref3.getText());
			
			// Only the 3x1 and 4x1 layouts carry the per-slot data choice preferences.
			if(providerInfo.provider.getClassName().equals(USSDWidget3x1.class.getName()) ||
					providerInfo.provider.getClassName().equals(USSDWidget4x1.class.getName()))
			{
				widgetDataPref1=(ListPreference)findPreference("pWdgData1");
				widgetDataPref1.setOnPreferenceChangeListener(this);
				onPreferenceChange(widgetDataPref1,widgetDataPref1.getValue());
				
				widgetDataPref2=(ListPreference)findPreference("pWdgData2");
				widgetDataPref2.setOnPreferenceChangeListener(this);
				onPreferenceChange(widgetDataPref2,widgetDataPref2.getValue());
				
				widgetDataPref3=(ListPreference)findPreference("pWdgData3");
				widgetDataPref3.setOnPreferenceChangeListener(this);
				onPreferenceChange(widgetDataPref3,widgetDataPref3.getValue());
				
				
			}
			iconPref1=findPreference("pIcon1");
			iconPref1.setOnPreferenceClickListener(new SelectIcon1Listener(this));
			
			iconPref2=findPreference("pIcon2");
			iconPref2.setOnPreferenceClickListener(new SelectIcon2Listener(this));

			iconPref3=findPreference("pIcon3");
			iconPref3.setOnPreferenceClickListener(new SelectIcon3Listener(this));

		}
		
		// The single label preference belongs to type 1 on 1x1 or 2x1, and to type 0 on every
		// provider except 1x1.
		if(((providerInfo.provider.getClassName().equals(USSDWidget1x1.class.getName()) || providerInfo.provider.getClassName().equals(USSDWidget2x1.class.getName())) && widgetType==1) || 
				(!providerInfo.provider.getClassName().equals(USSDWidget1x1.class.getName()) && widgetType==0))
		{
			labelPref=(EditTextPreference)findPreference("pLabel");
			labelPref.setOnPreferenceChangeListener(this);
			onPreferenceChange(labelPref,labelPref.getText());

		}
		if(widgetType==0)
		{
			moneyPref=(EditTextPreference)findPreference("pMoney");
			moneyPref.setOnPreferenceChangeListener(this);
			onPreferenceChange(moneyPref,moneyPref.getText());
			
			iconPref=findPreference("pIcon");
			iconPref.setOnPreferenceClickListener(new WidgetImagePickListener(this));
			widgetDataPref=(ListPreference)findPreference("pWdgData");
			widgetDataPref.setOnPreferenceChangeListener(this);
			onPreferenceChange(widgetDataPref,widgetDataPref.getValue());
		}
		
		// The skin picker is wired for type 0, for type 3, and for type 2 on every provider except
		// 1x1.
		if(widgetType==0 || 
				((widgetType==2) && !providerInfo.provider.getClassName().equals(USSDWidget1x1.class.getName()))
				|| widgetType==3)
		{
			skinPref=findPreference("pSkin");
			skinPref.setOnPreferenceClickListener(new SkinPickListener(this));
		}
		
		if((providerInfo.provider.getClassName().equals(USSDWidget1x1.class.getName()) && (widgetType==1 || widgetType==2)) || 
				(providerInfo.provider.getClassName().equals(USSDWidget2x1.class.getName()) && widgetType==1))
		{
			// The color preference allows alpha and is enabled only while the background checkbox
			// is checked. The click listener is handed the activity.
			backgroundCheckPref=(CheckBoxPreference)getPreferenceScreen().findPreference("pbackground");
			backgroundColorPref=(ColorPickerPreference)getPreferenceScreen().findPreference("pbackgroundColor");
			backgroundColorPref.setAlphaEnabled(true);
			backgroundCheckPref.setOnPreferenceClickListener(new BackgroundCheckListener(this));
			backgroundColorPref.setEnabled(backgroundCheckPref.isChecked());
		}
		
		app.log(app.debugLog, "End Create PrefWidget");
		
		if(widgetType==0 && !providerInfo.provider.getClassName().equals(USSDWidget1x1.class.getName()))
		{
			try
			{
				widgetTypePref=(ListPreference)getPreferenceScreen().findPreference("pWidgetType");
				
				// The type switch stays visible only when the lowercased manufacturer string
				// contains the one value checked here; otherwise it is removed from the screen.
				// Any exception in this block, such as a layout without pWidgetType, is swallowed.
				if (!Build.MANUFACTURER.toLowerCase().contains("meizu"))
					getPreferenceScreen().removePreference(widgetTypePref);
				
				widgetTypePref.setOnPreferenceChangeListener(new WidgetTypeChangeListener(this));
			}catch(Exception ex){}
		}
		// The 4x2 indicator widget also went through the three-slot block above. Here slot 3 gets
		// the full list without "---" in place of the clear variant, slot 4 gets the same full
		// list, and slots 5 and 6 get the clear variant, so only the last two slots can be
		// emptied.
		if(providerInfo.provider.getClassName().equals(USSDWidget4x2.class.getName()) && widgetType==2)
		{
			indicatorPref4=(ListPreference)findPreference("pind_id4");
			indicatorPref5=(ListPreference)findPreference("pind_id5");
			indicatorPref6=(ListPreference)findPreference("pind_id6");
			
			labelPref3=(EditTextPreference)findPreference("pLabel3");
			labelPref3.setOnPreferenceChangeListener(this);
			onPreferenceChange(labelPref3,labelPref3.getText());
			
			labelPref4=(EditTextPreference)findPreference("pLabel4");
			labelPref4.setOnPreferenceChangeListener(this);
			onPreferenceChange(labelPref4,labelPref4.getText());
			
			labelPref5=(EditTextPreference)findPreference("pLabel5");
			labelPref5.setOnPreferenceChangeListener(this);
			onPreferenceChange(labelPref5,labelPref5.getText());
			

			Cursor indicatoCursor=app.dataDb.rawQuery("select * from tbIndicator order by N", null);
			String[] entries=new String[0];
			String[] values=new String[0];
			String[] clearEntries=new String[0];
			String[] clearValues=new String[0];

			if (indicatoCursor != null && indicatoCursor.moveToFirst())
			{
				entries=new String[indicatoCursor.getCount()+10];
				values=new String[indicatoCursor.getCount()+10];
				clearEntries=new String[indicatoCursor.getCount()+1+10];
				clearValues=new String[indicatoCursor.getCount()+1+10];


				clearEntries[0]="---";
				clearValues[0]="0";
				int i=0;
				do{
					values[i]=String.valueOf(indicatoCursor.getInt(indicatoCursor.getColumnIndex("ind_id")));
					entries[i]=indicatoCursor.getString(indicatoCursor.getColumnIndex("Name"));
					
					//clear stuff of list
					clearValues[i+1]=String.valueOf(indicatoCursor.getInt(indicatoCursor.getColumnIndex("ind_id")));
					clearEntries[i+1]=indicatoCursor.getString(indicatoCursor.getColumnIndex("Name"));
					i+=1;
				}while(indicatoCursor.moveToNext());
				fillIndicatorEntries(entries,values,i);
				i+=1;
				fillIndicatorEntries(clearEntries,clearValues,i);
			}
			if (indicatoCursor != null) indicatoCursor.close();
			indicatorPref3.setEntries(entries);
			indicatorPref3.setEntryValues(values);
			indicatorPref3.setOnPreferenceChangeListener(this);
			onPreferenceChange(indicatorPref3,indicatorPref3.getValue());
			indicatorPref4.setEntries(entries);
			indicatorPref4.setEntryValues(values);
			indicatorPref4.setOnPreferenceChangeListener(this);
			onPreferenceChange(indicatorPref4,indicatorPref4.getValue());
			
			indicatorPref5.setEntries(clearEntries);
			indicatorPref5.setEntryValues(clearValues);
			indicatorPref5.setOnPreferenceChangeListener(this);
			onPreferenceChange(indicatorPref5,indicatorPref5.getValue());
			indicatorPref6.setEntries(clearEntries);
			indicatorPref6.setEntryValues(clearValues);
			indicatorPref6.setOnPreferenceChangeListener(this);
			onPreferenceChange(indicatorPref6,indicatorPref6.getValue());
			
			
			moneyPref4=(EditTextPreference)findPreference("pMoney4");
			moneyPref4.setOnPreferenceChangeListener(this);
			onPreferenceChange(moneyPref4,moneyPref4.getText());
			moneyPref5=(EditTextPreference)findPreference("pMoney5");
			moneyPref5.setOnPreferenceChangeListener(this);
			onPreferenceChange(moneyPref5,moneyPref5.getText());
			moneyPref6=(EditTextPreference)findPreference("pMoney6");
			moneyPref6.setOnPreferenceChangeListener(this);
			onPreferenceChange(moneyPref6,moneyPref6.getText());
			
				widgetDataPref4=(ListPreference)findPreference("pWdgData4");
				widgetDataPref4.setOnPreferenceChangeListener(this);
				onPreferenceChange(widgetDataPref4,widgetDataPref4.getValue());
				
				widgetDataPref5=(ListPreference)findPreference("pWdgData5");
				widgetDataPref5.setOnPreferenceChangeListener(this);
				onPreferenceChange(widgetDataPref5,widgetDataPref5.getValue());
				
				widgetDataPref6=(ListPreference)findPreference("pWdgData6");
				widgetDataPref6.setOnPreferenceChangeListener(this);
				onPreferenceChange(widgetDataPref6,widgetDataPref6.getValue());
			
			
			iconPref4=findPreference("pIcon4");
			iconPref4.setOnPreferenceClickListener(new SelectIcon4Listener(this));
			
			iconPref5=findPreference("pIcon5");
			iconPref5.setOnPreferenceClickListener(new SelectIcon5Listener(this));

			iconPref6=findPreference("pIcon6");
			iconPref6.setOnPreferenceClickListener(new SelectIcon6Listener(this));
	
		}
		
		// Type 3 keeps slot labels out of view: each label is removed from its nested screen
		// psInd1 to psInd3, after it was bound in the three-slot block.
		if(widgetType==3)
		{
			PreferenceScreen ps=(PreferenceScreen)getPreferenceScreen().findPreference("psInd1");
			ps.removePreference(labelPref0);
			ps=(PreferenceScreen)getPreferenceScreen().findPreference("psInd2");
			ps.removePreference(labelPref1);
			ps=(PreferenceScreen)getPreferenceScreen().findPreference("psInd3");
			ps.removePreference(labelPref2);
		}
		// Only some layouts contain the restore entry, hence the null check.
		restorePref = findPreference("pRestore");
		if(restorePref!=null)
			restorePref.setOnPreferenceClickListener(new SelectDbFileListener(this));
	}
    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    	// Pairs with the registration in onCreate, so a destroyed screen no longer reacts to
    	// writes in this widget's file.
    	widgetPrefs.unregisterOnSharedPreferenceChangeListener(this);
    }

	/**
	 * When a new intent reaches this activity, it closes itself and starts again with that intent,
	 * so onCreate runs fresh for the widget id that intent carries.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		this.finish();
		this.startActivity(intent);
	}

	// Opens this screen again with the same intent (WidgetId), after an import.
	void reload()
	{
		this.startActivity(this.getIntent());
	}

	@Override
	protected void onPause()
	{
		// Widgets are redrawn only when at least one preference changed while the listener was
		// active.
		if(prefsChanged)  updateWidgetProvider();
		super.onPause();
	}

	/**
	 * Updates only the summary text and returns true on every path, so the framework always stores
	 * the new value. Data choices treat the value as an index into R.array.WidgetsData. Indicator
	 * lists show the indicator name for the parsed id. Other text shows the value itself, or
	 * "Disabled" for "-1". A parse failure, a bad index or a null text is caught and leaves the
	 * summary unchanged.
	 */
	@Override
	public boolean onPreferenceChange(Preference pref, Object value)
	{
		try
		{
			if(pref==widgetDataPref||pref==widgetDataPref1||pref==widgetDataPref2||pref==widgetDataPref3 || pref==widgetDataPref4||pref==widgetDataPref5||pref==widgetDataPref6)
				pref.setSummary(getResources().getStringArray(R.array.WidgetsData)[Integer.parseInt((String)value)]);
			else if(pref==indicatorPref ||pref==indicatorPref1||pref==indicatorPref2||pref==indicatorPref3||pref==indicatorPref4||pref==indicatorPref5||pref==indicatorPref6)
				 pref.setSummary(app.getIndicatorName(Integer.parseInt((String)value)));
			else
			{
				if(!((String)value).equals("-1"))
					pref.setSummary((String)value);
				else pref.setSummary("Disabled");
			}
		}
		catch(Exception e){}
		return true;
	}
	/**
	 * When false, onSharedPreferenceChanged ignores every change, including the prefsChanged flag.
	 */
	boolean listenToChanges=true;
	/**
	 * Marks the widget as changed and keeps labels in step with indicator choices. On 1x1 type 1,
	 * changing pind_id rewrites pLabel. On type 2, pind_idN rewrites pLabel(N-1), for example
	 * pind_id3 sets pLabel2, using the indicator's name. The label commits fire this handler again
	 * with a label key, which matches no branch, so the chain stops. Any exception is swallowed.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs,String key)
	{
		if(listenToChanges)
		{
			prefsChanged=true;
			app.log(app.debugLog,"onSharedPreferenceChanged, key="+key);
			try
			{
				if(providerInfo.provider.getClassName().equals(USSDWidget1x1.class.getName())&&widgetType==1)
				{
					if(key.equals("pind_id"))
					{
						int indId=Integer.valueOf(widgetPrefs.getString("pind_id", "0"));
						SharedPreferences.Editor editor=widgetPrefs.edit();
						String indName=app.getIndicatorName(indId);
						editor.putString("pLabel",indName);
						editor.commit();
						if(labelPref!=null) 
						{
							// The on-screen label preference is updated too, when this layout has
							// one, so the open screen shows the new name at once.
							labelPref.setText(indName);
							labelPref.setSummary(indName);
						}
					}
	
				}
				if((widgetType==2))
				{
					if(key.equals("pind_id1"))
					{
						int indId=Integer.valueOf(widgetPrefs.getString("pind_id1", "0"));
						SharedPreferences.Editor editor=widgetPrefs.edit();
						String indName=app.getIndicatorName(indId);
						editor.putString("pLabel0",indName);
						editor.commit();
						if(labelPref0!=null) 
						{
							labelPref0.setText(indName);
							labelPref0.setSummary(indName);
						}
					}
					if(key.equals("pind_id2"))
					{
						int indId=Integer.valueOf(widgetPrefs.getString("pind_id2", "0"));
						SharedPreferences.Editor editor=widgetPrefs.edit();
						String indName=app.getIndicatorName(indId);
						editor.putString("pLabel1",indName);
						editor.commit();
						if(labelPref1!=null) 
						{
							labelPref1.setText(indName);
							labelPref1.setSummary(indName);
						}
					}
					if(key.equals("pind_id3"))
					{
						int indId=Integer.valueOf(widgetPrefs.getString("pind_id3", "0"));
						SharedPreferences.Editor editor=widgetPrefs.edit();
						String indName=app.getIndicatorName(indId);
						editor.putString("pLabel2",indName);
						editor.commit();
						if(labelPref2!=null) 
						{
							labelPref2.setText(indName);
							labelPref2.setSummary(indName);
						}
					}
					if(key.equals("pind_id4"))
					{
						int indId=Integer.valueOf(widgetPrefs.getString("pind_id4", "0"));
						SharedPreferences.Editor editor=widgetPrefs.edit();
						String indName=app.getIndicatorName(indId);
						editor.putString("pLabel3",indName);
						editor.commit();
						if(labelPref3!=null) 
						{
							labelPref3.setText(indName);
							labelPref3.setSummary(indName);
						}
					}
					if(key.equals("pind_id5"))
					{
						int indId=Integer.valueOf(widgetPrefs.getString("pind_id5", "0"));
						SharedPreferences.Editor editor=widgetPrefs.edit();
						String indName=app.getIndicatorName(indId);
						editor.putString("pLabel4",indName);
						editor.commit();
						if(labelPref4!=null) 
						{
							labelPref4.setText(indName);
							labelPref4.setSummary(indName);
						}
					}
					if(key.equals("pind_id6"))
					{
						int indId=Integer.valueOf(widgetPrefs.getString("pind_id6", "0"));
						SharedPreferences.Editor editor=widgetPrefs.edit();
						String indName=app.getIndicatorName(indId);
						editor.putString("pLabel5",indName);
						editor.commit();
						if(labelPref5!=null) 
						{
							labelPref5.setText(indName);
							labelPref5.setSummary(indName);
						}
					}
				}
			}
			catch(Exception e){}
		}
	   
	} 
	/**
	 * Adds nothing beyond the framework's own stop handling.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
	}
}
