/*
 * Opens SkinDialog from the widget preferences, passing the current skin and a size code taken
 * from the widget's provider class.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.Intent;
import android.preference.Preference;

final class SkinPickListener implements Preference.OnPreferenceClickListener {
    private PrefWidget prefWidget;

    SkinPickListener(PrefWidget prefWidget) {
        this.prefWidget = prefWidget;
    }

    public final boolean onPreferenceClick(Preference preference) {
        PrefWidget widget = prefWidget;
        Intent skinIntent = new Intent(widget.getApplicationContext(), SkinDialog.class);
        // pSkin is -1 when no skin has been chosen yet.
        skinIntent.putExtra("pSkin", widget.widgetPrefs.getInt("pSkin", -1));
		// The size codes are 1x1→1, 2x1→2, 3x1→3, 4x1→4 and 4x2→5; any other provider class sends
		// no WSize.
		if (widget.providerInfo.provider.getClassName().equals(USSDWidget1x1.class.getName()))
			skinIntent.putExtra("WSize", 1);
		else if (widget.providerInfo.provider.getClassName().equals(USSDWidget2x1.class.getName()))
			skinIntent.putExtra("WSize", 2);
		else if (widget.providerInfo.provider.getClassName().equals(USSDWidget3x1.class.getName()))
			skinIntent.putExtra("WSize", 3);
		else if (widget.providerInfo.provider.getClassName().equals(USSDWidget4x1.class.getName()))
			skinIntent.putExtra("WSize", 4);
		if (widget.providerInfo.provider.getClassName().equals(USSDWidget4x2.class.getName()))
			skinIntent.putExtra("WSize", 5);
		// The chosen skin comes back through onActivityResult under skinRequestCode.
		widget.startActivityForResult(skinIntent, PrefWidget.skinRequestCode);
  
		return true;
    }
}
