/*
 * Refreshes call stats with -1, then refreshes widgets with a code built from "-", simCode, "1"
 * and callType. For example, simCode 2 and type 1 give -211. Any exception is ignored.
 */
package com.welrifen.ussddualwidgetpro;

final class CallLogTask implements Runnable {
	private final int simCode;	
	private final int callType;
	private CallLogObserver observer;

	CallLogTask(CallLogObserver observer, int simCode, int callType) {
		this.observer = observer;
		this.simCode = simCode;
		this.callType = callType;
	}

	@Override
	public final void run() {
		try {			
			app.updateCallSmsStats(-1);
			app.updateWidgets(Integer.valueOf(new StringBuilder().append("-")
					.append(this.simCode).append("1")
					.append(this.callType).toString())
					.intValue());
		} catch (Exception e) {
		}
	}
}
