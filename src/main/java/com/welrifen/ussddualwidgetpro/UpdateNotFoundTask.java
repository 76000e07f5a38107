/*
 * Shows the no-update message on the given context with a single Yes button whose listener does
 * nothing. The task must run on a thread that can create dialogs.
 */
package com.welrifen.ussddualwidgetpro;

import android.app.AlertDialog;
import android.content.Context;

final class UpdateNotFoundTask implements Runnable {

    private ManualUpdateCheckTask parent;
    private final Context context;

    UpdateNotFoundTask(ManualUpdateCheckTask parent, Context context) {
        this.parent = parent;
        this.context = context;
    }

    @Override
    public final void run() {
        new AlertDialog.Builder(context)
                .setMessage(R.string.NoUpdateAvailable)
                .setPositiveButton(R.string.Yes, new NoOpPositiveListener(parent.about))
                .create()
                .show();
    }
}
