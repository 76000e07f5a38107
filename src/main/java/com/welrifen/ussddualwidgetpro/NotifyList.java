/*
 * Activity listing the notification rules stored in tbNotify, ordered by indicator and then by
 * rule id. Each row shows the indicator name and rule type, plus a threshold value for types 3 to
 * 5. The cursor is held for the activity's lifetime: it is requeried when a result with
 * requestCode 1 returns RESULT_OK, and closed in onDestroy.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import java.text.NumberFormat;

public class NotifyList extends BaseActivity {

	private ListView listView;
	NumberFormat numberFormat;
	private NotifyCursorAdapter adapter;
	private Cursor cursor;
	private ImageButton addButton; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Exactly two fraction digits, so 12.5 shows as "12.50" in a locale that uses a dot.
		numberFormat = NumberFormat.getNumberInstance();
		numberFormat.setMinimumFractionDigits(2);
		numberFormat.setMaximumFractionDigits(2);

		setContentView(R.layout.notifylist);
		listView = (ListView) findViewById(R.id.listView);
		
		listView.setOnItemClickListener(new NotifyItemClickListener(this));
		// n_id is aliased as _id because cursor adapters need an _id column.
		cursor = app.dataDb.rawQuery("select n_id as _id, * from tbNotify order by ind_id, n_id", null);

		adapter = new NotifyCursorAdapter(this, R.layout.notify_item, cursor);
		listView.setAdapter(adapter);
		
		addButton = (ImageButton) findViewById(R.id.btnAdd);
		addButton.setOnClickListener(new AddButtonListener(this));
	}
	
	int requestCode = 1;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful result for this activity's request code refreshes the list; other
		// results leave it as it is.
		if(requestCode == this.requestCode){
			if(resultCode == RESULT_OK){
				if (cursor != null)
					cursor.requery();
			}	
		}
	}
	
	final class NotifyCursorAdapter extends ResourceCursorAdapter {

		private NotifyList owner;
		
		public NotifyCursorAdapter(Context context, int layout, Cursor cursor) {
			super(context, R.layout.notify_item, cursor);
			this.owner = NotifyList.this;
		}

		@Override
		public final void bindView(View view, Context context, Cursor cursor) {
			// The stored type is used directly as an index into the notify_type array, so it must
			// stay within that array's bounds.
			int type = cursor.getInt(cursor.getColumnIndex("type"));
			String typeName = owner.getResources().getStringArray(R.array.notify_type)[type]; 
			
			String indName = app.getIndicatorName(cursor.getInt(cursor.getColumnIndex("ind_id")));
			String val = "";
			// Only types 3, 4 and 5 show a value; other rows show just the indicator and type.
			if(type==3 || type==4 || type==5){
				val = " " + numberFormat.format(cursor.getDouble(cursor.getColumnIndex("value")));
			}
			((TextView) view.findViewById(R.id.textView1)).setText(indName+": "+typeName+val);
		}
	}		

	@Override
	protected void onDestroy() {
		super.onDestroy();
		cursor.close();
	}
}
