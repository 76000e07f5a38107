/*
 * Takes the end date chosen in a date picker and writes it, in the same day.month.year shape as
 * the start date, into both end-date fields of UnLoadActivity; it is not saved to preferences.
 */
package com.welrifen.ussddualwidgetpro;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

final class DateToSetListener implements DatePickerDialog.OnDateSetListener {

    private UnLoadActivity activity;

    DateToSetListener(UnLoadActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        String date = new StringBuilder(String.valueOf(UnLoadActivity.format2(dayOfMonth))).append(".").append(UnLoadActivity.format2(monthOfYear + 1)).append(".").append(year).toString();
        this.activity.journalEndDate.setText(date);
        this.activity.filterEndDate.setText(date);
    }
}
