/*
 * Drives PrefAct's preference screen the way a user would. The helpers set list and text values
 * only when the preference's change listener accepts them, tap preferences, and press the positive
 * button of the latest dialog. Each helper idles the main looper afterwards so posted work runs.
 * The tests then check app statics, which preference keys remain on screen, broadcasts sent, and
 * the system or app screens started through intents.
 */
package com.welrifen.ussddualwidgetpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.Settings;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The general settings in PrefAct, as the user changes them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private app a;

	@Before
	public void setUp() {
		// Every test starts from a granted, started app, so PrefAct finds its statics loaded.
		a = Fixtures.grantAndStart();
	}

	private static PrefAct open() {
		// The idle lets work the screen posts while opening, such as hiding keys for the current
		// mode, finish before any lookup.
		PrefAct p = Robolectric.buildActivity(PrefAct.class).setup().get();
		Fixtures.idle();
		return p;
	}

	/** Chooses a value in a list setting, as its dialog does on a tap. */
	private static void pick(PreferenceActivity p, String key, String value) {
		ListPreference l = (ListPreference) p.findPreference(key);
		// A rejected value leaves the preference untouched, just as a refused dialog entry would.
		if (accepts(l, value))
			l.setValue(value);
		Fixtures.idle();
	}

	/** Enters a text in an edit setting, as its dialog does on OK. */
	private static void type(PreferenceActivity p, String key, String text) {
		EditTextPreference e = (EditTextPreference) p.findPreference(key);
		if (accepts(e, text))
			e.setText(text);
		Fixtures.idle();
	}

	/** What Preference.callChangeListener answers. */
	private static boolean accepts(Preference p, Object value) {
		// A preference without a listener accepts every value.
		return p.getOnPreferenceChangeListener() == null || p.getOnPreferenceChangeListener().onPreferenceChange(p, value);
	}

	private static void tap(PreferenceActivity p, String key) {
		// performClick with the screen runs the preference's click handling, which shows its
		// dialog or toggles a checkbox.
		p.findPreference(key).performClick(p.getPreferenceScreen());
		Fixtures.idle();
	}

	/** Presses OK in the dialog on top. */
	static void ok() {
		// Throws NullPointerException if no alert dialog has been shown.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Fixtures.idle();
	}

	private static boolean shown(PreferenceActivity p, String key) {
		// The screen removes hidden preferences, so their lookup returns null.
		return p.findPreference(key) != null;
	}

	private Intent nextActivity() {
		// Activities started from the application context are queued here, unlike those started by
		// the activity itself.
		return shadowOf(a).getNextStartedActivity();
	}

	/** Theme and language chosen in the settings are what the next screen opens with; the wait time takes 20..120 only. */
	@Test
	public void themeLanguageAndWaitTime() {
		PrefAct p = open();
		pick(p, "pTheme", "3");
		pick(p, "pLanguage", "ru");
		// Picking the theme updates app.theme right away, before any screen is reopened.
		assertEquals(3, app.theme);
		tap(p, "pAbout");
		Intent about = nextActivity();
		assertEquals(ActAbout.class.getName(), about.getComponent().getClassName());
		ActAbout screen = Robolectric.buildActivity(ActAbout.class, about).setup().get();
		assertEquals(android.R.style.Theme_Holo, (int) shadowOf(screen).callGetThemeResId());
		assertEquals("ru", screen.getResources().getConfiguration().locale.getLanguage());

		// 150 is above 120, 19 is below 20, and "abc" is not a number, so the listener rejects all
		// three.
		type(p, "pwiteTime", "150");
		type(p, "pwiteTime", "19");
		type(p, "pwiteTime", "abc");
		// The stored wait is in milliseconds. It stays at 20000 because every rejected value left
		// it unchanged.
		assertEquals(20000, app.waitTime);
		type(p, "pwiteTime", "120");
		// 120 seconds becomes 120000 ms, and the summary shows the text as typed.
		assertEquals(120000, app.waitTime);
		assertEquals("120", p.findPreference("pwiteTime").getSummary());
	}

	/** The modes offered on this phone (API 35, not MTK), and what each mode shows and hides, on a change and on a new start. */
	@Test
	public void dualSimModeShowsAndHides() {
		PrefAct p = open();
		ListPreference mode = (ListPreference) p.findPreference("pDualSIMType");
		// Modes not offered on this device are left out of the entry values.
		assertEquals(Arrays.asList("0", "1", "2", "3", "6", "8"), Arrays.asList(mode.getEntryValues()));

		pick(p, "pDualSIMType", "1");
		assertEquals(1, app.dualSimType);
		for (String k : new String[] { "pLockScreen", "pUnlock", "pbscreenoff", "pUSSDReader", "pMute", "pMuteSMS", "pMuteDuration" })
			assertTrue(k, shown(p, k));
		for (String k : new String[] { "pSimOrder", "pGetRoot", "pwiteboot", "pMode5Subtype", "prildualsimM", "pRestart" })
			assertFalse(k, shown(p, k));

		pick(p, "pDualSIMType", "6");
		assertEquals(6, app.dualSimType);
		assertTrue(shown(p, "pSimOrder"));
		for (String k : new String[] { "pLockScreen", "pUnlock", "pbscreenoff", "pUSSDReader", "pMute", "pGetRoot", "pLockJob" })
			assertFalse(k, shown(p, k));

		pick(p, "pDualSIMType", "8");
		assertTrue(shown(p, "pMute"));
		for (String k : new String[] { "pSimOrder", "pUSSDReader", "pGetRoot", "pLockScreen" })
			assertFalse(k, shown(p, k));

		// A query with a multi-step code needs the USSD reader in mode 8; a new start shows it.
		Fixtures.addQuery("*100#/1", 0, 0);
		// Reopening builds a new screen, which reads the query list saved just before.
		p = open();
		assertTrue(shown(p, "pUSSDReader"));
		assertFalse(shown(p, "pSimOrder"));
		assertTrue(shown(p, "pMute"));
		// Leaving mode 8 and coming back shows what the new start shows.
		pick(p, "pDualSIMType", "1");
		pick(p, "pDualSIMType", "8");
		assertTrue(shown(p, "pUSSDReader"));
		assertFalse(shown(p, "pGetRoot"));
	}

	/** A closed settings screen no longer acts on changes: a new priority of the service notification is announced once, by the open screen. */
	@Test
	public void closedScreenLetsGo() {
		ActivityController<PrefAct> closed = Robolectric.buildActivity(PrefAct.class).setup();
		// The first screen goes through its full teardown before the second one opens.
		closed.pause().stop().destroy();
		pick(open(), "pMainNotifPriority", "2");
		int sent = 0;
		for (Intent i : shadowOf(a).getBroadcastIntents())
			if ((a.getPackageName() + "restartForeground").equals(i.getAction()))
				sent++;
		// Exactly one broadcast proves the destroyed screen's listener did not fire as well.
		assertEquals(1, sent);
		assertTrue(closed.get().isDestroyed());
	}

	/** Lock screen, USSD reader, mute and background work need a system screen: the switch opens it and stays off until granted. */
	@Test
	public void switchesOpenSystemScreens() {
		PrefAct p = open();
		// Mode 0 keeps the lock-screen, reader and mute switches on the screen.
		pick(p, "pDualSIMType", "0");

		tap(p, "pLockScreen");
		// The tap only asks for confirmation. The box stays unchecked until the system grants the
		// right.
		assertFalse(((CheckBoxPreference) p.findPreference("pLockScreen")).isChecked());
		ok();
		Intent admin = shadowOf(p).getNextStartedActivity();
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, admin.getAction());
		ComponentName rec = admin.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN);
		assertEquals(DeviceAdminRec.class.getName(), rec.getClassName());
		// The manifest must declare DeviceAdminRec for the admin-enabled action, or the system
		// screen could not enable it.
		assertEquals(1, a.getPackageManager().queryBroadcastReceivers(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(rec), 0).size());
		// A RESULT_OK return from the admin screen is what finally checks the box.
		shadowOf(p).receiveResult(admin, Activity.RESULT_OK, null);
		assertTrue(((CheckBoxPreference) p.findPreference("pLockScreen")).isChecked());

		tap(p, "pUSSDReader");
		assertFalse(app.ussdReader);
		ok();
		// Confirming opens the accessibility settings, while app.ussdReader stays off.
		assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(p).getNextStartedActivity().getAction());

		tap(p, "pMute");
		assertFalse(app.mute);
		// Without notification-policy access, mute stays off and the access settings open instead.
		assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(p).getNextStartedActivity().getAction());
		shadowOf(app.notificationManager).setNotificationPolicyAccessGranted(true);
		tap(p, "pMute");
		// Once access is granted, the same tap turns mute on.
		assertTrue(app.mute);

		// Stores the switch as on through the editor so a fresh screen starts checked.
		p.findPreference("pForeground").getEditor().putBoolean("pForeground", true).commit();
		p = open();
		tap(p, "pForeground");
		// The tap does not clear the switch. It asks first, and confirming opens the battery
		// optimization settings.
		assertTrue(((CheckBoxPreference) p.findPreference("pForeground")).isChecked());
		ok();
		assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(p).getNextStartedActivity().getAction());
	}
}
