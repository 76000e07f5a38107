/*
 * Runnable that carries an SMS broadcast's smsReceiver1, context and intent, so that
 * DataService.onSmsReceived handles them later on whichever thread runs it.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.Context;
import android.content.Intent;

final class SmsDispatchRunnable1 implements Runnable {
    private final Intent intent;
    private smsReceiver1 receiver;
    private final Context context;

    SmsDispatchRunnable1(smsReceiver1 receiver, Context context, Intent intent) {
        this.receiver = receiver;
        this.context = context;
        this.intent = intent;
    }

    @Override
    public final void run() {
        DataService.onSmsReceived(this.receiver, this.context, this.intent);
    }
}
