/*
 * Preference click handler that logs a manual restart, obtains root and calls
 * DataService.startBin(-1), then reports the click as handled.
 */
package com.welrifen.ussddualwidgetpro;

import android.preference.Preference;

final class ManualRestartListener implements Preference.OnPreferenceClickListener {
    private PrefAct prefAct;

    ManualRestartListener(PrefAct prefAct) {
        this.prefAct = prefAct;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        app.log(app.debugLog, "Restart Manual");
        try {
            DataService.obtainRoot();
        } catch (Exception e) {
        }
        // Separate try blocks let startBin run even when obtaining root throws.
        try {
            DataService.startBin(-1);
        } catch (Exception e2) {
        }
        return true;
    }
}
