/*
 * Checked-change listener that keeps UpdatePrefs' interval field in step with its auto-update box,
 * reading the box from prefs rather than from the callback's arguments.
 */
package com.welrifen.ussddualwidgetpro;

import android.widget.CompoundButton;

final class AutoUpdCheckListener implements CompoundButton.OnCheckedChangeListener {

    private UpdatePrefs prefs;

    AutoUpdCheckListener(UpdatePrefs prefs) {
        this.prefs = prefs;
    }

    @Override
    public final void onCheckedChanged(CompoundButton cb, boolean isChecked) {
        // The interval field is editable only while the auto-update box is checked.
        prefs.autoUpdInterval.setEnabled(prefs.autoUpdCheck.isChecked());
    }
}
