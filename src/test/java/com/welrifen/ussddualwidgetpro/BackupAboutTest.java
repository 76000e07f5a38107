/*
 * Drives the backup and About screens end to end under Robolectric. Each test starts the app
 * through Fixtures and opens a screen the way its settings entry would. Background work is
 * synchronised by andWait, so assertions see the dialog or toast that a worker thread posted back
 * to the main looper. The update tests share one local HTTP server whose handler records every
 * requested path in asked. The server's URL is written into the default preferences before the
 * screen acts, and tearDown stops the server. Results are read from the latest AlertDialog, the
 * latest toast, or the application's queue of started activities.
 */
package com.welrifen.ussddualwidgetpro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.welrifen.custompref.FileDialog;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Backup/restore and About: status, update check and download, log export. */
@RunWith(RobolectricTestRunner.class)
public class BackupAboutTest {

	/**
	 * The application instance after permissions are granted and start() has run; setUp replaces
	 * it before every test.
	 */
	private app a;
	/**
	 * Set only by serve, so it stays null in tests that make no HTTP calls, which is why tearDown
	 * checks it.
	 */
	private HttpServer server;
	/**
	 * Request paths in arrival order. The list is synchronized because the server's handler thread
	 * adds to it while the test thread reads it. Its size counts network hits, for example 1 after
	 * a single version check.
	 */
	private final List<String> asked = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void setUp() {
		a = Fixtures.grantAndStart();
	}

	@After
	public void tearDown() {
		// stop(0) returns without waiting for open exchanges.
		if (server != null)
			server.stop(0);
	}

	/** Opens the screen that a settings entry starts. */
	private <T extends Activity> T fromSettings(String key, Class<T> screen) {
		// setup() runs create, start and resume, so the preference screen is populated before
		// findPreference looks up the key.
		PrefAct p = Robolectric.buildActivity(PrefAct.class).setup().get();
		p.findPreference(key).performClick(p.getPreferenceScreen());
		// The started intent is taken from the application's queue and must name the expected
		// class; the screen is then built from that same intent so it keeps its extras.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(screen.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(screen, i).setup().get();
	}

	/** Runs the action, waits for the threads it starts, then runs what they posted to the UI thread. */
	private static void andWait(Runnable action) throws InterruptedException {
		// Any thread missing from this snapshot is treated as started by the action or by work it
		// posted.
		Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		action.run();
		// A thread may start from the main looper too, so idle and join until no new one runs.
		for (boolean more = true; more;) {
			Fixtures.idle();
			more = false;
			// Each new live thread is joined for up to 20 seconds. Finding one sets more, so the
			// loop idles the looper again, because the joined thread may have posted work that
			// starts yet another thread.
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (!before.contains(t) && t.isAlive()) {
					t.join(20000);
					more = true;
				}
			// Adding every current thread to before means a thread already joined, even one still
			// alive after the timeout, is not joined again on the next pass.
			before.addAll(Thread.getAllStackTraces().keySet());
		}
		// A thread that ended between the idle and the look at the threads may have posted its result.
		Fixtures.idle();
	}

	private static String dialogText() {
		// Fails with a NullPointerException when no AlertDialog has been shown, so it is called
		// only after a step that shows one.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Export data only to the dated file with a prefs table, change the data, pick the file in FileDialog and restore it. */
	@Test
	public void backupAndRestore() throws Exception {
		// A query row plus its per-query preferences file q_<id>; the backup must carry both the
		// table row and the pName preference.
		final int q = Fixtures.addQuery("*100#", 0, 0);
		a.getSharedPreferences("q_" + q, 0).edit().putString("pName", "Balance").commit();
		final Backup b = fromSettings("pBackup", Backup.class);
		CheckBox data = (CheckBox) b.findViewById(R.id.cbData);
		CheckBox log = (CheckBox) b.findViewById(R.id.cbLog);
		// The button row is the fourth child of the checkboxes' parent. As used here, child 0
		// exports and child 1 imports.
		final ViewGroup buttons = (ViewGroup) ((ViewGroup) data.getParent()).getChildAt(3);
		// The expected name carries today's date as day.month.year, so the export must run on the
		// same day as this line.
		File file = new File(app.storagePath + "/backup/USSDDualWidget_Backup_"
				+ new SimpleDateFormat("dd.MM.yyyy").format(new Date()) + ".db");

		// No box checked: neither export nor import starts.
		data.setChecked(false);
		log.setChecked(false);
		buttons.getChildAt(0).performClick();
		buttons.getChildAt(1).performClick();
		// With both boxes unchecked, neither button shows a dialog or writes the file.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(file.exists());

		data.setChecked(true);
		// The export runs on a worker thread, so the click is wrapped in andWait before the result
		// dialog is read.
		andWait(() -> buttons.getChildAt(0).performClick());
		assertEquals(b.getString(R.string.BackupCreated) + ":\n" + file, dialogText());
		SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		// The backup stores preferences as rows of preference file name, key and value in a prefs
		// table.
		Cursor c = db.rawQuery("select value from prefs where name=? and key='pName'", new String[] { "q_" + q });
		assertTrue(c.moveToFirst());
		assertEquals("Balance", c.getString(0));
		c.close();
		// Of the two names checked, only tbUSSDQuery is present, so with only the data box ticked
		// the statistics table tbStat is left out.
		c = db.rawQuery("select name from sqlite_master where name in ('tbUSSDQuery','tbStat')", null);
		assertTrue(c.moveToFirst());
		assertEquals("tbUSSDQuery", c.getString(0));
		assertFalse(c.moveToNext());
		c.close();
		db.close();

		// The live data is altered, with rows deleted and pName changed, so the restore has
		// something observable to undo.
		app.dataDb.delete("tbUSSDQuery", null, null);
		a.getSharedPreferences("q_" + q, 0).edit().putString("pName", "Other").commit();
		buttons.getChildAt(1).performClick();
		// SettingsTest.ok runs between the import click and reading the picker intent.
		SettingsTest.ok();
		Intent pick = shadowOf(b).getNextStartedActivity();
		FileDialog fd = Robolectric.buildActivity(FileDialog.class, pick).setup().get();
		// FileDialog lists folders with a trailing slash, so the backup folder is entered first
		// and the dated file is picked inside it.
		choose(fd, "backup/");
		choose(fd, file.getName());
		final Intent picked = shadowOf(fd).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(fd).getResultCode());
		// The picker's result goes back to Backup paired with the original request intent. The
		// restore then runs in the background, hence andWait.
		andWait(() -> shadowOf(b).receiveResult(pick, Activity.RESULT_OK, picked));
		assertEquals(b.getString(R.string.BackupRestored), dialogText());
		c = app.dataDb.rawQuery("select Code from tbUSSDQuery where q_id=" + q, null);
		assertTrue(c.moveToFirst());
		assertEquals("*100#", c.getString(0));
		c.close();
		// The restore brings back both the deleted query row and the original pName value.
		assertEquals("Balance", a.getSharedPreferences("q_" + q, 0).getString("pName", ""));
	}

	/**
	 * Clicks every entry whose label equals name exactly. If nothing matches, nothing happens and
	 * a later assertion fails instead.
	 */
	private static void choose(FileDialog fd, String name) {
		ListView l = fd.getListView();
		for (int i = 0; i < l.getCount(); i++)
			if (name.equals(l.getItemAtPosition(i)))
				l.performItemClick(null, i, i);
	}

	/** Serves the version code at /version and the APK at the release path. */
	private void serve(final int version, final byte[] apk) throws Exception {
		// Port 0 lets the system pick a free port, which is read back with getAddress().getPort()
		// to build the URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			asked.add(ex.getRequestURI().getPath());
			// Only the path /version gets the version code followed by a newline; every other path
			// gets the apk bytes.
			byte[] body = ex.getRequestURI().getPath().equals("/version") ? (version + "\n").getBytes(StandardCharsets.UTF_8) : apk;
			// The content length is sent up front as body.length, so an empty apk sends length 0.
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		// The app reads the version URL from pUpdateUrl. The APK request then reaches the same
		// server, as asked.get(1) shows.
		PreferenceManager.getDefaultSharedPreferences(a).edit()
				.putString("pUpdateUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/version").commit();
	}

	/** What the package installer would read from the downloaded file. */
	private void archive(String pkg, Signature sig) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.signatures = new Signature[] { sig };
		// Registers archive info for the path the download writes, so the app's check of the
		// downloaded file sees this package name and signature.
		shadowOf(a.getPackageManager()).setPackageArchiveInfo(app.storagePath + "/Updates/tmp.apk", info);
	}

	/** Check for updates in About: newer code → Yes → download; installed only when package and signature match. */
	@Test
	public void aboutUpdateCheckDownloadAndInstall() throws Exception {
		byte[] apk = "apk-bytes".getBytes(StandardCharsets.UTF_8);
		// A version code one higher than the installed app makes the check report an update.
		serve(FileUtils.getAppVersionCode() + 1, apk);
		Signature mine = new Signature("0a0b0c");
		// Sets the installed app's signature so the downloaded archive has something to be
		// compared against.
		shadowOf(a.getPackageManager()).getInternalMutablePackageInfo(a.getPackageName()).signatures = new Signature[] { mine };
		final ActAbout about = fromSettings("pAbout", ActAbout.class);

		// First round: the package matches but the signature differs. The file is still
		// downloaded, but no install activity starts.
		archive(a.getPackageName(), new Signature("0d0e0f"));
		checkAndAccept(about);
		// Index 1 is used because index 0 is this round's /version request.
		assertEquals("/Files/Releases/UDWPRO/USSDDualWidgetPro.apk", asked.get(1));
		assertArrayEquals(apk, Files.readAllBytes(new File(app.storagePath + "/Updates/tmp.apk").toPath()));
		assertNull(shadowOf(a).getNextStartedActivity());

		// Second round: the signature matches but the package name differs, so the install is
		// refused as well.
		archive("other.pkg", mine);
		checkAndAccept(about);
		assertNull(shadowOf(a).getNextStartedActivity());

		// Third round: both package and signature match, so a view intent for the downloaded file
		// with the package-archive type is started.
		archive(a.getPackageName(), mine);
		checkAndAccept(about);
		Intent install = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(app.storagePath + "/Updates/tmp.apk", install.getData().getPath());
	}

	private static void checkAndAccept(final ActAbout about) throws InterruptedException {
		// Both the check and the download run off the main thread, so each click is wrapped in
		// andWait; the positive button accepts the update.
		andWait(() -> about.findViewById(R.id.aboutCheckUpdate).performClick());
		assertEquals(about.getString(R.string.UpdateAvailable), dialogText());
		andWait(() -> ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick());
	}

	/** No newer version, or no network: the check says so and downloads nothing. */
	@Test
	public void aboutNoUpdateOrNoNetwork() throws Exception {
		// A version code equal to the installed one means there is no update.
		serve(FileUtils.getAppVersionCode(), new byte[0]);
		final ActAbout about = fromSettings("pAbout", ActAbout.class);
		andWait(() -> about.findViewById(R.id.aboutCheckUpdate).performClick());
		assertEquals(about.getString(R.string.NoUpdateAvailable), dialogText());

		// With no active network the check stops before any request and shows a toast, so no
		// andWait is needed and asked keeps only the first check's request.
		shadowOf((ConnectivityManager) a.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		about.findViewById(R.id.aboutCheckUpdate).performClick();
		assertEquals(about.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
		assertEquals(1, asked.size());
	}

	/** A connectivity change checks for updates at most every 2 days and posts a notice that opens About. */
	@Test
	public void automaticUpdateCheckOnConnectivity() throws Exception {
		serve(FileUtils.getAppVersionCode() + 1, new byte[0]);
		// Idling inside the action lets the broadcast receiver run, so the thread it starts is
		// seen and joined by andWait.
		andWait(() -> {
			a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			Fixtures.idle();
		});
		// A second broadcast right after the first makes no request, because it falls inside the
		// two-day interval.
		andWait(() -> {
			a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			Fixtures.idle();
		});
		assertEquals(1, asked.size());
		// Notification id 0 carries the update notice, and its content intent targets ActAbout.
		Notification n = shadowOf(app.notificationManager).getNotification(0);
		assertEquals(a.getString(R.string.UpdateAvailable), shadowOf(n).getContentText());
		assertEquals(ActAbout.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	/** Status labels follow the service's states; Export logs copies the logs into a new folder in the storage folder. */
	@Test
	public void aboutStatusAndLogExport() throws Exception {
		// The static status fields are read when ActAbout is built: 1 shows green and 0 shows red
		// in these assertions.
		DataService.status1 = 1;
		DataService.status2 = 0;
		ActAbout about = fromSettings("pAbout", ActAbout.class);
		TextView s1 = (TextView) about.findViewById(R.id.aboutStatus1);
		TextView s2 = (TextView) about.findViewById(R.id.aboutStatus2);
		assertEquals(0xFF00FF00, s1.getCurrentTextColor());
		assertEquals(0xFFFF0000, s2.getCurrentTextColor());
		DataService.status1 = 0;
		// The UpdateStatus broadcast makes the screen read the status fields again; idling
		// delivers it.
		about.sendBroadcast(new Intent("com.welrifen.ussddualwidgetpro.UpdateStatus"));
		Fixtures.idle();
		assertEquals(0xFFFF0000, s1.getCurrentTextColor());

		// The logs that a start with answer logging on writes.
		for (String f : new String[] { "USSDDualWidget.txt", "USSDDualWidget_app.txt", "log_ussd.txt" })
			Files.write(new File(a.getFilesDir(), f).toPath(), f.getBytes(StandardCharsets.UTF_8));
		about.findViewById(R.id.aboutExportLog).performClick();
		// The toast's text is the path of the new folder, which is parsed here as a File.
		File dir = new File(ShadowToast.getTextOfLatestToast());
		assertEquals(new File(app.storagePath + "/Log"), dir.getParentFile());
		assertTrue(dir.getName().startsWith("Log"));
		// The test never writes loge.txt, so the export must create it next to the three copied
		// logs.
		for (String f : new String[] { "USSDDualWidget.txt", "USSDDualWidget_app.txt", "log_ussd.txt", "loge.txt" })
			assertTrue(f, new File(dir, f).exists());
		// The content equals what the test wrote, so the logs are copied and not just created
		// empty.
		assertEquals("log_ussd.txt", new String(Files.readAllBytes(new File(dir, "log_ussd.txt").toPath()), StandardCharsets.UTF_8));
	}
}
