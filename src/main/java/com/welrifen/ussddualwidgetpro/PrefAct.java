/*
 * Builds and runs the app's settings screen from an XML preference resource. It shows or hides
 * entries according to the stored dual-SIM mode, the API level, the device brand and several flags
 * on `app` and `DataService`. onCreate wires the screen together and attaches click handlers that
 * open other activities. onPreferenceChange checks or vetoes a single edit before it is stored,
 * and repeats the show/hide rules when the mode list changes. onSharedPreferenceChanged runs after
 * a value is written: it reloads settings through `app.loadSettings` and starts side effects such
 * as SMS filters or notification broadcasts. Device-admin state is read and revoked through
 * reflection on DevicePolicyManager, with request code 10 linking the enable prompt to
 * onActivityResult.
 */
package com.welrifen.ussddualwidgetpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.widget.Toast;

import com.welrifen.custompref.SeekBarPreference;
import com.welrifen.ussdservice.USSDDumbExtendedNetworkService;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Serves both as the change listener for individual preferences, which can veto a value, and as
 * the listener on the default SharedPreferences file, which reacts after a value is saved.
 */
public class PrefAct extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener,
		OnPreferenceChangeListener {
	public static boolean sPrefVisible = false;

	private CheckBoxPreference restartPref;
	private CheckBoxPreference lockScreenPref;
	private CheckBoxPreference changeSlotPref;
	private CheckBoxPreference threeGSwitchPref;
	private CheckBoxPreference unlockPref;
	private CheckBoxPreference screenOffPref;
	private CheckBoxPreference restartInetPref;
	private CheckBoxPreference restartAirplanePref;
	private CheckBoxPreference ussdReaderPref;
	private CheckBoxPreference zooperPref;
	private CheckBoxPreference blockSmsPref;
	private CheckBoxPreference lockJobPref;
	private CheckBoxPreference answerLogPref;
	private CheckBoxPreference foregroundPref;
	private CheckBoxPreference mutePref;
	private CheckBoxPreference muteSmsPref;
	private CheckBoxPreference checkUpdatePref;

	private ListPreference dualSimTypePref;
	private ListPreference dualSimModePref;
	private ListPreference ussdCodingPref;
	private ListPreference themePref;
	private ListPreference languagePref;
	private ListPreference notifPriorityPref;

	private EditTextPreference waitTimePref;
	private EditTextPreference closeWindowPref;
	private SeekBarPreference waitBootPref;
	private SeekBarPreference muteDurationPref;

	private Preference aboutPref;
	private Preference widgetPref;
	private Preference ussdPref;
	private Preference notifyListPref;
	private Preference backupPref;
	private Preference getRootPref;
	private Preference simInfoPref;
	private Preference restartServicePref;

	private PreferenceScreen sysPrefScreen;
	private PreferenceScreen generalScreen;
	private PreferenceScreen restartSimScreenPref;
	private PreferenceScreen simOrderPref;
	private ListPreference mode5SubtypePref;

	/**
	 * Taken from the launching intent's "WidgetId" extra, which defaults to 0. Any value of 0 or
	 * below hides the widget-settings entry.
	 */
	int widgetId = 0;

	private SharedPreferences defaultPrefs;
	/**
	 * The reflection handles below stay null when the lookup fails or the API level is below 8.
	 * Calls through them then throw, the exception is swallowed, and they behave as "admin not
	 * active" or as no-ops.
	 */
	private Class adminClass;
	private Object devicePolicyManager;
	ComponentName deviceAdminComponent;
	private Method removeAdminMethod;
	private Method isAdminActiveMethod;

	/**
	 * Runs at construction, before any lifecycle callback, so the locale override is in place
	 * before onCreate inflates strings.
	 */
	public PrefAct() {
		Utils.applyLocaleOverride(this);
	}

	/**
	 * Calls isAdminActive reflectively for the receiver component. Any exception, including a null
	 * method handle or a null policy manager, leaves the default false.
	 */
	private boolean isDeviceAdminActive() {
		boolean result = false;
		try {
			result = (Boolean) isAdminActiveMethod.invoke(devicePolicyManager,
					deviceAdminComponent);
		} catch (Exception ex) {
		}
		return result;
	}

	// true if some USSD query has a multi-step code or asks for an input answer
	private boolean hasUssdInputQuery() {
		// Starts as true and is cleared only when the loop below visits every row without
		// breaking.
		boolean result = true;

		Cursor c = app.dataDb.rawQuery("select q_id,Code from tbUSSDQuery",
				null);

		// Stops at the first query whose code contains "/" or whose own "q_<id>" preferences file
		// has pInputBox_answer set. For example, with codes "*100#" and "*101*1/2#", the loop
		// breaks on the second row, so the cursor is not past the end and the result is true.
		while (c.moveToNext()) {
			SharedPreferences p = getApplicationContext().getSharedPreferences(
					"q_" + c.getInt(0), Context.MODE_PRIVATE);
			if (c.getString(1) != null && c.getString(1).contains("/"))
				break;

			if (p.getBoolean("pInputBox_answer", false))
				break;
		}

		// After a full pass, or on an empty table, the cursor sits after the last row, which means
		// no query matched.
		if (c.isAfterLast())
			result = false;

		c.close();

		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 10 is the one used when asking for device-admin rights. The checkbox change
		// was vetoed when the prompt was shown, so the box is ticked here only after the user
		// grants admin. setChecked also saves the value, which triggers onSharedPreferenceChanged.
		if (requestCode == 10) {
			if (app.sdkVersion >= 8) {
				if (resultCode == Activity.RESULT_OK) {
					lockScreenPref.setChecked(true);
					try {

						new AlertDialog.Builder(this)
								.setTitle(getString(R.string.about_info_title))
								.setMessage(
										getString(R.string.app_info_restart))
								.setPositiveButton(android.R.string.ok, null)
								.create().show();
					} catch (Exception ex) {

					}
				}
			}
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate so the window uses it. Values 4 and 5 on an
		// API level below 21, or any other value, fall through to the default theme.
		if (app.theme == 0)
			setTheme(android.R.style.Theme_Light);
		else if (app.theme == 1)
			setTheme(android.R.style.Theme_Black);
		else if (app.theme == 2)
			setTheme(android.R.style.Theme_Holo_Light);
		else if (app.theme == 3)
			setTheme(android.R.style.Theme_Holo);
		else if (app.theme == 4 && Build.VERSION.SDK_INT >= 21)
			setTheme(android.R.style.Theme_Material_Light);
		else if (app.theme == 5 && Build.VERSION.SDK_INT >= 21)
			setTheme(android.R.style.Theme_Material);

		super.onCreate(savedInstanceState);

		// While Backup.running is true, onSharedPreferenceChanged skips app.loadSettings. Clearing
		// it here lets edits made on this screen reload the settings.
		Backup.running = false;

		widgetId = getIntent().getIntExtra("WidgetId", 0);

		addPreferencesFromResource(R.xml.preferences);
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		// Unregistered in onDestroy. Without that, this activity would keep receiving changes
		// after it is gone.
		sp.registerOnSharedPreferenceChangeListener(this);
		defaultPrefs = PreferenceManager
				.getDefaultSharedPreferences(app.getInstance());

		languagePref = (ListPreference) getPreferenceScreen().findPreference(
				"pLanguage");
		// The stored locale is reapplied only when it is non-empty and differs from the current
		// default. For example, "ru" against a default of "en_US" is reapplied.
		if (!app.language.equals("")
				&& !app.language.equals(Locale.getDefault().toString()))
			app.setLocale(getApplicationContext(), app.language);

		generalScreen = (PreferenceScreen) getPreferenceScreen()
				.findPreference("pGeneral");
		themePref = (ListPreference) getPreferenceScreen().findPreference(
				"pTheme");
		String entries[];
		String values[];
		// The theme list offers only the dark values "1", "3" and "5", depending on the API level:
		// three choices from 21, two from 14, and one below 14. Below 14 the entry is then removed
		// from the screen entirely.
		if (Build.VERSION.SDK_INT >= 21) {
			entries = new String[3];
			values = new String[3];
			values[0] = "1";
			values[1] = "3";
			values[2] = "5";
			entries[0] = getString(R.string.theme_black);
			entries[1] = "Holo";
			entries[2] = " Material";
		} else {
			if (Build.VERSION.SDK_INT >= 14) {
				entries = new String[2];
				values = new String[2];
				values[0] = "1";
				values[1] = "3";
				entries[0] = getString(R.string.theme_black);
				entries[1] = "Holo";
			} else {
				entries = new String[1];
				values = new String[1];
				values[0] = "1";
				entries[0] = getString(R.string.theme_black);
			}
		}
		themePref.setEntries(entries);
		themePref.setEntryValues(values);
		if (Build.VERSION.SDK_INT < 14)
			generalScreen.removePreference(themePref);

		sysPrefScreen = (PreferenceScreen) getPreferenceScreen()
				.findPreference("pSysPref");
		lockJobPref = (CheckBoxPreference) getPreferenceScreen()
				.findPreference("pLockJob");

		widgetPref = this.findPreference("pWdgPref");
		// Shown only when the screen was opened for a real widget. onResume repeats this check.
		if (widgetId <= 0)
			this.getPreferenceScreen().removePreference(widgetPref);
		else
			this.getPreferenceScreen().addPreference(widgetPref);
		widgetPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				app.log(app.debugLog, "pWdgPref onPreferenceClick");

				Intent intent = new Intent(app.getInstance()
						.getApplicationContext(), PrefWidget.class);
				intent.putExtra("WidgetId", widgetId);
				startActivity(intent);
				return true;
			}
		});

		notifyListPref = this.findPreference("pNotifyList");
		notifyListPref
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						app.log(app.debugLog,
								"pNotifyList onPreferenceClick");

						Intent intent = new Intent(app.getInstance()
								.getApplicationContext(),
								NotifyList.class);
						startActivity(intent);
						return true;
					}
				});

		backupPref = this.findPreference("pBackup");
		backupPref
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						app.log(app.debugLog,
								"pBackup onPreferenceClick");
						Intent intent = new Intent(app.getInstance()
								.getApplicationContext(), Backup.class);
						startActivity(intent);
						return true;
					}
				});

		getRootPref = this.findPreference("pGetRoot");
		getRootPref
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						app.log(app.debugLog,
								"pGetRoot onPreferenceClick");

						try {
							// Root is requested and the binaries are prepared only while
							// pDualSIMRoot is false. Otherwise a toast is shown. Any exception
							// from these calls is swallowed.
							if (!defaultPrefs.getBoolean("pDualSIMRoot", false)) {
								DataService.obtainRoot();
								DataService.initBinaries();
							} else
								Toast.makeText(app.getInstance(),
										"No root access", Toast.LENGTH_LONG)
										.show();
						} catch (Exception e) {
						}
						return true;
					}
				});

		simInfoPref = this.findPreference("pSimInfo");
		simInfoPref
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						app.log(app.debugLog,
								"pSimInfo onPreferenceClick");

						Intent intent = new Intent(app.getInstance()
								.getApplicationContext(),
								SimInfo.class);
						startActivity(intent);
						return true;
					}
				});
		// The SIM info entry is kept only on API 29 and above.
		if (Build.VERSION.SDK_INT < 29)
			sysPrefScreen.removePreference(simInfoPref);

		restartServicePref = this
				.findPreference("pRestartService");
		restartServicePref
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						app.log(app.debugLog,
								"pRestartService onPreferenceClick");

						// The stop request goes out as a broadcast. The intent built here is sent
						// only once, with its action already replaced by "START". The static
						// intentOnStop and intentOnStart flags are set before each step.
						Intent intent = new Intent(app.getInstance()
								.getApplicationContext(),
								DataService.class);
						intent.setAction("STOP");
						DataService.intentOnStop = true;
						sendBroadcast(new Intent(app.getInstance().getApplicationContext()
								.getPackageName()
								+ "doServiceStop"));

						intent.setAction("START");
						DataService.intentOnStart = true;

						try {

							// Waits 500 ms on the calling thread, giving the stop broadcast time
							// to be handled before the service is started again.
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// startService returns null when no matching service could be started, and
						// that choice decides which toast is shown.
						ComponentName name = startService(intent);
						if (name != null)
							Toast.makeText(app.getInstance(),
									"Service restarted", Toast.LENGTH_LONG)
									.show();
						else
							Toast.makeText(app.getInstance(),
									"Service not restarted", Toast.LENGTH_LONG)
									.show();

						return true;
					}
				});
		// The restart-service entry is offered only in mode 5 with debug logging on.
		if (app.dualSimType != 5 || !app.debugLogging)
			sysPrefScreen.removePreference(restartServicePref);

		aboutPref = this.findPreference("pAbout");
		aboutPref
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						app.log(app.debugLog,
								"pAbout onPreferenceClick");
						Intent intent = new Intent(app.getInstance()
								.getApplicationContext(), ActAbout.class);
						startActivity(intent);
						return true;
					}
				});

		ussdPref = this.findPreference("pUSSD");
		ussdPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				app.log(app.debugLog, "pUSSD onPreferenceClick");
				Intent intent = new Intent(app.getInstance()
						.getApplicationContext(), USSDQuery.class);
				startActivity(intent);
				return true;
			}
		});

		lockScreenPref = (CheckBoxPreference) getPreferenceScreen()
				.findPreference("pLockScreen");
		lockScreenPref.setOnPreferenceChangeListener(this);
		// Device admin needs API 8, so below that the lock option is forced off and greyed out.
		if (app.sdkVersion < 8) {
			lockScreenPref.setChecked(false);
			lockScreenPref.setEnabled(false);
		} else {
			// Names the admin receiver class as the package name plus ".DeviceAdminRec".
			deviceAdminComponent = new ComponentName(getPackageName(),
					getPackageName() + ".DeviceAdminRec");

			try {
				adminClass = ClassLoader.getSystemClassLoader().loadClass(
						"android.app.admin.DevicePolicyManager");
				devicePolicyManager = getSystemService(DEVICE_POLICY_SERVICE);
				isAdminActiveMethod = adminClass.getMethod("isAdminActive",
						ComponentName.class);
				removeAdminMethod = adminClass.getMethod(
						"removeActiveAdmin", ComponentName.class);
			} catch (Exception e) {
			}

			// Runs only on the first visit, when no pLockScreen value exists yet. It stores false,
			// then ticks the box if admin is already active, which writes true back.
			if (!defaultPrefs.contains("pLockScreen")) {
				SharedPreferences.Editor editor = defaultPrefs.edit();
				editor.putBoolean("pLockScreen", false);
				editor.commit();
				if (isDeviceAdminActive())
					lockScreenPref.setChecked(true);
			}

		}

		simOrderPref = (PreferenceScreen) getPreferenceScreen()
				.findPreference("pSimOrder");

		changeSlotPref = (CheckBoxPreference) getPreferenceScreen()
				.findPreference("pChangeSlot");
		threeGSwitchPref = (CheckBoxPreference) getPreferenceScreen()
				.findPreference("p3gswitch");
		// Change-slot is disabled while the 3G switch is checked. The listener at the 3G-switch
		// branch keeps this in step after later toggles.
		changeSlotPref.setEnabled(!threeGSwitchPref.isChecked());
		threeGSwitchPref.setOnPreferenceChangeListener(this);

		waitBootPref = (SeekBarPreference) getPreferenceScreen()
				.findPreference("pwiteboot");

		mode5SubtypePref = (ListPreference) getPreferenceScreen()
				.findPreference("pMode5Subtype");
		// On one brand, the subtype list is replaced by "0" to "3", with "4" added on API 23+ when
		// DataService.socketCount is positive. Entries and values are the same strings.
		if (Build.BRAND.toLowerCase().equals("samsung")) {
			String[] mode5 = { "0", "1", "2", "3" };
			if (Build.VERSION.SDK_INT >= 23) {
				if (DataService.socketCount > 0)
					mode5 = new String[] { "0", "1", "2", "3", "4" };
			}
			mode5SubtypePref.setEntries(mode5);
			mode5SubtypePref.setEntryValues(mode5);
		}

		dualSimModePref = (ListPreference) getPreferenceScreen()
				.findPreference("prildualsimM");

		restartPref = (CheckBoxPreference) getPreferenceScreen()
				.findPreference("pRestart");
		restartInetPref = (CheckBoxPreference) getPreferenceScreen()
				.findPreference("pRestartInet");
		restartAirplanePref = (CheckBoxPreference) getPreferenceScreen()
				.findPreference("pRestartAiroplan");
		unlockPref = (CheckBoxPreference) getPreferenceScreen()
				.findPreference("pUnlock");
		screenOffPref = (CheckBoxPreference) getPreferenceScreen()
				.findPreference("pbscreenoff");
		ussdReaderPref = (CheckBoxPreference) getPreferenceScreen()
				.findPreference("pUSSDReader");
		dualSimTypePref = (ListPreference) getPreferenceScreen()
				.findPreference("pDualSIMType");

		// Builds the mode list. Modes 0 to 3 and 6 are always listed, 4 only when app.isMtk is
		// set, 5 only when app.isOreo is clear, and 8 from API 26. No "7" is ever offered. For
		// example, on an API 26 device with isOreo set and isMtk clear, the list is 0, 1, 2, 3, 6,
		// 8.
		ArrayList<String> dualSimTypes = new ArrayList<String>();
		ArrayList<String> dualSimEntries = new ArrayList<String>();

		dualSimTypes.add("0");
		dualSimEntries.add("Mode 0");
		dualSimTypes.add("1");
		dualSimEntries.add("Mode 1");
		dualSimTypes.add("2");
		dualSimEntries.add("Mode 2");

		dualSimTypes.add("3");
		dualSimEntries.add("Mode 3");
		if (app.isMtk) {
			dualSimTypes.add("4");
			dualSimEntries.add("Mode 4");
		}

		if (!app.isOreo) {
			dualSimTypes.add("5");
			dualSimEntries.add("Mode 5(root)");
		}

		dualSimTypes.add("6");
		dualSimEntries.add("Mode 6(Xposed)");

		if (Build.VERSION.SDK_INT >= 26) {
			dualSimTypes.add("8");
			dualSimEntries.add("Mode 8");
		}

		dualSimTypePref.setEntries(dualSimEntries.toArray(new String[0]));
		dualSimTypePref.setEntryValues(dualSimTypes.toArray(new String[0]));
		dualSimTypePref.setOnPreferenceChangeListener(this);

		blockSmsPref = (CheckBoxPreference) getPreferenceScreen()
				.findPreference("pBlockSMS");
		blockSmsPref.setOnPreferenceChangeListener(this);

		mutePref = (CheckBoxPreference) getPreferenceScreen().findPreference(
				"pMute");

		muteSmsPref = (CheckBoxPreference) getPreferenceScreen().findPreference(
				"pMuteSMS");

		muteDurationPref = (SeekBarPreference) getPreferenceScreen()
				.findPreference("pMuteDuration");

		mutePref.setOnPreferenceChangeListener(this);
		muteSmsPref.setOnPreferenceChangeListener(this);

		restartSimScreenPref = (PreferenceScreen) getPreferenceScreen()
				.findPreference("pRestartSimScreen");
		// The restart-SIM screen needs that brand, a positive socketCount and mode 5 all at once.
		if (!Build.BRAND.toLowerCase().equals("samsung")
				|| DataService.socketCount <= 0 || app.dualSimType != 5)
			sysPrefScreen.removePreference(restartSimScreenPref);

		ussdReaderPref.setOnPreferenceChangeListener(this);
		// The USSD reader is hidden in modes 5 and 6, in mode 8 unless some query needs input, and
		// below API 16.
		if (app.dualSimType == 5
				|| app.dualSimType == 6
				|| (app.dualSimType == 8 && !hasUssdInputQuery())
				|| Build.VERSION.SDK_INT < 16)
			sysPrefScreen.removePreference(ussdReaderPref);

		// Entries inflated from XML start on the screen, so each rule either adds or removes
		// explicitly. Later rules override earlier ones: in mode 8 the SIM-order entry is added
		// here and then removed further down. onPreferenceChange repeats these rules for live mode
		// changes, so both places must be kept in step.
		if (app.dualSimType == 4 || app.dualSimType == 5
				|| app.dualSimType == 6 || app.dualSimType == 8) {
			sysPrefScreen.addPreference(simOrderPref);
			sysPrefScreen.removePreference(unlockPref);
			sysPrefScreen.removePreference(lockScreenPref);
			sysPrefScreen.removePreference(screenOffPref);
			if (app.dualSimType != 6 && app.dualSimType != 8)
				sysPrefScreen.addPreference(getRootPref);
		} else {
			sysPrefScreen.removePreference(simOrderPref);
			sysPrefScreen.addPreference(unlockPref);
			sysPrefScreen.addPreference(lockScreenPref);
			sysPrefScreen.addPreference(screenOffPref);
			sysPrefScreen.removePreference(getRootPref);
		}

		if (app.dualSimType != 5) {
			sysPrefScreen.removePreference(waitBootPref);
			sysPrefScreen.removePreference(mode5SubtypePref);
			sysPrefScreen.removePreference(dualSimModePref);
			sysPrefScreen.removePreference(restartPref);
			if (app.dualSimType != 6) {
				sysPrefScreen.addPreference(mutePref);
				sysPrefScreen.addPreference(muteSmsPref);
				sysPrefScreen.addPreference(muteDurationPref);
			}
		} else {
			sysPrefScreen.addPreference(waitBootPref);
			sysPrefScreen.addPreference(mode5SubtypePref);
			// In mode 5 the mode-select list is added only when app.isMtk is clear and there are
			// no sockets. The later removal for the other mode-5 cases is needed because the entry
			// starts on screen from XML.
			if (!app.isMtk && DataService.socketCount == 0)
				sysPrefScreen.addPreference(dualSimModePref);
			sysPrefScreen.addPreference(restartPref);

			sysPrefScreen.removePreference(mutePref);
			sysPrefScreen.removePreference(muteSmsPref);
			sysPrefScreen.removePreference(muteDurationPref);
		}
		if (app.dualSimType == 6 || app.dualSimType == 8)
			sysPrefScreen.removePreference(getRootPref);
		if (app.dualSimType == 6) {
			sysPrefScreen.removePreference(mutePref);
			sysPrefScreen.removePreference(muteSmsPref);
			sysPrefScreen.removePreference(muteDurationPref);
		}

		if (app.dualSimType == 8)
			sysPrefScreen.removePreference(simOrderPref);

		if (app.dualSimType == 5 && (app.isMtk || DataService.socketCount > 0))
			sysPrefScreen.removePreference(dualSimModePref);

		// app.isMtk separates the two restart options in mode 5 with answer logging: with the flag
		// set only the network restart can show, and with it clear only the airplane restart.
		if (app.dualSimType != 5 || !app.isMtk || !app.answerLogging)
			sysPrefScreen.removePreference(restartInetPref);

		if (app.dualSimType != 5 || !app.answerLogging || app.isMtk)
			sysPrefScreen.removePreference(restartAirplanePref);

		ussdCodingPref = (ListPreference) getPreferenceScreen()
				.findPreference("pUssdcoding");
		// USSD coding is shown only in mode 5 when app.isScHardware is set.
		if (app.dualSimType != 5 || !app.isScHardware)
			sysPrefScreen.removePreference(ussdCodingPref);

		answerLogPref = (CheckBoxPreference) getPreferenceScreen()
				.findPreference("pdoAnswerLog");
		answerLogPref.setOnPreferenceChangeListener(this);

		waitTimePref = (EditTextPreference) getPreferenceScreen()
				.findPreference("pwiteTime");
		waitTimePref.setOnPreferenceChangeListener(this);
		// Runs the change check on the stored text so the summary shows a valid saved value at
		// startup. The result is ignored. A null or out-of-range text leaves the XML summary
		// unchanged.
		onPreferenceChange(waitTimePref, waitTimePref.getText());

		// Lock-job requires the USSD reader and a mode other than 5, 6 or 8.
		if (!app.ussdReader || app.dualSimType == 5 || app.dualSimType == 6
				|| app.dualSimType == 8)
			sysPrefScreen.removePreference(lockJobPref);

		zooperPref = (CheckBoxPreference) getPreferenceScreen()
				.findPreference("pZooper");
		zooperPref.setOnPreferenceChangeListener(this);

		// The accessibility notice appears only after a version change, outside modes 5 and 6,
		// while the extended-network service is unbound and the reader is off. It also needs API
		// 18 to 25, or API 17 with release "4.2.2", and either stored queries or a null or empty
		// query cursor. Any failure while showing it is ignored.
		try {
			if (app.versionChanged
					&& app.dualSimType != 5
					&& app.dualSimType != 6
					&& !USSDDumbExtendedNetworkService.ussdBind
					&& !app.ussdReader
					&& Build.VERSION.SDK_INT < 26
					&& (Build.VERSION.SDK_INT > 17 || (Build.VERSION.SDK_INT == 17 && Build.VERSION.RELEASE
							.startsWith("4.2.2")))
					&& (app.hasUssdQuery || DataService.ussdCursor == null || DataService.ussdCursor
							.getCount() == 0))
				new AlertDialog.Builder(PrefAct.this)
						.setTitle(getString(R.string.about_info_title))
						.setMessage(getString(R.string.app_info_accessibility))
						.setPositiveButton(android.R.string.ok, null).create()
						.show();
		} catch (Exception ex) {

		}

		try {
			if (app.versionChanged && !FileUtils.isUssdDualWidgetMissing())
				new AlertDialog.Builder(PrefAct.this)
						.setTitle(getString(R.string.about_info_title))
						.setMessage(
								getString(R.string.check_creator_not_install))
						.setPositiveButton(android.R.string.ok, null).create()
						.show();

		} catch (Exception e) {

		}

		// The clock scheduler entry is removed below API 21.
		if (Build.VERSION.SDK_INT < 21) {
			sysPrefScreen.removePreference(getPreferenceScreen()
					.findPreference("pClockScheduler"));
		}

		closeWindowPref = (EditTextPreference) getPreferenceScreen()
				.findPreference("pCloseWindow");

		// The close-window delay applies only when the USSD reader is on.
		if (!app.ussdReader)
			generalScreen.removePreference(closeWindowPref);

		foregroundPref = (CheckBoxPreference) getPreferenceScreen()
				.findPreference("pForeground");
		foregroundPref.setOnPreferenceChangeListener(this);

		notifPriorityPref = (ListPreference) getPreferenceScreen()
				.findPreference("pMainNotifPriority");
		// The notification priority choice is removed below API 16.
		if (Build.VERSION.SDK_INT < 16)
			sysPrefScreen.removePreference(notifPriorityPref);

		checkUpdatePref = (CheckBoxPreference) getPreferenceScreen()
				.findPreference("pCheckUpdate");
		// Update checking is offered only when app.smsPermissionFallback is set.
		if (!app.smsPermissionFallback)
			generalScreen.removePreference(checkUpdatePref);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		PreferenceManager.getDefaultSharedPreferences(getBaseContext())
				.unregisterOnSharedPreferenceChangeListener(this);
		// Broadcasts the plain "UpdatePrefsFinish" action so other parts of the app can react once
		// the screen closes.
		sendBroadcast(new Intent("UpdatePrefsFinish"));
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Restarts the activity with the new intent, so onCreate reads the new WidgetId and
		// rebuilds the visibility rules from scratch.
		finish();
		startActivity(intent);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {

		// This runs before the new value is saved, so the branch works from modeValue rather than
		// the stored mode. The list values are all digit strings, which makes parseInt safe.
		if (preference == dualSimTypePref) {
			int modeValue = Integer.parseInt((String) newValue);
			if (modeValue == 6)
				DataService.initXBlockSms();
			try {
				if (modeValue == 4 || modeValue == 5 || modeValue == 6
						|| modeValue == 8) {
					sysPrefScreen.addPreference(simOrderPref);
					sysPrefScreen.removePreference(unlockPref);
					sysPrefScreen.removePreference(lockScreenPref);
					sysPrefScreen.removePreference(screenOffPref);
					if (modeValue != 6 && modeValue != 8)
						sysPrefScreen.addPreference(getRootPref);
				} else {
					sysPrefScreen.removePreference(simOrderPref);
					sysPrefScreen.addPreference(unlockPref);
					sysPrefScreen.addPreference(lockScreenPref);
					sysPrefScreen.addPreference(screenOffPref);
					sysPrefScreen.removePreference(getRootPref);
				}
			} catch (Exception e) {
			}
			try {
				if (modeValue != 5) {
					sysPrefScreen.removePreference(waitBootPref);
					sysPrefScreen.removePreference(mode5SubtypePref);
					sysPrefScreen.removePreference(dualSimModePref);
					sysPrefScreen.removePreference(restartPref);
					// This branch only adds the reader: on API 16+ outside modes 6 and 8, or
					// whenever some query needs input. The check further down can still remove it.
					// For example, in mode 6 with a "/" query it is added here and then removed
					// again.
					if ((Build.VERSION.SDK_INT >= 16
							&& modeValue != 6 && modeValue != 8)
							|| hasUssdInputQuery())
						sysPrefScreen.addPreference(ussdReaderPref);
					if (modeValue != 6) {
						sysPrefScreen.addPreference(mutePref);
						sysPrefScreen.addPreference(muteSmsPref);
						sysPrefScreen.addPreference(muteDurationPref);
					} else {
						sysPrefScreen.removePreference(mutePref);
						sysPrefScreen.removePreference(muteSmsPref);
						sysPrefScreen.removePreference(muteDurationPref);
					}

				} else {
					sysPrefScreen.addPreference(waitBootPref);
					sysPrefScreen.addPreference(mode5SubtypePref);
					sysPrefScreen.addPreference(restartPref);
					if (!app.isMtk && DataService.socketCount == 0)
						sysPrefScreen.addPreference(dualSimModePref);

					sysPrefScreen.removePreference(ussdReaderPref);
					sysPrefScreen.removePreference(mutePref);
					sysPrefScreen.removePreference(muteSmsPref);
					sysPrefScreen.removePreference(muteDurationPref);
				}

			} catch (Exception ex) {
			}

			// Each adds or removes its option, so switching modes back and forth ends in the
			// right state.
			if (modeValue == 5 && app.isMtk && app.answerLogging)
				sysPrefScreen.addPreference(restartInetPref);
			else
				sysPrefScreen.removePreference(restartInetPref);

			// The airplane restart follows the same pattern, but requires app.isMtk to be clear.
			if (modeValue == 5 && app.answerLogging && !app.isMtk)
				sysPrefScreen.addPreference(restartAirplanePref);
			else
				sysPrefScreen.removePreference(restartAirplanePref);

			// Mirrors the startup rule for lock-job, using the mode being chosen.
			if (app.ussdReader && modeValue != 5 && modeValue != 6
					&& modeValue != 8)
				sysPrefScreen.addPreference(lockJobPref);
			else
				sysPrefScreen.removePreference(lockJobPref);

			// Applied last, so it overrides the adds above for mode 6, and for mode 8 when no
			// query needs input.
			if (modeValue == 6 || (modeValue == 8 && !hasUssdInputQuery())) {
				sysPrefScreen.removePreference(getRootPref);
				sysPrefScreen.removePreference(ussdReaderPref);
				sysPrefScreen.removePreference(restartPref);
			}

			if (modeValue == 8)
				sysPrefScreen.removePreference(simOrderPref);

			// Choosing mode 5 asks for root and prepares the binaries straight away. Any failure
			// is ignored and the change is still accepted.
			if (modeValue == 5) {
				app.log(app.debugLog, "GetRoot onPreferenceChange");
				try {
					DataService.obtainRoot();
					DataService.initBinaries();
				} catch (Exception ex) {
				}
			}

			return true;
		} else if (preference == lockScreenPref) {
			boolean checked = (Boolean) newValue;
			// Acts only when the requested state differs from the actual admin state. Enabling
			// shows a prompt and returns false, so the box stays unchecked until onActivityResult
			// ticks it. Disabling revokes admin reflectively and is accepted.
			if (checked != isDeviceAdminActive())
				if (checked) {
					new AlertDialog.Builder(this)
							.setMessage(R.string.app_admin_info)
							.setPositiveButton(R.string.button_enable,
									new OnClickListener() {
										@Override
										public void onClick(
												DialogInterface arg0, int arg1) {

											Intent intent = new Intent(
													DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
											intent.putExtra(
													DevicePolicyManager.EXTRA_DEVICE_ADMIN,
													deviceAdminComponent);
											intent.putExtra(
													DevicePolicyManager.EXTRA_ADD_EXPLANATION,
													getResources()
															.getString(
																	R.string.app_admin_prompt));
											// Request code 10 must match the check in
											// onActivityResult.
											startActivityForResult(intent, 10);
										}
									})
							.setNegativeButton(R.string.admin_no,
									new OnClickListener() {

										@Override
										public void onClick(
												DialogInterface arg0, int arg1) {

										}
									}).create().show();

					return false;
				} else
					try {
						removeAdminMethod.invoke(devicePolicyManager,
								deviceAdminComponent);
					} catch (Exception ex) {
					}

			return true;
		} else if (preference == waitTimePref) {
			// Only integers from 20 to 120 inclusive are accepted. For example, "30" is stored and
			// becomes the summary, while "150" or "abc" is rejected, leaving both the value and
			// the summary unchanged.
			boolean result = false;
			try {
				int x = Integer.valueOf((String) newValue);
				if (x >= 20 && x <= 120) {
					preference.setSummary((String) newValue);
					result = true;
				}
			} catch (Exception ex) {
			}
			return result;
		}

		try {
			if (preference == threeGSwitchPref) {
				changeSlotPref.setEnabled(!(Boolean) newValue);
				return true;
			}
		} catch (Exception ex) {
		}

		try {
			if (preference == zooperPref) {
				// Turning this on saves the preferences of every entry in app.indicators, then
				// shows an info dialog. Turning it off is simply accepted.
				if ((Boolean) newValue) {
					for (int i = 0; i < app.indicators.size(); i++)
						app.saveIndicatorPrefs(app.indicators.get(i).id);

					new AlertDialog.Builder(this)
							.setMessage(getString(R.string.info_indi_mode))
							.setPositiveButton(android.R.string.ok, null)
							.create().show();

				}
				return true;
			}
		} catch (Exception ex) {
		}

		try {
			if (preference == blockSmsPref) {
				// Enabling SMS blocking outside modes 5 and 6, when app.isOreo is clear, switches
				// the mode to "5". ListPreference.setValue saves the value but does not call the
				// change listener, so the mode rules are applied by calling onPreferenceChange
				// directly.
				if ((Boolean) newValue && app.dualSimType != 5
						&& app.dualSimType != 6 && !app.isOreo) {
					dualSimTypePref.setValue("5");
					onPreferenceChange(dualSimTypePref,
							dualSimTypePref.getValue());
				}

				return true;
			}
		} catch (Exception ex) {
		}

		// Still accepts the SMS-block change if the block above threw before returning.
		if (preference == blockSmsPref)
			return true;

		if (preference == ussdReaderPref) {
			// Turning the reader on requires the named accessibility service to be enabled. If it
			// is not, the dialog offers the accessibility settings and the tick is vetoed, so the
			// user has to tick again afterwards.
			if ((Boolean) newValue
					&& !FileUtils
							.isAccessibilityServiceEnabled(
									this,
									"com.welrifen.ussddualwidgetpro.USSDAccessibilityService")) {
				new AlertDialog.Builder(this)
						.setMessage(
								getString(R.string.set_accessibility_on)
										+ "\n"
										+ getString(R.string.info_accessibility))
						.setPositiveButton(android.R.string.ok,
								new Dialog.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0,
											int arg1) {
										startActivity(new Intent(
												Settings.ACTION_ACCESSIBILITY_SETTINGS));
									}
								})
						.setNegativeButton(android.R.string.cancel, null)
						.create().show();
				return false;
			}
			return true;
		}

		if (preference == answerLogPref) {
			// Turning logging off is accepted at once. The dialog only offers to delete the log
			// directory and archive, and cancelling keeps the files.
			if (!(Boolean) newValue)
				new AlertDialog.Builder(this)
						.setMessage(R.string.data_delete_prompt)
						.setPositiveButton(android.R.string.ok,
								new Dialog.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0,
											int arg1) {
										FileUtils.deleteLogDir();
										FileUtils.removeLogArchive();
									}
								})
						.setNegativeButton(android.R.string.cancel, null)
						.create().show();
			return true;
		}

		if (preference == foregroundPref) {
			// On API 26+, leaving foreground mode is vetoed unless the app is exempt from battery
			// optimization. The dialog points the user to the exemption settings.
			if (!(Boolean) newValue && Build.VERSION.SDK_INT >= 26
					&& !FileUtils.isIgnoringBatteryOptimizations(this)) {

				new AlertDialog.Builder(this)
						.setMessage(getString(R.string.battery_opt_info))
						.setPositiveButton(android.R.string.ok,
								new Dialog.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0,
											int arg1) {
										if (Build.VERSION.SDK_INT >= 23)
											startActivity(new Intent(
													Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
										else
											startActivity(new Intent(
													Settings.ACTION_SETTINGS));
									}
								})
						.setNegativeButton(android.R.string.cancel,
								new Dialog.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0,
											int arg1) {
									}
								}).create().show();

				return false;
			}
			return true;
		}

		if (preference == mutePref || preference == muteSmsPref) {
			// On API 23+, muting needs notification-policy access. Without it, the settings screen
			// opens and the change is rejected until the user grants access and ticks again.
			if ((Boolean) newValue && Build.VERSION.SDK_INT >= 23
					&& !app.notificationManager.isNotificationPolicyAccessGranted()) {
				Intent intent = new Intent(
						Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				return false;
			}
			return true;
		}

		// Any other preference routed here must carry a String value. It becomes the summary, and
		// "-1" is shown as "Disabled".
		String value = (String) newValue;
		if (!value.equals("-1"))
			preference.setSummary(value);
		else
			preference.setSummary("Disabled");

		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Repeats the widget-entry rule from onCreate each time the screen returns to the
		// foreground.
		if (widgetId <= 0)
			this.getPreferenceScreen().removePreference(widgetPref);
		else
			this.getPreferenceScreen().addPreference(widgetPref);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Refreshes the app fields that the branches below read, such as app.blockSms and
		// app.dualSimType. During a backup run the refresh is skipped.
		if (!Backup.running)
			app.loadSettings();
		// A clear() (as a restore does) reports a null key from API 30.
		if (key == null)
			return;

		if (key.equals("pBlockSMS")) {
			// In mode 8 with blocking on, the branch opens the notification-listener settings when
			// the listener is not enabled. It then requests root and the write-SMS app op if that
			// permission is missing, and returns without touching the per-slot filters.
			if (app.dualSimType == 8 && app.blockSms) {

				if (!FileUtils
						.isNotificationListenerEnabled(getPackageName()
								+ "/" + getPackageName() + ".NLS")) {
					Intent intent = new Intent(
							"android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
					try {
						startActivity(intent);
					} catch (Exception e) {

					}
				}
				boolean hasWritePerm = FileUtils.hasWriteSmsPermission();
				app.log(app.debugLog, "WRITE_SMS=" + hasWritePerm);
				if (!hasWritePerm) {
					DataService.obtainRoot();
					FileUtils.setWriteSmsAppOp();
				}
				return;
			}

			if (app.dualSimType == 6)
				DataService.initXBlockSms();

			// Slots 0 and 1 are always handled together: filters are set up on both or cleared on
			// both.
			if (app.blockSms) {
				DataService.initBlockSms(0);
				DataService.initBlockSms(1);
			} else {
				DataService.clearSmsFilter(0);
				DataService.clearSmsFilter(1);
			}

		} else if (key.equals("pLanguage")) {
			// An empty language means no override. Clearing the choice does not reset the locale
			// here.
			String lang = defaultPrefs.getString("pLanguage", "");
			if (!lang.equals(""))
				app.setLocale(app.getInstance().getApplicationContext(),
						lang);

		} else if (key.equals("pCheckSN")) {
			try {
				String query = "select * from tbUSSDQuery";
				String[] args = null;
				// restrict the queries to the inserted SIM cards
				if (app.checkSerial) {
					String sn0 = FileUtils.getSimSerialNumber(0), sn1 = FileUtils
							.getSimSerialNumber(1);
					// A missing serial becomes "", so both bind arguments are non-null. SQLite
					// bind arguments reject null.
					if (sn0 == null)
						sn0 = "";
					if (sn1 == null)
						sn1 = "";
					query = query + " where SN in(?,?)";
					args = new String[] { sn0, sn1 };
				}
				// Closes the previous shared cursor before replacing it, so only one is open at a
				// time.
				if (DataService.ussdCursor != null)
					DataService.ussdCursor.close();
				DataService.ussdCursor = app.dataDb.rawQuery(query, args);
			} catch (Exception e) {
			}
		} else if (key.equals("pForeground"))
			sendBroadcast(new Intent(app.getInstance()
					.getApplicationContext().getPackageName()
					+ "doForeground"));
		else if (key.equals("pForegroundBalance")) {
			// Re-posts notification id 1 with freshly built content, but only while the foreground
			// notification is in use.
			if (app.foreground)
				app.notificationManager.notify(1,
						DataService.buildNotification());
		} else if (key.equals("pMainNotifPriority")) {
			// A priority change is applied by broadcasting a foreground restart, and only when
			// foreground mode is on.
			if (app.foreground)
				sendBroadcast(new Intent(app.getInstance()
						.getApplicationContext().getPackageName()
						+ "restartForeground"));
		}

		if (!key.equals("pLockJob") && !key.equals("pCloseWindow")
				&& !key.equals("pUSSDReader")) {
			key.equals("pDualSIMType");
		}
	}

}
