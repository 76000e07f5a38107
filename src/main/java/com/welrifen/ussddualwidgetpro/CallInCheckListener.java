/*
 * Keeps UpdatePrefs' incoming-call minutes field and its button in step with callInCheck; both
 * calls read the same box.
 */
package com.welrifen.ussddualwidgetpro;

import android.widget.CompoundButton;

final class CallInCheckListener implements CompoundButton.OnCheckedChangeListener {

    private UpdatePrefs prefs;

    CallInCheckListener(UpdatePrefs prefs) {
        this.prefs = prefs;
    }

    /**
     * Rereads callInCheck instead of using isChecked, so the minutes field and button follow the
     * box.
     */
    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        this.prefs.callInMinutes.setEnabled(this.prefs.callInCheck.isChecked());
        this.prefs.callInButton.setEnabled(this.prefs.callInCheck.isChecked());
    }
}
