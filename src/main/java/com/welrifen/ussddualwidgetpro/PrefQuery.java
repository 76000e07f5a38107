/*
 * Edits one USSD query's settings, kept in its own preferences file named "q_" plus the id from
 * the intent extra "q_id". onCreate loads the XML screen into that file. It then removes fields by
 * dual-SIM type, SDK level, the query's type and the stored SMS-answer flag. It primes summaries
 * and attaches listeners. onPreferenceChange updates summaries. onSharedPreferenceChanged acts
 * after values are saved: it recomputes app.inputBoxAnswer across all queries and sets SMS
 * blocking up again. A package picked in another activity comes back through onActivityResult and
 * is stored as pPushPkg.
 */
package com.welrifen.ussddualwidgetpro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;

import java.util.ArrayList;

public class PrefQuery extends PreferenceActivity implements OnSharedPreferenceChangeListener, OnPreferenceChangeListener{
   private CheckBoxPreference inputBoxAnswerPref, smsAnswerPref, smsAbortPref, deletePushPref, roamingPref;
   private ListPreference logTypePref;
   private EditTextPreference smsAddressPref, filterPref;
   private Preference pushPkgPref;
   SharedPreferences preferences;
   int queryId=-1;

   public PrefQuery() {
      Utils.applyLocaleOverride(this);
   }
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // Only a request code of 1 that ended with RESULT_OK is handled. The summary shows the app
      // label of the returned "pkg", and commit writes it synchronously.
      if ((requestCode==1)&&(resultCode==Activity.RESULT_OK)) {
         String pkg=data.getStringExtra("pkg");
         pushPkgPref.setSummary(FileUtils.getAppLabel(pkg));
         preferences.edit().putString("pPushPkg", pkg).commit();
      }
   }

	@SuppressWarnings("deprecation")
   @Override
	protected void onCreate(Bundle savedInstanceState) {
      if (app.theme==0) setTheme(android.R.style.Theme_Light);
      else if (app.theme==1) setTheme(android.R.style.Theme_Black);
      else if (app.theme==2) setTheme(android.R.style.Theme_Holo_Light);
      else if (app.theme==3) setTheme(android.R.style.Theme_Holo);
      else if ((app.theme==4)&&(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)) setTheme(android.R.style.Theme_Material_Light);
      else if ((app.theme==5)&&(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP))setTheme(android.R.style.Theme_Material);
		super.onCreate(savedInstanceState);
      queryId=this.getIntent().getIntExtra("q_id", -1);
      this.getPreferenceManager().setSharedPreferencesName("q_"+queryId);
		preferences=this.getApplicationContext().getSharedPreferences("q_"+queryId, Context.MODE_PRIVATE);
		preferences.registerOnSharedPreferenceChangeListener(this);
		addPreferencesFromResource(R.xml.pref_query);
      inputBoxAnswerPref= (CheckBoxPreference) this.getPreferenceScreen().findPreference("pInputBox_answer");
      smsAnswerPref= (CheckBoxPreference) this.getPreferenceScreen().findPreference("pSMSanswer");
      smsAbortPref=(CheckBoxPreference) this.getPreferenceScreen().findPreference("pSMSabort");
      // On SDK 19 and up, outside dual-SIM types 5, 6 and 8, the abort option is hidden unless the
      // app's ".NLS" notification listener is enabled. Its change listener is still attached
      // below.
      if ((app.dualSimType!=5)&&(app.dualSimType!=6)&&(app.dualSimType!=8)&&(Build.VERSION.SDK_INT>=19)&&
            !FileUtils.isNotificationListenerEnabled(this.getPackageName()+"/"+this.getPackageName()+".NLS")) this.getPreferenceScreen().removePreference(smsAbortPref);
      smsAbortPref.setOnPreferenceChangeListener(new BlockSmsChangeListener(this));
      inputBoxAnswerPref.setOnPreferenceClickListener(new NoOpPreferenceClickListener(this));
      logTypePref= (ListPreference) this.getPreferenceScreen().findPreference("pUSSDLogType");
      // The log-type list is hidden for dual-SIM types 5, 6 and 8, or when app.ussdLogDisabled is
      // set.
      if ((app.dualSimType==5)||(app.dualSimType==6)||(app.dualSimType==8)||app.ussdLogDisabled) this.getPreferenceScreen().removePreference(logTypePref);
      smsAnswerPref.setOnPreferenceChangeListener(new PermissionCheckChangeListener(this));
      smsAddressPref= (EditTextPreference) findPreference("pSMSadress");
      smsAddressPref.setOnPreferenceChangeListener(this);
      // Priming shows the stored address and filter as summaries. With dual-SIM type 6 it also
      // calls initXBlockSms here.
      onPreferenceChange(smsAddressPref, smsAddressPref.getText());
      filterPref= (EditTextPreference) findPreference("pFilter");
      filterPref.setOnPreferenceChangeListener(this);
      onPreferenceChange(filterPref, filterPref.getText());
      roamingPref=(CheckBoxPreference) this.getPreferenceScreen().findPreference("pRoaming");
      // Query type 0 hides roaming, and type 1 hides the input-box answer and log type. When
      // pSMSanswer is stored true, the log type is also hidden.
      if (app.getQueryType(queryId)==0) this.getPreferenceScreen().removePreference(roamingPref);
      else if (app.getQueryType(queryId)==1) {
         this.getPreferenceScreen().removePreference(inputBoxAnswerPref);
         this.getPreferenceScreen().removePreference(logTypePref);
      }
      if (preferences.getBoolean("pSMSanswer", false)) {
         this.getPreferenceScreen().removePreference(logTypePref);
      }
      deletePushPref=(CheckBoxPreference) this.getPreferenceScreen().findPreference("pDeletePush");
      pushPkgPref= this.getPreferenceScreen().findPreference("pPushPkg");
      String pushPkg=preferences.getString("pPushPkg", null);
      if (pushPkg!=null) {
         pushPkgPref.setSummary(FileUtils.getAppLabel(pushPkg));
      }
      else pushPkgPref.setSummary("");
      pushPkgPref.setOnPreferenceClickListener(new PushPackagePickListener(this));
      if (app.getQueryType(queryId)==2) {
         // The screen's preferences are copied first, so removing them does not shift the indices
         // being walked. Type 2 keeps only the push package, push deletion and filter. Every other
         // type drops the two push fields.
         ArrayList list=new ArrayList();
         for (int i=0;i<this.getPreferenceScreen().getPreferenceCount();i++)
            list.add(this.getPreferenceScreen().getPreference(i));
         for (int i=0;i<list.size();i++)
            if ((list.get(i)!=pushPkgPref)&&(list.get(i)!=deletePushPref)&&(list.get(i)!=filterPref))
               this.getPreferenceScreen().removePreference((Preference)list.get(i));
      }
      else {
         this.getPreferenceScreen().removePreference(pushPkgPref);
         this.getPreferenceScreen().removePreference(deletePushPref);
      }
	}

   @Override
   protected void onDestroy() {
      super.onDestroy();
      preferences.unregisterOnSharedPreferenceChangeListener(this);
   }

   @Override
   protected void onNewIntent(Intent intent) {
      super.onNewIntent(intent);
      this.finish();
      this.startActivity(intent);
   }


   @SuppressWarnings("deprecation")
   @Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
      // This listener runs before the new value is stored, so initXBlockSms does not yet see the
      // edited value. initBlockSms in onSharedPreferenceChanged runs after the save.
      if ((app.dualSimType==6)&&((preference==smsAddressPref)||(preference==filterPref))) DataService.initXBlockSms();
		if (!((String)newValue).equals("-1")) preference.setSummary((String)newValue);
		else preference.setSummary("Disabled");
		return true;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		 if (key.equals("pInputBox_answer")) {
          boolean r=app.inputBoxAnswer;
          app.inputBoxAnswer=false;
          Cursor c=app.dataDb.rawQuery("select * from tbUSSDQuery", null);
          // app.inputBoxAnswer becomes the OR of the flag over every query row, with the first
          // column as the id. For example, with queries 3 and 7 where only q_7 is true, the result
          // is true.
          if ((c!=null)&&(c.moveToFirst())) do app.inputBoxAnswer=app.inputBoxAnswer||getApplicationContext().getSharedPreferences("q_"+c.getInt(0), Context.MODE_PRIVATE).getBoolean("pInputBox_answer", false); while (c.moveToNext());
          if (c!=null) c.close();
          // The permission is requested only when the overall flag goes from false to true.
          if ((r!=app.inputBoxAnswer)&&app.inputBoxAnswer) FileUtils.grantReadLogsPermission();
       }
      // Any change to abort, address or filter sets blocking up again for the SIM slot that this
      // query uses.
      if (key.equals("pSMSabort")||key.equals("pSMSadress")||key.equals("pFilter")) DataService.initBlockSms(app.getSimSlotForQuery(queryId));
	}

}
