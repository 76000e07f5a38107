/*
 * Click handler that starts the rule dialog for a result under the list's requestCode, so the
 * answer returns to NotifyList's onActivityResult.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.Intent;
import android.view.View;

/**
 * Opens the rule dialog for a new rule.
 */
final class AddButtonListener implements View.OnClickListener {
	private NotifyList owner;

	AddButtonListener(NotifyList list) {
		owner = list;
	}

	@Override
	public final void onClick(View v) {
		owner.startActivityForResult(new Intent(owner, Notify_add_dlg.class), owner.requestCode);
	}
}
