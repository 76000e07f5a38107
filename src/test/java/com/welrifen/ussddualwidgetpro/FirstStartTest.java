/*
 * Follows the app's first start on a fresh Robolectric application. The Application creates the
 * databases, and the start stops at ActPerm until the permissions are granted. Granting them,
 * directly or through the system settings screen, finishes ActPerm and starts DataService. Tests
 * read the started-activity and started-service queues from the application's shadow in the order
 * the app pushed them. reset empties the static app.indicators list before each test.
 */
package com.welrifen.ussddualwidgetpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

/** The first start, from the Application through the permission screen to the running service. */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

	@Before
	public void reset() {
		app.indicators.clear();
	}

	/** Issue 2, item 7: the Application is created and Data.db holds the tables initDatabase creates. */
	@Test
	public void appCreatesDatabase() {
		// The instance must exist as soon as Robolectric creates the Application, before any
		// activity runs.
		assertNotNull(app.getInstance());
		Set<String> names = new HashSet<String>();
		Cursor c = app.dataDb.rawQuery("select name from sqlite_master where type in ('table','view')", null);
		while (c.moveToNext())
			names.add(c.getString(0));
		c.close();
		// Each name is also the failure message, so a missing table or view is reported by its
		// name.
		for (String t : new String[] { "tDBVer", "tbStat", "vStat", "tbUSSDQuery", "tbIndicator", "Answerlog", "tblog",
				"tbNotify", "tbNumberList", "sms_log", "call_log", "siminfo", "inet_log", "vJournal", "Logo", "Skin" })
			assertTrue(t, names.contains(t));
		// the dictionary was unzipped from the assets
		Cursor d = app.dictDb.rawQuery("select max(dbVer) from tDBVer", null);
		assertTrue(d.moveToFirst());
		// With an empty tDBVer the max would be null and read as 0, so this also fails when no
		// version row exists.
		assertTrue(d.getInt(0) >= 2);
		d.close();
	}

	/** Without the permissions the start stops at ActPerm; granting them there runs the rest of the start. */
	@Test
	public void permissionsThenStart() throws Exception {
		app a = app.getInstance();
		// Without permissions, the first started activity is ActPerm and no service has been
		// queued.
		assertEquals(ActPerm.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(a).getNextStartedService());
		// Set before the grant, so the rest of the start reads it and copies it into
		// app.showJournal.
		PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("pShowJournal", true).commit();
		// One stat row for a new indicator; once the start has run, the statistics record for it
		// must open at 42.5.
		int ind = Fixtures.addIndicator(Fixtures.addQuery("*100#", 0, 0), "Balance");
		ContentValues v = new ContentValues();
		v.put("Date", System.currentTimeMillis());
		v.put("param", ind);
		v.put("VALUE", 42.5);
		app.dataDb.insert("tbStat", null, v);

		ActPerm perm = Robolectric.buildActivity(ActPerm.class).setup().get();
		perm.findViewById(R.id.permGrant).performClick();
		String[] asked = shadowOf(perm).getLastRequestedPermission().requestedPermissions;
		assertTrue(java.util.Arrays.asList(asked).contains(Manifest.permission.READ_PHONE_STATE));
		// As on a phone, the permissions are granted on the shadow first, then the callback
		// receives PERMISSION_GRANTED for every one of them.
		shadowOf(a).grantPermissions(asked);
		int[] granted = new int[asked.length];
		java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
		perm.onRequestPermissionsResult(1, asked, granted);

		assertTrue(perm.isFinishing());
		// On success ActPerm opens StatActivity and finishes, and DataService is queued.
		assertEquals(StatActivity.class.getName(), shadowOf(perm).getNextStartedActivity().getComponent().getClassName());
		Intent svc = shadowOf(a).getNextStartedService();
		assertEquals(DataService.class.getName(), svc.getComponent().getClassName());
		assertTrue(app.showJournal);
		StatScreenTest.settle();
		assertEquals(42.5, StatScreenTest.record(ind).openingBalance, 0.001);
	}

	/** Denied once, the next press also opens the app's system settings; coming back with them granted starts the app. */
	@Test
	public void deniedThenGrantedInSettings() throws Exception {
		app a = app.getInstance();
		ActPerm perm = Robolectric.buildActivity(ActPerm.class).setup().get();
		perm.findViewById(R.id.permGrant).performClick();
		String[] asked = shadowOf(perm).getLastRequestedPermission().requestedPermissions;
		int[] denied = new int[asked.length];
		java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
		// Everything denied: ActPerm stays open, and its list text names the missing permissions,
		// CALL_PHONE among them.
		perm.onRequestPermissionsResult(1, asked, denied);
		assertFalse(perm.isFinishing());
		assertTrue(((android.widget.TextView) perm.findViewById(R.id.permList)).getText().toString()
				.contains(Manifest.permission.CALL_PHONE));

		// After a denial, a second press opens the app details settings for result with request
		// code 2.
		perm.findViewById(R.id.permGrant).performClick();
		org.robolectric.shadows.ShadowActivity.IntentForResult settings = shadowOf(perm).getNextStartedActivityForResult();
		assertEquals(2, settings.requestCode);
		assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
		shadowOf(a).grantPermissions(asked);
		// The settings screen returns RESULT_CANCELED, yet ActPerm finishes and DataService
		// starts, so the granted permissions decide, not the result code.
		shadowOf(perm).receiveResult(settings.intent, android.app.Activity.RESULT_CANCELED, null);
		assertTrue(perm.isFinishing());
		assertEquals(DataService.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());
	}
}
