/*
 * Runs a backup off the UI thread by calling Backup.createBackup and building statusText from its
 * result or from an error string. It then puts that text into the given AlertDialog and posts
 * ShowDialogRunnable so the dialog is shown on the UI thread.
 */
package com.welrifen.ussddualwidgetpro;

import android.app.AlertDialog;

final class BackupTask implements Runnable {

    private Backup backup;
    private final AlertDialog dialog;

    BackupTask(Backup backup, AlertDialog dialog) {
        this.backup = backup;
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        try {
            backup.statusText =
                    backup.getString(R.string.BackupCreated) + ":\n" + backup.createBackup();
        } catch (Exception e) {
            app.log(
                    app.debugLog,
                    "doBackup error:" + e.getMessage() + "-" + e.getCause());
            try {
                // Progress dialog 1 is dismissed only on failure; the exception is swallowed
                // because dismissDialog throws if that dialog was never shown.
                backup.dismissDialog(1);
            } catch (Exception ex) {
            }
            backup.statusText = backup.getString(R.string.ErrorOccured);
        }
        dialog.setMessage(backup.statusText);
        backup.runOnUiThread(new ShowDialogRunnable(this, dialog));
    }
}
