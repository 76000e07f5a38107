/*
 * Preference click handler that opens the ActAbout screen from the preferences activity and
 * reports the click as handled.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.Intent;
import android.preference.Preference;

final class OpenAboutListener implements Preference.OnPreferenceClickListener {
    private PrefAct prefAct;

    OpenAboutListener(PrefAct prefAct) {
        this.prefAct = prefAct;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        this.prefAct.startActivity(new Intent(this.prefAct.getApplicationContext(), ActAbout.class));
        return true;
    }
}
