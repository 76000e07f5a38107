/*
 * Preference click handler that opens the USSDQuery screen from the preferences activity and
 * returns true so the click counts as handled.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.Intent;
import android.preference.Preference;

final class OpenUssdQueryListener implements Preference.OnPreferenceClickListener {
    private PrefAct prefAct;

    OpenUssdQueryListener(PrefAct prefAct) {
        this.prefAct = prefAct;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        this.prefAct.startActivity(new Intent(this.prefAct.getApplicationContext(), USSDQuery.class));
        return true;
    }
}
