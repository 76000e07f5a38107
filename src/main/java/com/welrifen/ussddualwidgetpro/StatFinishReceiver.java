/*
 * Closes the stat activity when its broadcast arrives.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class StatFinishReceiver extends BroadcastReceiver {
    private StatActivity statActivity;

    StatFinishReceiver(StatActivity statActivity) {
        this.statActivity = statActivity;
    }

    public final void onReceive(Context context, Intent intent) {
        statActivity.finish();
    }
}
