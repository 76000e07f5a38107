/*
 * Item click handler for the query list. It stores the clicked query's id and position in
 * USSDQuery, moves queryCursor there, redraws the list and loads that query's indicators.
 */
package com.welrifen.ussddualwidgetpro;

import android.view.View;
import android.widget.AdapterView;

final class QueryItemClickListener implements AdapterView.OnItemClickListener {
	private USSDQuery ussdQuery;

	QueryItemClickListener(USSDQuery ussdQuery) {
		this.ussdQuery = ussdQuery;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ussdQuery.selectedQueryId = (int) id;
		ussdQuery.selectedQueryPosition = position;
		ussdQuery.queryCursor.moveToPosition(ussdQuery.selectedQueryPosition);
		ussdQuery.queryAdapter.notifyDataSetChanged();
		// The indicator list follows the selected query, so picking another query replaces it.
		ussdQuery.loadIndicators((int) id);
	}
}
