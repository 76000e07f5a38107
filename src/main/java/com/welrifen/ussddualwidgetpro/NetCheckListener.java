/*
 * Keeps UpdatePrefs' netMinutes field in step with its netCheck box; it reads the box rather than
 * the isChecked argument.
 */
package com.welrifen.ussddualwidgetpro;

import android.widget.CompoundButton;

final class NetCheckListener implements CompoundButton.OnCheckedChangeListener {

    private UpdatePrefs prefs;

    NetCheckListener(UpdatePrefs prefs) {
        this.prefs = prefs;
    }

    @Override
    public final void onCheckedChanged(CompoundButton cb, boolean isChecked) {
        // The minutes field is editable only while the net box is checked.
        prefs.netMinutes.setEnabled(prefs.netCheck.isChecked());
    }
}
