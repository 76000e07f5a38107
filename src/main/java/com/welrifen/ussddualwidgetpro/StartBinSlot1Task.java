/*
 * TimerTask that calls DataService.startBin with 1 each time its Timer runs it.
 */
package com.welrifen.ussddualwidgetpro;

import java.util.TimerTask;

/**
 * Runs on the Timer's background thread, not the UI thread.
 */
final class StartBinSlot1Task extends TimerTask {
	@Override
	public final void run() {
		DataService.startBin(1);
	}		
}
