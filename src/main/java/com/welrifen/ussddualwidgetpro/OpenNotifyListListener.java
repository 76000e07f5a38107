/*
 * Preference click handler that opens the NotifyList screen from the preferences activity and
 * returns true so the click counts as handled.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.Intent;
import android.preference.Preference;

final class OpenNotifyListListener implements Preference.OnPreferenceClickListener {
    private PrefAct prefAct;

    OpenNotifyListListener(PrefAct prefAct) {
        this.prefAct = prefAct;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        this.prefAct.startActivity(new Intent(this.prefAct.getApplicationContext(), NotifyList.class));
        return true;
    }
}
