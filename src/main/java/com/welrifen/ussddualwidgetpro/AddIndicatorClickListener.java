package com.welrifen.ussddualwidgetpro;

import android.content.DialogInterface;
import android.content.Intent;

final class AddIndicatorClickListener implements DialogInterface.OnClickListener {
	private USSDQuery q;

	AddIndicatorClickListener(USSDQuery p0) {
		q = p0;
	}

	@Override
	public void onClick(DialogInterface dlg, int item) {
		// Opens the add dialog for the selected query. Its result returns to USSDQuery under
		// indicatorRequestCode.
		Intent intent = new Intent(q, Ind_add_dlg.class);
		intent.putExtra("q_id", q.selectedQueryId);
		q.startActivityForResult(intent, q.indicatorRequestCode);
	}
}
