/*
 * Edits the settings of one indicator, kept in its own preferences file named "ind_" plus the id
 * from the intent extra "ind_id". onCreate binds the XML screen to that file and hooks most fields
 * to onPreferenceChange. It then calls onPreferenceChange by hand with each stored value, so
 * summaries and the shown or enabled fields match the saved state. onPreferenceChange checks
 * input, refreshes summaries and rebuilds the screen for the indicator type. A saved start-month
 * change starts a RefreshIndicatorTask on a new thread.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import java.util.ArrayList;
import java.util.Iterator;

public class PrefInd extends PreferenceActivity implements OnSharedPreferenceChangeListener, OnPreferenceChangeListener{

   private ListPreference indTypePref;
   private EditTextPreference formulaPref, groupPref, startMonthPref, divPref, addPref, negativePrefixPref, replacePref, regExpPref;
   private CheckBoxPreference textCheckPref;
   private SharedPreferences preferences;
   /**
    * Every top-level preference from the XML, captured before any are removed, so they can be put
    * back on the screen after a type change hides them.
    */
   private ArrayList preferenceList;
   int indId=-1;

   public PrefInd() {
      Utils.applyLocaleOverride(this);
   }
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
   }
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      // The theme must be set before super.onCreate to take effect. For themes 4 and 5 below
      // Lollipop no branch matches and the default theme stays.
      if (app.theme==0) setTheme(android.R.style.Theme_Light);
      else if (app.theme==1) setTheme(android.R.style.Theme_Black);
      else if (app.theme==2) setTheme(android.R.style.Theme_Holo_Light);
      else if (app.theme==3) setTheme(android.R.style.Theme_Holo);
      else if ((app.theme==4)&&(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)) setTheme(android.R.style.Theme_Material_Light);
      else if ((app.theme==5)&&(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP))setTheme(android.R.style.Theme_Material);
      super.onCreate(savedInstanceState);
      indId=this.getIntent().getIntExtra("ind_id", -1);
      // This must precede addPreferencesFromResource so the XML preferences read and write
      // "ind_<id>". A missing extra gives "ind_-1".
      this.getPreferenceManager().setSharedPreferencesName("ind_"+indId);
      preferences = this.getApplicationContext().getSharedPreferences("ind_"+indId, Context.MODE_PRIVATE);
      preferences.registerOnSharedPreferenceChangeListener(this);
      addPreferencesFromResource(R.xml.pref_indicator);
      preferenceList = new ArrayList();
      for (int idx = 0; idx < getPreferenceScreen().getPreferenceCount(); idx++)
         preferenceList.add(getPreferenceScreen().getPreference(idx));
      indTypePref = (ListPreference) findPreference("pIndType");
      formulaPref = (EditTextPreference) findPreference("pFormula");
      groupPref = (EditTextPreference) findPreference("pGroup");
      negativePrefixPref = (EditTextPreference) findPreference("pNegativePrefix");
      divPref = (EditTextPreference) findPreference("pdiv");
      addPref = (EditTextPreference) findPreference("padd");
      replacePref = (EditTextPreference) findPreference("pReplace");
      startMonthPref = (EditTextPreference) findPreference("pStartMonth");
      textCheckPref= (CheckBoxPreference) findPreference("pText");
      regExpPref = (EditTextPreference) findPreference("pRegExp");
      groupPref.setOnPreferenceChangeListener(this);
      // The priming calls ignore the return value, so a stored value that fails validation still
      // sets the initial state. The start month is not primed, so its summary is not set here.
      onPreferenceChange(groupPref, groupPref.getText());
      divPref.setOnPreferenceChangeListener(this);
      onPreferenceChange(divPref, divPref.getText());
      addPref.setOnPreferenceChangeListener(this);
      onPreferenceChange(addPref, addPref.getText());
      startMonthPref.setOnPreferenceChangeListener(this);
      negativePrefixPref.setOnPreferenceChangeListener(this);
      onPreferenceChange(negativePrefixPref, negativePrefixPref.getText());
      textCheckPref.setOnPreferenceChangeListener(this);
      onPreferenceChange(textCheckPref, textCheckPref.isChecked());
      regExpPref.setOnPreferenceChangeListener(this);
      onPreferenceChange(regExpPref, regExpPref.getText());
      indTypePref.setOnPreferenceChangeListener(this);
      // The type is primed last, so its adding and removing of preferences acts on the state left
      // by the calls above.
      onPreferenceChange(indTypePref, indTypePref.getValue());
   }


   @Override
   protected void onDestroy() {
      super.onDestroy();
      preferences.unregisterOnSharedPreferenceChangeListener(this);
   }

   @Override
   protected void onNewIntent(Intent intent) {
      super.onNewIntent(intent);
      // The activity restarts with the new intent, so onCreate binds again to the preferences file
      // of the new id.
      this.finish();
      this.startActivity(intent);
   }

   @Override
   public boolean onPreferenceChange(Preference preference, Object newValue) {
      if ((preference==groupPref)&&(newValue.toString().length() == 0)) return false;
      else if (preference==addPref) {
         if (newValue.toString().length() == 0)  return false;
      }
      else if (preference==startMonthPref) {
         if (newValue.toString().length() == 0)  return false;
         // Only a day from 1 to 31 is accepted: "0" and "32" are refused, "15" passes.
         if ((Integer.parseInt(newValue.toString())<=0)||(Integer.parseInt(newValue.toString())>31))  return false;
      }
      else if (preference==divPref) {
         // A parseRatio result of 1 is accepted only for the exact text "1". Any other text that
         // parses to 1 is refused.
         if ((!newValue.toString().equals("1"))&&(Utils.parseRatio(newValue.toString()) == 1)) return false;
      }
      else if (preference==textCheckPref) {
         boolean text=(Boolean)newValue;
         PreferenceScreen ps=getPreferenceScreen();
         // When text mode is checked, every preference on the screen is disabled except these
         // five, and unchecking enables them again. Preferences the type has removed from the
         // screen are not affected.
         for (int i=0;i<ps.getPreferenceCount();i++)
            if ((ps.getPreference(i)!=textCheckPref)&&
                  (ps.getPreference(i)!=regExpPref)&&
                  (ps.getPreference(i)!=replacePref)&&
                  (ps.getPreference(i)!=indTypePref)&&
                  (ps.getPreference(i)!=formulaPref))
               ps.getPreference(i).setEnabled(!text);
      }
      else {
         if (preference==indTypePref) {
            boolean hide=((String)newValue).equals("2");
            PreferenceScreen ps=getPreferenceScreen();
            Iterator i=preferenceList.iterator();
            while (i.hasNext()) {
               Preference pref= (Preference)i.next();
               // With type "2", every captured preference except these four is removed and the
               // formula is added. Any other type puts them back and removes the formula.
               if (pref!=indTypePref&&pref!=startMonthPref&&pref!=formulaPref&&pref!=textCheckPref)
                  if (!hide) ps.addPreference(pref);
                  else ps.removePreference(pref);
            }
            if (hide) ps.addPreference(formulaPref);
            else ps.removePreference(formulaPref);
            // Type 0 uses the first summary entry, every other type the second
            int summaryIndex=(Integer.parseInt((String)newValue)==0)?0:1;
            indTypePref.setSummary(getResources().getStringArray((R.array.indTypeList))[summaryIndex]);
            textCheckPref.setEnabled(!((String)newValue).equals("")||hide);
            // The early return skips the generic summary below, so the type's summary comes only
            // from the string array.
            return true;
         }
         if (preference==regExpPref) {
            textCheckPref.setEnabled(!((String)newValue).equals("")||indTypePref.getValue().equals("2"));
         }
         // The stored text "-1" shows as "Disabled"; any other value shows as it is.
         if (!((String)newValue).equals("-1")) preference.setSummary((String) newValue);
         else preference.setSummary("Disabled");
      }
      return true;
   }

   @Override
   public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                         String key) {
      if (key.equals("pStartMonth")) {
         new Thread(new RefreshIndicatorTask(this)).start();
      }
   }

}
