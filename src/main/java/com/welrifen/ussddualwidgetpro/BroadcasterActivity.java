/*
 * Has no layout and stays open only for the time onCreate takes.
 */
package com.welrifen.ussddualwidgetpro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Shortcut target: turns the intent: URI in the data back into the intent, broadcasts it (ShowStat,
 * QUERY_DATA_MULTI1 and ShowJournal are handled by UssdEventReceiver) and closes.
 */
public class BroadcasterActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// A missing or malformed data string throws here; the catch logs it, and finish still
			// runs, so the activity closes either way.
			Intent intent = Intent.parseUri(getIntent().getDataString(), Intent.URI_INTENT_SCHEME);
			app.log(app.debugLog, "Broadcaster:" + intent.getAction());
			sendBroadcast(intent);
		} catch (Exception e) {
			app.log(app.debugLog, "Broadcaster:" + e.getMessage());
		}
		finish();
	}
}
