/*
 * Handles the rate dialog's rate-now choice: it records pnrate as true and pdrate as now, mirrors
 * both into app's statics, opens the app's store page and then closes the dialog.
 */
package com.welrifen.ussddualwidgetpro;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;

final class RateMarketClickListener implements View.OnClickListener {

    private final SharedPreferences preferences;
    private final Dialog rateDialog;

    RateMarketClickListener(SharedPreferences preferences, Dialog rateDialog) {
        this.preferences = preferences;
        this.rateDialog = rateDialog;
    }

    @Override
    public final void onClick(View v) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putBoolean("pnrate", true);
        editor.putLong("pdrate", System.currentTimeMillis());
        editor.commit();
        app.rateEnabled = this.preferences.getBoolean("pnrate", false);
        app.dateRate = this.preferences.getLong("pdrate", 0);
        // The market URI is tried first. If starting it throws, for example when no app handles
        // that scheme, the web store page is tried instead, and a second failure is ignored so the
        // dialog still closes.
        try {
            Intent goToMarket = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.welrifen.ussddualwidgetpro"));
            // NEW_TASK is required because the activity is started from the application context
            // rather than from an activity.
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            app.getInstance().getApplicationContext().startActivity(goToMarket);
        } catch (Exception e) {
            try {
                Intent i = new Intent("android.intent.action.VIEW", Uri.parse("http://play.google.com/store/apps/details?id=com.welrifen.ussddualwidgetpro"));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                app.getInstance().getApplicationContext().startActivity(i);
            } catch (Exception e2) {
            }
        }
        this.rateDialog.dismiss();
    }
}
