/*
 * Runnable that shows a long toast of string resource toastId through app's application context;
 * it must run on a thread with a Looper, such as the main thread.
 */
package com.welrifen.ussddualwidgetpro;

import android.widget.Toast;

final class ToastRunnable implements Runnable {

    private final int toastId;

    ToastRunnable(int toastId) {
        this.toastId = toastId;
    }

    @Override
    public final void run() {
        Toast.makeText(app.getInstance().getApplicationContext(),
                app.getInstance().getApplicationContext().getString(this.toastId),
                Toast.LENGTH_LONG).show();
    }
}
