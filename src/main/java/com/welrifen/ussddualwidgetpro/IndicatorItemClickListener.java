/*
 * Item click handler for the indicator list. It records the clicked row's id and position in
 * USSDQuery, moves indicatorCursor to that row and redraws the list so the adapter can mark the
 * selection.
 */
package com.welrifen.ussddualwidgetpro;

import android.view.View;
import android.widget.AdapterView;

final class IndicatorItemClickListener implements AdapterView.OnItemClickListener {
	private USSDQuery ussdQuery;

	IndicatorItemClickListener(USSDQuery ussdQuery) {
		this.ussdQuery = ussdQuery;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ussdQuery.selectedIndicatorId = (int) id;
		ussdQuery.selectedIndicatorPosition = position;
		ussdQuery.indicatorCursor.moveToPosition(ussdQuery.selectedIndicatorPosition);
		ussdQuery.indicatorAdapter.notifyDataSetChanged();
	}
}
