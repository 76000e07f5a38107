package com.welrifen.ussddualwidgetpro;

import android.view.View;
import android.widget.AdapterView;

final class IndicatorItemClickListener implements AdapterView.OnItemClickListener {
	private USSDQuery q;

	IndicatorItemClickListener(USSDQuery p0) {
		q = p0;
	}

	/**
	 * Records the chosen indicator by row id and position, moves the cursor to it, and redraws the
	 * list.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		q.selectedIndicatorId = (int) id;
		q.selectedIndicatorPosition = position;
		q.indicatorCursor.moveToPosition(q.selectedIndicatorPosition);
		q.indicatorAdapter.notifyDataSetChanged();
	}
}
