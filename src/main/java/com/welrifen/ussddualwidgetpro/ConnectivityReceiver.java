/*
 * Reacts to network-connectivity broadcasts on behalf of a DataService. When the network is up, it
 * runs the license check if 30 days have passed since app.rateTime or if app.checkedState is
 * false, and records "checked" in the default preferences. Separately, when update checks and the
 * SMS permission fallback are both enabled, it starts a background UpdateCheckTask at most once
 * per two days, timed by the "dCheckUpdate" preference.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

final class ConnectivityReceiver extends BroadcastReceiver {

	/**
	 * Service whose checkLicense, license client and callback are used; it is supplied once at
	 * construction.
	 */
	private DataService service;

	ConnectivityReceiver(DataService ds) {
		this.service = ds;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {

			app.log(app.appLog, "CONNECTIVITY=" + FileUtils.isNetworkAvailable());
			long delta = System.currentTimeMillis() - app.rateTime;
			
			long deltaSaved = System.currentTimeMillis() - app.rateTimeSaved;
			// 2592000000 ms is 30 days (30 × 86,400,000). The check also runs whenever
			// app.checkedState is false, but never while offline.
			if (((delta > 2592000000L) || !app.checkedState) && FileUtils.isNetworkAvailable()) {
				app.log(app.appLog, "CheckLicense, notLicensed=" + app.rateShown + ", dateLicense=" + app.rateTimeSaved + ", delta=" + deltaSaved);
				this.service.checkLicense(false);
				
				try {
					// commit() writes synchronously, so the flag is stored before the license
					// client call below; an exception from either step is only logged.
					PreferenceManager.getDefaultSharedPreferences(app.getInstance().getApplicationContext()).edit().putBoolean("checked", true).commit();
		            this.service.licenseClient.a(this.service.licenseCallback);
				} catch (Exception e) {
					app.log(app.debugLog, "Error mCa"+e.getMessage());
				}
			}	
			
			if(app.checkUpdate && app.smsPermissionFallback && FileUtils.isNetworkAvailable()){
				SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(app.getInstance().getApplicationContext());
				// A missing timestamp defaults to 0, so the first online broadcast always passes
				// the two-day test.
				long d = p.getLong("dCheckUpdate", 0);
				
				if (System.currentTimeMillis() - d > 172800000L) { //2days
					new Thread(new UpdateCheckTask(this, p)).start();
				}
			}
		}

	}
}
