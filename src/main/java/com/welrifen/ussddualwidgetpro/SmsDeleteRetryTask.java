/*
 * Removes a just-sent message, matched by address, body and time, from the system SMS provider or
 * the module's own provider, as app.useSystemSmsProvider selects.
 */
package com.welrifen.ussddualwidgetpro;

import android.net.Uri;

final class SmsDeleteRetryTask implements Runnable {
	private DataService service;
	private final String address;
	private final String body;

	SmsDeleteRetryTask(DataService service, String address, String body) {
		this.service = service;
		this.address = address;
		this.body = body;
	}

	@Override
	public final void run() {
		try {
			// The cutoff lies 3 s before the task starts, so a message stored just before still
			// matches date>. Up to 5 tries, each after a 1 s sleep, give about 5 s in all.
			long date = System.currentTimeMillis() - 3000;
			int result = 0;
			// Retries for a few seconds until the sent message appears in the provider and is removed
			for (int i = 0; i < 5 && result == 0; i++) {
				Thread.sleep(1000);
				Uri uri = app.useSystemSmsProvider ? Uri.parse("content://sms/")
						: Uri.parse("content://com.welrifen.ussddualwidgetmodule/sms");
				// Doubling single quotes keeps the values inside their SQL literals. Any
				// exception, such as an interrupted sleep, ends the task silently.
				result = service.getContentResolver().delete(uri,
						"address='" + String.valueOf(address).replace("'", "''") + "' and " +
								"body='" + String.valueOf(body).replace("'", "''") + "' and date>" + date, null);
				if (result > 0) {
					app.log(app.debugLog, "out deleted");
				}
			}
		} catch (Exception e) {
		}
	}
}
