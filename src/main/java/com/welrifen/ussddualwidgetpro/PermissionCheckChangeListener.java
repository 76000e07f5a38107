/*
 * Guards a query preference change and can refuse to turn the option on. Instead of accepting, it
 * may show a dialog with R.string.sms_module_needed or launch the permission screen. Otherwise it
 * accepts only when the query type is not 1.
 */
package com.welrifen.ussddualwidgetpro;

import android.app.AlertDialog;
import android.os.Build;
import android.preference.Preference;

final class PermissionCheckChangeListener implements Preference.OnPreferenceChangeListener {
    private PrefQuery prefQuery;

    PermissionCheckChangeListener(PrefQuery prefQuery) {
        this.prefQuery = prefQuery;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean result = false;
        boolean value = ((Boolean) newValue).booleanValue();
        // Only the last branch can set result, so turning the option off is also refused when the
        // query type is 1.
        if (!app.useSystemSmsProvider && !FileUtils.isModuleEnabled() && app.dualSimType != 5 && app.dualSimType != 6 && value) {
            new AlertDialog.Builder(this.prefQuery).setMessage(R.string.sms_module_needed).setNegativeButton(android.R.string.ok, null).create().show();
        } else if (app.useSystemSmsProvider && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && value && ActPerm.getMissingPermissions(this.prefQuery.getApplicationContext()).size() > 0) {
            ActPerm.launch(this.prefQuery);
        } else if (app.getQueryType(this.prefQuery.queryId) != 1) {
            result = true;
        }
        return result;
    }
}
