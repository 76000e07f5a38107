/*
 * Dialog confirm handler that takes text typed for a query and saves it as an answer when it
 * passes the query's pFilter. It then opens StatActivity with the ids of the query's indicators.
 * The id returned by DataService.insertAnswerLog links the insertParams call to that log entry.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

final class SaveAndStatListener implements DialogInterface.OnClickListener {
	private USSDQuery ussdQuery;
	private final int queryId;
	private final EditText editText;

	SaveAndStatListener(USSDQuery ussdQuery, int queryId, EditText editText) {
		this.ussdQuery = ussdQuery;
		this.queryId = queryId;
		this.editText = editText;
	}

	@Override
	public void onClick(DialogInterface dlg, int item) {
		// Preferences come from the q_ file named by queryId.
		SharedPreferences settings = ussdQuery.getApplicationContext().getSharedPreferences(
			"q_" + queryId, Context.MODE_PRIVATE);
		String str = editText.getText().toString();
		// answerType is 1 when pSMSanswer is set and 0 otherwise. It is stored with both the answer
		// log and the params.
		int answerType = 0;
		boolean isSms = settings.getBoolean("pSMSanswer", false);
		if (isSms) {
			answerType = 1;
		}

		// Text the filter rejects is dropped silently: nothing is stored and no statistics screen
		// opens.
		if (FileUtils.matchesFilter(str, settings.getString("pFilter", ""))) {
			// Any failure while storing or opening the screen only goes to app.log with the debug
			// log.
			try {

				// One timestamp serves both inserts, so the log row and its params carry the same
				// time.
				long time = System.currentTimeMillis();
				long id = DataService.insertAnswerLog(time, str, answerType);
				DataService.insertParams(queryId, str, time, id, answerType);

				int[] aInd = app.getIndicatorIds(queryId);

				Intent intent = new Intent(ussdQuery, StatActivity.class);
				intent.putExtra("aInd", aInd);
				ussdQuery.startActivity(intent);

			} catch (Exception e) {
				app.log(app.debugLog,"error insert:" + e.getMessage());
			}
		}
	}
}
