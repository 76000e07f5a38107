/*
 * Processes each incoming SMS broadcast only once for this app. getResultExtras(true) yields a
 * bundle shared along an ordered broadcast, and a missing key reads as 0. The first receiver
 * therefore sets the package-name key to 1 and proceeds, while later receivers see 1 and skip.
 * Before KitKat it calls DataService.onSmsReceived directly; otherwise it runs
 * SmsDispatchRunnable1 on a new thread.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

public class smsReceiver1 extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle b = getResultExtras(true);
        if (b.getInt(context.getApplicationContext().getPackageName()) != 1) {
            b.putInt(context.getApplicationContext().getPackageName(), 1);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                DataService.onSmsReceived(this, context, intent);
            else new Thread(new SmsDispatchRunnable1(this, context, intent)).start();
        }
    }
}
