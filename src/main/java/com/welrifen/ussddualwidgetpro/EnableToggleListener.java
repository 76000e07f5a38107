package com.welrifen.ussddualwidgetpro;

import android.preference.Preference;

/**
 * Keeps the background colour preference usable only while the background checkbox is checked.
 */
final class EnableToggleListener implements Preference.OnPreferenceClickListener {
    private PrefWidget prefWidget;

    EnableToggleListener(PrefWidget prefWidget) {
        this.prefWidget = prefWidget;
    }

    public final boolean onPreferenceClick(Preference preference) {
        PrefWidget widget = prefWidget;
		widget.backgroundColorPref.setEnabled(widget.backgroundCheckPref.isChecked());
        return true;
    }
}
