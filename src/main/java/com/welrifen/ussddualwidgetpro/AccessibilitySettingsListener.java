/*
 * Dialog button handler that sets the static PrefAct.sPrefVisible flag and then opens the system
 * accessibility settings screen.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.DialogInterface;
import android.content.Intent;

final class AccessibilitySettingsListener implements DialogInterface.OnClickListener {
    private PrefAct prefAct;

    AccessibilitySettingsListener(PrefAct prefAct) {
        this.prefAct = prefAct;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        PrefAct.sPrefVisible = true;
        Intent intent = new Intent("android.settings.ACCESSIBILITY_SETTINGS");
        // NEW_TASK lets the settings screen start as its own task, and NO_HISTORY drops it from
        // the back stack once the user leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
        this.prefAct.startActivity(intent);
    }
}
