/*
 * Change listener for UpdatePrefs' incoming-SMS box. It accepts a check only when the system SMS
 * provider is in use or the module is enabled, asks for missing permissions when needed, and then
 * enables smsInCount and smsInButton to match the box.
 */
package com.welrifen.ussddualwidgetpro;

import android.app.AlertDialog;
import android.os.Build;
import android.widget.CompoundButton;

final class SmsInCheckListener implements CompoundButton.OnCheckedChangeListener {

    private UpdatePrefs prefs;

    SmsInCheckListener(UpdatePrefs prefs) {
        this.prefs = prefs;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Without the standard provider and without the module, a check is refused: a notice is
        // shown and the box is unchecked again.
        if (!app.useSystemSmsProvider && !FileUtils.isModuleEnabled() && isChecked) {
            AlertDialog dialog = new AlertDialog.Builder(this.prefs).setMessage(R.string.appPromoModTxt).setNegativeButton(android.R.string.ok, null).create();
            dialog.show();
            // This branch runs only when isChecked is true, so the argument always means unchecked
            // here; that change fires this listener again with false.
            this.prefs.smsInCheck.setChecked(!isChecked);
        } else if (app.useSystemSmsProvider && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isChecked && ActPerm.getMissingPermissions(this.prefs.getApplicationContext()).size() > 0) {
            ActPerm.launch(this.prefs);
        }
        // Reads the box, not isChecked, because it may have just been reverted above.
        this.prefs.smsInCount.setEnabled(this.prefs.smsInCheck.isChecked());
        this.prefs.smsInButton.setEnabled(this.prefs.smsInCheck.isChecked());
    }
}
