/*
 * Handles the rate dialog's dismiss choice: it stores pnrate as true and pdrate as the current
 * time, commits them, copies both into app's static rateEnabled and dateRate, and then closes the
 * dialog.
 */
package com.welrifen.ussddualwidgetpro;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;

final class RateDismissClickListener implements View.OnClickListener {

    private final SharedPreferences preferences;
    private final Dialog rateDialog;

    RateDismissClickListener(SharedPreferences preferences, Dialog rateDialog) {
        this.preferences = preferences;
        this.rateDialog = rateDialog;
    }

    @Override
    public final void onClick(View v) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putBoolean("pnrate", true);
        editor.putLong("pdrate", System.currentTimeMillis());
        editor.commit();
        // The values are read back after the commit so that the static copies match what is
        // stored.
        app.rateEnabled = this.preferences.getBoolean("pnrate", false);
        app.dateRate = this.preferences.getLong("pdrate", 0);
        this.rateDialog.dismiss();
    }
}
