/*
 * Handles the click that starts a manual update check from the about screen. On Android 6.0 (API
 * 23) and later it first makes sure both external storage permissions are granted. It then checks
 * the network, shows dialog 1 and runs ManualUpdateCheckTask on a new thread.
 */
package com.welrifen.ussddualwidgetpro;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

final class AboutPermissionListener implements View.OnClickListener {
    private ActAbout aboutActivity;

    AboutPermissionListener(ActAbout aboutActivity) {
        this.aboutActivity = aboutActivity;
    }

    public final void onClick(View view) {
        // API 23 brought runtime permissions, so only newer devices need the grant check.
        if (Build.VERSION.SDK_INT>=23){
            if (aboutActivity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || aboutActivity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    ) {

                // If either permission is missing, both are requested with request code 1 and this
                // click ends there, so no update check starts on this tap.
                aboutActivity.requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }else{
                // With no network it shows a toast and does nothing else.
                if (!FileUtils.isNetworkAvailable())
                    Toast.makeText(aboutActivity.getApplicationContext(), R.string.no_network, Toast.LENGTH_LONG).show();
                else {
                    // Dialog 1 is shown before the thread starts, so it is on screen while the
                    // check runs.
                    aboutActivity.showDialog(1);
                    new Thread(new ManualUpdateCheckTask(aboutActivity, aboutActivity)).start();
                }
            }
        }else
        {
		// Below API 23, permissions are granted at install, so this path goes straight to the
		// network check.
		if (!FileUtils.isNetworkAvailable())
			  Toast.makeText(aboutActivity.getApplicationContext(), R.string.no_network, Toast.LENGTH_LONG).show();
			 else
			 {
				aboutActivity.showDialog(1);
                    new Thread(new ManualUpdateCheckTask(aboutActivity, aboutActivity)).start();
			 }
		}
    }
}
