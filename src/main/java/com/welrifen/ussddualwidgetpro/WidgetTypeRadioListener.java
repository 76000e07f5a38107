/*
 * Change listener shared by WidgetConfigActivity's type buttons; each button that becomes checked
 * unchecks the rest, so WidgetConfigConfirmListener finds at most one set.
 */
package com.welrifen.ussddualwidgetpro;

import android.widget.CompoundButton;

/**
 * Makes radioButton1 to radioButton4 act as one exclusive choice by hand, clearing the others when
 * one is checked.
 */
final class WidgetTypeRadioListener implements CompoundButton.OnCheckedChangeListener {

    private WidgetConfigActivity widgetConfig;

    WidgetTypeRadioListener(WidgetConfigActivity widgetConfig) {
        this.widgetConfig = widgetConfig;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only a check acts. The unchecks it causes come back here with false and change nothing.
        if (isChecked) {
            // Buttons are matched by identity with the activity's fields, so a view that is none
            // of them reaches only the radioButton4 step.
            if (buttonView == this.widgetConfig.radioButton1) {
                // Checking radioButton1 unchecks 2 and 3 here and 4 below; each of those changes
                // on a checked box fires this listener with false, which does nothing.
                this.widgetConfig.radioButton2.setChecked(false);
                this.widgetConfig.radioButton3.setChecked(false);
            } else if (buttonView == this.widgetConfig.radioButton2) {
                this.widgetConfig.radioButton1.setChecked(false);
                this.widgetConfig.radioButton3.setChecked(false);
            } else if (buttonView == this.widgetConfig.radioButton3) {
                this.widgetConfig.radioButton2.setChecked(false);
                this.widgetConfig.radioButton1.setChecked(false);
            } else if (buttonView == this.widgetConfig.radioButton4) {
                // When radioButton4 is the one checked, its branch clears the other three and the
                // step below skips it.
                this.widgetConfig.radioButton2.setChecked(false);
                this.widgetConfig.radioButton1.setChecked(false);
                this.widgetConfig.radioButton3.setChecked(false);
            }
            // radioButton4 may be null, so it is cleared only when it exists and is not the button
            // just checked.
            if (buttonView != this.widgetConfig.radioButton4 && this.widgetConfig.radioButton4 != null) {
                this.widgetConfig.radioButton4.setChecked(false);
            }
        }
    }
}
