package com.welrifen.ussddualwidgetpro;

import java.util.TimerTask;

final class RescheduledTask extends TimerTask {
	
	private StateCheckTask parentTask;
	
	RescheduledTask(StateCheckTask f) {
		parentTask = f;
	}

	public final void run() {
		DataService.initBinaries();
	}
}
