package com.welrifen.ussddualwidgetpro;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

final class SaveAndStatListener implements DialogInterface.OnClickListener {
	private USSDQuery q;
	private final int indicatorId;
	private final EditText editText;

	SaveAndStatListener(USSDQuery p0, int p1, EditText p2) {
		q = p0;
		indicatorId = p1;
		editText = p2;
	}

	@Override
	public void onClick(DialogInterface dlg, int item) {
		// Preferences come from the q_ file named by indicatorId.
		SharedPreferences settings = q.getApplicationContext().getSharedPreferences(
			"q_" + indicatorId, Context.MODE_PRIVATE);
		String str = editText.getText().toString();
		// simSlot is 1 when pSMSanswer is set and 0 otherwise. It is stored with both the answer
		// log and the params.
		int simSlot = 0;
		boolean isSms = settings.getBoolean("pSMSanswer", false);
		if (isSms) {
			simSlot = 1;
		}

		// Text failing the pFilter check is dropped silently. Otherwise it is stored and the
		// statistics screen opens for the related indicator ids.
		if (FileUtils.matchesFilter(str, settings.getString("pFilter", ""))) {
			try {

				long time = System.currentTimeMillis();
				long id = DataService.insertAnswerLog(time, str, simSlot);
				DataService.insertParams(indicatorId, str, time, id, simSlot);

				int[] aInd = app.getIndicatorIds(indicatorId);

				Intent intent = new Intent(q, StatActivity.class);
				intent.putExtra("aInd", aInd);
				q.startActivity(intent);

			} catch (Exception e) {
				app.log(app.debugLog,"error insert:" + e.getMessage());
			}
		}
	}
}
