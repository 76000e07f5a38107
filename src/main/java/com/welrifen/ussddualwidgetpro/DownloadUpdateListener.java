/*
 * Yes-button handler of the update prompt. It shows progress dialog 1 and creates an Updates
 * folder under app.storagePath. If that folder cannot be made, it falls back to an Updates folder
 * inside the app's external data directory. It then deletes any old tmp.apk there and starts
 * DownloadTask on a new thread.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.DialogInterface;
import android.os.Environment;

import java.io.File;

final class DownloadUpdateListener implements DialogInterface.OnClickListener {

    /**
     * Left package-private so DownloadTask can reach the activity and dismiss its progress dialog.
     */
    ActAbout about;

    DownloadUpdateListener(ActAbout about) {
        this.about = about;
    }

    @Override
    public final void onClick(DialogInterface d, int i) {
        about.showDialog(1);
        File updatefolder = new File(app.storagePath + "/Updates");
        if (!updatefolder.exists()) updatefolder.mkdirs();
        // A second exists check catches a failed mkdirs, for example when storagePath is not
        // writable.
        if (!updatefolder.exists()) {
            // makes the system create the app's external data directory
            app.getInstance().getApplicationContext().getExternalFilesDir(null);
            updatefolder =
                    new File(
                            Environment.getExternalStorageDirectory().getPath()
                                    + "/Android/data/"
                                    + app.getInstance().getApplicationContext().getPackageName()
                                    + "/Updates");
            updatefolder.mkdirs();
        }
        final String path = updatefolder.getPath() + "/tmp.apk";
        File f = new File(path);
        // Deleting the old file matters because DownloadTask verifies and may install whatever
        // lies at path even if the new download fails.
        f.delete();
        new Thread(new DownloadTask(this, path)).start();
    }
}
