/*
 * Tests of the notification rules in tbNotify, the service's ongoing notification and the Zooper
 * variable broadcasts. setUp starts the app and creates a "*100#" query with a "Balance"
 * indicator. The tests feed new values with DataService.insertParams, passing the answer text and
 * a past timestamp. posted() then reads what NotificationManager received, skipping ongoing
 * notifications and cancelling all of them, so each check sees only what the last value caused.
 * Preferences are changed through PrefAct with click and set, so their change listeners run as
 * they do on a real tap.
 */
package com.welrifen.ussddualwidgetpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Notification rules, the foreground balance notification, Zooper variables. */
@RunWith(RobolectricTestRunner.class)
public class NotifyTest {

	/**
	 * The app instance returned by grantAndStart. It provides the system services and records the
	 * sent broadcasts.
	 */
	private app a;
	private int qId, indId;

	@Before
	public void setUp() {
		a = Fixtures.grantAndStart();
		qId = Fixtures.addQuery("*100#", 0, 0);
		indId = Fixtures.addIndicator(qId, "Balance");
	}

	/** PrefAct's "pNotifyList" → NotifyList → add → Notify_add_dlg saves a rule; a value below it posts a notification that opens StatActivity. */
	@Test
	public void ruleFromDialogNotifiesAndOpensStat() {
		PrefAct pa = Robolectric.buildActivity(PrefAct.class).setup().get();
		click(pa, "pNotifyList");
		NotifyList list = Robolectric.buildActivity(NotifyList.class, next()).setup().get();
		list.findViewById(R.id.btnAdd).performClick();
		Notify_add_dlg dlg = Robolectric.buildActivity(Notify_add_dlg.class, next()).setup().get();
		((Spinner) dlg.findViewById(R.id.spinner_type)).setSelection(3);
		((EditText) dlg.findViewById(R.id.value)).setText("10");
		dlg.findViewById(R.id.btnOk).performClick();
		assertTrue(dlg.isFinishing());
		// The dialog's result is delivered by hand so that NotifyList reloads its rows;
		// populateItems then makes them children of the ListView.
		shadowOf(list).receiveResult(new Intent(list, Notify_add_dlg.class), Activity.RESULT_OK, null);
		ListView lv = list.findViewById(R.id.listView);
		shadowOf(lv).populateItems();
		assertEquals("Balance: Value below 10.00", ((TextView) lv.getChildAt(0).findViewById(R.id.textView1)).getText().toString());

		// With pnotifShowStat on, the posted notification is expected to open StatActivity for the
		// indicator.
		PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("pnotifShowStat", true).commit();
		// Both values lie in the past and are one second apart, so the second one is the newer
		// value.
		long t = System.currentTimeMillis() - 60000;
		DataService.insertParams(qId, "Balance 15.00", t, -1, 0);
		assertEquals(0, posted().size());
		// 15.00 stays above 10 and posts nothing. 8.50 falls below 10, and the title shows the
		// change 8.50 − 15.00 = −6.50.
		DataService.insertParams(qId, "Balance 8.50", t + 1000, -1, 0);
		List<Notification> n = posted();
		assertEquals(1, n.size());
		int nId = firstInt("select n_id from tbNotify");
		// Each rule has its own channel, named from the package name plus ".notify" plus the
		// rule's n_id.
		assertEquals(a.getPackageName() + ".notify" + nId, n.get(0).getChannelId());
		assertEquals("Balance: 8.50(-6.50)", n.get(0).extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Value below 10.00", n.get(0).extras.getString(Notification.EXTRA_TEXT));
		Intent open = shadowOf(n.get(0).contentIntent).getSavedIntent();
		assertEquals(StatActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(indId, open.getIntExtra("ind_id", -1));
		assertFalse(Robolectric.buildActivity(StatActivity.class, open).setup().get().isFinishing());
	}

	/** Tapping a rule opens it for editing (stored values loaded); a picked sound goes to the rule's channel, whose settings it opens; Delete removes it. */
	@Test
	public void editRuleSoundAndDelete() {
		ContentValues cv = new ContentValues();
		cv.put("ind_id", indId);
		// Type 4 with the stored value 19.6, which the dialog is expected to show as "20". bSound
		// 0 leaves the sound picker disabled until the check box is clicked.
		cv.put("type", 4);
		cv.put("value", 19.6);
		cv.put("bSound", 0);
		cv.put("Sound", "content://settings/system/notification_sound");
		int nId = (int) app.dataDb.insert("tbNotify", null, cv);
		NotifyList list = Robolectric.buildActivity(NotifyList.class).setup().get();
		ListView lv = list.findViewById(R.id.listView);
		shadowOf(lv).performItemClick(0);
		Notify_add_dlg dlg = Robolectric.buildActivity(Notify_add_dlg.class, next()).setup().get();
		assertEquals("20", ((EditText) dlg.findViewById(R.id.value)).getText().toString());
		assertEquals(4, ((Spinner) dlg.findViewById(R.id.spinner_type)).getSelectedItemPosition());
		assertFalse(dlg.findViewById(R.id.btnPickSound).isEnabled());
		dlg.findViewById(R.id.bSound).performClick();
		dlg.findViewById(R.id.btnPickSound).performClick();
		Intent pick = shadowOf(dlg).getNextStartedActivityForResult().intent;
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, pick.getAction());
		Uri tone = Uri.parse("content://media/internal/audio/media/7");
		// The ringtone picker's answer is delivered by hand with the chosen URI.
		shadowOf(dlg).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
		dlg.findViewById(R.id.btnOk).performClick();
		// 15 and then 21 cross 19.6 upward, so the rule fires and its channel exists with the
		// picked sound.
		DataService.insertParams(qId, "Balance 15", System.currentTimeMillis() - 2000, -1, 0);
		DataService.insertParams(qId, "Balance 21", System.currentTimeMillis() - 1000, -1, 0);
		NotificationManager nm = a.getSystemService(NotificationManager.class);
		assertEquals(tone, nm.getNotificationChannel(a.getPackageName() + ".notify" + nId).getSound());

		shadowOf(lv).performItemClick(0);
		dlg = Robolectric.buildActivity(Notify_add_dlg.class, next()).setup().get();
		// A saved rule shows the channel button, which opens the system settings for the rule's
		// own channel.
		assertEquals(View.VISIBLE, dlg.findViewById(R.id.btnChannel).getVisibility());
		dlg.findViewById(R.id.btnChannel).performClick();
		assertEquals(a.getPackageName() + ".notify" + nId, shadowOf(dlg).getNextStartedActivity().getStringExtra(Settings.EXTRA_CHANNEL_ID));
		dlg.findViewById(R.id.btnDelete).performClick();
		assertEquals(0, firstInt("select count(*) from tbNotify"));
	}

	/** Which of the seven rule types fire for each new value (types 3/4 only on crossing; 6 after N days unchanged). */
	@Test
	public void ruleTypes() {
		// cond[type] is the rule value for each type. Types 0, 1 and 2 ignore their value.
		double[] cond = { 0, 0, 0, 10, 20, 15, 2 };
		int[] nIds = new int[7];
		for (int type = 0; type < 7; type++) {
			ContentValues cv = new ContentValues();
			cv.put("ind_id", indId);
			cv.put("type", type);
			cv.put("value", cond[type]);
			cv.put("bSound", 0);
			nIds[type] = (int) app.dataDb.insert("tbNotify", null, cv);
		}
		// t lies seven days back, so every date in the list is in the past.
		long day = 24 * 3600 * 1000L, t = System.currentTimeMillis() - 7 * day;
		double[] values = { 12, 15, 15, 8, 25, 24 };
		long[] dates = { t, t + day, t + 6 * day, t + 6 * day + 1000, t + 6 * day + 2000, t + 6 * day + 3000 };
		// The table expects type 0 on any change, 1 on a fall and 2 on a rise, with nothing for
		// the first value. Type 5 fires while the value equals 15. Type 6 fires when 15 is
		// repeated five days later, which exceeds its 2 days. For example, the step 15 → 8 gives
		// "0,1,3": a change, a fall, and a crossing below 10.
		String[] fired = { "", "0,2,5", "5,6", "0,1,3", "0,2,4", "0,1" };
		for (int i = 0; i < values.length; i++) {
			DataService.insertParams(qId, "Balance " + values[i], dates[i], -1, 0);
			StringBuilder s = new StringBuilder();
			List<Notification> ns = posted();
			for (int type = 0; type < 7; type++)
				for (Notification n : ns)
					if (n.getChannelId().equals(a.getPackageName() + ".notify" + nIds[type]))
						s.append(s.length() > 0 ? "," : "").append(type);
			assertEquals("value " + values[i], fired[i], s.toString());
		}
	}

	/** The service's ongoing notification (id 1) lists the balances; PrefAct's priority, balance and foreground settings reach it. */
	@Test
	public void foregroundNotification() {
		// Reads DataService's private static instance, which is the service that Fixtures started.
		DataService svc = ReflectionHelpers.getStaticField(DataService.class, "instance");
		assertEquals(1, shadowOf(svc).getLastForegroundNotificationId());
		DataService.insertParams(qId, "Balance 12.5", System.currentTimeMillis() - 1000, -1, 0);
		NotificationManager nm = a.getSystemService(NotificationManager.class);
		assertEquals("Balance: 12.50", shadowOf(nm).getNotification(1).extras.getString(Notification.EXTRA_TEXT));

		PrefAct pa = Robolectric.buildActivity(PrefAct.class).setup().get();
		ListPreference prio = (ListPreference) pa.findPreference("pMainNotifPriority");
		// Priority "2" is expected to move the foreground notification to the ".service2" channel
		// with IMPORTANCE_MAX.
		prio.setValue("2");
		Fixtures.idle();
		Notification fg = shadowOf(svc).getLastForegroundNotification();
		assertEquals(a.getPackageName() + ".service2", fg.getChannelId());
		assertEquals(NotificationManager.IMPORTANCE_MAX, nm.getNotificationChannel(fg.getChannelId()).getImportance());

		set(pa, "pForegroundBalance", false);
		// With pForegroundBalance off, the text of notification 1 becomes empty.
		assertEquals("", shadowOf(nm).getNotification(1).extras.getString(Notification.EXTRA_TEXT));
		set(pa, "pForeground", false);
		// Without the battery-optimization exemption, the tap on pForeground leaves the service in
		// the foreground. Once the exemption is granted, the same tap stops it.
		assertFalse(shadowOf(svc).isForegroundStopped());
		shadowOf(a.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(a.getPackageName(), true);
		set(pa, "pForeground", false);
		assertTrue(shadowOf(svc).isForegroundStopped());
	}

	/** With pZooper on (PrefAct), each new value is broadcast as TASKERVAR variables UDW<id>V, D, ...; off, nothing is sent. */
	@Test
	public void zooperVariables() {
		long t = System.currentTimeMillis() - 60000;
		DataService.insertParams(qId, "Balance 10", t, -1, 0);
		// pZooper is off at first, so no variable is broadcast for the first value.
		assertEquals(null, zooperVar("UDW" + indId + "V"));
		PrefAct pa = Robolectric.buildActivity(PrefAct.class).setup().get();
		set(pa, "pZooper", true);
		DataService.insertParams(qId, "Balance 15", t + 1000, -1, 0);
		assertEquals("15.00", zooperVar("UDW" + indId + "V"));
		assertEquals("Balance", zooperVar("UDW" + indId + "N"));
		// L carries the change from the previous value: 15 − 10 = 5.00.
		assertEquals("5.00", zooperVar("UDW" + indId + "L"));
	}

	/** The last TASKERVAR text sent for the variable, or null. */
	private String zooperVar(String name) {
		String text = null;
		// Goes through every broadcast sent so far and keeps the last matching text, so a later
		// value replaces an earlier one.
		for (Intent i : shadowOf(a).getBroadcastIntents())
			if ("org.zooper.zw.action.TASKERVAR".equals(i.getAction())) {
				Bundle b = i.getBundleExtra("org.zooper.zw.tasker.var.extra.BUNDLE");
				if (name.equals(b.getString("org.zooper.zw.tasker.var.extra.STRING_VAR")))
					text = b.getString("org.zooper.zw.tasker.var.extra.STRING_TEXT");
			}
		return text;
	}

	/** Taps a check box preference unless it already shows the wanted state (the change listener may refuse the tap). */
	private static void set(PrefAct pa, String key, boolean on) {
		if (((CheckBoxPreference) pa.findPreference(key)).isChecked() != on)
			click(pa, key);
	}

	/** Posted notifications since the last call, in the order of posting (the list is emptied). */
	private List<Notification> posted() {
		NotificationManager nm = a.getSystemService(NotificationManager.class);
		List<Notification> all = new ArrayList<>(shadowOf(nm).getAllNotifications());
		// Drops the service's ongoing notification, then cancels everything, so the next call
		// returns only newer posts.
		all.removeIf(x -> (x.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		nm.cancelAll();
		return all;
	}

	private static Intent next() {
		return shadowOf(app.getInstance()).getNextStartedActivity();
	}

	/** Clicks a preference of the screen as the user's tap does. */
	static void click(PrefAct pa, String key) {
		Preference p = pa.findPreference(key);
		try {
			// Calls Preference's non-public performClick(PreferenceScreen) reflectively so that
			// the click and change listeners run as they do on a tap. A reflection failure fails
			// the test.
			Preference.class.getDeclaredMethod("performClick", PreferenceScreen.class).invoke(p, pa.getPreferenceScreen());
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		Fixtures.idle();
	}

	private static int firstInt(String sql) {
		// Reads the first column of the first row. The query is expected to return at least one
		// row.
		Cursor c = app.dataDb.rawQuery(sql, null);
		c.moveToFirst();
		int r = c.getInt(0);
		c.close();
		return r;
	}
}
