/*
 * Queues a USSD query for one indicator as a manual QUERY_DATA broadcast. It first maps the
 * indicator to its query id and SIM slot.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

final class StatQueryClickListener implements View.OnClickListener {
    private StatActivity statActivity;
    private final int indId;
    private final TextView statusView;

    StatQueryClickListener(StatActivity statActivity, int indId, TextView statusView) {
        this.statActivity = statActivity;
        this.indId = indId;
        this.statusView = statusView;
    }

    public final void onClick(View v) {
        int manualQueryIndicator = indId;
        int manualQueryQId = app.getQueryIdForIndicator(manualQueryIndicator);
        int manualQuerySlot = app.getSimSlot(manualQueryIndicator);
        // With checkSerial on, a missing SIM serial or one that differs from the query's stored
        // serial stops the request after a debug log entry.
        if (app.checkSerial){
            String sn = FileUtils.getSimSerialNumber(manualQuerySlot);
            if (sn==null || !sn.equals(app.getSerialNumber(manualQueryQId))){
                app.log(app.debugLog, "QUERY_DATA SN "+sn+"not allow");
                return;
            }
        }
        Intent manualIntent = new Intent("com.welrifen.ussd.QUERY_DATA");
        // Job layout: SIM slot, query id, then 0.
        int[] job = {manualQuerySlot, manualQueryQId, 0};
        // The job int array carries the slot and query id to the receiver.
        manualIntent.putExtra("job", job);
        // bManual flags the request as user-triggered.
        manualIntent.putExtra("bManual", true);
        statActivity.sendBroadcast(manualIntent);
        // The label changes to "queued" only after the broadcast is sent.
        statusView.setText(R.string.queued);
    }
}
