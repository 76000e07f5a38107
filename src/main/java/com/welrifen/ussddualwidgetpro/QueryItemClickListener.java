package com.welrifen.ussddualwidgetpro;

import android.view.View;
import android.widget.AdapterView;

final class QueryItemClickListener implements AdapterView.OnItemClickListener {
	private USSDQuery q;

	QueryItemClickListener(USSDQuery p0) {
		q = p0;
	}

	/**
	 * Selecting a query moves the cursor to that row, redraws the list, and loads that query's
	 * indicators by row id.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		q.selectedQueryId = (int) id;
		q.selectedQueryPosition = position;
		q.queryCursor.moveToPosition(q.selectedQueryPosition);
		q.queryAdapter.notifyDataSetChanged();
		q.loadIndicators((int) id);
	}
}
