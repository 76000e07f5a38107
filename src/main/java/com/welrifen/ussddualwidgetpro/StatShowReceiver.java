/*
 * Refreshes the stat activity's indicators when a broadcast concerns one of them.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;

final class StatShowReceiver extends BroadcastReceiver {
    private StatActivity statActivity;

    StatShowReceiver(StatActivity statActivity) {
        this.statActivity = statActivity;
    }

    public final void onReceive(Context context, Intent intent){
        int i = 0;
        try {
            // A missing ind_id extra reads as -1, which refreshes whatever is shown.
            int indId = intent.getIntExtra("ind_id", -1);
            app.log(app.debugLog, "Receive broadcast, ind_id_=".concat(String.valueOf(indId)));
            while (i<statActivity.indicatorIds.length)
            {
                // A refresh happens if the broadcast targets all indicators, an entry is -1, or an
                // entry matches ind_id; for example ind_id 5 against [2,5] matches at index 1.
                if (indId==(-1) || statActivity.indicatorIds[i]==(-1)|| statActivity.indicatorIds[i]==indId)
                {
                    app.log(app.debugLog, "ShowStat, aInd=" + Arrays.toString(statActivity.indicatorIds));
                    // All indicators are repopulated, not just the matched one.
                    statActivity.populateIndicators(statActivity.indicatorIds);
                    // Stops at the first match so populateIndicators runs at most once per broadcast.
                    break;
                }
                i++;
            }
        }
        catch (Exception e) {}
    }
}
