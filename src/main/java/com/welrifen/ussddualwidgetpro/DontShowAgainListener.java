/*
 * Closes the ActDlg screen. If that screen has a non-empty prefKey and its don't-show-again box is
 * checked, it first stores true under that key in the default shared preferences.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

final class DontShowAgainListener implements View.OnClickListener {

    private ActDlg dlg;

    DontShowAgainListener(ActDlg dlg) {
        this.dlg = dlg;
    }

    @Override
    public final void onClick(View v) {
        if (!dlg.prefKey.equals("") && dlg.dontShowCheck.isChecked()) {
            SharedPreferences sp =
                    PreferenceManager.getDefaultSharedPreferences(app.getInstance());
            SharedPreferences.Editor spe = sp.edit();
            spe.putBoolean(dlg.prefKey, true);
            // commit writes synchronously, so the flag is on disk before finish runs.
            spe.commit();
        }
        dlg.finish();
    }
}
