/*
 * Click handler of Notify_add_dlg that starts the system ringtone picker, limited to notification
 * sounds.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;

/**
 * Opens the notification sound picker; the pick returns to Notify_add_dlg under request code 123.
 */
final class PickSoundListener implements View.OnClickListener {
	private Notify_add_dlg dialog;

	PickSoundListener(Notify_add_dlg dlg) {
		dialog = dlg;
	}

	@Override
	public final void onClick(View v) {
		Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
		// The sound already held in the dialog's soundUri is preselected when the picker opens.
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(dialog.soundUri));
		dialog.startActivityForResult(intent, 123);
	}
}
