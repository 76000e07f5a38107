/*
 * Each instance chains to whatever was the default handler when it was built, so a second instance
 * created after the first is installed would log every crash twice.
 */
package com.welrifen.ussddualwidgetpro;

/**
 * Default uncaught-exception handler: writes the stack trace to app.errorLog (loge.txt), then
 * hands the throwable on to the handler that was installed before it.
 */
final class CrashHandler implements Thread.UncaughtExceptionHandler {
	private final Thread.UncaughtExceptionHandler previous;

	CrashHandler() {
		previous = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		handleError(e);
		if (previous != null)
			previous.uncaughtException(thread, e);
	}

	/** Logs a caught exception the same way; never throws. */
	static void handleError(Throwable e) {
		try {
			if (app.errorLog != null) {
				app.errorLog.println(app.formatDate(System.currentTimeMillis()) + " :");
				e.printStackTrace(app.errorLog);
				app.errorLog.flush();
			}
		} catch (Throwable ignored) {
		}
	}
}
