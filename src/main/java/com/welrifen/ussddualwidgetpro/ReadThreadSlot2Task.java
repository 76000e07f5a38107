/*
 * Stateless, so one instance can be posted again; only the argument differs from its siblings.
 */
package com.welrifen.ussddualwidgetpro;

/**
 * Each run starts DataService's read thread with argument 2.
 */
final class ReadThreadSlot2Task implements Runnable {
	@Override
	public void run() {

		DataService.startReadThread(2);
	}
}
