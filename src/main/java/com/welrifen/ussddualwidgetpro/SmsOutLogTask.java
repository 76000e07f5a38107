/*
 * Runnable made with a slot and a type; it refreshes stats with -2 and then widgets with a code
 * made from both.
 */
package com.welrifen.ussddualwidgetpro;

final class SmsOutLogTask implements Runnable {
    
	private SmsObserver parent;
	private final int slot;
	private final int type;
	        
	SmsOutLogTask(SmsObserver smsObserver, int _slot, int _type) {
		parent = smsObserver;
		slot = _slot;
		type = _type;
	}

	public final void run () {
		try {
			app.updateCallSmsStats(-2);
			// Slot 0 and type 1 give "-021", which parses to -21.
			app.updateWidgets(Integer.valueOf(
				    "-" +
				    slot +
				    "2" +
				    type).intValue());
		} catch (Exception localException) {
		}
	}
}
