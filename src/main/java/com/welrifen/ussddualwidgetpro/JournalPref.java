/*
 * Settings screen of nine checkboxes that filter journal entries by kind, backed by the private
 * jfilter preferences. On first use all nine keys are written as true. Each box then shows its
 * stored value, and one shared listener handles every change. The balance-change box is enabled
 * only while the indicator box is checked.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

public class JournalPref extends BaseActivity {
	SharedPreferences prefs;
	private CheckBox outCallBox;
	private CheckBox inCallBox;
	private CheckBox outSmsBox;
	private CheckBox inSmsBox;
	private CheckBox outMmsBox;
	private CheckBox inMmsBox;
	private CheckBox netBox;
	private CheckBox indBox;
	CheckBox indChangeBox;

	/**
	 * One listener instance serves all nine boxes and is built with this activity.
	 */
	private CompoundButton.OnCheckedChangeListener checkListener  = new JournalPrefCheckListener(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.journal_pref);

		this.outCallBox = (CheckBox)findViewById(R.id.checkBoxOutCall);
		this.inCallBox = (CheckBox)findViewById(R.id.checkBoxInCall);
		this.outSmsBox = (CheckBox)findViewById(R.id.checkBoxOutSms);
		this.inSmsBox = (CheckBox)findViewById(R.id.checkBoxInSms);
		this.outMmsBox = (CheckBox)findViewById(R.id.checkBoxOutMms);
		this.inMmsBox = (CheckBox)findViewById(R.id.checkBoxInMms);
		this.netBox = (CheckBox)findViewById(R.id.checkBoxNet);
		this.indBox = (CheckBox)findViewById(R.id.checkBoxInd);
		this.indChangeBox = (CheckBox)findViewById(R.id.checkBoxIndBalanceChange);

		this.prefs = getApplicationContext().getSharedPreferences("jfilter", Context.MODE_PRIVATE);

		// The presence of pOutCall alone marks the store as seeded; if that key exists, the other
		// keys are left as they are.
		if(!this.prefs.contains("pOutCall")) {
			SharedPreferences.Editor editor = this.prefs.edit();
			editor.putBoolean("pOutCall", true);
			editor.putBoolean("pInCall", true);
			editor.putBoolean("pOutSMS", true);
			editor.putBoolean("pInSMS", true);
			editor.putBoolean("pOutMMS", true);
			editor.putBoolean("pInMMS", true);
			editor.putBoolean("pNet", true);
			editor.putBoolean("pInd", true);
			editor.putBoolean("pIndChange", true);
			editor.commit();
		}

		// The false defaults apply only to keys still missing after seeding.
		this.outCallBox.setChecked(this.prefs.getBoolean("pOutCall", false));
		this.inCallBox.setChecked(this.prefs.getBoolean("pInCall", false));
		this.outSmsBox.setChecked(this.prefs.getBoolean("pOutSMS", false));
		this.inSmsBox.setChecked(this.prefs.getBoolean("pInSMS", false));
		this.outMmsBox.setChecked(this.prefs.getBoolean("pOutMMS", false));
		this.inMmsBox.setChecked(this.prefs.getBoolean("pInMMS", false));
		this.indBox.setChecked(this.prefs.getBoolean("pInd", false));
		this.netBox.setChecked(this.prefs.getBoolean("pNet", false));
		this.indChangeBox.setChecked(this.prefs.getBoolean("pIndChange", false));

		// Reflects the stored indicator setting when the screen opens.
		this.indChangeBox.setEnabled(this.indBox.isChecked());

		// Listeners are attached after the initial setChecked calls, so loading the stored values
		// does not trigger them.
		this.outCallBox.setOnCheckedChangeListener(checkListener);
		this.inCallBox.setOnCheckedChangeListener(checkListener);
		this.outSmsBox.setOnCheckedChangeListener(checkListener);
		this.inSmsBox.setOnCheckedChangeListener(checkListener);
		this.outMmsBox.setOnCheckedChangeListener(checkListener);
		this.inMmsBox.setOnCheckedChangeListener(checkListener);
		this.indBox.setOnCheckedChangeListener(checkListener);
		this.netBox.setOnCheckedChangeListener(checkListener);
		this.indChangeBox.setOnCheckedChangeListener(checkListener);
	}

}
