package com.welrifen.ussddualwidgetpro;

import android.content.DialogInterface;

/**
 * Does nothing when clicked. The held USSDQuery is never used.
 */
final class QueryNoOpListener2 implements DialogInterface.OnClickListener {
	private USSDQuery q;

	QueryNoOpListener2(USSDQuery p0) {
		q = p0;
	}

	@Override
	public void onClick(DialogInterface dlg, int item) {
	}
}
