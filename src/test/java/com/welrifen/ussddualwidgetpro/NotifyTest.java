package com.welrifen.ussddualwidgetpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Jobs 27-29: notification rules, the foreground balance notification, Zooper variables. */
@RunWith(RobolectricTestRunner.class)
public class NotifyTest {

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
		shadowOf(list).receiveResult(new Intent(list, Notify_add_dlg.class), Activity.RESULT_OK, null);
		ListView lv = list.findViewById(R.id.listView);
		shadowOf(lv).populateItems();
		assertEquals("Balance: Value below 10.00", ((TextView) lv.getChildAt(0).findViewById(R.id.textView1)).getText().toString());

		PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("pnotifShowStat", true).commit();
		long t = System.currentTimeMillis() - 60000;
		DataService.insertParams(qId, "Balance 15.00", t, -1, 0);
		assertEquals(0, posted().size());
		DataService.insertParams(qId, "Balance 8.50", t + 1000, -1, 0);
		List<Notification> n = posted();
		assertEquals(1, n.size());
		int nId = firstInt("select n_id from tbNotify");
		assertEquals(a.getPackageName() + ".notify" + nId, n.get(0).getChannelId());
		assertEquals("Balance: 8.50(-6.50)", n.get(0).extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Value below 10.00", n.get(0).extras.getString(Notification.EXTRA_TEXT));
		Intent open = shadowOf(n.get(0).contentIntent).getSavedIntent();
		assertEquals(StatActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(indId, open.getIntExtra("ind_id", -1));
	}

	/** Which of the seven rule types fire for each new value (types 3/4 only on crossing; 6 after N days unchanged). */
	@Test
	public void ruleTypes() {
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
		long day = 24 * 3600 * 1000L, t = System.currentTimeMillis() - 7 * day;
		double[] values = { 12, 15, 15, 8, 25, 24 };
		long[] dates = { t, t + day, t + 6 * day, t + 6 * day + 1000, t + 6 * day + 2000, t + 6 * day + 3000 };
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

	/** Posted notifications since the last call, in the order of posting (the list is emptied). */
	private List<Notification> posted() {
		NotificationManager nm = a.getSystemService(NotificationManager.class);
		List<Notification> all = new ArrayList<>(shadowOf(nm).getAllNotifications());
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
			Preference.class.getDeclaredMethod("performClick", PreferenceScreen.class).invoke(p, pa.getPreferenceScreen());
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		Fixtures.idle();
	}

	private static int firstInt(String sql) {
		Cursor c = app.dataDb.rawQuery(sql, null);
		c.moveToFirst();
		int r = c.getInt(0);
		c.close();
		return r;
	}
}
