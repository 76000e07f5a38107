/*
 * Preference click handler that opens the Backup screen from the preferences activity and returns
 * true to mark the click handled.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.Intent;
import android.preference.Preference;

final class OpenBackupListener implements Preference.OnPreferenceClickListener {
    private PrefAct prefAct;

    OpenBackupListener(PrefAct prefAct) {
        this.prefAct = prefAct;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        this.prefAct.startActivity(new Intent(this.prefAct.getApplicationContext(), Backup.class));
        return true;
    }
}
