/*
 * Collects stateless helpers the rest of the app calls directly: text and number formatting,
 * stream, file and zip copying, settings and package queries, and per-SIM-slot telephony lookups.
 * Telephony calls go through tm(), which lazily fills the shared static telephonyManager and also
 * hands RProc its context, so slot helpers work without explicit set-up. Slot lookups try the
 * public SubscriptionManager or TelephonyManager call the running release offers, then reflection
 * or RProc, and end in -1, "" or null rather than throwing. Root helpers run shell commands and
 * keep their results in the app's local siminfo table.
 */
package com.welrifen.ussddualwidgetpro;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Static helpers: formats, files, device state, per-slot telephony, root and module checks.
 */
final class FileUtils {
	/**
	 * Authority of the companion module's content provider, used both to test that it resolves and
	 * to build its call-log URI.
	 */
	private static final String MODULE = "com.welrifen.ussddualwidgetmodule";
	/**
	 * Filled by initTelephony; tm() fills it on first use, so callers need not call initTelephony
	 * themselves.
	 */
	static TelephonyManager telephonyManager;

	private static Context context() {
		// The application context lets these helpers run from services and timer threads without
		// an activity being passed in.
		return app.getInstance().getApplicationContext();
	}

	// ---- formats and plain logic ----

	/** A date-valued indicator value (epoch ms) as dd.MM.yyyy. */
	static String formatDateValue(double v) {
		// The double is truncated to whole milliseconds and formatted in the device's default time
		// zone with a new formatter on each call.
		return new SimpleDateFormat("dd.MM.yyyy").format(Long.valueOf((long) v));
	}

	/** Seconds as H:MM:SS, or M:SS under an hour. */
	static String formatDuration(int seconds) {
		// Example: 3725 gives h=1, m=2, s=5, so "1:02:05"; -65 gives sign "-", m=1, s=5, so
		// "-1:05".
		String sign = seconds < 0 ? "-" : "";
		// Taking the absolute value as a long keeps the sign out of every part and also covers
		// Integer.MIN_VALUE, which Math.abs on an int would leave negative.
		long s = Math.abs((long) seconds);
		long h = s / 3600, m = s / 60 % 60;
		if (h > 0)
			return sign + h + ":" + UnLoadActivity.format2((int) m) + ":" + UnLoadActivity.format2((int) (s % 60));
		return sign + m + ":" + UnLoadActivity.format2((int) (s % 60));
	}

	/** Same slot and query id ({slot, qId, manual} jobs). */
	static boolean arePairsEqual(int[] a, int[] b) {
		// Only the first two elements are compared, so a manual and an automatic job for the same
		// slot and query count as equal; both arrays need at least two elements.
		return a[0] == b[0] && a[1] == b[1];
	}

	static boolean listContainsArray(List<?> list, int[] a) {
		// Unlike arePairsEqual this compares whole contents, so the manual flag matters; elements
		// that are not int[] are skipped.
		for (Object o : list)
			if (o instanceof int[] && Arrays.equals((int[]) o, a))
				return true;
		return false;
	}

	static String intArrayToString(int[] a) {
		return Arrays.toString(a);
	}

	static String arrayListToString(List<?> list) {
		if (list == null)
			return "null";
		String s = "";
		// Elements are joined with no separator, e.g. [0,3,1] and [1,2,0] give "[0, 3, 1][1, 2,
		// 0]".
		for (Object o : list)
			s = s + (o instanceof int[] ? Arrays.toString((int[]) o) : String.valueOf(o));
		return s;
	}

	/** text contains any non-empty token of tokens split on the literal sep. */
	static boolean containsAnyToken(String text, String tokens, String sep) {
		if (text == null || tokens == null)
			return false;
		// Pattern.quote makes sep literal, so "|" or "." split on that character; empty tokens
		// such as the one in "a;;b" are skipped, because "" would match any text.
		for (String t : tokens.split(Pattern.quote(sep)))
			if (!t.equals("") && text.contains(t))
				return true;
		return false;
	}

	static boolean containsDigit(String s) {
		if (s == null)
			return false;
		for (int i = 0; i < s.length(); i++)
			if (Character.isDigit(s.charAt(i)))
				return true;
		return false;
	}

	/** Answer filter pFilter: empty passes everything, otherwise text contains it (case ignored). */
	static boolean matchesFilter(String text, String filter) {
		if (filter == null || filter.equals(""))
			return true;
		// A null text never matches a non-empty filter; both sides are lowercased with the default
		// locale.
		return text != null && text.toLowerCase().contains(filter.toLowerCase());
	}

	static boolean isHexString(String s) {
		// The even, non-zero length lets hexToBytes read whole digit pairs; "0A1" fails here.
		return s != null && s.length() > 0 && s.length() % 2 == 0 && s.matches("[0-9A-Fa-f]+");
	}

	static byte[] hexToBytes(String s) {
		// An odd length drops the last digit because length/2 rounds down; a non-hex pair throws
		// NumberFormatException, which the two decoders below catch.
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
		return b;
	}

	/** UCS-2 hex, 4 digits per char. */
	static String hexToUtf16(String s) {
		try {
			// Example: "0041" becomes bytes 00 41 and decodes to "A"; on any failure the input
			// comes back unchanged.
			return new String(hexToBytes(s), "UTF-16BE");
		} catch (Exception e) {
			return s;
		}
	}

	static String hexToUtf8(String s) {
		try {
			return new String(hexToBytes(s), "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	/** 4-byte little-endian int at off. */
	static int readIntLe(byte[] b, int off) {
		// Masking with 0xFF before shifting stops sign extension: bytes 01 00 00 00 give 1, FF FF
		// FF FF give -1; off+3 must lie inside the array.
		return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | (b[off + 3] & 0xFF) << 24;
	}

	static String getServiceStateName(int state) {
		// Codes follow android.telephony.ServiceState's STATE_ constants; any other value keeps
		// its number in the returned text.
		switch (state) {
			case 0:
				return "IN_SERVICE";
			case 1:
				return "OUT_OF_SERVICE";
			case 2:
				return "EMERGENCY_ONLY";
			case 3:
				return "POWER_OFF";
		}
		return "UNKNOWN(" + state + ")";
	}

	static void copyStream(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		// Stops at the first read that returns 0 or -1; neither stream is flushed or closed here,
		// callers own that.
		while ((n = in.read(buf)) > 0)
			out.write(buf, 0, n);
	}

	/** Copies src over dst; a missing src throws. */
	static void copyFileByPath(String src, String dst) throws IOException {
		// Opening the source first means a missing src throws before dst is created or truncated.
		InputStream in = new FileInputStream(src);
		try {
			// The nested try blocks close each stream even when the copy or the other close
			// throws.
			OutputStream out = new FileOutputStream(dst);
			try {
				copyStream(in, out);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/** Zips dir recursively, names relative to it; throws when dir can't be read. */
	static void zipDirectory(String dir, String zipPath) throws IOException {
		File root = new File(dir);
		// isDirectory is also false for a path that doesn't exist.
		if (!root.isDirectory())
			throw new IOException(dir + " is not a readable folder");
		// The archive file is created before the walk, so a listing failure deeper in the tree
		// still leaves it, closed by the finally, with the entries written so far.
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipPath));
		try {
			// The empty prefix puts the folder's contents at the archive root, without the
			// folder's own name.
			zipAdd(zos, root, "");
		} finally {
			zos.close();
		}
	}

	/**
	 * Recurses depth-first, growing prefix per level, so a file c.txt in dir/a/b becomes entry
	 * "a/b/c.txt".
	 */
	private static void zipAdd(ZipOutputStream zos, File dir, String prefix) throws IOException {
		File[] files = dir.listFiles();
		if (files == null)
			throw new IOException("can't list " + dir);
		for (File f : files) {
			if (f.isDirectory()) {
				// Directory entries end in "/" and are written even for empty folders, so those
				// folders come back on unzip.
				zos.putNextEntry(new ZipEntry(prefix + f.getName() + "/"));
				zos.closeEntry();
				zipAdd(zos, f, prefix + f.getName() + "/");
			} else {
				zos.putNextEntry(new ZipEntry(prefix + f.getName()));
				InputStream in = new FileInputStream(f);
				try {
					// copyStream writes into the current entry and leaves zos open, which the
					// following entries need.
					copyStream(in, zos);
				} finally {
					in.close();
				}
				zos.closeEntry();
			}
		}
	}

	/** Extracts every entry of zipPath under destDir; names with ".." are refused. */
	static void unzip(String zipPath, String destDir) throws IOException {
		ZipInputStream zis = new ZipInputStream(new FileInputStream(zipPath));
		try {
			ZipEntry e;
			while ((e = zis.getNextEntry()) != null) {
				// Any name containing "..", even "a..b.txt", stops extraction with a thrown
				// exception, leaving earlier entries already written.
				if (e.getName().contains(".."))
					throw new IOException("bad zip entry " + e.getName());
				File f = new File(destDir, e.getName());
				if (e.isDirectory()) {
					f.mkdirs();
					continue;
				}
				// Parent folders are created because a file entry can come before, or without, its
				// directory entry.
				f.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(f);
				try {
					// ZipInputStream reads only to the end of the current entry, so copyStream
					// stops there.
					copyStream(zis, out);
				} finally {
					out.close();
				}
			}
		} finally {
			zis.close();
		}
	}

	private static void deleteTree(File f) {
		// listFiles is null for plain files, ending the recursion; children go first because a
		// non-empty directory can't be deleted, and failed deletes are ignored.
		File[] files = f.listFiles();
		if (files != null)
			for (File c : files)
				deleteTree(c);
		f.delete();
	}

	/** Deletes the exported log folder <storage>/Log. */
	static void deleteLogDir() {
		deleteTree(new File(app.storagePath + "/Log"));
	}

	/** Deletes the app's log files (plain or encrypted) and archives. */
	static void removeLogArchive() {
		File[] files = context().getFilesDir().listFiles();
		if (files == null)
			return;
		for (File f : files) {
			String n = f.getName();
			// Names are matched only at the top level of the files directory; subfolders are not
			// searched.
			if ((n.startsWith("USSDDualWidget") && n.endsWith(".txt")) || n.equals("log_ussd.txt") || n.endsWith(".zlog"))
				f.delete();
		}
	}

	// ---- public Android API ----

	/** Label of an installed app; "" for "", the package name when unknown. */
	static String getAppLabel(String pkg) {
		// Both null and "" give "".
		if (pkg == null || pkg.equals(""))
			return "";
		try {
			PackageManager pm = context().getPackageManager();
			return pm.getApplicationInfo(pkg, 0).loadLabel(pm).toString();
		} catch (Exception e) {
			// Any lookup failure, such as a package that isn't installed, falls back to the
			// package name itself.
			return pkg;
		}
	}

	static int getAppVersionCode() {
		try {
			return context().getPackageManager().getPackageInfo(context().getPackageName(), 0).versionCode;
		} catch (Exception e) {
			// 0 when the package info can't be read; this reads the int versionCode field.
			return 0;
		}
	}

	/** Contact name of a number; "" when none. */
	static String getContactName(String number) {
		if (number == null || number.equals(""))
			return "";
		try {
			// Only the first matching contact's display name is used; any exception and a null
			// cursor both end in "".
			Cursor c = context().getContentResolver().query(
					Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
					new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
			if (c != null) {
				String name = c.moveToFirst() ? c.getString(0) : "";
				c.close();
				return name == null ? "" : name;
			}
		} catch (Exception e) {
		}
		return "";
	}

	/** Sender (box 1, inbox) or recipient (box 2, sent) of an MMS; "" when none. */
	static String getMmsAddress(int mmsId, int box) {
		String address = "";
		try {
			// Every box other than 2 is looked up with type 137; only the first address row is
			// returned.
			Cursor c = context().getContentResolver().query(Uri.parse("content://mms/" + mmsId + "/addr"),
					new String[] { "address" }, "type=?", new String[] { box == 2 ? "151" : "137" }, null);
			if (c != null) {
				if (c.moveToFirst() && c.getString(0) != null)
					address = c.getString(0);
				c.close();
			}
		} catch (Exception e) {
		}
		return address;
	}

	/** The accessibility service className is among the enabled ones. */
	static boolean isAccessibilityServiceEnabled(Context ctx, String className) {
		String list = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
		// A null package means any entry with a matching class name counts, whatever its package.
		return isComponentListed(list, null, className);
	}

	/** The notification listener pkg/cls is enabled. */
	static boolean isNotificationListenerEnabled(String flatComponent) {
		String list = Settings.Secure.getString(context().getContentResolver(), "enabled_notification_listeners");
		// An invalid pkg/cls string gives a null ComponentName and so false.
		ComponentName cn = ComponentName.unflattenFromString(flatComponent);
		return cn != null && isComponentListed(list, cn.getPackageName(), cn.getClassName());
	}

	private static boolean isComponentListed(String list, String pkg, String cls) {
		if (list == null)
			return false;
		// These settings hold colon-separated flattened component names; entries that don't
		// unflatten are skipped.
		for (String s : list.split(":")) {
			ComponentName c = ComponentName.unflattenFromString(s);
			if (c != null && c.getClassName().equals(cls) && (pkg == null || c.getPackageName().equals(pkg)))
				return true;
		}
		return false;
	}

	static boolean isNetworkAvailable() {
		try {
			// Any exception counts as no network, as does a missing active network.
			NetworkInfo ni = ((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			return ni != null && ni.isConnected();
		} catch (Exception e) {
			return false;
		}
	}

	/** Exempt from battery optimisation (always below API 23). */
	static boolean isIgnoringBatteryOptimizations(Context ctx) {
		// Below API 23 there is no exemption query, so the app is reported as exempt.
		if (Build.VERSION.SDK_INT < 23)
			return true;
		return ((PowerManager) ctx.getSystemService(Context.POWER_SERVICE)).isIgnoringBatteryOptimizations(ctx.getPackageName());
	}

	static boolean isKeyguardLocked() {
		return ((KeyguardManager) context().getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
	}

	/** Exact RTC_WAKEUP alarm, also while idle; a plain alarm when exact ones are not allowed. */
	static void setExactAlarm(AlarmManager am, long atMillis, PendingIntent pi) {
		try {
			// Each branch uses the most exact call the release offers; where exact alarms need
			// extra permission the platform throws SecurityException, caught below.
			if (Build.VERSION.SDK_INT >= 23)
				am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, pi);
			else if (Build.VERSION.SDK_INT >= 19)
				am.setExact(AlarmManager.RTC_WAKEUP, atMillis, pi);
			else
				am.set(AlarmManager.RTC_WAKEUP, atMillis, pi);
		} catch (SecurityException e) {
			// The fallback is an inexact alarm, which the system may deliver later than atMillis.
			am.set(AlarmManager.RTC_WAKEUP, atMillis, pi);
		}
	}

	/** Mutes or unmutes the notification, ring and system streams. */
	static void setMuteStreams(boolean mute) {
		AudioManager am = (AudioManager) context().getSystemService(Context.AUDIO_SERVICE);
		for (int stream : new int[] { AudioManager.STREAM_NOTIFICATION, AudioManager.STREAM_RING, AudioManager.STREAM_SYSTEM }) {
			try {
				// Each stream has its own try, so a refused change to one is only logged and the
				// other streams are still set.
				if (Build.VERSION.SDK_INT >= 23)
					am.adjustStreamVolume(stream, mute ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE, 0);
				else
					am.setStreamMute(stream, mute);
			} catch (Exception e) {
				app.log(app.debugLog, "mute:" + e.getMessage());
			}
		}
	}

	static String getDeviceInfo() {
		return "BRAND=" + Build.BRAND + ", MANUFACTURER=" + Build.MANUFACTURER + ", MODEL=" + Build.MODEL
				+ ", DEVICE=" + Build.DEVICE + ", HARDWARE=" + Build.HARDWARE + ", SDK=" + Build.VERSION.SDK_INT
				+ ", RELEASE=" + Build.VERSION.RELEASE + ", DISPLAY=" + Build.DISPLAY;
	}

	/** Text of /proc/cpuinfo, "" on error. */
	static String readCpuInfo() {
		String s = "";
		try {
			// Lines are rejoined with "\n"; a read error mid-file returns the text read so far,
			// and "" only when opening fails.
			BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/cpuinfo")));
			String line;
			while ((line = r.readLine()) != null)
				s = s + line + "\n";
			r.close();
		} catch (Exception e) {
		}
		return s;
	}

	/** The WRITE_SMS app op is allowed for this app. */
	static boolean hasWriteSmsPermission() {
		try {
			AppOpsManager aom = (AppOpsManager) context().getSystemService(Context.APP_OPS_SERVICE);
			// checkOpNoThrow returns a mode instead of throwing; only MODE_ALLOWED counts, so
			// MODE_DEFAULT gives false.
			return aom.checkOpNoThrow("android:write_sms", context().getApplicationInfo().uid, context().getPackageName()) == AppOpsManager.MODE_ALLOWED;
		} catch (Exception e) {
			return false;
		}
	}

	/** True when the other edition (com.welrifen.ussddualwidget) is not installed. */
	static boolean isUssdDualWidgetMissing() {
		try {
			// Any exception, not only a missing package, is taken as not installed.
			context().getPackageManager().getPackageInfo("com.welrifen.ussddualwidget", 0);
			return false;
		} catch (Exception e) {
			return true;
		}
	}

	/** MD5 of the signing certificate, 32 lowercase hex digits; "" on failure. */
	static String getSignatureHash(Context ctx) {
		try {
			// Only the first signature is hashed.
			Signature[] sigs = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
			byte[] d = MessageDigest.getInstance("MD5").digest(sigs[0].toByteArray());
			StringBuilder sb = new StringBuilder();
			for (byte b : d)
				sb.append(String.format("%02x", b & 0xFF));
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	/** The system restricts this app's background work (API 28+). */
	static boolean isRestrictedMode() {
		try {
			// The API check short-circuits, so isBackgroundRestricted, which exists from API 28,
			// is never called earlier.
			return Build.VERSION.SDK_INT >= 28
					&& ((ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE)).isBackgroundRestricted();
		} catch (Exception e) {
			return false;
		}
	}

	/** Slot stored for an ICCID in the local siminfo table (latest row); -1 if none. */
	static int getSlotFromSimInfo(String iccid) {
		int slot = -1;
		// When an ICCID has several rows the newest date wins; a NULL sim_id leaves -1.
		Cursor c = app.dataDb.rawQuery("select sim_id from siminfo where icc_id=? order by date desc", new String[] { iccid });
		if (c != null) {
			if (c.moveToFirst() && !c.isNull(0))
				slot = c.getInt(0);
			c.close();
		}
		return slot;
	}

	/** Queries follow their SIM: each query whose SN is a slot's serial moves to that slot. */
	static void reorderSimSlots() {
		// Only slots 0 and 1 are checked; a slot with no serial leaves queries alone, and rows
		// whose SN matches no present SIM keep their slot. Example: a SIM with serial X moved from
		// slot 0 to 1 sets Sim_slot 1 on every query with SN=X.
		for (int slot = 0; slot < 2; slot++) {
			String sn = getSimSerialNumber(slot);
			if (sn != null && !sn.equals("")) {
				ContentValues cv = new ContentValues();
				cv.put("Sim_slot", slot);
				app.dataDb.update("tbUSSDQuery", cv, "SN=?", new String[] { sn });
			}
		}
	}

	// ---- per-slot telephony ----

	/** Caches the TelephonyManager and gives RProc the context its sub-id calls need. */
	static void initTelephony() {
		telephonyManager = (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
		// RProc needs this context for its sub-id calls, which is why getSubIdCompat and
		// setDefaultDataSim call tm() first.
		RProc.mContext = context();
	}

	private static TelephonyManager tm() {
		if (telephonyManager == null)
			initTelephony();
		return telephonyManager;
	}

	/** A TelephonyManager method taking a sub id, hidden on older releases; null when absent. */
	private static Object invokeForSub(String name, int subId) {
		try {
			Method m = TelephonyManager.class.getMethod(name, int.class);
			// getMethod finds only public methods; a missing method, access or invocation failure
			// all give null.
			return m.invoke(tm(), subId);
		} catch (Exception e) {
			return null;
		}
	}

	private static TelephonyManager tmForSlot(int slot) {
		int sub = getSubIdCompat(slot);
		// createForSubscriptionId exists from API 24; below it, or with no sub id, callers get
		// null and use reflection instead.
		if (sub < 0 || Build.VERSION.SDK_INT < 24)
			return null;
		return tm().createForSubscriptionId(sub);
	}

	/** Sub id of the slot, -1 if none. */
	static int getSubIdCompat(int slot) {
		// The result is discarded; the call only makes sure RProc.mContext is set before
		// RProc.getSubBySlot runs.
		tm();
		return RProc.getSubBySlot(slot);
	}

	/** Slot of the sub, -1 if unknown. */
	static int getSlotBySubId(int subId) {
		try {
			// getSlotIndex is static from API 29; 22 to 28 go through the active SubscriptionInfo;
			// below 22 or for an inactive sub the result is -1.
			if (Build.VERSION.SDK_INT >= 29)
				return SubscriptionManager.getSlotIndex(subId);
			if (Build.VERSION.SDK_INT >= 22) {
				SubscriptionInfo si = SubscriptionManager.from(context()).getActiveSubscriptionInfo(subId);
				if (si != null)
					return si.getSimSlotIndex();
			}
		} catch (Exception e) {
		}
		return -1;
	}

	/** ICCID of the slot, null if unknown. */
	static String getSimSerialNumber(int slot) {
		String sn = null;
		try {
			if (Build.VERSION.SDK_INT >= 22) {
				// First route, API 22+: the ICCID from SubscriptionInfo; an empty value also falls
				// through to the routes below.
				SubscriptionInfo si = SubscriptionManager.from(context()).getActiveSubscriptionInfoForSimSlotIndex(slot);
				if (si != null)
					sn = si.getIccId();
			}
		} catch (Exception e) {
		}
		try {
			// Second route: the per-sub TelephonyManager, else the sub-id overload by reflection;
			// an exception such as SecurityException leaves sn null.
			if (sn == null || sn.equals("")) {
				TelephonyManager t = tmForSlot(slot);
				if (t != null)
					sn = t.getSimSerialNumber();
				else if (getSubIdCompat(slot) >= 0)
					sn = (String) invokeForSub("getSimSerialNumber", getSubIdCompat(slot));
			}
		} catch (Exception e) {
		}
		// Empty is turned into null so callers need only one check.
		return sn == null || sn.equals("") ? null : sn;
	}

	/** MCC+MNC of the slot's SIM, "" if unknown. */
	static String getSimOperator(int slot) {
		TelephonyManager t = tmForSlot(slot);
		// A slot without a sub passes -1 to the reflective call; a null result becomes "".
		Object o = t != null ? t.getSimOperator() : invokeForSub("getSimOperator", getSubIdCompat(slot));
		return o == null ? "" : o.toString();
	}

	/** Carrier name of the slot's SIM, "" if unknown. */
	static String getSimOperatorName(int slot) {
		try {
			TelephonyManager t = tmForSlot(slot);
			if (t != null)
				return t.getSimOperatorName();
			// Without a per-sub manager, the carrier name comes from the slot's SubscriptionInfo.
			if (slot >= 0 && Build.VERSION.SDK_INT >= 22) {
				SubscriptionInfo si = SubscriptionManager.from(context()).getActiveSubscriptionInfoForSimSlotIndex(slot);
				if (si != null)
					return String.valueOf(si.getCarrierName());
			}
		} catch (Exception e) {
		}
		return "";
	}

	/** CALL_STATE_* of the slot, IDLE when unknown. */
	static int getCallState(int slot) {
		try {
			TelephonyManager t = tmForSlot(slot);
			// getCallStateForSubscription exists from API 31; earlier releases, or no per-slot
			// manager, use the sub-id getCallState by reflection.
			if (t != null && Build.VERSION.SDK_INT >= 31)
				return t.getCallStateForSubscription();
			Object o = invokeForSub("getCallState", getSubIdCompat(slot));
			// Reflection returns a boxed Integer; anything else, including null, ends in
			// CALL_STATE_IDLE.
			if (o instanceof Integer)
				return (Integer) o;
		} catch (Exception e) {
		}
		return TelephonyManager.CALL_STATE_IDLE;
	}

	/** DATA_* of the slot, -1 when unknown. */
	static int getDataState(int slot) {
		try {
			TelephonyManager t = tmForSlot(slot);
			if (t != null)
				return t.getDataState();
			Object o = invokeForSub("getDataState", getSubIdCompat(slot));
			if (o instanceof Integer)
				return (Integer) o;
		} catch (Exception e) {
		}
		return -1;
	}

	/** Slot whose SIM has this ICCID, -1 if none. */
	static int getSlotByIccid(String iccid) {
		if (iccid == null || iccid.equals(""))
			return -1;
		// Checks slots 0 to 2, one more than reorderSimSlots, and each getSimSerialNumber call may
		// run several lookups.
		for (int slot = 0; slot < 3; slot++)
			if (iccid.equals(getSimSerialNumber(slot)))
				return slot;
		return -1;
	}

	/** Slot of a provider sim_id: vendor siminfo _id, 0/1 as is, else a sub id; -1 if unknown. */
	static int getSlotBySimId(Context ctx, long simId) {
		if (simId < 0)
			return -1;
		try {
			// First asks the platform siminfo provider for that row's slot column; when the
			// provider or column is missing the exception lands in the catch.
			Cursor c = ctx.getContentResolver().query(Uri.parse("content://telephony/siminfo"), new String[] { "slot" },
					"_id=?", new String[] { String.valueOf(simId) }, null);
			if (c != null) {
				int slot = c.moveToFirst() ? c.getInt(0) : -1;
				c.close();
				if (slot >= 0)
					return slot;
			}
		} catch (Exception e) {
		}
		// Example: simId 1 with no provider row gives slot 1, while simId 5 is treated as a sub id
		// and resolved through getSlotBySubId.
		if (simId <= 1)
			return (int) simId;
		return getSlotBySubId((int) simId);
	}

	/** The slot's SIM is roaming; slot -1 means the default SIM. */
	static boolean isNetworkRoaming(int slot) {
		try {
			// Slot -1 or releases below 22 use the default manager; otherwise a slot without a sub
			// id gives false.
			if (slot == -1 || Build.VERSION.SDK_INT < 22)
				return tm().isNetworkRoaming();
			int sub = getSubIdCompat(slot);
			return sub >= 0 && SubscriptionManager.from(context()).isNetworkRoaming(sub);
		} catch (Exception e) {
			return false;
		}
	}

	/** Hidden ITelephony.isRadioOnForSubscriber; false when absent. */
	static boolean isRadioOn(int subId) {
		try {
			Object tel = RProc.getTeleService();
			try {
				// The two-argument form with the calling package is tried first, then the
				// one-argument form; any other failure gives false.
				return (Boolean) tel.getClass().getMethod("isRadioOnForSubscriber", int.class, String.class)
						.invoke(tel, subId, context().getPackageName());
			} catch (NoSuchMethodException e) {
				return (Boolean) tel.getClass().getMethod("isRadioOnForSubscriber", int.class).invoke(tel, subId);
			}
		} catch (Exception e) {
			return false;
		}
	}

	/** Sets the default data subscription (needs privilege) through RProc. */
	static void setDefaultDataSim(long subId) {
		tm();
		// tm() runs first so RProc has its context; the long sub id is cast to int before the
		// call.
		RProc.setDefaultDataSubId((int) subId);
	}

	/** Default work mode for this device: 8 from API 26, 4 on MTK, else 0. */
	static int detectDualSimType() {
		// The API check comes before the MTK check, so an MTK device on API 26+ still gets 8.
		if (Build.VERSION.SDK_INT >= 26)
			return 8;
		if (app.isMtk)
			return 4;
		return 0;
	}

	// ---- root, Xposed, module ----

	/** Grants READ_LOGS (for UssdLogReader) through the root shell. */
	static void grantReadLogsPermission() {
		// Nothing is read back here; whether the grant took effect shows only in later permission
		// checks.
		DataService.rootCommand("pm grant " + context().getPackageName() + " android.permission.READ_LOGS");
	}

	/** Allows the WRITE_SMS app op through the root shell. */
	static void setWriteSmsAppOp() {
		DataService.rootCommand("appops set " + context().getPackageName() + " WRITE_SMS allow");
	}

	/** Reads the device's ICCID/slot pairs as root and stores them in the local siminfo table. */
	static void refreshSimInfoFromShell() {
		try {
			// "content query" prints one row per line, each parsed with shellField below.
			Process p = Runtime.getRuntime().exec(new String[] { "su", "-c",
					"content query --uri content://telephony/siminfo --projection _id:icc_id:sim_id" });
			BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;
			while ((line = r.readLine()) != null) {
				String id = shellField(line, "_id"), icc = shellField(line, "icc_id"), slot = shellField(line, "sim_id");
				// Rows without an ICCID or with a NULL sim_id are skipped; a non-numeric slot or
				// id throws NumberFormatException, caught below, ending the refresh with earlier
				// rows kept.
				if (icc == null || icc.equals("") || slot == null)
					continue;
				ContentValues cv = new ContentValues();
				cv.put("icc_id", icc);
				cv.put("sim_id", Integer.parseInt(slot));
				cv.put("subid", id == null ? 0 : Integer.parseInt(id));
				cv.put("date", System.currentTimeMillis());
				// Update first, insert only when no row matched, keeps one row per ICCID; the date
				// stamp lets getSlotFromSimInfo prefer the newest.
				if (app.dataDb.update("siminfo", cv, "icc_id=?", new String[] { icc }) == 0)
					app.dataDb.insert("siminfo", null, cv);
			}
			r.close();
			// Output is drained before waitFor so the process can't block on a full pipe while we
			// wait.
			p.waitFor();
		} catch (Exception e) {
			app.log(app.debugLog, "siminfo shell:" + e.getMessage());
		}
	}

	/** Value of name=value in a "content query" row ("Row: 0 _id=1, icc_id=..."), null when absent. */
	private static String shellField(String line, String name) {
		// Example: "Row: 0 _id=1, icc_id=8901, sim_id=0" loses its "Row: 0 " prefix, splits on ",
		// ", and shellField(line, "sim_id") returns "0"; the text NULL becomes null.
		for (String part : line.replaceFirst("^Row: \\d+ ", "").split(", "))
			if (part.startsWith(name + "=")) {
				String v = part.substring(name.length() + 1);
				return v.equals("NULL") ? null : v;
			}
		return null;
	}

	/** Xposed framework version, "" without Xposed. */
	static String getXposedVersion(Context ctx) {
		try {
			// With initialize false the class is only looked up, not initialised; Throwable is
			// caught because linkage failures are Errors, not Exceptions.
			Class<?> xb = Class.forName("de.robv.android.xposed.XposedBridge", false, ClassLoader.getSystemClassLoader());
			return String.valueOf(xb.getMethod("getXposedVersion").invoke(null));
		} catch (Throwable e) {
			return "";
		}
	}

	/** The companion module is installed and enabled: its provider resolves. */
	static boolean isModuleEnabled() {
		try {
			// Null when the module isn't installed or its provider is disabled.
			return context().getPackageManager().resolveContentProvider(MODULE, 0) != null;
		} catch (Exception e) {
			return false;
		}
	}

	/** The module can answer USSD; no version test is known, so present means usable. */
	static boolean isModuleCompatible() {
		return isModuleEnabled();
	}

	/** The module's call-log provider can be read. */
	static boolean hasCallLogAccess() {
		try {
			// Any non-null cursor counts as access, even with no rows; a SecurityException gives
			// false.
			Cursor c = context().getContentResolver().query(Uri.parse("content://" + MODULE + "/call"), null, null, null, null);
			if (c == null)
				return false;
			c.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Start-up preparation for the module; nothing to prepare in this edition. */
	static void prepareModule() {
	}
}
