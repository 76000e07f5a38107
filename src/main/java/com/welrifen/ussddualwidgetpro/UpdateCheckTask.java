/*
 * Runnable that records the current time as "dCheckUpdate" and calls ActAbout.notifyUpdate when
 * ActAbout reports a newer version code than the installed one.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.SharedPreferences;

final class UpdateCheckTask implements Runnable {

	private ConnectivityReceiver receiver;
	private final SharedPreferences prefs;
	
	UpdateCheckTask(ConnectivityReceiver cr, SharedPreferences p){
		this.receiver = cr;
		prefs = p;
	}
	
	@Override
	public final void run() {
		// The timestamp is stored before the fetch, so a failed or slow check still waits out the
		// two-day interval tested by ConnectivityReceiver.
		prefs.edit().putLong("dCheckUpdate", System.currentTimeMillis()).commit();
		if(ActAbout.fetchLatestVersionCode() > FileUtils.getAppVersionCode()){
			ActAbout.notifyUpdate();		
		}
	}

}
