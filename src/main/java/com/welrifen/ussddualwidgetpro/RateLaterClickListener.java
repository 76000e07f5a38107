/*
 * Handles the rate dialog's later choice. Only pdrate is reset to now, so pnrate keeps its stored
 * value (false if never set). Both values are then mirrored into app's static fields before the
 * dialog closes.
 */
package com.welrifen.ussddualwidgetpro;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;

final class RateLaterClickListener implements View.OnClickListener {

    private final SharedPreferences preferences;
    private final Dialog rateDialog;

    RateLaterClickListener(SharedPreferences preferences, Dialog rateDialog) {
        this.preferences = preferences;
        this.rateDialog = rateDialog;
    }

    @Override
    public final void onClick(View v) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putLong("pdrate", System.currentTimeMillis());
        editor.commit();
        app.rateEnabled = this.preferences.getBoolean("pnrate", false);
        app.dateRate = this.preferences.getLong("pdrate", 0);
        this.rateDialog.dismiss();
    }
}
