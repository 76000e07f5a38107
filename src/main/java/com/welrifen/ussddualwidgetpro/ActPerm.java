/*
 * Works out which runtime permissions are still lacking and lets the user grant them; other code
 * uses the static checks too. The screen lists the lacking names one per line. After a permission
 * request with code 1, or a return from whatever was started with code 2, it checks again, and
 * once nothing is missing it starts the app and opens StatActivity.
 */
package com.welrifen.ussddualwidgetpro;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Lists the runtime permissions the app still lacks and asks for them.
 */
public class ActPerm extends BaseActivity {

	private TextView permList;

	/** Granted or not, permissions exist at run time only from API 23. */
	private static ArrayList<String> missing(Context c, String[] perms) {
		ArrayList<String> list = new ArrayList<String>();
		// Below API 23 the list stays empty, so every permission counts as granted.
		if (Build.VERSION.SDK_INT >= 23) {
			for (String p : perms)
				if (c.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED)
					list.add(p);
		}
		return list;
	}

	/** The permissions the app needs to start; the SMS provider ones only when it reads the system provider. */
	static ArrayList<String> getMissingPermissions(Context c) {
		ArrayList<String> list = missing(c, new String[] { Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.CALL_PHONE, Manifest.permission.READ_CALL_LOG });
		// READ_SMS and RECEIVE_SMS are required only while app.useSystemSmsProvider is set.
		if (app.useSystemSmsProvider)
			list.addAll(getMissingProviderPermissions(c));
		return list;
	}

	/** What reading and receiving SMS through the system provider needs. */
	static ArrayList<String> getMissingProviderPermissions(Context c) {
		return missing(c, new String[] { Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS });
	}

	static void launch(Activity a) {
		a.startActivity(new Intent(a, ActPerm.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_perm);
		permList = (TextView) findViewById(R.id.permList);
		permList.setText(TextUtils.join("\n", getMissingPermissions(getApplicationContext())));
		((Button) findViewById(R.id.permGrant)).setOnClickListener(new PermissionRequestListener(this));
		((Button) findViewById(R.id.permClose)).setOnClickListener(new PermissionCloseListener(this));
	}

	/** Opens the main screen once nothing is missing. */
	void onPermissionsGranted() {
		app.getInstance().start();
		startActivity(new Intent(this, StatActivity.class));
		// finish keeps this screen off the back stack once the main screen opens.
		finish();
	}

	private void recheck() {
		ArrayList<String> missingPermissions = getMissingPermissions(getApplicationContext());
		if (missingPermissions.size() == 0)
			onPermissionsGranted();
		else
			permList.setText(TextUtils.join("\n", missingPermissions));
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 1) {
			// From now on a refused rationale means a permanent denial (PermissionRequestListener).
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
					.putBoolean("pPermissionsAsked", true).commit();
			recheck();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is ignored; only the permissions held now decide.
		if (requestCode == 2)
			recheck();
	}
}
