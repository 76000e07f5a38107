/*
 * Preference click handler that only tries to obtain root through DataService, ignoring any
 * failure, and then reports the click as handled.
 */
package com.welrifen.ussddualwidgetpro;

import android.preference.Preference;

final class RestartServiceListener implements Preference.OnPreferenceClickListener {
    private PrefAct prefAct;

    RestartServiceListener(PrefAct prefAct) {
        this.prefAct = prefAct;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        try {
            DataService.obtainRoot();
        } catch (Exception e) {
        }
        return true;
    }
}
