/*
 * When the service binds, stores its interface on DataService, sets jobRunning false and calls
 * stopUssd. When it unbinds, drops the interface and sets jobRunning true.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.internal.telephony.IExtendedNetworkService;

final class ExtServiceConnection implements ServiceConnection {
	private DataService service;

	ExtServiceConnection(DataService service) {		
		this.service = service;
	}

	@Override
	public final void onServiceConnected(ComponentName name,
			IBinder binder) {		
		service.extNetworkService = IExtendedNetworkService.Stub
				.asInterface(binder);
		service.jobRunning = false;		
		service.stopUssd();
		app.log(app.appLog,"onServiceConnected");

	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		service.extNetworkService = null;
		service.jobRunning=true;		
	}
}
