/*
 * A message dialog: dialogMode is set to 1 before super.onCreate so BaseActivity applies a dialog
 * theme, and the OK button is handled by a DontShowAgainListener given this activity.
 */
package com.welrifen.ussddualwidgetpro;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

/**
 * Shows the "msg" extra; with a "pref_name" extra a "don't show again" box stores that key as true.
 */
public class ActDlg extends BaseActivity {

	String prefKey = "";
	CheckBox dontShowCheck;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		dialogMode = 1;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_dlg);
		String msg = getIntent().getStringExtra("msg");
		String pref = getIntent().getStringExtra("pref_name");
		if (pref != null)
			prefKey = pref;
		((TextView) findViewById(R.id.dlgMessage)).setText(msg);
		dontShowCheck = (CheckBox) findViewById(R.id.dlgDontShow);
		// Without a key there is nothing to remember, so the box is hidden.
		dontShowCheck.setVisibility(prefKey.equals("") ? View.GONE : View.VISIBLE);
		((Button) findViewById(R.id.dlgOk)).setOnClickListener(new DontShowAgainListener(this));
	}
}
