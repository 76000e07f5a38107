/*
 * Checked-change listener that keeps UpdatePrefs' time field and picker button in step with the
 * autoUpd2Check box; both follow the same reading of prefs, not the isChecked argument.
 */
package com.welrifen.ussddualwidgetpro;

import android.widget.CompoundButton;

final class AutoUpdTimeCheckListener implements CompoundButton.OnCheckedChangeListener {

    private UpdatePrefs prefs;

    AutoUpdTimeCheckListener(UpdatePrefs prefs) {
        this.prefs = prefs;
    }

    @Override
    public final void onCheckedChanged(CompoundButton cb, boolean isChecked) {
        // The time field and its picker button are editable only while this box is checked.
        prefs.autoUpdTime.setEnabled(prefs.autoUpd2Check.isChecked());
        prefs.autoUpdTimeButton.setEnabled(prefs.autoUpd2Check.isChecked());
    }
}
