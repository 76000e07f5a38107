/*
 * Sends the given broadcast through the application context after a two-second pause on its own
 * thread.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.Intent;

final class DelayedBroadcastRunnable implements Runnable {
    private StatActivity statActivity;
    private final Intent broadcast;

    DelayedBroadcastRunnable(StatActivity statActivity, Intent broadcast) {
        this.statActivity = statActivity;
        this.broadcast = broadcast;
    }

    public final void run() {
        try {
            // An interrupted sleep is ignored, and the broadcast is still sent, just earlier.
            Thread.sleep(2000L);
        } catch (InterruptedException e) {
        }
        app.getInstance().getApplicationContext().sendBroadcast(broadcast);
    }
}
