/*
 * Puts the app in the state a user reaches after granting the permissions on ActPerm.
 * grantAndStart grants the runtime permissions, runs app.start(), builds every service the start
 * queued, and empties the started-activity queue, so tests see only the activities they trigger.
 * The remaining helpers insert query and indicator rows into app.dataDb, idle the main looper, and
 * route a bind of the extended network service to the app's own USSD service.
 */
package com.welrifen.ussddualwidgetpro;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.welrifen.ussdservice.USSDDumbExtendedNetworkService;

import org.robolectric.Robolectric;

/** Shared setup of the job tests: the user grants the permissions on ActPerm, then the app's start runs as on the phone. */
final class Fixtures {

	/**
	 * No instances; every member is static.
	 */
	private Fixtures() {
	}

	/** Grants the runtime permissions, runs app.start(), creates the services it starts (DataService) and forgets ActPerm, which the user went through. */
	static app grantAndStart() {
		app a = app.getInstance();
		shadowOf(a).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
				Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS,
				Manifest.permission.SEND_SMS, Manifest.permission.READ_CONTACTS,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		// start() runs only after the grant, so it does not stop at ActPerm.
		a.start();
		startServices();
		drainStartedActivities();
		return a;
	}

	/** Forgets the activities started so far. */
	static void drainStartedActivities() {
		// The body is empty; the loop pops entries until the queue returns null.
		while (shadowOf(app.getInstance()).getNextStartedActivity() != null)
			;
	}

	/** Lets DataService's bind reach the app's own USSDDumbExtendedNetworkService, as it does on the phone; returns its binder. */
	static IBinder bindUssdService() {
		app a = app.getInstance();
		Intent bind = new Intent("com.android.ussd.IExtendedNetworkService").setClass(a, USSDDumbExtendedNetworkService.class);
		// The service is built and its binder taken directly. Registering the binder under the
		// component name makes a later bindService for that component receive it.
		IBinder binder = Robolectric.buildService(USSDDumbExtendedNetworkService.class, bind).create().get().onBind(bind);
		shadowOf(a).setComponentNameAndServiceForBindService(new ComponentName(a, USSDDumbExtendedNetworkService.class), binder);
		return binder;
	}

	/** Creates and starts every service that the app asked to start, the way the phone would. */
	@SuppressWarnings("unchecked")
	static void startServices() {
		Intent i;
		// Loops until the queue is empty, so a service queued while another one starts is started
		// too.
		while ((i = shadowOf(app.getInstance()).getNextStartedService()) != null) {
			try {
				Class<? extends Service> c = (Class<? extends Service>) Class.forName(i.getComponent().getClassName());
				// startCommand with flags 0 and start id 1, as for a service's first start.
				Robolectric.buildService(c, i).create().startCommand(0, 1);
			} catch (ClassNotFoundException e) {
				// An unknown class name fails the test at once instead of being skipped.
				throw new IllegalStateException(e);
			}
		}
		// Idles afterwards so work that the services posted to the main looper runs.
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A row in tbUSSDQuery, as USSD_add_dlg stores it. */
	static int addQuery(String code, int slot, int type) {
		ContentValues v = new ContentValues();
		v.put("Code", code);
		v.put("Sim_slot", slot);
		v.put("type", type);
		// Returns the new row id, or -1 if the insert failed.
		return (int) app.dataDb.insert("tbUSSDQuery", null, v);
	}

	/** A row in tbIndicator, as Ind_add_dlg stores it. */
	static int addIndicator(int qId, String name) {
		ContentValues v = new ContentValues();
		v.put("q_id", qId);
		v.put("Name", name);
		// N is set to 1; the other columns keep their table defaults.
		v.put("N", 1);
		return (int) app.dataDb.insert("tbIndicator", null, v);
	}
}
