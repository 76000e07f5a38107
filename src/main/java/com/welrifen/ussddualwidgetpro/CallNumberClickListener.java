/*
 * Holds the adapter only to reach its owner activity, plus the row's number.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Opens the dialer with the call row's number.
 */
final class CallNumberClickListener implements View.OnClickListener {
	private JournalView.JournalAdapter holder;
	private final String number;

	CallNumberClickListener(JournalView.JournalAdapter jAdapter, String phoneNumber) {
		holder = jAdapter;
		number = phoneNumber;
	}

	@Override
	public final void onClick(View view) {
		try {
			// ACTION_DIAL only fills in the dialer and needs no call permission. Uri.encode turns
			// '#' into %23 so it is not read as a fragment, and when no dialer exists the
			// exception is swallowed.
			holder.owner.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(number))));
		} catch (Exception e) {
		}
	}
}
