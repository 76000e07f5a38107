/*
 * Exercises the home-screen widgets end to end under Robolectric. bind registers a widget id with
 * the shadow AppWidgetManager; the configure and PrefWidget activities, or direct edits, fill that
 * widget's wdg_<id> SharedPreferences; shown and text read back the views the manager last
 * received. tap replays a touch on one of those views and reports the activity it started or,
 * failing that, the first broadcast sent. The icon, skin and restore tests chain activities by
 * hand: the intent an activity started for result is built as a new activity, and that activity's
 * result is fed back with receiveResult. click, press and clickItem stand in for touches on
 * preferences, buttons and list rows.
 */
package com.welrifen.ussddualwidgetpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.welrifen.custompref.FileDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Placing and configuring widgets, the five providers, icons and skins, restore, shortcuts. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	/**
	 * Each bind takes the next id, so widgets bound in one test never share a wdg_<id> file.
	 */
	private static int nextId = 100;

	@Before
	public void reset() {
		// app.indicators is static and would otherwise keep indicators from an earlier test.
		app.indicators.clear();
	}

	private static ShadowAppWidgetManager home() {
		return shadowOf(AppWidgetManager.getInstance(app.getInstance().getApplicationContext()));
	}

	/** The home screen binds a new widget of this provider (as the launcher does before configuring it). */
	private static int bind(Class<? extends AppWidgetProvider> c) {
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName(app.getInstance(), c);
		int id = nextId++;
		// The provider's class is recorded with the id, so updates and configure screens resolve
		// the right widget type.
		home().addBoundWidget(id, info);
		return id;
	}

	private static SharedPreferences wdg(int id) {
		// One private preferences file per widget id, mode 0.
		return app.getInstance().getApplicationContext().getSharedPreferences("wdg_" + id, 0);
	}

	private static View shown(int id, int viewId) {
		// getViewFor gives the view tree built from the last update sent for this id.
		return home().getViewFor(id).findViewById(viewId);
	}

	private static String text(int id, int viewId) {
		return ((TextView) shown(id, viewId)).getText().toString();
	}

	/** Taps a preference the way its list row does. */
	private static void click(PreferenceActivity a, String key) {
		Preference p = a.findPreference(key);
		// performClick(PreferenceScreen) is not public, so it is called reflectively with the
		// activity's root screen.
		ReflectionHelpers.callInstanceMethod(p, "performClick",
				ClassParameter.from(PreferenceScreen.class, a.getPreferenceScreen()));
		Fixtures.idle();
	}

	private static Button button(View v, String label) {
		// Depth-first search from v; the first button whose text equals label wins, and null means
		// none was found.
		if (v instanceof Button && label.contentEquals(((Button) v).getText()))
			return (Button) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				Button b = button(((ViewGroup) v).getChildAt(i), label);
				if (b != null)
					return b;
			}
		return null;
	}

	private static void press(Activity a, String label) {
		button(a.getWindow().getDecorView(), label).performClick();
		Fixtures.idle();
	}

	private static void clickItem(ListView l, int position) {
		// Measuring and laying the list out gives it the size a shown list would have before the
		// click.
		l.measure(0, 0);
		l.layout(0, 0, 400, 2000);
		// Passes the adapter's row view, position and row id, as a real tap on that row would.
		l.performItemClick(l.getAdapter().getView(position, null, l), position, l.getAdapter().getItemId(position));
	}

	/** Picks file f in the FileDialog that the activity opened and hands its result back. */
	private static void pickFile(Activity caller, File f) {
		Intent open = shadowOf(caller).getNextStartedActivityForResult().intent;
		// The caller must have opened FileDialog for a result.
		assertEquals(FileDialog.class.getName(), open.getComponent().getClassName());
		FileDialog fd = Robolectric.buildActivity(FileDialog.class, open).setup().get();
		ListView l = fd.getListView();
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			if (l.getAdapter().getItem(i).equals(f.getName()))
				clickItem(l, i);
		assertEquals(Activity.RESULT_OK, shadowOf(fd).getResultCode());
		// FileDialog's own result intent is what the caller receives.
		shadowOf(caller).receiveResult(open, Activity.RESULT_OK, shadowOf(fd).getResultIntent());
		Fixtures.idle();
	}

	private static File png(String name, int size) throws Exception {
		// Files go under app.storagePath, created first if missing.
		File dir = new File(app.storagePath);
		dir.mkdirs();
		File f = new File(dir, name);
		FileOutputStream out = new FileOutputStream(f);
		// A blank size×size ARGB bitmap saved as PNG at quality 100.
		Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return f;
	}

	/** Configure action → type choice → PrefWidget seeds wdg_<id>; a colour picked there reaches the widget; the closed screen no longer rewrites labels. */
	@Test
	public void placingAWidgetConfiguresAndDrawsIt() {
		Fixtures.grantAndStart();
		int q = Fixtures.addQuery("*100#", 0, 0);
		int i1 = Fixtures.addIndicator(q, "Balance");
		int i2 = Fixtures.addIndicator(q, "Bonus");
		int id = bind(USSDWidget2x1.class);
		Intent conf = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		WidgetConfigActivity wc = Robolectric.buildActivity(WidgetConfigActivity.class, conf).setup().get();
		// No dialog appears here, because indicators exist; configureWithoutIndicatorsFinishes
		// covers the empty case.
		assertNull(ShadowDialog.getLatestDialog());
		// This radio choice is the one that yields WidgetType 2 in the PrefWidget intent checked
		// below.
		wc.findViewById(R.id.RadioButton03).performClick();
		wc.findViewById(R.id.OkButton).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(wc).getResultCode());
		assertEquals(id, shadowOf(wc).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		Intent pw = shadowOf(wc).getNextStartedActivity();
		assertEquals(2, pw.getIntExtra("WidgetType", 0));

		ActivityController<PrefWidget> c = Robolectric.buildActivity(PrefWidget.class, pw).setup();
		// Opening PrefWidget seeds the file: the second slot gets the second indicator (Bonus) and
		// its label.
		assertEquals(2, wdg(id).getInt("WidgetType", -1));
		assertEquals(String.valueOf(i2), wdg(id).getString("pind_id2", null));
		assertEquals("Bonus", wdg(id).getString("pLabel1", null));
		((ListPreference) c.get().findPreference("pind_id1")).setValue(String.valueOf(i2));
		assertEquals("Bonus", wdg(id).getString("pLabel0", null));
		click(c.get(), "pColor1");
		// The colour picker's SeekBar array is private, so it is read reflectively; with bars[0]
		// left as is, progress 255, 0, 0 on bars 1 to 3 stores 0xFFFF0000.
		SeekBar[] bars = ReflectionHelpers.getField(c.get().findPreference("pColor1"), "bars");
		bars[1].setProgress(255);
		bars[2].setProgress(0);
		bars[3].setProgress(0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Fixtures.idle();
		assertEquals(0xFFFF0000, wdg(id).getInt("pColor1", 0));
		// The drawn label and colour are checked only after pause, once the screen's settings have
		// reached the widget.
		c.pause();
		assertEquals("Bonus", text(id, R.id.textViewLabelSum2));
		assertEquals(0xFFFF0000, ((TextView) shown(id, R.id.textViewLabelSum1)).getCurrentTextColor());
		c.stop().destroy();
		// After destroy, a direct write to pind_id1 leaves pLabel0 exactly as written.
		wdg(id).edit().putString("pind_id1", String.valueOf(i1)).putString("pLabel0", "Mine").commit();
		assertEquals("Mine", wdg(id).getString("pLabel0", null));
	}

	/** With no indicators the configure screen says so and its OK finishes it; a missing id finishes at once. */
	@Test
	public void configureWithoutIndicatorsFinishes() {
		Fixtures.grantAndStart();
		Intent conf = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, bind(USSDWidget1x1.class));
		WidgetConfigActivity wc = Robolectric.buildActivity(WidgetConfigActivity.class, conf).setup().get();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(wc.getString(R.string.emptyIndicator), shadowOf(d).getMessage().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Fixtures.idle();
		assertTrue(wc.isFinishing());
		// An intent with no widget id finishes at once, without any dialog.
		assertTrue(Robolectric.buildActivity(WidgetConfigActivity.class, new Intent()).setup().get().isFinishing());
	}

	/** Each provider shows its indicator's value on its layout (4x2 through its numeric ids) and redraws on new data. */
	@Test
	public void widgetsShowValuesAndUpdateOnNewData() {
		Fixtures.grantAndStart();
		int q = Fixtures.addQuery("*100#", 0, 0);
		int ind = Fixtures.addIndicator(q, "Balance");
		Class<?>[] providers = { USSDWidget1x1.class, USSDWidget2x1.class, USSDWidget3x1.class, USSDWidget4x1.class, USSDWidget4x2.class };
		// Parallel to providers: the value view of each layout, the 4x2 one given by its numeric
		// id.
		int[] views = { R.id.textView6, R.id.textView5, R.id.tBalance, R.id.tvBalance, 2131362068 };
		int[] ids = new int[providers.length];
		for (int n = 0; n < providers.length; n++) {
			ids[n] = bind(providers[n].asSubclass(AppWidgetProvider.class));
			// The 4x2 uses numbered slot keys (pind_id1, pMoney1); the other sizes use unnumbered
			// ones.
			wdg(ids[n]).edit().putString(n == 4 ? "pind_id1" : "pind_id", String.valueOf(ind))
					.putString(n == 4 ? "pMoney1" : "pMoney", "rub").commit();
		}
		// The value 12.50 from the answer, with the pMoney suffix, must appear as "12.50 rub" on
		// all five layouts.
		DataService.insertParams(q, "Balance 12.50 rub", System.currentTimeMillis(), 0, 0);
		Fixtures.idle();
		for (int n = 0; n < providers.length; n++)
			assertEquals(providers[n].getSimpleName(), "12.50 rub", text(ids[n], views[n]));
	}

	/** Rules of the 4x2: one answer with two indicators redraws both slots, unset slots 5-6 hide their rows,
	 * a query tap sends each query once; deleting the widget clears wdg_<id>. */
	@Test
	public void fourByTwoSlotsQueriesAndDelete() {
		Fixtures.grantAndStart();
		int q1 = Fixtures.addQuery("*100#", 0, 0), q2 = Fixtures.addQuery("*102#", 0, 0);
		int a = Fixtures.addIndicator(q1, "Balance"), b = Fixtures.addIndicator(q1, "Bonus"), c = Fixtures.addIndicator(q2, "Minutes");
		app.getInstance().getSharedPreferences("ind_" + b, 0).edit().putString("pGroup", "2").commit();
		int id = bind(USSDWidget4x2.class);
		// Slots 1 to 4 are set, slot 4 repeating a; slots 5 and 6 stay unset, so their rows must
		// be hidden.
		wdg(id).edit().putString("pind_id1", "" + a).putString("pind_id2", "" + b).putString("pind_id3", "" + c)
				.putString("pind_id4", "" + a).putString("pAction_click", "1").commit();
		DataService.insertParams(q1, "Balance 5 bonus 7", System.currentTimeMillis(), 0, 0);
		Fixtures.idle();
		// With no pMoney set, the value keeps two decimals and a trailing space: 5 becomes "5.00
		// ".
		assertEquals("5.00 ", text(id, 2131362068));
		assertEquals("7.00 ", text(id, 2131362071));
		assertEquals(View.GONE, shown(id, 2131362110).getVisibility());
		assertEquals(View.GONE, shown(id, 2131362114).getVisibility());
		// pAction_click "1" makes this tap send a query broadcast.
		Intent tapped = tap(id, 2131362045);
		assertEquals("com.welrifen.ussd.QUERY_DATA_MULTI", tapped.getAction());
		// One entry per slot, sent once per query: slot 1 sends q1, slot 2 (also on q1) gets -1,
		// slot 3 sends q2 and slot 4 (a again) gets -1.
		int[] aq = tapped.getIntArrayExtra("aq_id");
		assertEquals(q1, aq[0]);
		assertEquals(-1, aq[1]);
		assertEquals(q2, aq[2]);
		assertEquals(-1, aq[3]);
		// A deletion broadcast for the id must wipe that widget's file.
		new USSDWidget4x2().onReceive(app.getInstance(), new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		assertFalse(wdg(id).contains("pind_id1"));
	}

	private static Intent tap(int id, int viewId) {
		// Earlier started activities and broadcasts are cleared, so only what this tap produces is
		// seen.
		Fixtures.drainStartedActivities();
		shadowOf(app.getInstance()).clearBroadcastIntents();
		View v = shown(id, viewId);
		// performClick returns false when the view has no click handler, and the tap is reported
		// as doing nothing (null).
		if (!v.performClick())
			return null;
		Fixtures.idle();
		Intent i = shadowOf(app.getInstance()).getNextStartedActivity();
		// A started activity takes precedence; otherwise the tap is taken to have sent a
		// broadcast.
		return i != null ? i : shadowOf(app.getInstance()).getBroadcastIntents().get(0);
	}

	/** pAction_click 0 stats, 2 journal (a new task), 3 nothing, else query; the 4x1 keeps its own codes (1 query, 2 journal, else stats). */
	@Test
	public void widgetTapsFollowActionClick() {
		Fixtures.grantAndStart();
		int q = Fixtures.addQuery("*100#", 1, 0);
		int ind = Fixtures.addIndicator(q, "Balance");
		int w2 = bind(USSDWidget2x1.class), w4 = bind(USSDWidget4x1.class);
		home().setAlwaysRecreateViewsDuringUpdate(true); // the home screen redraws from scratch after the widget's null update
		String[] codes = { "0", "1", "2", "3", "4" };
		String stat = StatActivity.class.getName(), query = "com.welrifen.ussd.QUERY_DATA";
		// Indexed like codes: for the 2x1, code 4 falls back to a query; for the 4x1 below, code 4
		// falls back to stats.
		String[] want2 = { stat, query, "journal", null, query };
		String[] want4 = { stat, query, "journal", null, stat };
		for (int n = 0; n < codes.length; n++) {
			wdg(w2).edit().putString("pind_id", "" + ind).putString("pAction_click", codes[n]).commit();
			wdg(w4).edit().putString("pind_id", "" + ind).putString("pAction_click", codes[n]).commit();
			// Widgets are redrawn after every change, so each tap uses the click target built from
			// the new code.
			app.updateAllWidgetsDefault();
			Intent got = tap(w2, R.id.imagView2);
			assertAction(want2[n], got, q);
			if (n == 2) // the journal opens as a new task: the flag rides on its intent, not on the PendingIntent
				assertTrue((got.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
			assertAction(want4[n], tap(w4, R.id.llstat), q);
		}
	}

	private static void assertAction(String want, Intent got, int q) {
		// null expects no reaction, "journal" compares against the journal intent's component, and
		// any other value is a class name or an action.
		if (want == null) {
			assertNull(got);
		} else if (want.equals("journal")) {
			assertEquals(UnLoadActivity.buildJournalIntent(1).getComponent(), got.getComponent());
		} else if (got.getComponent() != null) {
			assertEquals(want, got.getComponent().getClassName());
		} else {
			assertEquals(want, got.getAction());
			// A query broadcast must carry the tapped indicator's query in element 1 of its job
			// array.
			assertEquals(q, got.getIntArrayExtra("job")[1]);
		}
	}

	/** ImageDialog's first-run hint (ActDlg, "don't show again") and adding an image to Logo and returns the chosen one; SkinDialog refuses a file over 150 KB and stores a smaller one. */
	@Test
	public void iconsAndSkins() throws Exception {
		Fixtures.grantAndStart();
		Fixtures.addIndicator(Fixtures.addQuery("*100#", 0, 0), "Balance");
		int id = bind(USSDWidget1x1.class);
		PrefWidget pw = Robolectric.buildActivity(PrefWidget.class, new Intent().putExtra("WidgetId", id)).setup().get();

		click(pw, "pIcon");
		Intent open = shadowOf(pw).getNextStartedActivityForResult().intent;
		ImageDialog idlg = Robolectric.buildActivity(ImageDialog.class, open).setup().get();
		// ImageDialog opens the hint activity on its first run, keyed by the pref name "bmsg_ico".
		Intent hint = shadowOf(app.getInstance()).getNextStartedActivity();
		assertEquals("bmsg_ico", hint.getStringExtra("pref_name"));
		ActDlg dlg = Robolectric.buildActivity(ActDlg.class, hint).setup().get();
		// Ticking "don't show again" before OK stores bmsg_ico as true in the default preferences.
		dlg.findViewById(R.id.dlgDontShow).performClick();
		dlg.findViewById(R.id.dlgOk).performClick();
		assertTrue(dlg.isFinishing());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app.getInstance()).getBoolean("bmsg_ico", false));
		press(idlg, "Add");
		Intent pick = shadowOf(idlg).getNextStartedActivityForResult().intent;
		// The picked file holds an 8-pixel PNG despite its .jpg name; adding it writes one row to
		// Logo.
		shadowOf(idlg).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png("logo.jpg", 8))));
		assertEquals(1, DatabaseUtils.queryNumEntries(app.dataDb, "Logo"));
		clickItem((ListView) idlg.findViewById(R.id.logoList), 0);
		press(idlg, "Save");
		shadowOf(pw).receiveResult(open, Activity.RESULT_OK, shadowOf(idlg).getResultIntent());
		// The saved result gives the widget a positive icon id.
		assertTrue(wdg(id).getInt("pIcon", -1) > 0);

		click(pw, "pSkin");
		open = shadowOf(pw).getNextStartedActivityForResult().intent;
		// PrefWidget passes WSize 1 for a 1x1 widget.
		assertEquals(1, open.getIntExtra("WSize", 0));
		SkinDialog sd = Robolectric.buildActivity(SkinDialog.class, open).setup().get();
		File big = new File(app.storagePath, "big.png");
		// One byte over 150 KB: the pick is refused with si_txt and Skin stays empty.
		new FileOutputStream(big).write(new byte[150 * 1024 + 1]);
		press(sd, "Add");
		pickFile(sd, big);
		assertEquals(sd.getString(R.string.si_txt), ShadowToast.getTextOfLatestToast());
		assertEquals(0, DatabaseUtils.queryNumEntries(app.dataDb, "Skin"));
		press(sd, "Add");
		pickFile(sd, png("skin.png", 16));
		assertEquals(1, DatabaseUtils.queryNumEntries(app.dataDb, "Skin"));
		clickItem((ListView) sd.findViewById(R.id.lst), 0);
		press(sd, "Save");
		shadowOf(pw).receiveResult(open, Activity.RESULT_OK, shadowOf(sd).getResultIntent());
		assertTrue(wdg(id).getInt("pSkin", -1) > 0);
	}

	/** A logo or skin too big for the cursor window is dropped from its list instead of crashing it; a tap
	 * previews the tapped row; a picked file that cannot be read adds nothing and says so. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void logoAndSkinListsAndFailedPicks() throws Exception {
		Fixtures.grantAndStart();
		for (String table : new String[] { "Logo", "Skin" })
			for (int size : new int[] { 8, 0, 16 }) {
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				Bitmap.createBitmap(Math.max(size, 1), Math.max(size, 1), Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, b);
				ContentValues v = new ContentValues();
				// Sizes 8 and 16 store real PNGs; size 0 stores 3 << 20 = 3,145,728 bytes, too big
				// for the cursor window, and that row must be gone afterwards, leaving 2 rows per
				// table.
				v.put("Image", size == 0 ? new byte[3 << 20] : b.toByteArray());
				app.dataDb.insert(table, null, v);
			}
		ImageDialog idlg = Robolectric.buildActivity(ImageDialog.class, new Intent()).setup().get();
		SkinDialog sd = Robolectric.buildActivity(SkinDialog.class, new Intent()).setup().get();
		Fixtures.idle();
		assertEquals(2, DatabaseUtils.queryNumEntries(app.dataDb, "Logo"));
		assertEquals(2, DatabaseUtils.queryNumEntries(app.dataDb, "Skin"));
		// The first remaining row is the 8-pixel image, so the preview shows width 8.
		assertEquals(8, tapFirst((ListView) idlg.findViewById(R.id.logoList), idlg.preview, ImageDialog.getLogoId(0)));
		assertEquals(8, tapFirst((ListView) sd.findViewById(R.id.lst), sd.previewImage, SkinDialog.getSkinIdAt(0)));

		new File(app.storagePath).mkdirs();
		File txt = new File(app.storagePath, "notes.txt");
		// Text that is not an image: adding it gives errSavingLogo and no new Logo row.
		new FileOutputStream(txt).write("not an image".getBytes());
		press(idlg, "Add");
		Intent pick = shadowOf(idlg).getNextStartedActivityForResult().intent;
		shadowOf(idlg).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(txt)));
		assertEquals(idlg.getString(R.string.errSavingLogo), ShadowToast.getTextOfLatestToast());
		assertEquals(2, DatabaseUtils.queryNumEntries(app.dataDb, "Logo"));
		press(sd, "Add");
		pick = shadowOf(sd).getNextStartedActivityForResult().intent;
		// A path to a file that does not exist gives si_si and no new Skin row.
		shadowOf(sd).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("RESULT_PATH", app.storagePath + "/gone.png"));
		assertEquals(sd.getString(R.string.si_si), ShadowToast.getTextOfLatestToast());
		assertEquals(2, DatabaseUtils.queryNumEntries(app.dataDb, "Skin"));
	}

	/** Enter on the first row of a laid-out list, with the row id that the list already holds (as its selection);
	 * returns the width of the picture that the preview then shows. */
	private static int tapFirst(ListView l, ImageView preview, long id) {
		// The row id is passed in explicitly, as the one the list already holds for row 0.
		l.performItemClick(l.getChildAt(0), 0, id);
		return ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth();
	}

	/** pRestore picks a backup .db and replaces this widget's settings with a saved widget of the same size. */
	@Test
	public void restoreWidgetSettingsFromBackup() throws Exception {
		Fixtures.grantAndStart();
		Fixtures.addIndicator(Fixtures.addQuery("*100#", 0, 0), "Balance");
		int id = bind(USSDWidget1x1.class);
		wdg(id).edit().putString("pMoney", "old").commit();
		new File(app.storagePath).mkdirs();
		File f = new File(app.storagePath, "backup.db");
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(f, null);
		db.execSQL("CREATE TABLE prefs(name TEXT,key TEXT, type Text,value Text)");
		// wdg_5 is a 1x1 and wdg_6 a 4x2, so only wdg_5 is offered for this 1x1 widget, and the
		// dialog lists one item.
		String[][] rows = { { "wdg_5", "wdg_name", "S", "1x1 Home" }, { "wdg_5", "pLabel", "S", "Restored" },
				{ "wdg_5", "pAlpha", "I", "40" }, { "wdg_6", "wdg_name", "S", "4x2 Other" } };
		for (String[] r : rows) {
			ContentValues v = new ContentValues();
			v.put("name", r[0]);
			v.put("key", r[1]);
			v.put("type", r[2]);
			v.put("value", r[3]);
			db.insert("prefs", null, v);
		}
		db.close();
		PrefWidget pw = Robolectric.buildActivity(PrefWidget.class, new Intent().putExtra("WidgetId", id)).setup().get();
		click(pw, "pRestore");
		pickFile(pw, f);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(1, d.getListView().getCount());
		shadowOf(d).clickOnItem(0);
		assertEquals("Restored", wdg(id).getString("pLabel", null));
		assertEquals(40, wdg(id).getInt("pAlpha", 0));
		// pMoney, absent from the backup, is gone: the restore replaces the file instead of
		// merging into it.
		assertFalse(wdg(id).contains("pMoney"));
		assertTrue(pw.isFinishing());
		// PrefWidget reopens itself for the same widget id.
		assertEquals(id, shadowOf(pw).getNextStartedActivity().getIntExtra("WidgetId", -1));
	}

	/** The shortcut for checked indicators goes through BroadcasterActivity to the chosen action; nothing checked keeps the screen open. */
	@Test
	public void shortcutShowsStatsForCheckedIndicators() {
		Fixtures.grantAndStart();
		int q = Fixtures.addQuery("*100#", 0, 0);
		Fixtures.addIndicator(q, "Balance");
		int i2 = Fixtures.addIndicator(q, "Bonus");
		ShortcutCreatorActivity sc = Robolectric.buildActivity(ShortcutCreatorActivity.class,
				new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
		press(sc, "OK");
		// With no row checked, OK does not close the screen.
		assertFalse(sc.isFinishing());
		ListView l = sc.findViewById(R.id.listShortcut);
		// Row 1 is the second indicator added, Bonus (i2).
		l.setItemChecked(1, true);
		((Spinner) sc.findViewById(R.id.spinnerClickAction)).setSelection(0);
		press(sc, "OK");
		assertTrue(sc.isFinishing());
		Intent sh = shadowOf(sc).getResultIntent().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertNotNull(sh);
		Fixtures.drainStartedActivities();
		// The shortcut intent is launched the way the home screen would, through
		// BroadcasterActivity.
		Robolectric.buildActivity(BroadcasterActivity.class, sh).setup();
		Fixtures.idle();
		Intent stat = shadowOf(app.getInstance()).getNextStartedActivity();
		assertEquals(StatActivity.class.getName(), stat.getComponent().getClassName());
		// Only the checked indicator is passed to StatActivity in aInd.
		assertEquals(i2, stat.getIntArrayExtra("aInd")[0]);
	}
}
