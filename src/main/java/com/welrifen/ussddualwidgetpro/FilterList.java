/*
 * Shows and edits one number list of a profile, chosen by the "q_id" and "type" extras. Rows come
 * from tbNumberList with that q_id and type. Tapping a row or the add button opens Filter_add_dlg,
 * and its RESULT_OK makes the list cursor requery. The filter mode spinner and the roaming
 * checkbox are stored per list type in the profile's "q_<id>" preferences, and mode 0 hides the
 * list and disables adding.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

public class FilterList extends BaseActivity {
	ListView listView;
	ImageButton addButton;
	SharedPreferences prefs;
	private Cursor numberCursor;
	private NumberListAdapter adapter;
	private CheckBox roamingCheck;
	private Spinner filterModeSpinner;
	int profileId = -1;
	int listType = -1;
	int requestCode = 1;

	@Override
	protected void onActivityResult(int reqCode, int resCode, Intent data) {
		// Only a result from Filter_add_dlg that saved, edited or deleted something reloads the
		// list; cancelling returns without RESULT_OK.
		if (reqCode == requestCode && resCode == RESULT_OK) {
			if (numberCursor != null)
				numberCursor.requery();
		}
	}	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filter_list);
		Intent intent = getIntent();

		profileId = intent.getIntExtra("q_id", -1);
		listType = intent.getIntExtra("type", -1);

		// Each profile has its own preferences file, and keys get the list type appended, so type
		// 1 uses "pFilterMode1" and "pRoaming1".
		prefs = this.getApplicationContext().getSharedPreferences(
				"q_" + profileId, Context.MODE_PRIVATE);

		filterModeSpinner = (Spinner) findViewById(R.id.ddlFilterMode);
		filterModeSpinner.setSelection(prefs.getInt("pFilterMode"+listType, 0));

		listView = (ListView) findViewById(R.id.lstNumbers);

		roamingCheck = (CheckBox) findViewById(R.id.cbRoaming);
		// The roaming option exists only for type 1 lists.
		roamingCheck.setVisibility(listType == 1 ? View.VISIBLE : View.GONE);
		roamingCheck.setChecked(prefs.getBoolean("pRoaming"+listType, false));
		roamingCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				prefs.edit().putBoolean("pRoaming"+listType, isChecked).commit();		
			}
		});
		
		listView.setOnItemClickListener(new OnItemClickListener() {
	        @SuppressWarnings("rawtypes")
			public void onItemClick(AdapterView arg0, View view, int position,
					long id) {
				// the row id is the entry's n_id
				Intent i = new Intent(FilterList.this, Filter_add_dlg.class);
				i.putExtra("q_id", profileId);
				i.putExtra("type", listType);
				i.putExtra("bEdit", true);				
				i.putExtra("n_id", (int) id);
				startActivityForResult(i, requestCode);
			}
		});

		// n_id is aliased to _id because CursorAdapter needs an _id column; that value reaches
		// onItemClick as id.
		String s = "select n_id as _id, * from tbNumberList where q_id="
				+ profileId + " and type="+listType+" order by number";

		numberCursor = app.dataDb.rawQuery(s, null);

		adapter = new NumberListAdapter(this, R.layout.list_item_add,
				numberCursor);

		listView.setAdapter(adapter);

		addButton = (ImageButton) findViewById(R.id.ibAddToList);
		addButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(FilterList.this, Filter_add_dlg.class);
				i.putExtra("q_id", profileId);
				i.putExtra("type", listType);
				startActivityForResult(i, requestCode);
			}
		});

		filterModeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				int oldMode = prefs.getInt("pFilterMode"+listType, 0);
				// Re-selecting the stored position writes nothing.
				if (oldMode != position) {
					// apply writes in the background, while the roaming checkbox above uses
					// commit, which writes before returning.
					prefs.edit().putInt("pFilterMode"+listType, position).apply();
				}	

				if (position == 0 ) {
					listView.setVisibility(View.INVISIBLE);
					addButton.setEnabled(false);
				}
				else {	
					listView.setVisibility(View.VISIBLE);
					addButton.setEnabled(true);
				}
			}
			public void onNothingSelected(AdapterView<?> p) {
			}
		});

		// Applies the same visibility rule once at start, so the screen is correct before the
		// spinner reports a selection.
		if (prefs.getInt("pFilterMode"+listType, 0) == 0 ) {
			listView.setVisibility(View.INVISIBLE);
			addButton.setEnabled(false);
		}
		else {	
			listView.setVisibility(View.VISIBLE);
			addButton.setEnabled(true);
		}

	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// numberCursor is opened in onCreate and owned by this activity, so it is closed here.
		numberCursor.close();
	}

	final class NumberListAdapter extends ResourceCursorAdapter {

		private FilterList owner;

		public NumberListAdapter(Context context, int layout, Cursor c) {
			super(context, R.layout.list_item_add, c);
			owner = FilterList.this;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			// Types 1 and 2 hold plain numbers. Other types also show their message, e.g.
			// "12345<text>".
			if (owner.listType == 1 || owner.listType == 2) {
				((TextView) view.findViewById(R.id.tvListEntryNumber))
					.setText(cursor.getString(cursor.getColumnIndex("Number")));
			} else	
					((TextView) view.findViewById(R.id.tvListEntryNumber))
						.setText(cursor.getString(cursor.getColumnIndex("Number"))+"<"
								+ cursor.getString(cursor.getColumnIndex("msg"))+">");
		}
	}

}
