package com.welrifen.ussddualwidgetpro;

final class CommandRunnable implements Runnable {
    
	private SmsObserver parent;
	private final int slot;
	private final int index;
	        
	CommandRunnable(SmsObserver smsObserver, int _slot, int _index) {
		parent = smsObserver;
		slot = _slot;
		index = _index;
	}

	public final void run () {
		try {
			app.updateCallSmsStats(-2);
			app.updateWidgets(Integer.valueOf(
				    "-" +
				    slot +
				    "2" +
				    index).intValue());
		} catch (Exception localException) {
		}
	}
}
