/*
 * Background job that restores a backup from the file at path and sets Backup.statusText to a
 * success or an error string. It then puts that text into the given AlertDialog and posts
 * ShowDialogTask so the dialog is shown on the UI thread.
 */
package com.welrifen.ussddualwidgetpro;

import android.app.AlertDialog;

import java.io.File;

final class RestoreBackupTask implements Runnable {

    private Backup backup;
    private final String path;
    private final AlertDialog dialog;

    RestoreBackupTask(Backup backup, String path, AlertDialog dialog) {
        this.backup = backup;
        this.path = path;
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        try {
            app.log(app.debugLog, "before RestoreBackup " + path);
            backup.restoreBackup(new File(path));
            backup.statusText = backup.getString(R.string.BackupRestored);
        } catch (Exception e) {
            app.log(app.debugLog, "restore backup error:" + e.getMessage());
            try {
                // Only on failure is progress dialog 1 dismissed here; the exception is ignored
                // because dismissDialog throws if that dialog was never shown.
                backup.dismissDialog(1);
            } catch (Exception ex) {
            }
            backup.statusText = backup.getString(R.string.ErrorOccured);
        }
        // setMessage runs on this worker thread; only show() is moved to the UI thread.
        dialog.setMessage(backup.statusText);
        backup.runOnUiThread(new ShowDialogTask(this, dialog));
    }
}
