/*
 * Opens GraphActivity for the indicator selected in UnLoadActivity, passing the shown date range
 * as epoch milliseconds in the extras ind_id, date_begin and date_end. If a date fails to parse,
 * its message is shown in a toast and nothing opens.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import java.text.SimpleDateFormat;

final class GraphOpenClickListener implements View.OnClickListener {

    private UnLoadActivity activity;

    GraphOpenClickListener(UnLoadActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
            long beg = format.parse(this.activity.journalBeginDate.getText().toString()).getTime();
            // end is midnight of the end date plus 86400000 minus 1, the last millisecond of that
            // day, so the whole day is covered.
            long end = (format.parse(this.activity.journalEndDate.getText().toString()).getTime() + 86400000L) - 1;
            Intent intent = new Intent(this.activity, GraphActivity.class);
            intent.putExtra("ind_id", (int) this.activity.indicatorSpinner.getSelectedItemId());
            intent.putExtra("date_begin", beg);
            intent.putExtra("date_end", end);
            this.activity.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this.activity.getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
