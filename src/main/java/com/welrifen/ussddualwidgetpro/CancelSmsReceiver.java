/*
 * Writes a cancel request into the NLS instance that created it: the target package, the target
 * text, and the time the request arrived.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;

/**
 * Opens NLS's cancel window for notifications of package "pkg" (default: the default SMS app) whose text matches "text" (empty = any).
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
		// getDefaultSmsPackage can return null when no default SMS app is set.
		nls.targetPackage = pkg == null ? Telephony.Sms.getDefaultSmsPackage(context) : pkg;
		nls.targetText = text == null ? "" : text;
		nls.lastPostTime = System.currentTimeMillis();
	}
}
