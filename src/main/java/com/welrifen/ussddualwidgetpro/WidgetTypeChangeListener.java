/*
 * Stores a new widget type and closes the preference screen.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.SharedPreferences;
import android.preference.Preference;

final class WidgetTypeChangeListener implements Preference.OnPreferenceChangeListener {
    private PrefWidget prefWidget;

    WidgetTypeChangeListener(PrefWidget prefWidget) {
        this.prefWidget = prefWidget;
    }

    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        PrefWidget widget = prefWidget;
        SharedPreferences.Editor prefsEditor = widget.widgetPrefs.edit();
		// The list preference value comes as a String and is stored as an int.
		prefsEditor.putInt("WidgetType", Integer.valueOf((String)newValue));
		prefsEditor.commit();
		// The screen closes right after the commit, so the new type is saved first.
		widget.finish();
    	return true;
    }
}
