/*
 * Takes the start date chosen in a date picker, writes it into both begin-date fields of
 * UnLoadActivity and saves it under preference key date1 so it can be restored later.
 */
package com.welrifen.ussddualwidgetpro;

import android.app.DatePickerDialog;
import android.content.SharedPreferences;
import android.widget.DatePicker;

final class DateFromSetListener implements DatePickerDialog.OnDateSetListener {

    private UnLoadActivity activity;

    DateFromSetListener(UnLoadActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // The picker's monthOfYear is zero-based, so 1 is added before format2 is applied; for
        // example, month index 2 becomes 3.
        String date = new StringBuilder(String.valueOf(UnLoadActivity.format2(dayOfMonth))).append(".").append(UnLoadActivity.format2(monthOfYear + 1)).append(".").append(year).toString();
        this.activity.journalBeginDate.setText(date);
        this.activity.filterBeginDate.setText(date);
        SharedPreferences.Editor editor = this.activity.preferences.edit();
        editor.putString("date1", date);
        editor.commit();
    }
}
