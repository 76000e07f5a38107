/*
 * Copies the app's log files into a new folder on external storage named by the current time, then
 * shows that folder's path in a toast. On API 23 and later, if either storage permission is
 * missing, a press only requests them and the user must press again after granting. When
 * dualSimType is 5 it also archives /data/1, and if zipping fails it falls back to a root tar
 * command.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

final class LogExportClickListener implements View.OnClickListener {
    private ActAbout aboutActivity;

    LogExportClickListener(ActAbout aboutActivity) {
        this.aboutActivity = aboutActivity;
    }

    @Override
    public final void onClick(View v) {
        // Below API 23 the check is skipped, because permissions are granted at install.
        if (Build.VERSION.SDK_INT < 23 || (aboutActivity.checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED && aboutActivity.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED)) {
            // The name has the form day.month.year hour-minute-second, so each export gets its own
            // folder down to the second.
            File curLogDir = new File(app.storagePath + ("/Log/Log" + new SimpleDateFormat("dd.MM.yyyy HH-mm-ss", Locale.ENGLISH).format(System.currentTimeMillis())));
            if (!curLogDir.exists()) {
                curLogDir.mkdirs();
            }
            Context context = app.getInstance().getApplicationContext();
            // Fall back to the app's folder on external storage
            if (!curLogDir.exists()) {
                context.getExternalFilesDir(null);
                curLogDir = new File(Environment.getExternalStorageDirectory().getPath() + ("/Android/data/" + aboutActivity.getPackageName() + "/Log/Log" + new SimpleDateFormat("dd.MM.yyyy HH-mm-ss").format(System.currentTimeMillis())));
                curLogDir.mkdirs();
            }
            try {
                app.log(app.debugLog, "==========================================================");
                app.log(app.appLog, "==========================================================");
                FileUtils.copyFileByPath(context.getFilesDir() + "/USSDDualWidget.txt", curLogDir.toString() + "/USSDDualWidget.txt");
                FileUtils.copyFileByPath(context.getFilesDir() + "/USSDDualWidget_app.txt", curLogDir.toString() + "/USSDDualWidget_app.txt");
                FileUtils.copyFileByPath(context.getFilesDir() + "/log_ussd.txt", curLogDir.toString() + "/log_ussd.txt");
                // A failed RSQL.txt copy is ignored, while a failure on any of the three copies
                // above ends the export with an error toast.
                try {
                    FileUtils.copyFileByPath(context.getFilesDir() + "/RSQL.txt", curLogDir.toString() + "/RSQL.txt");
                } catch (Exception e) {
                }
                if (app.dualSimType == 5) {
                    new File(curLogDir.toString() + "/1.zip").delete();
                    try {
                        FileUtils.zipDirectory("/data/1", curLogDir.toString() + "/1.zip");
                    } catch (Exception ez) {
                        app.log(app.debugLog, "ez:" + ez.getMessage());
                        if (DataService.rootProcess == null) {
                            DataService.obtainRoot();
                        }
                        try {
                            // The root shell writes a gzipped tar named 1.tzlog into the same
                            // folder; a failure here is ignored.
                            DataService.rootWriter.write("tar -cvzf '" + curLogDir.toString() + "/1.tzlog' " + "/data/1\n");
                            DataService.rootWriter.flush();
                        } catch (Exception e2) {
                        }
                    }
                    // This runs after either path; when the tar fallback was used there may be no
                    // 1.zip, and the rename then simply returns false.
                    new File(curLogDir.toString() + "/1.zip").renameTo(new File(curLogDir.toString() + "/1.zlog"));
                }
                // loge.txt is not optional: if this copy throws, the toast shows the error message
                // instead of the folder path.
                FileUtils.copyFileByPath(context.getFilesDir() + "/loge.txt", curLogDir.toString() + "/loge.txt");
                Toast.makeText(this.aboutActivity.getApplicationContext(), curLogDir.toString(), Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                Toast.makeText(this.aboutActivity.getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        } else {
            // Request code 1 is returned to ActAbout's permission callback; nothing is exported on
            // this press.
            this.aboutActivity.requestPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"}, 1);
        }
    }
}
