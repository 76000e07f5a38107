/*
 * Shows status labels coloured by AboutColorReceiver, which runs once in onCreate and again on
 * every UpdateStatus broadcast until onDestroy unregisters it. The two buttons hand update
 * checking and log export to their listeners, and managed dialog 1 is a spinner that cannot be
 * cancelled. fetchLatestVersionCode and notifyUpdate are static and work through the application
 * instance, so they do not need this screen to be open.
 */
package com.welrifen.ussddualwidgetpro;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * About screen: service status labels, update check and log export.
 */
public class ActAbout extends BaseActivity {

	TextView statusText1;
	TextView statusText2;
	TextView statusText3;
	TextView statusText4;
	private AboutColorReceiver colorReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_about);
		statusText1 = (TextView) findViewById(R.id.aboutStatus1);
		statusText2 = (TextView) findViewById(R.id.aboutStatus2);
		statusText3 = (TextView) findViewById(R.id.aboutStatus3);
		statusText4 = (TextView) findViewById(R.id.aboutStatus4);
		colorReceiver = new AboutColorReceiver(this);
		// Coloured once now, then again whenever the service reports a status change.
		colorReceiver.onReceive(this, null);
		// Registered in onCreate and unregistered in onDestroy, so the two calls must stay paired
		// in these callbacks; a receiver left registered leaks the activity.
		registerReceiver(colorReceiver, new IntentFilter("com.welrifen.ussddualwidgetpro.UpdateStatus"));
		((Button) findViewById(R.id.aboutCheckUpdate)).setOnClickListener(new AboutPermissionListener(this));
		((Button) findViewById(R.id.aboutExportLog)).setOnClickListener(new LogExportClickListener(this));
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(colorReceiver);
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 1) {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// Not cancelable, so the spinner stays up until the code that showed it dismisses it.
			progressDialog.setCancelable(false);
			progressDialog.setMessage(getString(R.string.progress_message));
			return progressDialog;
		}
		return null;
	}

	/**
	 * The version code read as text from the address in pref pUpdateUrl; 0 when none is set or the
	 * read fails. Runs off the UI thread.
	 */
	static int fetchLatestVersionCode() {
		String address = PreferenceManager.getDefaultSharedPreferences(app.getInstance()).getString("pUpdateUrl", "");
		if (address.equals(""))
			return 0;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			// Only the first line of the body counts: "57\n" gives 57. An empty body leaves line
			// null and a non-number fails parseInt; both end in the catch and return 0, as does a
			// connect or read that exceeds its 15 seconds.
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String line = reader.readLine();
			reader.close();
			conn.disconnect();
			return Integer.parseInt(line.trim());
		} catch (Exception e) {
			app.log(app.debugLog, "UpdateCheck:" + e.getMessage());
			return 0;
		}
	}

	/**
	 * Posts an "update available" notification that opens this screen.
	 */
	static void notifyUpdate() {
		Context context = app.getInstance().getApplicationContext();
		Intent intent = new Intent(context, ActAbout.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// FLAG_IMMUTABLE is required for PendingIntents from API 31. The intent needs
		// FLAG_ACTIVITY_NEW_TASK because it starts from the application context, not from an
		// activity.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		Notification.Builder builder = new Notification.Builder(context)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(context.getString(R.string.UpdateAvailable))
				.setSmallIcon(R.drawable.ic_notific3)
				.setContentIntent(contentIntent)
				.setAutoCancel(true)
				.setWhen(System.currentTimeMillis());
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelId = context.getPackageName() + ".update";
			// Creating a channel that already exists changes only its name, so repeated calls keep
			// a single update channel.
			nm.createNotificationChannel(new NotificationChannel(channelId, context.getString(R.string.UpdateAvailable), NotificationManager.IMPORTANCE_DEFAULT));
			builder.setChannelId(channelId);
		}
		// Id 0: the foreground notice uses 1 and rule notices count up from 2.
		nm.notify(0, builder.build());
	}
}
