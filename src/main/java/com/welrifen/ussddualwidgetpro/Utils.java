/*
 * Static helpers with no state of their own; they read app's fields such as language, checkSerial
 * and dataDb at call time, and use FileUtils and DataService for device and SIM access. Where
 * parsing or lookup can fail, they return neutral values such as empty text, 1 or -1 instead of
 * throwing.
 */
package com.welrifen.ussddualwidgetpro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;

import java.util.Locale;

/**
 * Helpers of the query screens and the SMS observer.
 */
final class Utils {

	/** Applies app.language to an activity from its constructor, before any resources exist. */
	static void applyLocaleOverride(Activity a) {
		if (app.language == null || app.language.equals(""))
			return;
		Configuration configuration = new Configuration();
		// The setting is used as a bare language code, with no country part.
		configuration.locale = new Locale(app.language);
		// applyOverrideConfiguration throws IllegalStateException once the activity's resources
		// have been used.
		a.applyOverrideConfiguration(configuration);
	}

	/** Deletes an SMS as root through RProc command 100 (provider delete failed). */
	static void deleteSms(long id, long threadId) {
		// Ids follow 100, each after a single space: id 42 and thread 7 give "100 42 7".
		DataService.rprocCommand("100 " + id + " " + threadId);
	}

	/** Labels, one per line, of other apps that offer the platform USSD service. */
	static String getInstalledUssdApps() {
		String s = "";
		try {
			Context context = app.getInstance().getApplicationContext();
			PackageManager pm = context.getPackageManager();
			// Flags 0 list every matching service; this package is skipped, so only other apps are
			// named.
			for (ResolveInfo ri : pm.queryIntentServices(new Intent("com.android.ussd.IExtendedNetworkService"), 0)) {
				if (!ri.serviceInfo.packageName.equals(context.getPackageName()))
					s = s + "\n" + ri.loadLabel(pm);
			}
		} catch (Exception e) {
		}
		return s;
	}

	/** Sender test of a query's pSMSadress, ignoring case; extra is always "" and not used. */
	static boolean matchAddress(String address, String expected, String extra) {
		// A null address never matches, and a null expected also gives false.
		return address != null && address.equalsIgnoreCase(expected);
	}

	/** Divisor text (pdiv) as a number; 1 for empty, bad or zero text. */
	static double parseRatio(String s) {
		try {
			// A comma counts as the decimal point: " 2,5 " gives 2.5, while "0", "abc" and null
			// give 1.
			double d = Double.parseDouble(s.trim().replace(',', '.'));
			if (d != 0 && !Double.isNaN(d) && !Double.isInfinite(d))
				return d;
		} catch (Exception e) {
		}
		return 1;
	}

	/** A fresh cursor on the queries, limited to the SIMs in the slots when app.checkSerial; the caller closes it. */
	static Cursor queryEntries() {
		if (!app.checkSerial)
			return app.dataDb.rawQuery("select * from tbUSSDQuery", null);
		// A missing serial becomes "" so both placeholders are always bound.
		String sn0 = FileUtils.getSimSerialNumber(0);
		String sn1 = FileUtils.getSimSerialNumber(1);
		return app.dataDb.rawQuery("select * from tbUSSDQuery where SN in(?,?)",
				new String[] { sn0 == null ? "" : sn0, sn1 == null ? "" : sn1 });
	}

	/** Slot of a sub id given as text, or of an ICCID-like id (device, then the local siminfo table); -1 if unknown. */
	static int slotBySubIdString(String s) {
		if (s == null || s.equals(""))
			return -1;
		try {
			// Text that is a whole int is taken as a sub id; anything else, including a number too
			// large for int, falls through to the ICCID lookups.
			return FileUtils.getSlotBySubId(Integer.parseInt(s));
		} catch (NumberFormatException e) {
		}
		int slot = FileUtils.getSlotByIccid(s);
		if (slot == -1)
			slot = FileUtils.getSlotFromSimInfo(s);
		return slot;
	}
}
