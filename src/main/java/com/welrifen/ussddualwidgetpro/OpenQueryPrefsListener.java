/*
 * Click handler bound to one query row. It opens UpdatePrefs for that query's id and adds a
 * permissions_gplay flag when the query needs permissions the app lacks.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

final class OpenQueryPrefsListener implements View.OnClickListener {
	private USSDQuery.QueryAdapter adapter;
	private final int type;
	private final SharedPreferences preferences;
	private final int queryId;

	OpenQueryPrefsListener(USSDQuery.QueryAdapter adapter, int type,
			SharedPreferences preferences, int queryId) {
		this.adapter = adapter;
		this.type = type;
		this.preferences = preferences;
		this.queryId = queryId;
	}

	@Override
	public void onClick(View view) {
		// Open the prefs dlg
		Intent intent = new Intent(adapter.owner, UpdatePrefs.class);

		// The flag is set only when app.hasPermissions and the owner's smsEnabled are both false,
		// and either type is 1 or the query answers by SMS (pSMSanswer) without
		// app.hasSmsPermission while dualSimType is neither 5 nor 6.
		if (!app.hasPermissions && !adapter.owner.smsEnabled &&
				(type == 1 || (!app.hasSmsPermission && preferences.getBoolean("pSMSanswer", false) && 
				app.dualSimType != 5 && app.dualSimType != 6) )) {
			intent.putExtra("permissions_gplay", true);
		}

		intent.putExtra("q_id", queryId);
		adapter.owner.startActivity(intent);
	}
}
