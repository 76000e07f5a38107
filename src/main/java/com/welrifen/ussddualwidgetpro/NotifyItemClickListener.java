/*
 * Click handler for NotifyList rows that starts Notify_add_dlg in edit mode, with bEdit true, and
 * waits for its result under the list's requestCode.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

/**
 * Opens the tapped rule for editing; the row id is the rule's n_id.
 */
final class NotifyItemClickListener implements AdapterView.OnItemClickListener {
	private NotifyList owner;

	NotifyItemClickListener(NotifyList list) {
		owner = list;
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(owner, Notify_add_dlg.class);
		intent.putExtra("bEdit", true);
		// The long row id is cast to int for the n_id extra.
		intent.putExtra("n_id", (int) id);
		owner.startActivityForResult(intent, owner.requestCode);
	}
}
