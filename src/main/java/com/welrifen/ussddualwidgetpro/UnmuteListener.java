/*
 * Turns muting off when the dialog button is pressed.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.DialogInterface;
import android.content.SharedPreferences;

final class UnmuteListener implements DialogInterface.OnClickListener {
    private StatActivity statActivity;

    UnmuteListener(StatActivity statActivity) {
        this.statActivity = statActivity;
    }

    public final void onClick(DialogInterface dialog, int which) {
        SharedPreferences.Editor prefsEditor = statActivity.prefs.edit();
        // The flag is saved to the stat activity's prefs and commit writes it at once.
        prefsEditor.putBoolean("pMute", false);
        prefsEditor.commit();
        // app.mute is cleared too, so the change takes effect without rereading prefs.
        app.mute = false;
    }
}
