/*
 * Confirm handler of WidgetConfigActivity. It stores the chosen widget type on the activity,
 * returns RESULT_OK with the widget id, finishes, and then opens PrefWidget for the same widget.
 */
package com.welrifen.ussddualwidgetpro;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

final class WidgetConfigConfirmListener implements View.OnClickListener {

    private WidgetConfigActivity widgetConfig;

    WidgetConfigConfirmListener(WidgetConfigActivity widgetConfig) {
        this.widgetConfig = widgetConfig;
    }

    @Override
    public final void onClick(View v) {
        // Maps the checked button to widgetType 0 to 3. If none is checked, widgetType keeps
        // its earlier value.
        if (this.widgetConfig.radioButton1.isChecked()) {
            // With radioButton3 checked, widgetType becomes 2 and PrefWidget later gets WidgetType
            // 2.
            this.widgetConfig.widgetType = 0;
        } else if (this.widgetConfig.radioButton2.isChecked()) {
            this.widgetConfig.widgetType = 1;
        } else if (this.widgetConfig.radioButton3.isChecked()) {
            this.widgetConfig.widgetType = 2;
        } else if (!(this.widgetConfig.radioButton4 == null || !this.widgetConfig.radioButton4.isChecked())) {
            this.widgetConfig.widgetType = 3;
        }

        WidgetConfigActivity context;
        app.log(app.debugLog, "wc SetResult");
        context = this.widgetConfig;

        Intent resultValue = new Intent();
        resultValue.putExtra("appWidgetId", context.appWidgetId);
        // The appWidgetId extra is what a widget configuration result must carry.
        context.setResult(Activity.RESULT_OK, resultValue);
        // finish only asks for the close, so the startActivity below still runs from this context.
        context.finish();

        Intent intent = new Intent(context, PrefWidget.class);
        // PrefWidget takes the id under WidgetId, not the appWidgetId key used in the result.
        intent.putExtra("WidgetId", context.appWidgetId);
        // Type 0 is sent as no WidgetType extra at all.
        if (context.widgetType != 0){
            intent.putExtra("WidgetType", context.widgetType);
        }
        context.startActivity(intent);
    }
}
