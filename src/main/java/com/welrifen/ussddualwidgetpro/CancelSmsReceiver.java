package com.welrifen.ussddualwidgetpro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Opens NLS's cancel window for notifications of package "pkg" whose text matches "text" (empty = any).
 */
final class CancelSmsReceiver extends BroadcastReceiver {
	private NLS nls;

	CancelSmsReceiver(NLS service) {
		nls = service;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		String pkg = intent.getStringExtra("pkg");
		String text = intent.getStringExtra("text");
		nls.targetPackage = pkg == null ? "" : pkg;
		nls.targetText = text == null ? "" : text;
		nls.lastPostTime = System.currentTimeMillis();
	}
}
