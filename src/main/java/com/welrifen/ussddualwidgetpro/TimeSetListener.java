package com.welrifen.ussddualwidgetpro;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

final class TimeSetListener implements TimePickerDialog.OnTimeSetListener {

    private UpdatePrefs prefs;

    TimeSetListener(UpdatePrefs prefs) {
        this.prefs = prefs;
    }

    @Override
    public final void onTimeSet(TimePicker view, int hour, int minute) {
        // Writes the picked time as hour, a colon and minute, each part padded to two
        // digits.
        prefs.autoUpdTime.setText(
                new StringBuilder()
                        .append(UnLoadActivity.format2(hour))
                        .append(":")
                        .append(UnLoadActivity.format2(minute)));
    }
}
