package com.welrifen.ussddualwidgetpro;

import android.view.View;

/**
 * Forwards a tap to the activity with this indicator id.
 */
final class StatShowClickListener implements View.OnClickListener {
    private StatActivity statActivity;
    private final int jobId;

    StatShowClickListener(StatActivity statActivity, int jobId) {
        this.statActivity = statActivity;
        this.jobId = jobId;
    }

    public final void onClick(View v) {
        statActivity.onIndicatorClick(jobId);
    }
}
