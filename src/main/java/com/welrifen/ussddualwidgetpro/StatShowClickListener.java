/*
 * Forwards a click to the stat activity with the indicator id fixed at creation.
 */
package com.welrifen.ussddualwidgetpro;

import android.view.View;

final class StatShowClickListener implements View.OnClickListener {
    private StatActivity statActivity;
    private final int indId;

    StatShowClickListener(StatActivity statActivity, int indId) {
        this.statActivity = statActivity;
        this.indId = indId;
    }

    public final void onClick(View v) {
        statActivity.onIndicatorClick(indId);
    }
}
