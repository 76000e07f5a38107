/*
 * Opens the stat activity's options menu on a long press.
 */
package com.welrifen.ussddualwidgetpro;

import android.view.View;

final class StatMenuLongClickListener implements View.OnLongClickListener {
    private StatActivity statActivity;

    StatMenuLongClickListener(StatActivity statActivity) {
        this.statActivity = statActivity;
    }

    public final boolean onLongClick(View v) {
        statActivity.openOptionsMenu();
        return true;
    }
}
