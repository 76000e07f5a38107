/*
 * Delete-button handler of the journal clean-up dialog. It reads the begin date, end date and SIM
 * choice from the hosting activity. Then, for each checked list item, it deletes the matching rows
 * of one log table within that date range, filtered by SIM. Any parse or SQL error is shown as a
 * short toast instead of propagating.
 */
package com.welrifen.ussddualwidgetpro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.SparseBooleanArray;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

final class LogDeleteListener implements DialogInterface.OnClickListener {

    private ChooseItemsClickListener host;

    LogDeleteListener(ChooseItemsClickListener host) {
        this.host = host;
    }

    @Override
    public final void onClick(DialogInterface d, int i) {
        // Dates are typed as day.month.year and parse to local midnight of that day in the default
        // time zone.
        SimpleDateFormat fmt = new SimpleDateFormat("dd.MM.yyyy");
        try {
            Date sd = fmt.parse(host.activity.journalBeginDate.getText().toString());
            long start = sd.getTime();
            Date ed = fmt.parse(host.activity.journalEndDate.getText().toString());
            // Adding 86400000 ms (one day) and subtracting 1 makes the end inclusive. Midnight of
            // the end day plus 86,399,999 ms is that day's last millisecond, so a range whose two
            // dates are the same covers the whole day.
            long end = (ed.getTime() + 86400000) - 1;

            // The spinner item id selects the SIM filter: 0 matches simid 0 or -1, 1 matches simid
            // 1, and 2 matches simid 2.
            int type = (int) host.activity.simSlotSpinner.getSelectedItemId();

            String wc = "";
            // The filter is appended as an extra and(...) clause after each delete's own
            // condition; for example, type 1 yields "... and type=1\nand(simid=1)\n". For type 2
            // with a single socket the filter is just a newline, so no SIM filter applies. Any
            // other case leaves it empty.
            if (type == 0) wc += "and(simid=0 or simid=-1)\n";
            else if (type == 1) wc += "and(simid=1)\n";
            else if (type == 2 && DataService.socketCount > 1) wc += "and(simid=2)\n";
            else if (type == 2 && DataService.socketCount == 1) wc = "\n";

            // List positions map as follows: 0 and 1 are call_log type 1 and 2, 2 and 3 are
            // sms_log, 4 and 5 are mms_log, 6 is inet_log and 7 is tbStat. The dialog's item order
            // must match these indexes. Unchecked positions read as false.
            SparseBooleanArray checked = ((AlertDialog) d).getListView().getCheckedItemPositions();
            String cond;
            if (checked.get(0, false)) {
                cond =
                        "delete from call_log where date between "
                                + start
                                + " and "
                                + end
                                + " and type=1\n";
                // Each table is deleted in its own execSQL call with no surrounding transaction.
                // An error therefore stops the later deletes, while the earlier ones stay applied.
                app.dataDb.execSQL(cond + wc);
            }
            if (checked.get(1, false)) {
                cond =
                        "delete from call_log where date between "
                                + start
                                + " and "
                                + end
                                + " and type=2\n";
                app.dataDb.execSQL(cond + wc);
            }
            if (checked.get(2, false)) {
                cond =
                        "delete from sms_log where date between "
                                + start
                                + " and "
                                + end
                                + " and type=1\n";
                app.dataDb.execSQL(cond + wc);
            }
            if (checked.get(3, false)) {
                cond =
                        "delete from sms_log where date between "
                                + start
                                + " and "
                                + end
                                + " and type=2\n";
                app.dataDb.execSQL(cond + wc);
            }
            if (checked.get(4, false)) {
                cond =
                        "delete from mms_log where date between "
                                + start
                                + " and "
                                + end
                                + " and type=1\n";
                app.dataDb.execSQL(cond + wc);
            }
            if (checked.get(5, false)) {
                cond =
                        "delete from mms_log where date between "
                                + start
                                + " and "
                                + end
                                + " and type=2\n";
                app.dataDb.execSQL(cond + wc);
            }
            if (checked.get(6, false)) {
                // inet_log is filtered only by date and SIM, so rows of every type in the range
                // are removed.
                cond = "delete from inet_log where date between " + start + " and " + end + "\n";
                app.dataDb.execSQL(cond + wc);
            }
            if (checked.get(7, false)) {
                // the statistics table keys the SIM by Sim_slot instead of simid
                cond = "delete from tbStat where date between " + start + " and " + end + "\n";
                // Mirrors the simid filter using the Sim_slot column; for type 2 with one socket
                // nothing is added, so statistics of every slot in the range are deleted.
                if (type == 0) cond += "and(Sim_slot=0 or Sim_slot=-1)\n";
                else if (type == 1) cond += "and(Sim_slot=1)\n";
                else if (type == 2 && DataService.socketCount > 1) cond += "and(Sim_slot=2)\n";
                app.dataDb.execSQL(cond);
                // Only the statistics deletion refreshes the indicators and redraws all widgets;
                // deleting the other logs does not.
                app.refreshIndicators();
                app.updateAllWidgetsDefault();
            }
        } catch (Exception e) {
            Toast.makeText(
                            host.activity.getApplicationContext(),
                            e.getMessage(),
                            Toast.LENGTH_SHORT)
                    .show();
        }
    }
}
