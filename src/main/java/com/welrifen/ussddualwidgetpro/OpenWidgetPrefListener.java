/*
 * Preference click handler that opens the widget settings screen for PrefAct's widgetId, passing
 * it as the "WidgetId" extra.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.Intent;
import android.preference.Preference;

final class OpenWidgetPrefListener implements Preference.OnPreferenceClickListener {
    private PrefAct prefAct;

    OpenWidgetPrefListener(PrefAct prefAct) {
        this.prefAct = prefAct;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        // With a widgetId of 0 or below the click does nothing, yet it is still reported as
        // handled.
        if (this.prefAct.widgetId > 0) {
            Intent intent = new Intent(this.prefAct.getApplicationContext(), PrefWidget.class);
            intent.putExtra("WidgetId", this.prefAct.widgetId);
            this.prefAct.startActivity(intent);
        }
        return true;
    }
}
