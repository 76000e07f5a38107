/*
 * Static helpers that fetch an update file and hand an APK to the installer, both through
 * app.getInstance(). downloadFile keeps only the path of the given url and resolves it against the
 * pUpdateUrl preference, so the host in url is never contacted; installApk then takes the saved
 * file's path.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Download and install of an update.
 */
final class UpdateUtils {

	/**
	 * Saves the file at url's path on the update server that pref pUpdateUrl points at to destPath,
	 * creating its folder. Nothing is fetched while the setting is empty; errors are logged only.
	 */
	static void downloadFile(String url, String destPath) {
		String address = PreferenceManager.getDefaultSharedPreferences(app.getInstance()).getString("pUpdateUrl", "");
		if (address.equals("")) {
			app.log(app.debugLog, "Download: no pUpdateUrl for " + url);
			return;
		}
		try {
			// The target folder is created first, so FileOutputStream can open the file.
			new File(destPath).getParentFile().mkdirs();
			// Resolving follows java.net.URL rules: an absolute path such as /files/u.apk replaces
			// the whole path of the base, keeping only its scheme, host and port.
			HttpURLConnection conn = (HttpURLConnection) new URL(new URL(address), new URL(url).getPath()).openConnection();
			// Connecting and each read may each take up to 15 seconds.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(destPath);
			FileUtils.copyStream(in, out);
			out.close();
			in.close();
			conn.disconnect();
		} catch (Exception e) {
			app.log(app.debugLog, "Download:" + e.getMessage());
		}
	}

	/** Opens the package installer for the APK at path. */
	static void installApk(String path) {
		Context context = app.getInstance().getApplicationContext();
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
		// NEW_TASK is needed because the start comes from an application context, not from an
		// activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
