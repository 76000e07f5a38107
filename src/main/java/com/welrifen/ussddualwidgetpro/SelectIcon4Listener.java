/*
 * Preference click handler of PrefWidget that opens ImageDialog for indicator 4 with that
 * indicator's stored icon and show-icon flag; returning true marks the click as handled.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.Intent;
import android.preference.Preference;

/**
 * Icon picker for indicator 4. Its saved icon is read from pIcon4 but sent under the shared pIcon
 * key.
 */
final class SelectIcon4Listener implements Preference.OnPreferenceClickListener {
    private PrefWidget prefWidget;

    SelectIcon4Listener(PrefWidget prefWidget) {
        this.prefWidget = prefWidget;
    }

    public final boolean onPreferenceClick(Preference preference) {
        PrefWidget widget = prefWidget;
        // The intent is built on the application context, while the result still returns to
        // PrefWidget, which starts it.
        Intent i = new Intent(widget.getApplicationContext(), ImageDialog.class);
		// -1 is sent when no icon has been saved for this indicator.
		i.putExtra("pIcon", widget.widgetPrefs.getInt("pIcon4", -1));
		// The show flag counts as true until it has been saved.
		i.putExtra("pShowIcon", widget.widgetPrefs.getBoolean("pShowIcon4", true));
		// ind_num lets the picker tell this request from the main icon, since both use
		// iconRequestCode.
		i.putExtra("ind_num", 4);
		widget.startActivityForResult(i, PrefWidget.iconRequestCode);
		
    	return true;
    }
}
