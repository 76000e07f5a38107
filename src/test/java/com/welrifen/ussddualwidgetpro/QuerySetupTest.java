/*
 * Walks the setup screens as a user would. Each test builds a screen, follows the intents it
 * starts into the next activity and clicks buttons, dialog buttons and preference listeners. It
 * then checks tbUSSDQuery, tbIndicator, Answerlog, tbStat and the q_ and ind_ preference files. A
 * finished dialog activity's result is handed back by result, which lets the list screen reload.
 * Static app fields a test sets are put back in tearDown or a finally block.
 */
package com.welrifen.ussddualwidgetpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Queries and indicators set up on USSDQuery and its dialogs, answers typed by hand, query and indicator options. */
@RunWith(RobolectricTestRunner.class)
public class QuerySetupTest {

	private app a;

	@Before
	public void setUp() {
		a = Fixtures.grantAndStart();
		// The screens are used by touch, as on a phone: lists then keep no selected row.
		ActivityThread.currentActivityThread().getInstrumentation().setInTouchMode(true);
	}

	@After
	public void tearDown() {
		// simOperator0 is static; resetting it keeps operator-based defaults from reaching the
		// next test.
		app.simOperator0 = 0;
	}

	/** Opens the activity that the last screen started, as the phone would. */
	@SuppressWarnings("unchecked")
	private <T extends Activity> T next(Class<T> cls) {
		// Fails unless the next started activity is cls, then builds it with that same intent so
		// its extras arrive.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		T act = Robolectric.buildActivity(cls, i).setup().get();
		Fixtures.idle();
		return act;
	}

	private static void click(Activity act, int id) {
		act.findViewById(id).performClick();
		Fixtures.idle();
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private static void ok(AlertDialog d) {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Fixtures.idle();
	}

	/** Hands the finished dialog's result back to the screen that started it. */
	private static void result(Activity from, Activity to) {
		// Passes the original intent, result code and data to the opener so its result handler
		// runs as when the dialog closes.
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		Fixtures.idle();
	}

	private static String one(String sql) {
		Cursor c = app.dataDb.rawQuery(sql, null);
		String s = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return s;
	}

	private static void clickPref(PreferenceActivity act, String key) {
		Preference p = act.findPreference(key);
		// Calls the listener directly; a preference without one throws.
		p.getOnPreferenceClickListener().onPreferenceClick(p);
		Fixtures.idle();
	}

	/** What the preference's dialog or checkbox does with a new value: ask its change listener. */
	private static boolean change(PreferenceActivity act, String key, Object value) {
		Preference p = act.findPreference(key);
		// False means the listener refused the value and it is not stored.
		return p.getOnPreferenceChangeListener().onPreferenceChange(p, value);
	}

	private static void layout(ListView l) {
		// Measuring with zero specs and laying out in a 480 by 800 box makes the list create its
		// row views, which getChildAt needs.
		l.measure(0, 0);
		l.layout(0, 0, 480, 800);
	}

	/** Long-presses a drawn row of the list and picks its context menu's item after the list's rows were drawn anew, which leaves the shared cursor on the last one. */
	private static void longPressMenu(ListView l, int row) {
		// Long-presses a row, then rebinds and lays out the rows again so the shared cursor moves
		// to the last row before menu item 0 is clicked. The tests then show the menu acted on the
		// pressed row and not on the cursor's row.
		layout(l);
		l.getChildAt(row).performLongClick();
		Fixtures.idle();
		((CursorAdapter) l.getAdapter()).notifyDataSetChanged();
		layout(l);
		shadowOf(dialog()).clickOnItem(0);
		Fixtures.idle();
	}

	@Test
	public void addEditDeleteQuery() {
		// Operator number that USSD_add_dlg reads to prefill the code.
		app.simOperator0 = 310260;
		clickPref(Robolectric.buildActivity(PrefAct.class).setup().get(), "pUSSD");
		USSDQuery list = next(USSDQuery.class);
		click(list, R.id.btnAdd);
		USSD_add_dlg add = next(USSD_add_dlg.class);
		assertEquals("*100#", add.numberField.getText().toString()); // OperatorUSSD of the SIM's operator in Dicti.db
		click(add, R.id.btnSave);
		assertTrue(add.isFinishing());
		// On an empty table the new query gets q_id 1, slot 0 and type 0.
		assertEquals("*100#", one("select Code from tbUSSDQuery where q_id=1 and Sim_slot=0 and type=0"));
		// The read defaults to true, so false proves the dialog stored it.
		assertFalse(a.getSharedPreferences("q_1", 0).getBoolean("pSMSanswer", true));
		result(add, list);
		assertEquals(a.getString(R.string.add_ind), shadowOf(dialog()).getMessage().toString());

		click(list, R.id.btnAdd);
		USSD_add_dlg dup = next(USSD_add_dlg.class);
		click(dup, R.id.btnSave);
		// The same code again is refused; the dialog stays open and no second row appears.
		assertFalse(dup.isFinishing());
		assertEquals(a.getString(R.string.pref_dupl_code), shadowOf(dialog()).getMessage().toString());
		assertEquals("1", one("select count(*) from tbUSSDQuery"));

		click(list, R.id.btnEdit);
		USSD_add_dlg edit = next(USSD_add_dlg.class);
		assertEquals("*100#", edit.numberField.getText().toString());
		edit.numberField.setText("*102#");
		click(edit, R.id.btnSave);
		assertEquals("*102#", one("select Code from tbUSSDQuery where q_id=1"));

		// Added behind the screen so the delete below must remove an indicator and a preference
		// key as well.
		Fixtures.addIndicator(1, "Balance");
		a.getSharedPreferences("q_1", 0).edit().putString("pFilter", "x").commit();
		result(edit, list);
		click(list, R.id.btnDelete);
		assertEquals("Delete the query *102#(SIM1) and its indicators?", shadowOf(dialog()).getMessage().toString());
		ok(dialog());
		assertEquals("0", one("select count(*) from tbUSSDQuery"));
		assertEquals("0", one("select count(*) from tbIndicator"));
		// Deleting the query also removes the keys in its q_ file.
		assertFalse(a.getSharedPreferences("q_1", 0).contains("pFilter"));
	}

	/** Without the SMS permission flag or the module the SMS type is refused, without the listener the push type opens its settings; with the module the SMS type fills from OperatorSMS. With SIM serials checked, the serial row hides for the push type and comes back for the others. */
	@Test
	public void smsAndPushTypesNeedTheirAccess() {
		app.checkSerial = true;
		USSD_add_dlg add = Robolectric.buildActivity(USSD_add_dlg.class).setup().get();
		add.typeSpinner.setSelection(1);
		Fixtures.idle();
		assertEquals(a.getString(R.string.permissions_gplay), shadowOf(dialog()).getMessage().toString());
		// The SMS type is refused and the spinner falls back to 0.
		assertEquals(0, add.typeSpinner.getSelectedItemPosition());
		add.typeSpinner.setSelection(2);
		Fixtures.idle();
		assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(a).getNextStartedActivity().getAction());
		// The push type opens the listener settings and also falls back to 0.
		assertEquals(0, add.typeSpinner.getSelectedItemPosition());

		ProviderInfo module = new ProviderInfo();
		module.authority = module.packageName = "com.welrifen.ussddualwidgetmodule";
		module.name = module.packageName + ".Provider";
		// A provider with the module's authority makes the module count as installed.
		shadowOf(a.getPackageManager()).addOrUpdateProvider(module);
		app.simOperator0 = 310260;
		add.typeSpinner.setSelection(1);
		Fixtures.idle();
		assertEquals(1, add.typeSpinner.getSelectedItemPosition());
		assertEquals("100 BALANCE 100", add.numberField.getText() + " " + add.smsTextField.getText() + " " + add.answerNumberField.getText()); // OperatorSMS in Dicti.db

		// The setting lists this app's listener as package/class, so the push type is now
		// accepted.
		Settings.Secure.putString(a.getContentResolver(), "enabled_notification_listeners", a.getPackageName() + "/" + a.getPackageName() + ".NLS");
		add.typeSpinner.setSelection(2);
		Fixtures.idle();
		assertEquals(View.GONE, add.simLayout.getVisibility());
		add.typeSpinner.setSelection(0);
		Fixtures.idle();
		assertEquals(View.VISIBLE, add.simLayout.getVisibility());
	}

	@Test
	public void addRenameReorderDeleteIndicator() {
		int q = Fixtures.addQuery("*100#", 0, 0);
		USSDQuery list = Robolectric.buildActivity(USSDQuery.class).setup().get();
		click(list, R.id.btnAddInd);
		Ind_add_dlg add = next(Ind_add_dlg.class);
		add.nameInput.setText("Balance");
		click(add, R.id.buttonSave);
		// The first indicator of a query gets order N=1.
		assertEquals("1", one("select count(*) from tbIndicator where q_id=" + q + " and Name='Balance' and N=1"));
		result(add, list);

		click(list, R.id.btnEditInd);
		Ind_add_dlg edit = next(Ind_add_dlg.class);
		assertEquals("Balance", edit.nameInput.getText().toString());
		edit.nameInput.setText("Money");
		click(edit, R.id.buttonSave);
		assertEquals("Money", one("select Name from tbIndicator"));
		int other = Fixtures.addIndicator(q, "Internet");
		result(edit, list);

		longPressMenu((ListView) list.findViewById(R.id.Lst), 0);
		AlertDialog order = dialog();
		// The order dialog's custom frame holds the number field as its first child.
		EditText n = (EditText) ((FrameLayout) order.findViewById(android.R.id.custom)).getChildAt(0);
		assertEquals("1", n.getText().toString());
		n.setText("5");
		ok(order);
		// In ind_id order the first indicator now has N 5 and the second keeps 1.
		assertEquals("5 1", one("select group_concat(N, ' ') from (select N from tbIndicator order by ind_id)"));
		// OK on an empty field keeps the order.
		longPressMenu((ListView) list.findViewById(R.id.Lst), 0);
		order = dialog();
		((EditText) ((FrameLayout) order.findViewById(android.R.id.custom)).getChildAt(0)).setText("");
		ok(order);
		assertEquals("5 1", one("select group_concat(N, ' ') from (select N from tbIndicator order by ind_id)"));

		click(list, R.id.btnDeleteInd);
		assertEquals("Delete the indicator Internet?", shadowOf(dialog()).getMessage().toString());
		ok(dialog());
		assertNull(one("select Name from tbIndicator where ind_id=" + other));
	}

	/** The long-pressed query's context menu "q_for_stat": typed text failing its pFilter is dropped, matching text is parsed and shown. */
	@Test
	public void answerTypedByHand() {
		int q = Fixtures.addQuery("*100#", 0, 0);
		int ind = Fixtures.addIndicator(q, "Balance");
		// A second query on slot 1 makes the list hold more than one row; row 0 stays the first
		// query.
		Fixtures.addIndicator(Fixtures.addQuery("*102#", 1, 0), "Internet");
		a.getSharedPreferences("q_" + q, 0).edit().putString("pFilter", "balance").commit();
		USSDQuery list = Robolectric.buildActivity(USSDQuery.class).setup().get();
		for (String text : new String[] { "Error 1", "Balance 7.25" }) {
			longPressMenu((ListView) list.findViewById(R.id.lstUssdQuery), 0);
			AlertDialog d = dialog();
			((EditText) ((FrameLayout) d.findViewById(android.R.id.custom)).getChildAt(0)).setText(text);
			ok(d);
		}
		// Only the matching text reached Answerlog; "Error 1" was dropped before logging.
		assertEquals("Balance 7.25", one("select group_concat(Answer) from Answerlog"));
		assertEquals(7.25, Double.parseDouble(one("select VALUE from tbStat where param=" + ind)), 0.001);
		Intent stat = shadowOf(a).getNextStartedActivity();
		assertEquals(StatActivity.class.getName(), stat.getComponent().getClassName());
		// After parsing, StatActivity opens with the parsed indicator first in aInd.
		assertEquals(ind, stat.getIntArrayExtra("aInd")[0]);
	}

	/** UpdatePrefs → PrefQuery of the query; "SMS answer" is refused for an SMS query and without the module. */
	@Test
	public void queryOptions() {
		int q = Fixtures.addQuery("100", 0, 1);
		USSDQuery list = Robolectric.buildActivity(USSDQuery.class).setup().get();
		ListView l = list.findViewById(R.id.lstUssdQuery);
		layout(l);
		l.getChildAt(0).findViewById(R.id.btnPrefs1).performClick();
		UpdatePrefs up = next(UpdatePrefs.class);
		up.AdditionalPref_click(null);
		PrefQuery pq = next(PrefQuery.class);
		assertEquals(q, pq.queryId);
		// An SMS query has no input-box answer option.
		assertNull(pq.findPreference("pInputBox_answer"));
		assertFalse(change(pq, "pSMSanswer", true));
		// No module provider is registered here, hence this message.
		assertEquals(a.getString(R.string.sms_module_needed), shadowOf(dialog()).getMessage().toString());
		app.useSystemSmsProvider = true;
		try {
			// Still refused with the system SMS provider, since this query is itself an SMS query.
			assertFalse(change(pq, "pSMSanswer", true));
		} finally {
			app.useSystemSmsProvider = false;
		}
		assertTrue(change(pq, "pFilter", "Balance"));
	}

	/** The input-box answer stays on while another query still asks for it; closed option screens no longer follow their files, which a restore clears. */
	@Test
	public void inputBoxAnswerAndClosedOptionScreens() {
		int q1 = Fixtures.addQuery("*100#", 0, 0);
		int q2 = Fixtures.addQuery("*102#", 0, 0);
		int ind = Fixtures.addIndicator(q2, "Balance");
		a.getSharedPreferences("q_" + q1, 0).edit().putBoolean("pInputBox_answer", true).commit();
		ActivityController<PrefQuery> pq = Robolectric.buildActivity(PrefQuery.class, new Intent().putExtra("q_id", q2)).setup();
		CheckBoxPreference box = (CheckBoxPreference) pq.get().findPreference("pInputBox_answer");
		box.setChecked(true);
		box.setChecked(false);
		// Unchecking on q2 leaves the app-wide flag on because q1 still asks for the input box.
		assertTrue(app.inputBoxAnswer);

		ActivityController<PrefInd> pi = Robolectric.buildActivity(PrefInd.class, new Intent().putExtra("ind_id", ind)).setup();
		// Both screens are closed before the files are cleared, so clearing must not reach them.
		pq.pause().stop().destroy();
		pi.pause().stop().destroy();
		// A restore clears each file before it writes the saved keys back.
		a.getSharedPreferences("q_" + q2, 0).edit().clear().commit();
		a.getSharedPreferences("ind_" + ind, 0).edit().clear().commit();
		Fixtures.idle();
		// The clears neither throw nor bring the screens back.
		assertTrue(pq.get().isDestroyed() && pi.get().isDestroyed());
	}

	/** The indicator row's prefs button → PrefInd: empty group/add, month start outside 1..31 and a divisor that means 1 are refused. */
	@Test
	public void indicatorOptions() {
		int ind = Fixtures.addIndicator(Fixtures.addQuery("*100#", 0, 0), "Balance");
		USSDQuery list = Robolectric.buildActivity(USSDQuery.class).setup().get();
		ListView l = list.findViewById(R.id.Lst);
		layout(l);
		l.getChildAt(0).findViewById(R.id.btnPrefs2).performClick();
		PrefInd pi = next(PrefInd.class);
		assertEquals(ind, pi.indId);
		// Empty group is refused, a number accepted.
		assertFalse(change(pi, "pGroup", ""));
		assertTrue(change(pi, "pGroup", "2"));
		assertFalse(change(pi, "padd", ""));
		assertFalse(change(pi, "pStartMonth", "0"));
		assertFalse(change(pi, "pStartMonth", "32"));
		assertTrue(change(pi, "pStartMonth", "31"));
		// "1/1" is refused as a divisor that means 1, yet plain "1" is accepted.
		assertFalse(change(pi, "pdiv", "1/1"));
		assertTrue(change(pi, "pdiv", "1"));
		assertTrue(change(pi, "pdiv", "100"));
	}
}
