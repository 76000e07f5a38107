/*
 * Opens ImageDialog from widget preferences with the current icon settings; the pick returns under
 * iconRequestCode.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.Intent;
import android.preference.Preference;

final class WidgetImagePickListener implements Preference.OnPreferenceClickListener {
    private PrefWidget prefWidget;

    WidgetImagePickListener(PrefWidget prefWidget) {
        this.prefWidget = prefWidget;
    }

    public final boolean onPreferenceClick(Preference preference) {
        PrefWidget widget = prefWidget;
        Intent imageIntent = new Intent(widget.getApplicationContext(), ImageDialog.class);
        // Defaults are -1 for no icon and true for showing it.
        imageIntent.putExtra("pIcon", widget.widgetPrefs.getInt("pIcon", -1));
        imageIntent.putExtra("pShowIcon", widget.widgetPrefs.getBoolean("pShowIcon", true));
        widget.startActivityForResult(imageIntent, PrefWidget.iconRequestCode);
		
    	return true;
    }
}
