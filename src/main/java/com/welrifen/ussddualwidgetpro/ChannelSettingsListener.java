/*
 * Click handler in the rule dialog that opens the per-channel notification settings; below API 26
 * the click does nothing.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.view.View;

/**
 * Opens the system settings of this rule's notification channel (API 26+).
 */
final class ChannelSettingsListener implements View.OnClickListener {
	private Notify_add_dlg dialog;

	ChannelSettingsListener(Notify_add_dlg dlg) {
		dialog = dlg;
	}

	@Override
	public final void onClick(View v) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Same channel id as app builds for the rule's notifications.
			Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
			intent.putExtra(Settings.EXTRA_APP_PACKAGE, dialog.getPackageName());
			// Example: notifyId 3 gives "<package>.notify3". The settings screen needs both the
			// package and the channel id extras.
			intent.putExtra(Settings.EXTRA_CHANNEL_ID, dialog.getPackageName() + ".notify" + dialog.notifyId);
			dialog.startActivity(intent);
		}
	}
}
