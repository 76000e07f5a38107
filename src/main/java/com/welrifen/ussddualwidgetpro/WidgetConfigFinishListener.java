/*
 * Dialog button handler that closes WidgetConfigActivity whichever button was pressed; the host
 * gets the activity's current result.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.DialogInterface;

final class WidgetConfigFinishListener implements DialogInterface.OnClickListener {

    private WidgetConfigActivity widgetConfig;

    WidgetConfigFinishListener(WidgetConfigActivity widgetConfig) {
        this.widgetConfig = widgetConfig;
    }

    /**
     * Calls finish on widgetConfig and sets no result first.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.widgetConfig.finish();
    }
}
