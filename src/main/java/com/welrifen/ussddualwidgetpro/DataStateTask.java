/*
 * Refreshes stats with -3, then refreshes widgets with the code "-", simCode, "30". For example,
 * simCode 2 gives -230. Exceptions are ignored.
 */
package com.welrifen.ussddualwidgetpro;

final class DataStateTask implements Runnable {
	private SimStateReceiver receiver;
	private final int simCode;
	
	DataStateTask(SimStateReceiver receiver, int simCode) {
		this.receiver = receiver;
		this.simCode = simCode;
	}

	@Override
	public final void run() {
		try {
			app.updateCallSmsStats(-3);
			app.updateWidgets(Integer.valueOf(new StringBuilder().append("-")
					.append(this.simCode).append("30").toString())
					.intValue());
		} catch (Exception e) {
		}
	}
}
