/*
 * Runs on the UI thread to show the backup result dialog, swallowing any exception, such as a
 * window error when the activity has already finished.
 */
package com.welrifen.ussddualwidgetpro;

import android.app.AlertDialog;

final class ShowDialogTask implements Runnable {

    private RestoreBackupTask task;
    private final AlertDialog dialog;

    ShowDialogTask(RestoreBackupTask task, AlertDialog dialog) {
        this.task = task;
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        try {
            dialog.show();
        } catch (Exception e) {
        }
    }
}
