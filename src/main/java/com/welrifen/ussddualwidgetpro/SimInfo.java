package com.welrifen.ussddualwidgetpro;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

/**
 * Lists the siminfo rows ordered by date, then _id, and lets the user add, edit or delete them.
 */
public class SimInfo extends BaseActivity {

	private ListView simList;
	private SimAdapter adapter;
	private ImageButton addSimButton;
	private ImageButton closeButton;
	Cursor c;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reloads the list only when the child started with request code 1 returns RESULT_OK.
		if (requestCode == 1 && resultCode == RESULT_OK)
			if (c != null)
				c.requery();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		super.onContextItemSelected(item);
		// The cursor is moved to the long-pressed row from the menu info.
		c.moveToPosition(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
		long id = c.getLong(c.getColumnIndex("_id"));
		switch (item.getItemId()) {
		case 1:
			// Item 1 is the delete entry added in onCreateContextMenu.
			app.dataDb.execSQL("delete from siminfo where _id=" + String.valueOf(id));
			c.requery();
			break;
		}
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.siminfo);
		addSimButton = (ImageButton) findViewById(R.id.addSim);
		addSimButton.setOnClickListener(new SimAddClickListener(this));

		closeButton = (ImageButton) findViewById(R.id.close);
		closeButton.setOnClickListener(new SimRefreshListener(this));

		simList = (ListView) findViewById(R.id.SimList);
		simList.setOnItemClickListener(new SimItemClickListener(this));
		registerForContextMenu(simList);
		c = app.dataDb.rawQuery("select * from siminfo order by date,_id", null);
		adapter = new SimAdapter(this,R.layout.simview,c);
		simList.setAdapter(adapter);

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(Menu.NONE, 1, Menu.NONE, R.string.delete);
	}

	@Override
	protected void onDestroy() {
		c.close();
		super.onDestroy();
	}

	final class SimAdapter extends ResourceCursorAdapter {
		private SimInfo simInfo;
		public SimAdapter(Context context, int layoutId, Cursor c) {
			super(context, R.layout.simview, c);
			simInfo=SimInfo.this;
		}

		/**
		 * sim_id is zero-based, so slot 0 is shown as "SIM1".
		 */
		@Override
		public final void bindView(View view, Context context, Cursor cursor) {
			String icci = cursor.getString(cursor.getColumnIndex("icc_id"));
			int sim_id = cursor.getInt(cursor.getColumnIndex("sim_id"));
			((TextView)view.findViewById(R.id.itemview)).setText(
					new StringBuilder(simInfo.getString(R.string.icci)).append(" ").append(icci)
					.append("\nSIM").append(sim_id+1).append("\n")
					.append(FileUtils.getSimOperatorName(sim_id)).toString());
			
		}
	}

}
