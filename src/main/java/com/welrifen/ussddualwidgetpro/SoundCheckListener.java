/*
 * Change listener of Notify_add_dlg's sound box; it enables pickSoundButton from the isChecked
 * argument and leaves soundUri as it is, so unchecking keeps the chosen sound.
 */
package com.welrifen.ussddualwidgetpro;

import android.widget.CompoundButton;

/**
 * The sound picker is usable only while the sound box is checked.
 */
final class SoundCheckListener implements CompoundButton.OnCheckedChangeListener {
	private Notify_add_dlg dialog;

	SoundCheckListener(Notify_add_dlg dlg) {
		dialog = dlg;
	}

	@Override
	public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		dialog.pickSoundButton.setEnabled(isChecked);
	}
}
