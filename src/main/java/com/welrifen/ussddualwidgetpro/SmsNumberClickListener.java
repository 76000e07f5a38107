/*
 * Click handler made by JournalView.JournalAdapter for a row's number; it starts the SMS composer
 * through the adapter's owner.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Opens a new message to the SMS row's number.
 */
final class SmsNumberClickListener implements View.OnClickListener {
	private JournalView.JournalAdapter holder;
	private final String number;

	SmsNumberClickListener(JournalView.JournalAdapter jAdapter, String phoneNumber) {
		holder = jAdapter;
		number = phoneNumber;
	}

	@Override
	public final void onClick(View view) {
		try {
			// Uri.encode escapes characters such as + and # so they survive in the smsto: URI; a
			// missing messaging app is ignored.
			holder.owner.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(number))));
		} catch (Exception e) {
		}
	}
}
