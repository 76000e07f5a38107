package com.welrifen.ussddualwidgetpro;

import android.view.View;

/**
 * Forwards a tap to the activity with this item's indicator id.
 */
final class StatItemClickListener implements View.OnClickListener {
    private StatActivity statActivity;
    private final int jobId;

    StatItemClickListener(StatActivity statActivity, int jobId) {
        this.statActivity = statActivity;
        this.jobId = jobId;
    }

    public final void onClick(View v) {
        statActivity.onIndicatorClick(jobId);
    }
}
