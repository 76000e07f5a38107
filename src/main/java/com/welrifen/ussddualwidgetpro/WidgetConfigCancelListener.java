/*
 * Click handler of WidgetConfigActivity's cancel button; since it calls no setResult, the host
 * gets whatever result was set before, which by default is RESULT_CANCELED.
 */
package com.welrifen.ussddualwidgetpro;

import android.view.View;

final class WidgetConfigCancelListener implements View.OnClickListener {

    private WidgetConfigActivity widgetConfig;

    WidgetConfigCancelListener(WidgetConfigActivity widgetConfig) {
        this.widgetConfig = widgetConfig;
    }

    /**
     * Finishes without setting a result, unlike the confirm button.
     */
    @Override
    public final void onClick(View v) {
        this.widgetConfig.finish();
    }
}
