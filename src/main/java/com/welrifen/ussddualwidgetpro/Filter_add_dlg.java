/*
 * Dialog that adds, edits or deletes one tbNumberList entry for FilterList. Without the "bEdit"
 * extra, it inserts a row from the entered number and message for the given q_id and type. With
 * "bEdit", it loads row "n_id"; OK then updates the number and message, and Delete removes the
 * row. Every completed action returns RESULT_OK so the caller reloads its list.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class Filter_add_dlg extends BaseActivity {

	private Button okButton, cancelButton, deleteButton;
	EditText numberInput;
	EditText messageInput;
	private LinearLayout messageRow;
	private boolean editMode = false;

	int profileId = -1;
	int numberId = -1;
	int listType = -1;
	
	@Override
	protected void onCreate(Bundle state) {
		// Set before super.onCreate, so the value is already in place while BaseActivity.onCreate
		// runs.
		dialogMode = 1;
		super.onCreate(state);

		setContentView(R.layout.filter_add_dlg);

		Intent intent = getIntent();

		editMode = intent.getBooleanExtra("bEdit", false);
		profileId = intent.getIntExtra("q_id", -1);
		numberId = intent.getIntExtra("n_id", -1);
		listType = intent.getIntExtra("type", -1);
		
		numberInput = (EditText) findViewById(R.id.txtFilterNumber);
		messageInput = (EditText) findViewById(R.id.txtFilterMessage);
		messageRow = (LinearLayout) findViewById(R.id.row11);

		// Types 1 and 2 take phone numbers only and hide the message row, but the message text is
		// still saved.
		if (listType == 1 || listType == 2) {
			numberInput.setInputType(InputType.TYPE_CLASS_PHONE);
			messageRow.setVisibility(View.GONE);
		}
		
		okButton = (Button) findViewById(R.id.btnOK);
		cancelButton = (Button) findViewById(R.id.btnCancel);

		cancelButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		deleteButton = (Button) findViewById(R.id.btnDelete);
		if (editMode == false) {
			deleteButton.setVisibility(View.GONE);
			okButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					
					ContentValues contentValues = new ContentValues();

					contentValues.put("Number", numberInput.getText().toString());
					
					contentValues.put("type", listType);
					contentValues.put("msg", messageInput.getText().toString());
					
					contentValues.put("q_id", profileId);

					// skip numbers already in this list of the profile
					Cursor cursor = app.dataDb.rawQuery(
							"select * from tbNumberList where number=? and type=?"
									+ " and q_id=" + profileId,
							new String[] { contentValues.getAsString("Number"), String.valueOf(listType) });

					// Inserts only when no row with this number, type and profile exists. A
					// duplicate is skipped without notice, yet RESULT_OK is still returned.
					if (cursor == null || !cursor.moveToFirst())
						app.dataDb.insert("tbNumberList", null, contentValues);
					if (cursor != null)
						cursor.close();

					setResult(RESULT_OK);
					finish();
				}
			});
		} else {
			numberId = intent.getIntExtra("n_id", -1);
			final Cursor cursor2 = app.dataDb.rawQuery(
					"select * from tbNumberList where n_id=" + numberId, null);
			// If no row has this n_id, the fields stay empty, and OK and Delete still act on that
			// id.
			if (cursor2 != null && cursor2.moveToFirst()) {
				numberInput.setText(cursor2.getString(cursor2
						.getColumnIndex("Number")));
				messageInput.setText(cursor2.getString(cursor2
						.getColumnIndex("msg")));
			}

			if (cursor2 != null)
				cursor2.close();

			okButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// -1 means the intent carried no n_id, so nothing is written.
					if (numberId == -1) return;
					
					// Only Number and msg change; q_id and type keep their stored values.
					ContentValues contentValues = new ContentValues();
					contentValues.put("Number", numberInput.getText().toString());
					
					contentValues.put("msg", messageInput.getText().toString());					
					
					app.dataDb.update("tbNumberList", contentValues, "n_id="
							+ numberId, null);

					setResult(RESULT_OK);
					finish();
				}
			});

			deleteButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					if (numberId == -1) return;
					app.dataDb.delete("tbNumberList", "n_id=" + numberId, null);
					setResult(RESULT_OK);
					finish();
				}
			});

		}
	}
}
