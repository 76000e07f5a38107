/*
 * Preference click handler that does nothing except return true, which marks the click as handled
 * so the default handling is skipped.
 */
package com.welrifen.ussddualwidgetpro;

import android.preference.Preference;

final class NoOpPreferenceClickListener implements Preference.OnPreferenceClickListener {
    private PrefQuery prefQuery;

    NoOpPreferenceClickListener(PrefQuery prefQuery) {
        this.prefQuery = prefQuery;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        return true;
    }
}
