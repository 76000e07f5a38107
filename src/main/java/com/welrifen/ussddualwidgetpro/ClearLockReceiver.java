/*
 * Broadcast receiver that empties USSDAccessibilityService's static lockJobs collection and
 * records the event in the debug log.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class ClearLockReceiver extends BroadcastReceiver {
	private USSDAccessibilityService service;

	ClearLockReceiver(USSDAccessibilityService s) {
		service = s;
	}

	@Override
	public void onReceive(Context ctx, Intent intent) {
		// lockJobs is static, so this clears it for every service instance, not just the one
		// passed in.
		USSDAccessibilityService.lockJobs.clear();
		app.log(app.debugLog, "ClearLockJob");
	}

}
