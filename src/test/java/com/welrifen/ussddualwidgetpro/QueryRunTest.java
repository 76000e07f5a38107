package com.welrifen.ussddualwidgetpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.android.internal.telephony.IExtendedNetworkService;
import com.welrifen.ussdservice.USSDDumbExtendedNetworkService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 4-6 and 15: a query runs from its broadcast, the carrier's answer is played, and it lands in Answerlog and tbStat. */
@RunWith(RobolectricTestRunner.class)
public class QueryRunTest {

	private app a;
	private IExtendedNetworkService carrier;

	/** Mode 0 (ACTION_CALL), with the app's own extended network service bound as on the phone. */
	@Before
	public void setUp() {
		a = app.getInstance();
		PreferenceManager.getDefaultSharedPreferences(a).edit().putString("pDualSIMType", "0").commit();
		DataService.jobQueue.clear();
		DataService.currentJob = -1;
		DataService.currentQueryId = -1;
		Intent bind = new Intent("com.android.ussd.IExtendedNetworkService").setClass(a, USSDDumbExtendedNetworkService.class);
		IBinder binder = Robolectric.buildService(USSDDumbExtendedNetworkService.class, bind).create().get().onBind(bind);
		shadowOf(a).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(a, USSDDumbExtendedNetworkService.class), binder);
		carrier = IExtendedNetworkService.Stub.asInterface(binder);
		Fixtures.grantAndStart();
	}

	private static void query(int slot, int qId, boolean manual) {
		Intent i = new Intent("com.welrifen.ussd.QUERY_DATA").putExtra("job", new int[] { slot, qId, 1 }).putExtra("bManual", manual);
		app.getInstance().sendBroadcast(i);
		Fixtures.idle();
	}

	/** The phone shows the carrier's answer: the armed service keeps it and announces USSD_RECEIEVE. */
	private void answer(String text) throws Exception {
		carrier.getUserMessage(text);
		Fixtures.idle();
	}

	private static String one(String sql, String... args) {
		Cursor c = app.dataDb.rawQuery(sql, args);
		String s = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return s;
	}

	@Test
	public void ussdQueryAnswerLandsInStat() throws Exception {
		int q = Fixtures.addQuery("*100#", 0, 0);
		int ind = Fixtures.addIndicator(q, "Balance");
		query(0, q, true);
		Intent call = shadowOf(a).getNextStartedActivity();
		assertNotNull(call);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:*100%23", call.getDataString());
		answer("Balance 12.50 rub");
		assertEquals("Balance 12.50 rub", one("select Answer from Answerlog"));
		assertEquals(12.5, Double.parseDouble(one("select VALUE from tbStat where param=?", "" + ind)), 0.001);
		assertEquals(-1, DataService.currentQueryId);
	}
}
