/*
 * Same pattern as the incoming-call listener, applied to UpdatePrefs' outgoing-call minutes field
 * and its button.
 */
package com.welrifen.ussddualwidgetpro;

import android.widget.CompoundButton;

final class CallOutCheckListener implements CompoundButton.OnCheckedChangeListener {

    private UpdatePrefs prefs;

    CallOutCheckListener(UpdatePrefs prefs) {
        this.prefs = prefs;
    }

    /**
     * Rereads callOutCheck instead of using isChecked, so the minutes field and button follow the
     * box.
     */
    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        this.prefs.callOutMinutes.setEnabled(this.prefs.callOutCheck.isChecked());
        this.prefs.callOutButton.setEnabled(this.prefs.callOutCheck.isChecked());
    }
}
