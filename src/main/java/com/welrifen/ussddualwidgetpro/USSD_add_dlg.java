/*
 * Form for creating or editing a query: SIM slot, type (USSD, SMS or Push), code or number, SIM
 * serial, SMS text and answer number, and an app package for Push. The "bEdit" extra picks an
 * empty form saved by AddQuerySaveListener or a form filled from the stored query and its "q_<id>"
 * prefs, saved by UpdateQuerySaveListener. fillFields loads defaults from the dictionary tables
 * OperatorUSSD or OperatorSMS by numeric operator code. A picked package returns through
 * onActivityResult with request code 1.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

public class USSD_add_dlg extends BaseActivity {
	EditText numberField, serialField, smsTextField, answerNumberField;
	LinearLayout ussdLayout, smsLayout, numberLayout, operatorLayout, simLayout, pushLayout;
	Spinner slotSpinner, typeSpinner;
	TextView titleView;
	private TextView pushPackageLabel;
	SharedPreferences prefs;
	private Button saveButton, lookupButton, cancelButton, pickPackageButton;
	boolean editMode = false;
	String pushPackage = "";

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The picked package arrives in the "pkg" extra; only its app label is shown, the name
		// itself is kept in pushPackage.
		if ((requestCode == 1) && (resultCode == RESULT_OK)) {
			pushPackage = data.getStringExtra("pkg");
			pushPackageLabel.setText(FileUtils.getAppLabel(pushPackage));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		dialogMode = 1;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ussd_add_dlg);
		// Operator codes are cached on app, with 0 meaning not yet read; a failed parse is ignored
		// and leaves 0, so the next opening tries again.
		try {
			if (app.simOperator0 == 0)
				app.simOperator0 = Integer.parseInt(FileUtils.getSimOperator(0));
		} catch (Exception e) {
		}
		try {
			if (app.simOperator1 == 0)
				app.simOperator1 = Integer.parseInt(FileUtils.getSimOperator(1));
		} catch (Exception e) {
		}

		editMode = getIntent().getBooleanExtra("bEdit", false);
		numberField = (EditText) findViewById(R.id.txtNumber);
		titleView = (TextView) findViewById(R.id.txtUssd);
		smsTextField = (EditText) findViewById(R.id.txtMessage);
		pushPackageLabel = (TextView) findViewById(R.id.txtPushPkg);
		answerNumberField = (EditText) findViewById(R.id.txtNumberSMS);
		ussdLayout = (LinearLayout) findViewById(R.id.ussdLayout);
		smsLayout = (LinearLayout) findViewById(R.id.smsLayout);
		numberLayout = (LinearLayout) findViewById(R.id.numberLayout);
		operatorLayout = (LinearLayout) findViewById(R.id.operatorLayout);
		pushLayout = (LinearLayout) findViewById(R.id.pushLayout);
		slotSpinner = (Spinner) findViewById(R.id.cmbSimSlot);
		// With more than one socket the slot spinner gets three entries, so positions 0 to 2 match
		// slot indexes.
		if (DataService.socketCount > 1) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(USSD_add_dlg.this,
                    android.R.layout.simple_spinner_item, new String[] { "1", "2", "3" }
                  );
      adapter.setDropDownViewResource(app.theme != 3 ? android.R.layout.simple_spinner_dropdown_item
              : R.layout.simple_spinner_item_blue);
			slotSpinner.setAdapter(adapter);
		}
		simLayout = (LinearLayout) findViewById(R.id.lnSerial);
		simLayout.setVisibility(app.checkSerial ? View.VISIBLE : View.GONE);
		serialField = (EditText) findViewById(R.id.edtSN);
		lookupButton = (Button) findViewById(R.id.btnlookup);
		lookupButton.setOnClickListener(new ShowSelectionDialogListener(this));
		typeSpinner = (Spinner) findViewById(R.id.cmbMode);
		// On API 19 and up the type spinner lists USSD, SMS and Push, so position 2 means Push.
		if (Build.VERSION.SDK_INT >= 19) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(USSD_add_dlg.this,
               android.R.layout.simple_spinner_item, new String[] { "USSD", "SMS", "Push" }
              );
            adapter.setDropDownViewResource(app.theme != 3 ? android.R.layout.simple_spinner_dropdown_item
              : R.layout.simple_spinner_item_blue);
			typeSpinner.setAdapter(adapter);
		}
		typeSpinner.setOnItemSelectedListener(new ModeSelectedListener(this));
		slotSpinner.setOnItemSelectedListener(new SlotSelectedListener(this));
		saveButton = (Button) findViewById(R.id.btnSave);
		cancelButton = (Button) findViewById(R.id.btnCancel);
		cancelButton.setOnClickListener(new CloseDialogListener(this));
		pickPackageButton = (Button) findViewById(R.id.btnPick);
		pickPackageButton.setOnClickListener(new PickAppClickListener(this));

		if (!editMode) {
			typeSpinner.setSelection(0);
			smsTextField.setText("");
			pushPackageLabel.setText("");
			pushPackage = "";
			saveButton.setOnClickListener(new AddQuerySaveListener(this));
		} else {
			int q_id = getIntent().getIntExtra("q_id", -1);
			int slot=app.getSimSlotForQuery(q_id);
			// A stored slot 2 is shown as position 1 when fewer than two sockets exist, keeping
			// the selection within the shorter slot list.
			if (slot==2 && DataService.socketCount<2) slot=1;
			slotSpinner.setSelection(slot);
			typeSpinner.setSelection(app.getQueryType(q_id));
			numberField.setText(app.getUssdCode(q_id));
			serialField.setText(app.getSerialNumber(q_id));
			// Push queries use no SIM serial, so the field is hidden and cleared.
			if (typeSpinner.getSelectedItemPosition() == 2) {
				simLayout.setVisibility(View.GONE);
				serialField.setText("");
			}
			prefs = getApplicationContext().getSharedPreferences("q_" + String.valueOf(q_id), Context.MODE_PRIVATE);
			smsTextField.setText(prefs.getString("pSMSText", ""));
			answerNumberField.setText(prefs.getString("pSMSadress", ""));
			pushPackage = prefs.getString("pPushPkg", "");
			pushPackageLabel.setText(FileUtils.getAppLabel(pushPackage));
			saveButton.setOnClickListener(new UpdateQuerySaveListener(this, q_id));
		}
	}

	/**
	 * Mode 0 fills the USSD code and mode 1 the SMS number, text and answer number; other modes
	 * leave the fields untouched. Fields are cleared first, so when no row matches the operator
	 * they stay empty.
	 */
	public final void fillFields(int mode, int operator) {
		if (mode == 0) {
			numberField.setText("");
			Cursor c = app.dictDb.rawQuery("select * from OperatorUSSD where code=" + operator, null);
			if ((c != null) && (c.moveToFirst())) {
				numberField.setText(c.getString(c.getColumnIndex("number")));
			}
			if (c != null)
				c.close();
		} else if (mode == 1) {
			numberField.setText("");
			smsTextField.setText("");
			answerNumberField.setText("");
			Cursor c = app.dictDb.rawQuery("select * from OperatorSMS where code=" + operator, null);
			if ((c != null) && (c.moveToFirst())) {
				numberField.setText(c.getString(c.getColumnIndex("number")));
				smsTextField.setText(c.getString(c.getColumnIndex("SMStext")));
				answerNumberField.setText(c.getString(c.getColumnIndex("answer_number")));
			}
			if (c != null)
				c.close();
		}
	}
}
