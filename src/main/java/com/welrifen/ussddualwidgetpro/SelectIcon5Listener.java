/*
 * Preference click handler that opens the icon picker for indicator 5 with its saved settings.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.Intent;
import android.preference.Preference;

final class SelectIcon5Listener implements Preference.OnPreferenceClickListener {
    private PrefWidget prefWidget;

    SelectIcon5Listener(PrefWidget prefWidget) {
        this.prefWidget = prefWidget;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        Intent i = new Intent(this.prefWidget.getApplicationContext(), ImageDialog.class);
        // With nothing saved, the picker gets icon -1 and show-icon true.
        i.putExtra("pIcon", this.prefWidget.widgetPrefs.getInt("pIcon5", -1));
        i.putExtra("pShowIcon", this.prefWidget.widgetPrefs.getBoolean("pShowIcon5", true));
        i.putExtra("ind_num", 5);
        // Every icon listener here uses iconRequestCode, so the ind_num extra of 5 is what
        // identifies this slot in the result.
        this.prefWidget.startActivityForResult(i, PrefWidget.iconRequestCode);
        return true;
    }
}
