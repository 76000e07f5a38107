/*
 * Drives USSDAccessibilityService under Robolectric by feeding it window-state events built from
 * fake phone-app node trees. Each test then checks which nodes the reader clicked or typed into,
 * and what ended up in the Answerlog and tbStat tables. setUp clears the static queue and reader
 * flags that DataService and the reader share, installs a com.android.phone package whose
 * resources come from PhoneResources, and switches the reader on before building the service. Each
 * test starts a query with a QUERY_DATA broadcast, then calls show once per dialog, in the order
 * the phone would display them.
 */
package com.welrifen.ussddualwidgetpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityRecord;
import org.robolectric.shadows.ShadowPackageManager;

import com.welrifen.ussdservice.USSDDumbExtendedNetworkService;

import java.util.Arrays;
import java.util.List;

/** The USSD reader (USSDAccessibilityService) on the phone app's USSD dialogs: answers (also of multi-step codes) and pCloseWindow. */
@RunWith(RobolectricTestRunner.class)
public class UssdReaderTest {

	/**
	 * Text of the phone's running dialog; PhoneResources returns it for "ussdRunning", and
	 * closesMatchingWindowAndReadsTheAnswer expects a window showing it to be left unclicked.
	 */
	static final String RUNNING = "USSD code running\u2026";

	/** The phone app's button and dialog texts, which the reader looks up by name. */
	static class PhoneResources extends Resources {
		/**
		 * A name's position here gives its resource id: getIdentifier returns index + 1, so
		 * "cancel" is 1, "ok" is 4 and any other name is 0.
		 */
		static final List<String> NAMES = Arrays.asList("cancel", "send_button", "ussdRunning", "ok");
		/**
		 * Parallel to NAMES; getString maps an id back through id - 1, e.g. id 3 gives RUNNING.
		 */
		static final String[] TEXTS = { "Cancel", "Send", RUNNING, "OK" };

		PhoneResources(Resources base) {
			// Reuses the app's assets, metrics and configuration, so only the two overridden
			// lookups differ from ordinary resources.
			super(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration());
		}

		@Override
		public int getIdentifier(String name, String type, String pkg) {
			// indexOf gives -1 for an unknown name, which becomes 0, the id Android treats as not
			// found.
			return NAMES.indexOf(name) + 1;
		}

		@Override
		public String getString(int id) {
			// Id 0 throws NotFoundException as real Resources do, instead of reading TEXTS[-1].
			if (id == 0)
				throw new NotFoundException("String resource ID #0x0");
			return TEXTS[id - 1];
		}
	}

	app a;
	USSDAccessibilityService reader;

	/** A mode-0 phone with com.android.phone, the reader switched on in the settings and its service created as the system does. */
	@Before
	public void setUp() {
		a = app.getInstance();
		// These fields are static and outlive a test, so the job queue, current slot and query,
		// the reader's flags and its lock list are reset before every test.
		DataService.jobQueue.clear();
		DataService.currentSlot = -1;
		DataService.currentQueryId = -1;
		USSDAccessibilityService.awaitingAnswer = false;
		USSDAccessibilityService.closeWindowPending = false;
		USSDAccessibilityService.lockJobs.clear();
		PackageInfo phone = new PackageInfo();
		phone.packageName = "com.android.phone";
		shadowOf(a.getPackageManager()).installPackage(phone);
		// Robolectric hands out PhoneResources whenever resources for com.android.phone are
		// requested.
		ShadowPackageManager.resources.put("com.android.phone", new PhoneResources(a.getResources()));
		// The prefs are committed before the service is built, so it sees mode 0 and the
		// switched-on reader from creation.
		PreferenceManager.getDefaultSharedPreferences(a).edit().putString("pDualSIMType", "0").putBoolean("pUSSDReader", true).commit();
		Fixtures.bindUssdService();
		Fixtures.grantAndStart();
		reader = Robolectric.buildService(USSDAccessibilityService.class).create().get();
	}

	static AccessibilityNodeInfo view(Class<?> cls, String text) {
		AccessibilityNodeInfo n = AccessibilityNodeInfo.obtain();
		// The class name is what separates buttons, text fields and plain text in these trees.
		n.setClassName(cls.getName());
		n.setText(text);
		return n;
	}

	/** The phone shows a window with these views; the reader gets its window-state event. */
	void show(AccessibilityNodeInfo... views) {
		AccessibilityNodeInfo window = AccessibilityNodeInfo.obtain();
		for (AccessibilityNodeInfo v : views)
			shadowOf(window).addChild(v);
		AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
		e.setPackageName("com.android.phone");
		((ShadowAccessibilityRecord) Shadow.extract(e)).setSourceNode(window);
		reader.onAccessibilityEvent(e);
		// Runs posted work, such as answer logging, before the caller asserts.
		Fixtures.idle();
	}

	static boolean clicked(AccessibilityNodeInfo n) {
		return shadowOf(n).getPerformedActions().contains(AccessibilityNodeInfo.ACTION_CLICK);
	}

	static String one(String sql) {
		Cursor c = app.dataDb.rawQuery(sql, null);
		// Returns the first column of the first row, or null when the query yields no rows.
		String s = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return s;
	}

	void query(int qId) {
		// The query id rides in element 1 of the job array, the same element
		// WidgetTest.assertAction checks on widget-sent queries.
		a.sendBroadcast(new Intent("com.welrifen.ussd.QUERY_DATA").putExtra("job", new int[] { 0, qId, 1 }).putExtra("bManual", true));
		Fixtures.idle();
	}

	/** During a query the running window is left alone, a window with a pCloseWindow text is closed, and the next one is read as the answer. */
	@Test
	public void closesMatchingWindowAndReadsTheAnswer() {
		PrefAct p = Robolectric.buildActivity(PrefAct.class).setup().get();
		((EditTextPreference) p.findPreference("pCloseWindow")).setText("Request accepted;Wait for SMS");
		int q = Fixtures.addQuery("*100#", 0, 0);
		int ind = Fixtures.addIndicator(q, "Balance");
		query(q);

		AccessibilityNodeInfo cancel = view(Button.class, "Cancel");
		show(view(TextView.class, RUNNING), cancel);
		assertFalse(clicked(cancel));

		AccessibilityNodeInfo ok = view(Button.class, "OK");
		show(view(TextView.class, "Request accepted, the answer comes by SMS"), ok);
		assertTrue(clicked(ok));
		// The closed window is not logged as an answer.
		assertEquals("0", one("select count(*) from Answerlog"));

		ok = view(Button.class, "OK");
		show(view(TextView.class, "Balance 12.50 rub"), ok);
		assertTrue(clicked(ok));
		assertEquals("Balance 12.50 rub", one("select Answer from Answerlog").trim());
		// "12.50" in the answer is stored as the value 12.5 of the Balance indicator.
		assertEquals(12.5, Double.parseDouble(one("select VALUE from tbStat where param=" + ind)), 0.001);
	}

	/** Multi-step code: the reader types the next subcode into the menu's text field and presses Send; the last window is the answer. */
	@Test
	public void sendsSubcodeThroughTheTextField() {
		// The part after "/" is the subcode the reader must type into the menu, here "3".
		int q = Fixtures.addQuery("*100#/3", 0, 0);
		query(q);
		AccessibilityNodeInfo field = view(EditText.class, ""), send = view(Button.class, "Send"), cancel = view(Button.class, "Cancel");
		show(view(TextView.class, "1 Tariff 3 Balance"), field, send, cancel);
		// The first action with arguments on the field must be SET_TEXT carrying "3".
		Pair<Integer, Bundle> typed = shadowOf(field).getPerformedActionsWithArgs().get(0);
		assertEquals(AccessibilityNodeInfo.ACTION_SET_TEXT, (int) typed.first);
		assertEquals("3", typed.second.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE).toString());
		assertTrue(clicked(send));
		assertFalse(clicked(cancel));

		show(view(TextView.class, "Balance 7.00"), view(Button.class, "OK"));
		assertEquals("Balance 7.00", one("select Answer from Answerlog").trim());
	}

	/** On a phone app without a "cancel" label: the reader falls back to its own running text and still reads the answer. */
	@Test
	public void readsAnswerWhenAPhoneLabelIsMissing() {
		ShadowPackageManager.resources.put("com.android.phone", new PhoneResources(a.getResources()) {
			@Override
			public int getIdentifier(String name, String type, String pkg) {
				// Only "cancel" resolves to 0 and fails; the other labels keep their ids.
				return name.equals("cancel") ? 0 : super.getIdentifier(name, type, pkg);
			}
		});
		// The reader is rebuilt so it is created with the replacement resources in place.
		reader = Robolectric.buildService(USSDAccessibilityService.class).create().get();
		query(Fixtures.addQuery("*100#", 0, 0));
		show(view(TextView.class, "Balance 3.00"), view(Button.class, "OK"));
		assertEquals("Balance 3.00", one("select Answer from Answerlog").trim());
	}

	/** With the extended network service gone during the query (its process died): the reader's answer is still logged. */
	@Test
	public void readsAnswerWhileTheNetworkServiceIsUnbound() {
		query(Fixtures.addQuery("*100#", 0, 0));
		// Every bound connection is told the network service disconnected.
		for (ServiceConnection c : shadowOf(a).getBoundServiceConnections())
			c.onServiceDisconnected(new ComponentName(a, USSDDumbExtendedNetworkService.class));
		show(view(TextView.class, "Balance 4.00"), view(Button.class, "OK"));
		assertEquals("Balance 4.00", one("select Answer from Answerlog").trim());
	}

	/** A pending close: the system's "connection problem or invalid MMI code" window is closed and the pending close ends. */
	@Test
	public void pendingCloseDismissesTheMmiErrorWindow() {
		// A pending close is set up directly, with a fresh USSD time and no running query.
		USSDAccessibilityService.closeWindowPending = true;
		DataService.lastUssdTime = System.currentTimeMillis();
		Resources sys = Resources.getSystem();
		AccessibilityNodeInfo ok = view(Button.class, "OK");
		// The dialog text is taken from the system's own "mmiError" string.
		show(view(TextView.class, sys.getString(sys.getIdentifier("mmiError", "string", "android"))), ok);
		assertTrue(clicked(ok));
		assertFalse(USSDAccessibilityService.closeWindowPending);
	}
}
