/*
 * Shows two linked lists backed by SQLite cursors: the queries stored in tbUSSDQuery and, below
 * them, the tbIndicator rows that belong to the selected query. loadQueries and loadIndicators
 * each replace their cursor, reset the selection to the first row (or -1 when empty) and rebind a
 * fresh adapter; each adapter paints the row at the stored selected position blue. Buttons open
 * USSD_add_dlg or Ind_add_dlg for a result, and onActivityResult reloads the matching list
 * afterwards. loadIndicators depends on selectedQueryId, so it runs after loadQueries. Per-item
 * settings come from SharedPreferences named "q_<id>" and "ind_<id>".
 */
package com.welrifen.ussddualwidgetpro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

public class USSDQuery extends BaseActivity implements View.OnClickListener {
	QueryAdapter queryAdapter;
	IndicatorAdapter indicatorAdapter;
	Cursor queryCursor, indicatorCursor;
	private ListView queryList, indicatorList;
	private ImageButton addButton, deleteButton, editButton, addIndicatorButton, deleteIndicatorButton,
			editIndicatorButton;
	String simSerial0 = "", simSerial1 = "";
	/**
	 * Selection state shared by the adapters, the button handlers and onActivityResult; -1 means
	 * no row is selected.
	 */
	int selectedQueryId = -1, selectedQueryPosition = -1;
	int selectedIndicatorId = -1, selectedIndicatorPosition = -1;
	/**
	 * Request codes let onActivityResult tell a query-dialog result (1) from an indicator-dialog
	 * result (2).
	 */
	private int queryRequestCode = 1;
	int indicatorRequestCode = 2;
	/**
	 * Refreshed from FileUtils.isModuleEnabled on every loadQueries; bindView uses it to mark rows
	 * red.
	 */
	boolean smsEnabled = false;

	/**
	 * Closes the old cursor before replacing it, then selects the first indicator of query q_id,
	 * with rows ordered by column N.
	 */
	final void loadIndicators(int q_id) {
		if (indicatorCursor != null) {
			indicatorCursor.close();
		}

		// CursorAdapter needs an _id column, so ind_id is aliased to _id as column 0, which
		// getInt(0) below reads.
		indicatorCursor = app.dataDb.rawQuery("select ind_id as _id,* from tbIndicator where q_id=" + q_id
				+ " order by N", null);

		if (indicatorCursor.moveToFirst()) {
			selectedIndicatorId = indicatorCursor.getInt(0);
			selectedIndicatorPosition = 0;
		} else {
			selectedIndicatorId = -1;
			selectedIndicatorPosition = -1;
		}
		// The adapter constructor calls hasPushIndicator, so every reload scans the prefs of all
		// indicators.
		indicatorAdapter = new IndicatorAdapter(this, R.layout.indicator_item, indicatorCursor);

		indicatorList.setAdapter(indicatorAdapter);
		// Skipped for an empty list, where there is no row to check.
		if (selectedIndicatorPosition != -1)
			indicatorList.setItemChecked(selectedIndicatorPosition, true);
	}

	/**
	 * Scans every indicator of every query and returns true as soon as one has pIndType "2" in its
	 * "ind_<id>" prefs; a missing key defaults to "0" and counts as not push.
	 */
	public static boolean hasPushIndicator() {
		boolean b = false;
		Cursor cIND = app.dataDb.rawQuery("select ind_id  from tbIndicator", null);
		while (cIND.moveToNext()) {
			SharedPreferences indPrefs = app.getInstance().getApplicationContext().getSharedPreferences(
					"ind_" + cIND.getInt(0), Context.MODE_PRIVATE);
			if (indPrefs.getString("pIndType", "0").equals("2")) {
				b = true;
				break;
			}
		}
		cIND.close();
		return b;
	}

	final void loadQueries() {
		if (queryCursor != null) {
			queryCursor.close();
		}

		// Sorting by Sim_slot, then q_id, groups the queries by SIM.
		queryCursor = app.dataDb.rawQuery("select q_id as _id,* from tbUSSDQuery order by Sim_slot, q_id", null);

		if (queryCursor.moveToFirst()) {
			selectedQueryId = queryCursor.getInt(0);
			selectedQueryPosition = 0;
		} else {
			selectedQueryId = -1;
			selectedQueryPosition = -1;
		}

		queryAdapter = new QueryAdapter(this, R.layout.ussd_item, queryCursor);

		queryList.setAdapter(queryAdapter);
		if (selectedQueryPosition != -1)
			queryList.setItemChecked(selectedQueryPosition, true);
		smsEnabled = FileUtils.isModuleEnabled();
	}

	final class QueryAdapter extends ResourceCursorAdapter {
		USSDQuery owner = USSDQuery.this;
		public QueryAdapter(Context context, int layout, Cursor c) {
			super(context, R.layout.ussd_item, c);
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			// The highlight follows selectedQueryPosition, so after changing it the list must be
			// redrawn (notifyDataSetChanged) for the colour to move.
			View V = super.getView(position, convertView, parent);
			if (position == selectedQueryPosition)
				V.setBackgroundColor(Color.BLUE);
			else
				V.setBackgroundColor(Color.BLACK);
			return V;
		}

		@Override
		public final void bindView(View view, Context context, Cursor cursor) {
			int q_id = cursor.getInt(0);
			int queryType = cursor.getInt(cursor.getColumnIndex("type"));
			String queryName = (cursor.getInt(cursor.getColumnIndex("type")) == 0) ? "USSD" : getString(R.string.sms);
			SharedPreferences qp = app.getInstance().getApplicationContext().getSharedPreferences(
					"q_" + String.valueOf(q_id), Context.MODE_PRIVATE);
			switch (queryType) {
			case 0:
				queryName = "USSD";
				break;
			case 1:
				queryName = getString(R.string.sms);
				break;
			case 2:
				queryName = "Push";
				break;
			}

			TextView v = (TextView) view.findViewById(R.id.txtUssd);
			if (queryType != 2) {
				// For example Sim_slot 0 and Code *100# give "SIM1  *100# (USSD)", with "(q_id)"
				// in front when inputQuery or integration is on; Push rows show the app label of
				// pPushPkg instead.
				v.setText((app.inputQuery || app.integration ? "(" + q_id + ")" : "") + "SIM"
						+ (cursor.getInt(cursor.getColumnIndex("Sim_slot")) + 1) + "  "
						+ cursor.getString(cursor.getColumnIndex("Code")) + " (" + queryName + ")");
			} else {
				v.setText((app.inputQuery || app.integration ? "(" + q_id + ")" : "")
						+ FileUtils.getAppLabel(qp.getString("pPushPkg", "")) + " (" + queryName + ")");
			}

			v = (TextView) view.findViewById(R.id.txtSN);
			String s = cursor.getString(cursor.getColumnIndex("SN"));
			// When serial checking is on, the row is white if its SN matches either SIM serial
			// read in onCreate and grey otherwise; Push rows hide the SN and stay white.
			if (!app.checkSerial) {
				v.setVisibility(View.GONE);
			} else {
				v.setVisibility(View.VISIBLE);
				v.setText(getString(R.string.SN) + ":" + cursor.getString(cursor.getColumnIndex("SN")));
				int color = Color.GRAY;
				if (s.equals(simSerial0) || s.equals(simSerial1))
					color = Color.WHITE;
				TextView v1 = (TextView) view.findViewById(R.id.txtUssd);
				v1.setTextColor(color);
				v.setTextColor(color);

				if (queryType == 2) {
					v.setVisibility(View.GONE);
					v1.setTextColor(Color.WHITE);
				}
			}
			// highlight queries that depend on SMS features which are not available
			if (!app.smsAllowed) {

				TextView txtUssd = (TextView) view.findViewById(R.id.txtUssd);
				// Red marks a row when the SMS module is off and the query is an SMS query, or it
				// waits for an SMS answer while receiving is not allowed and dualSimType is
				// neither 5 nor 6.
				if (!smsEnabled && (queryType == 1 || (!app.smsReceiveAllowed && qp.getBoolean("pSMSanswer", false)
						&& (app.dualSimType != 5) && (app.dualSimType != 6))))
					txtUssd.setTextColor(Color.RED);
			}

			ImageButton btn = (ImageButton) view.findViewById(R.id.btnPrefs1);
			// A focusable button inside a row would take focus from the row and stop list item
			// clicks.
			btn.setFocusable(false);
			btn.setOnClickListener(new OpenQueryPrefsListener(this, queryType, qp, q_id));
		}
	}

	/**
	 * pushFound is fixed when the adapter is built, so ids are shown for all rows once any push
	 * indicator exists.
	 */
	final class IndicatorAdapter extends ResourceCursorAdapter {
		USSDQuery owner = USSDQuery.this;
		private boolean pushFound = false;

		public IndicatorAdapter(Context context, int layout, Cursor c) {
			super(context, R.layout.indicator_item, c);
			pushFound = hasPushIndicator();
		}

		@Override
		public final void bindView(View view, Context context, Cursor cursor) {
			int IndId = cursor.getInt(0);
			TextView v = (TextView) view.findViewById(R.id.txtInd);
			// For example id 7 named Balance is shown as "(7)Balance" when zooper, integration or
			// pushFound is set.
			v.setText(((app.zooper || app.integration || pushFound) ? "(" + IndId + ")" : "")
					+ cursor.getString(cursor.getColumnIndex("Name")));
			ImageButton btn = (ImageButton) view.findViewById(R.id.btnPrefs2);
			btn.setFocusable(false);
			btn.setOnClickListener(new OpenIndicatorPrefsListener(this, IndId));
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			View V = super.getView(position, convertView, parent);
			if (position == selectedIndicatorPosition)
				V.setBackgroundColor(Color.BLUE);
			else
				V.setBackgroundColor(Color.BLACK);
			return V;
		}
	}

	/**
	 * After a query is saved, the list is reloaded and the returned q_id is looked up; if found,
	 * it is selected, scrolled to, and the user is offered to add an indicator to it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if ((requestCode == queryRequestCode) && (resultCode == RESULT_OK)) {
			loadQueries();
			int q_id = -1;
			int pos = -1;
			if (data != null)
				q_id = data.getIntExtra("q_id", -1);
			if (q_id != -1) {
				// Item ids come from the _id alias, so they equal q_id values.
				for (int i = 0; i < queryList.getCount(); i++) {
					if (queryList.getItemIdAtPosition(i) == q_id) {
						pos = i;
						break;
					}
				}
			}
			if ((q_id != -1) && (pos != -1)) {
				selectedQueryId = q_id;
				selectedQueryPosition = pos;
				queryList.setSelection(selectedQueryPosition);
				// Moves the cursor to the new query's row before the list is drawn anew.
				queryCursor.moveToPosition(pos);
				queryAdapter.notifyDataSetChanged();
				new AlertDialog.Builder(this).setMessage(getString(R.string.add_ind))
						.setPositiveButton("Ok", new AddIndicatorClickListener(this))
						.setNeutralButton(R.string.cancel, new AddIndicatorCancelListener(this)).create().show();
			}
			// When no query remains, the indicators are not reloaded; otherwise they follow
			// selectedQueryId, which is the first row unless the returned query was found.
			if (queryCursor != null && queryCursor.getCount() > 0)
				loadIndicators(selectedQueryId);
		}
		if ((requestCode == indicatorRequestCode) && (resultCode == RESULT_OK)) {
			loadIndicators(selectedQueryId);
		}
	}

	@Override
	public void onClick(View v) {
		String sDelete;
		Intent intent;

		switch (v.getId()) {
		case R.id.btnAdd:
			intent = new Intent(this, USSD_add_dlg.class);
			intent.putExtra("bEdit", false);
			startActivityForResult(intent, queryRequestCode);
			break;

		case R.id.btnAddInd:
			intent = new Intent(this, Ind_add_dlg.class);
			// The new indicator is tied to the selected query; -1 is passed when there is none.
			intent.putExtra("q_id", selectedQueryId);
			startActivityForResult(intent, indicatorRequestCode);
			break;

		case R.id.btnDelete:
			sDelete = getString(R.string.delete_question);
			// The cursor is moved to the selected row so the dialog text names it: "$ussd$" is
			// replaced by, e.g., "*100#(SIM1)".
			if (queryCursor != null && queryCursor.getCount() != 0) {
				queryCursor.moveToPosition(selectedQueryPosition);
				new AlertDialog.Builder(this)
						.setMessage(
								sDelete.replace("$ussd$",
										queryCursor.getString(queryCursor.getColumnIndex("Code")) + "(SIM"
												+ (app.getSimSlotForQuery(selectedQueryId) + 1) + ")"))
						.setPositiveButton("Ok", new DeleteQueryListener(this))
						.setNeutralButton(R.string.cancel, new DeleteQueryCancelListener(this)).create().show();
			}
			break;

		case R.id.btnDeleteInd:
			sDelete = getString(R.string.delete_indicator_question);
			// Same as for queries: "$ind$" is replaced by the selected indicator's Name.
			if (indicatorCursor != null && indicatorCursor.getCount() != 0) {
				indicatorCursor.moveToPosition(selectedIndicatorPosition);
				new AlertDialog.Builder(this)
						.setMessage(
								sDelete.replace("$ind$",
										indicatorCursor.getString(indicatorCursor.getColumnIndex("Name"))))
						.setPositiveButton("Ok", new DeleteIndicatorListener(this))
						.setNeutralButton(R.string.cancel, new DeleteIndicatorCancelListener(this)).create().show();
			}
			break;

		case R.id.btnEdit:
			if (queryCursor != null && queryCursor.getCount() != 0) {
				// USSD_add_dlg reads bEdit and q_id in its onCreate to fill the form for editing.
				queryCursor.moveToPosition(selectedQueryPosition);
				intent = new Intent(this, USSD_add_dlg.class);
				intent.putExtra("bEdit", true);
				intent.putExtra("q_id", selectedQueryId);
				startActivityForResult(intent, queryRequestCode);
			}
			break;

		case R.id.btnEditInd:
			if (indicatorCursor != null && indicatorCursor.getCount() != 0) {
				indicatorCursor.moveToPosition(selectedIndicatorPosition);
				intent = new Intent(this, Ind_add_dlg.class);
				intent.putExtra("bEdit", true);
				intent.putExtra("q_id", selectedQueryId);
				intent.putExtra("ind_id", selectedIndicatorId);
				startActivityForResult(intent, indicatorRequestCode);
			}
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		super.onContextItemSelected(item);
		// The list's cursor is moved to the long-pressed row from the menu info, because drawing
		// the list leaves it on the last row drawn. Item ids 1 and 2 match those added in
		// onCreateContextMenu.
		int pos = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
		(item.getItemId() == 1 ? queryCursor : indicatorCursor).moveToPosition(pos);
		// The query id is read from queryCursor's current row for both menus; only the indicator
		// branch uses the indicator cursor further.
		int q_id = queryCursor.getInt(queryCursor.getColumnIndex("_id"));
		if (item.getItemId() == 1) {
			EditText answerInput = new EditText(this);
			answerInput.setText("");
			new AlertDialog.Builder(this).setTitle(R.string.q_for_stat).setView(answerInput)
					.setPositiveButton(R.string.ok, new SaveAndStatListener(this, q_id, answerInput))
					.setNegativeButton(R.string.cancel, new QueryNoOpListener(this)).create().show();
		} else if (item.getItemId() == 2) {
			EditText positionInput = new EditText(this);
			positionInput.setInputType(InputType.TYPE_CLASS_NUMBER);
			// The dialog starts with the indicator's current N, its sort position in the list.
			positionInput.setText(indicatorCursor.getInt(indicatorCursor.getColumnIndex("N")) + "");
			int ind_id = indicatorCursor.getInt(indicatorCursor.getColumnIndex("ind_id"));
			new AlertDialog.Builder(this).setTitle(R.string.add_in_stat).setView(positionInput)
					.setPositiveButton(R.string.ok, new UpdateIndicatorListener(this, positionInput, ind_id))
					.setNegativeButton(R.string.cancel, new QueryNoOpListener(this)).create().show();
		}
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ussd_query);
		// SIM serials are read only when serial checking is on; null becomes "" so the equals
		// checks in bindView work, and slots are reordered only if at least one serial was read.
		if (app.checkSerial) {
			simSerial0 = FileUtils.getSimSerialNumber(0);
			if (simSerial0 == null)
				simSerial0 = "";
			simSerial1 = FileUtils.getSimSerialNumber(1);
			if (simSerial1 == null)
				simSerial1 = "";
			if (!simSerial0.equals("") || !simSerial1.equals(""))
				FileUtils.reorderSimSlots();
		}

		queryList = (ListView) findViewById(R.id.lstUssdQuery);
		indicatorList = (ListView) findViewById(R.id.Lst);
		addButton = (ImageButton) findViewById(R.id.btnAdd);
		deleteButton = (ImageButton) findViewById(R.id.btnDelete);
		editButton = (ImageButton) findViewById(R.id.btnEdit);
		addIndicatorButton = (ImageButton) findViewById(R.id.btnAddInd);
		deleteIndicatorButton = (ImageButton) findViewById(R.id.btnDeleteInd);
		editIndicatorButton = (ImageButton) findViewById(R.id.btnEditInd);
		addButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		addIndicatorButton.setOnClickListener(this);
		deleteIndicatorButton.setOnClickListener(this);
		editButton.setOnClickListener(this);
		editIndicatorButton.setOnClickListener(this);

		// Single choice lets setItemChecked mark exactly one row.
		queryList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		queryList.setOnItemClickListener(new QueryItemClickListener(this));
		registerForContextMenu(queryList);
		registerForContextMenu(indicatorList);

		indicatorList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		indicatorList.setOnItemClickListener(new IndicatorItemClickListener(this));

		// Queries load first because loadIndicators needs the selectedQueryId that loadQueries
		// sets.
		loadQueries();
		if (queryCursor != null && queryCursor.getCount() > 0)
			loadIndicators(selectedQueryId);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (v == queryList)
			menu.add(0, 1, 0, R.string.q_for_stat);
		if (v == indicatorList)
			menu.add(0, 2, 0, R.string.add_in_stat);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// queryCursor is always set by loadQueries in onCreate; indicatorCursor may never have
		// been opened.
		queryCursor.close();
		if (indicatorCursor != null)
			indicatorCursor.close();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
