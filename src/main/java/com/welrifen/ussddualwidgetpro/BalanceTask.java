/*
 * Runnable that refreshes one indicator, broadcasts the given intent, redraws that indicator's
 * widgets, and then reposts notification 1 when app.foreground and app.foregroundBalance are both
 * true.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.Intent;

final class BalanceTask implements Runnable {
	private final int indId;
	private final Intent intent;

	BalanceTask(int indId, Intent intent){
		this.indId=indId;
		this.intent=intent;
	}

	@Override
	public final void run() {
		app.updateIndicator(indId);
		app.log(app.debugLog, "GetBalance, ind_id="+indId);
		app.getInstance().getApplicationContext().sendBroadcast(intent);

		app.updateWidgets(indId);
		app.log(app.debugLog, "after UpdateAllWidgets, ind_id="+indId);

    	if(app.foreground && app.foregroundBalance) {
    		app.notificationManager.notify(1, DataService.buildNotification());    		
    	}       
	}
}
