/*
 * Checked-change listener on UpdatePrefs' boot box; it reads bootCheck back from prefs instead of
 * using the isChecked argument.
 */
package com.welrifen.ussddualwidgetpro;

import android.widget.CompoundButton;

final class BootCheckListener implements CompoundButton.OnCheckedChangeListener {

    private UpdatePrefs prefs;

    BootCheckListener(UpdatePrefs prefs) {
        this.prefs = prefs;
    }

    @Override
    public final void onCheckedChanged(CompoundButton cb, boolean isChecked) {
        // The boot delay field is editable only while the boot box is checked.
        prefs.bootDelay.setEnabled(prefs.bootCheck.isChecked());
    }
}
