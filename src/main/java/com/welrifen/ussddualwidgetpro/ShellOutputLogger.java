/*
 * Copies lines from DataService.rootReader to the debug log with a ## prefix, until end of stream,
 * a null reader or an error.
 */
package com.welrifen.ussddualwidgetpro;

final class ShellOutputLogger implements Runnable {

	@Override
	public final void run() {		
		app.log(app.debugLog, "##start");
		try {
			while (DataService.rootReader != null) {
				final String s = DataService.rootReader.readLine();
				if (s != null) {
					app.log(app.debugLog, "##" + s);
				} else break;
			}
		} catch (Exception e) {
		};
		app.log(app.debugLog, "##end");
	}

}
