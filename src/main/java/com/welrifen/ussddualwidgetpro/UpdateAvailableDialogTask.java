/*
 * Shows the update-available prompt on the given context. Yes starts the download through
 * DownloadUpdateListener and No does nothing; both listeners are bound to the parent's ActAbout.
 * The task must run on a thread that can create dialogs, such as the UI thread.
 */
package com.welrifen.ussddualwidgetpro;

import android.app.AlertDialog;
import android.content.Context;

final class UpdateAvailableDialogTask implements Runnable {

    private ManualUpdateCheckTask parent;
    private final Context context;

    UpdateAvailableDialogTask(ManualUpdateCheckTask parent, Context context) {
        this.parent = parent;
        this.context = context;
    }

    @Override
    public final void run() {
        new AlertDialog.Builder(context)
                .setMessage(R.string.UpdateAvailable)
                .setPositiveButton(R.string.Yes, new DownloadUpdateListener(parent.about))
                .setNegativeButton(R.string.No, new CancelUpdateListener(parent.about))
                .create()
                .show();
    }
}
