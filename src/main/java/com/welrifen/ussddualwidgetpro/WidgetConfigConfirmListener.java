package com.welrifen.ussddualwidgetpro;

import android.content.Intent;
import android.view.View;

final class WidgetConfigConfirmListener implements View.OnClickListener {

    private WidgetConfigActivity widgetConfig;

    WidgetConfigConfirmListener(WidgetConfigActivity widgetConfig) {
        this.widgetConfig = widgetConfig;
    }

    @Override
    public final void onClick(View v) {
        // Maps the checked button to spareCounter 0 to 3. If none is checked, spareCounter keeps
        // its earlier value.
        if (this.widgetConfig.radioButton1.isChecked()) {
            this.widgetConfig.spareCounter = 0;
        } else if (this.widgetConfig.radioButton2.isChecked()) {
            this.widgetConfig.spareCounter = 1;
        } else if (this.widgetConfig.radioButton3.isChecked()) {
            this.widgetConfig.spareCounter = 2;
        } else if (!(this.widgetConfig.radioButton4 == null || !this.widgetConfig.radioButton4.isChecked())) {
            this.widgetConfig.spareCounter = 3;
        }

        WidgetConfigActivity context;
        app.log(app.debugLog, "wc SetResult");
        context = this.widgetConfig;

        Intent resultValue = new Intent();
        resultValue.putExtra("appWidgetId", context.appWidgetId);
        // -1 is Activity.RESULT_OK, and the appWidgetId extra is what a widget configuration
        // result must carry.
        context.setResult(-1, resultValue);
        context.finish();

        Intent intent = new Intent(context, PrefWidget.class);
        intent.putExtra("WidgetId", context.appWidgetId);
        // Type 0 is sent as no WidgetType extra at all.
        if (context.spareCounter != 0){
            intent.putExtra("WidgetType", context.spareCounter);
        }
        context.startActivity(intent);
    }
}
