/*
 * Timer task that runs DataService.initBinaries on the Timer's thread instead of the thread that
 * scheduled it.
 */
package com.welrifen.ussddualwidgetpro;

import java.util.TimerTask;

final class InitBinariesTask extends TimerTask {
	
	private StateCheckTask parentTask;
	
	InitBinariesTask(StateCheckTask f) {
		parentTask = f;
	}

	public final void run() {
		DataService.initBinaries();
	}
}
