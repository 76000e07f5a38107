/*
 * Opens Filter_add_dlg in edit mode for the clicked row, passing the row id, the list's profile id
 * and the list type. The list's requestCode routes the result back to the list.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

final class FilterItemClickListener implements AdapterView.OnItemClickListener {
	private FilterList list;

	FilterItemClickListener(FilterList list) {
		this.list = list;
	}

	@Override
	public final void onItemClick(AdapterView parent,	View view, int position, long id) {		
		Intent i = new Intent(list,
				Filter_add_dlg.class);
		i.putExtra("n_id", (int) id);
		i.putExtra("q_id", list.profileId);
		i.putExtra("type", list.listType);
		i.putExtra("bEdit", true);			
		list.startActivityForResult(i, list.requestCode);
	}
}
