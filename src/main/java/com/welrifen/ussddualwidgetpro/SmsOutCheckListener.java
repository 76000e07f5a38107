/*
 * Change listener for UpdatePrefs' outgoing-SMS box. A check is accepted only when
 * app.useSystemSmsProvider is set or the module is enabled; with the system provider on API 23 and
 * up, missing provider permissions open ActPerm. In every case smsOutCount and smsOutButton end up
 * enabled exactly when the box is checked.
 */
package com.welrifen.ussddualwidgetpro;

import android.app.AlertDialog;
import android.os.Build;
import android.widget.CompoundButton;

import java.util.ArrayList;

final class SmsOutCheckListener implements CompoundButton.OnCheckedChangeListener {

    private UpdatePrefs prefs;

    SmsOutCheckListener(UpdatePrefs prefs) {
        this.prefs = prefs;
    }

    @Override
    public final void onCheckedChanged(CompoundButton cb, boolean isChecked) {
        // Turning this on is refused when neither the standard provider nor the module is
        // available. A notice is shown and the box is unchecked again.
        if (!app.useSystemSmsProvider && !FileUtils.isModuleEnabled() && isChecked) {
            // The notice shows the ActivePhoneNeeded text with an OK button that only closes it.
            AlertDialog dlg =
                    new AlertDialog.Builder(prefs)
                            .setMessage(R.string.ActivePhoneNeeded)
                            .setNegativeButton(android.R.string.ok, null)
                            .create();
            dlg.show();
            // Unchecking calls this listener again with isChecked false, which then only updates
            // the enabled states below.
            prefs.smsOutCheck.setChecked(false);
        } else {
            // Runtime permissions exist only from API 23. Any missing provider permission opens
            // the request screen.
            if (app.useSystemSmsProvider && Build.VERSION.SDK_INT >= 23 && isChecked) {
                // Only permissions listed by getMissingProviderPermissions count here, and the box
                // stays checked while ActPerm is open.
                ArrayList<String> prm = ActPerm.getMissingProviderPermissions(prefs.getApplicationContext());
                if (prm.size() > 0) ActPerm.launch(prefs);
            }
        }

        // Reads the box rather than isChecked, so the fields follow a reset done above.
        prefs.smsOutCount.setEnabled(prefs.smsOutCheck.isChecked());
        prefs.smsOutButton.setEnabled(prefs.smsOutCheck.isChecked());
    }
}
