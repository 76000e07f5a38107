/*
 * Deletes the tbStat rows for the indicator selected in UnLoadActivity whose Date lies in the
 * shown range, then refreshes that indicator and its widgets and toasts the row count. A parse or
 * database failure toasts the exception message instead.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.DialogInterface;
import android.widget.Toast;

import java.text.SimpleDateFormat;

final class DeleteStatConfirmListener implements DialogInterface.OnClickListener {

    private DeleteStatClickListener parent;

    DeleteStatConfirmListener(DeleteStatClickListener parent) {
        this.parent = parent;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
        try {
            long beg = format.parse(this.parent.activity.journalBeginDate.getText().toString()).getTime();
            // 86400000 ms is one day, so midnight of the end date plus a day minus 1 gives the
            // last millisecond of that day, and the whole end day falls inside the between test.
            long end = (format.parse(this.parent.activity.journalEndDate.getText().toString()).getTime() + 86400000L) - 1;
            // Date is compared as epoch milliseconds and param as the spinner's selected id, and
            // both are passed as strings.
            int deleted = app.dataDb.delete("tbStat", "Date between ? and ? and param=?", new String[]{String.valueOf(beg), String.valueOf(end), String.valueOf(this.parent.activity.indicatorSpinner.getSelectedItemId())});
            app.updateIndicator((int) this.parent.activity.indicatorSpinner.getSelectedItemId());
            app.updateWidgets((int) this.parent.activity.indicatorSpinner.getSelectedItemId());
            Toast.makeText(this.parent.activity.getApplicationContext(), new StringBuilder(String.valueOf(String.valueOf(deleted))).append(" rows deleted").toString(), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(this.parent.activity.getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
