/*
 * Dialog button handler that opens the system screen listing battery optimization exemptions,
 * launched from the preferences activity.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.DialogInterface;
import android.content.Intent;

final class BatteryOptimizationListener implements DialogInterface.OnClickListener {
    private PrefAct prefAct;

    BatteryOptimizationListener(PrefAct prefAct) {
        this.prefAct = prefAct;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.prefAct.startActivity(new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"));
    }
}
