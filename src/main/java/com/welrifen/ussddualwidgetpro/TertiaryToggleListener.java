package com.welrifen.ussddualwidgetpro;

import android.widget.CompoundButton;

final class TertiaryToggleListener implements CompoundButton.OnCheckedChangeListener {

    private UpdatePrefs prefs;

    TertiaryToggleListener(UpdatePrefs prefs) {
        this.prefs = prefs;
    }

    @Override
    public final void onCheckedChanged(CompoundButton cb, boolean isChecked) {
        // The time field and its picker button are editable only while this box is checked.
        prefs.autoUpdTime.setEnabled(prefs.autoUpd2Check.isChecked());
        prefs.autoUpdTimeButton.setEnabled(prefs.autoUpd2Check.isChecked());
    }
}
