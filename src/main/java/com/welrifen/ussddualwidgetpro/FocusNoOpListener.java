/*
 * Focus listener for the update preferences screen that ignores every focus change.
 */
package com.welrifen.ussddualwidgetpro;

import android.view.View;

final class FocusNoOpListener implements View.OnFocusChangeListener {

    private UpdatePrefs prefs;

    FocusNoOpListener(UpdatePrefs prefs) {
        this.prefs = prefs;
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {}
}
