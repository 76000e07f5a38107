/*
 * Preference click handler that opens the app picker. It preselects the package saved under
 * pPushPkg when there is one and waits for the choice under request code 1 in PrefQuery.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.Intent;
import android.preference.Preference;

final class PushPackagePickListener implements Preference.OnPreferenceClickListener {
    private PrefQuery prefQuery;

    PushPackagePickListener(PrefQuery prefQuery) {
        this.prefQuery = prefQuery;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        Intent intent = new Intent(this.prefQuery, AppListDialog.class);
        String lp = this.prefQuery.preferences.getString("pPushPkg", null);
        if (lp != null) {
            intent.putExtra("pkg", lp);
        }
        this.prefQuery.startActivityForResult(intent, 1);
        return true;
    }
}
