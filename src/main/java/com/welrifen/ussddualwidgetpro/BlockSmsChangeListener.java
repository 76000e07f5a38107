/*
 * Handles changes to the SMS blocking preference in query settings. When the preference is
 * switched on and blocking is not yet active, it stores the flag, reloads settings and starts
 * blocking for indexes 0 and 1.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;

final class BlockSmsChangeListener implements Preference.OnPreferenceChangeListener {
    private PrefQuery prefQuery;

    BlockSmsChangeListener(PrefQuery prefQuery) {
        this.prefQuery = prefQuery;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        if (((Boolean) newValue).booleanValue() && !app.blockSms) {
            SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(app.getInstance()).edit();
            ed.putBoolean("pBlockSMS", true);
            ed.commit();
            // Reloading from the prefs just committed is what updates app.blockSms, so the check
            // below sees the stored value.
            app.loadSettings();
            if (app.blockSms) {
                DataService.initBlockSms(0);
                DataService.initBlockSms(1);
            }
        }
        // Runs on every change, on or off, when dualSimType is 6; the change itself is always
        // accepted.
        if (app.dualSimType == 6) {
            DataService.initXBlockSms();
        }
        return true;
    }
}
