/*
 * Deletes the outgoing message with the given address and body, stored moments ago, from the
 * provider chosen by app.useSystemSmsProvider: the system SMS store or the module's own.
 */
package com.welrifen.ussddualwidgetpro;

import android.net.Uri;

final class SmsDeleteTask implements Runnable {
	private DataService service;
	private final String address;
	private final String body;

	SmsDeleteTask(DataService service, String address, String body) {
		this.service = service;
		this.address = address;
		this.body = body;
	}

	@Override
	public final void run() {
		try {
			// Only rows dated after a point 3 s before the task began can match. There are at most
			// 5 attempts, each after a 1 s sleep, stopping once a row is removed.
			long date = System.currentTimeMillis() - 3000;
			int result = 0;
			// Retries for a few seconds until the sent message appears in the provider and is removed
			for (int i = 0; i < 5 && result == 0; i++) {
				Thread.sleep(1000);
				Uri uri = app.useSystemSmsProvider ? Uri.parse("content://sms/")	: Uri.parse("content://com.welrifen.ussddualwidgetmodule/sms");
				// Quotes are doubled so address and body stay inside their SQL literals. A null
				// value becomes the text null.
				result = service.getContentResolver().
						delete(uri, "address='" + String.valueOf(address).replace("'", "''") + "' and " +
						"body='" + String.valueOf(body).replace("'", "''") + "' and date>" + date, null);
				if (result > 0) {
					app.log(app.debugLog, "out deleted");
				}
			}
		} catch (Exception e) {
		}
	}
}
