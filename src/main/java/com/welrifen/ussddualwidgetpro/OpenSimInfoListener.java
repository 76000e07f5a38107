/*
 * Preference click handler that opens the SimInfo screen from the preferences activity and reports
 * the click as handled.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.Intent;
import android.preference.Preference;

final class OpenSimInfoListener implements Preference.OnPreferenceClickListener {
    private PrefAct prefAct;

    OpenSimInfoListener(PrefAct prefAct) {
        this.prefAct = prefAct;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        this.prefAct.startActivity(new Intent(this.prefAct.getApplicationContext(), SimInfo.class));
        return true;
    }
}
