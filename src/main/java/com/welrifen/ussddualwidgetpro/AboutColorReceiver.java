package com.welrifen.ussddualwidgetpro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Окрашивает индикаторы статуса: зелёный при значении 1, иначе красный
 */
final class AboutColorReceiver extends BroadcastReceiver {

    private ActAbout aboutActivity;

    AboutColorReceiver(ActAbout aboutAct) {
        aboutActivity = aboutAct;
    }

    @Override
    public final void onReceive(Context c, Intent i) {
        // Colors are opaque ARGB green and red. The fourth indicator follows xposedStatus rather
        // than a status field.
        aboutActivity.statusText1.setTextColor(DataService.status1 == 1 ? 0xFF00FF00 : 0xFFFF0000);
        aboutActivity.statusText2.setTextColor((DataService.status2 == 1) ? 0xFF00FF00 : 0xFFFF0000);
        aboutActivity.statusText3.setTextColor((DataService.status3 == 1) ? 0xFF00FF00 : 0xFFFF0000);
        aboutActivity.statusText4.setTextColor((DataService.xposedStatus == 1) ? 0xFF00FF00 : 0xFFFF0000);
    }
}
