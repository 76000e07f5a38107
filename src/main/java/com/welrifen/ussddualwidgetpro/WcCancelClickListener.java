package com.welrifen.ussddualwidgetpro;

import android.view.View;

final class WcCancelClickListener implements View.OnClickListener {

    private WidgetConfigActivity widgetConfig;

    WcCancelClickListener(WidgetConfigActivity widgetConfig) {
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
