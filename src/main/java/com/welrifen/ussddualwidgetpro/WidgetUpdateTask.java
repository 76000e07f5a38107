/*
 * Redraws widgets for a set of indicator ids, logs this, then refreshes notification 1 when
 * app.foreground and app.foregroundBalance are both set.
 */
package com.welrifen.ussddualwidgetpro;

import java.util.HashSet;

final class WidgetUpdateTask implements Runnable {
	private final HashSet indIds;

	WidgetUpdateTask (HashSet indIds){
		this.indIds=indIds;
	}

	@Override
	public final void run() {
		app.updateAllWidgets(indIds);
		app.log(app.debugLog, "after UpdateAllWidgets, ind_id Set");		
		
    	if(app.foreground && app.foregroundBalance) {
    		app.notificationManager.notify(1, DataService.buildNotification());    		
    	}       
	}
}
