/*
 * Reads the checkbox when it is clicked, by which time the platform has already toggled it, and
 * copies that state to the colour preference.
 */
package com.welrifen.ussddualwidgetpro;

import android.preference.Preference;

/**
 * Keeps the background colour preference usable only while the background checkbox is checked.
 */
final class BackgroundCheckListener implements Preference.OnPreferenceClickListener {
    private PrefWidget prefWidget;

    BackgroundCheckListener(PrefWidget prefWidget) {
        this.prefWidget = prefWidget;
    }

    public final boolean onPreferenceClick(Preference preference) {
		prefWidget.backgroundColorPref.setEnabled(prefWidget.backgroundCheckPref.isChecked());
        // true marks the click as handled, so the preference does no further click handling.
        return true;
    }
}
