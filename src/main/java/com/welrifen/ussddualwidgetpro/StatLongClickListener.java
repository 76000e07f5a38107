/*
 * Opens the stat activity's options menu on a long press.
 */
package com.welrifen.ussddualwidgetpro;

import android.view.View;

final class StatLongClickListener implements View.OnLongClickListener {
    private StatActivity statActivity;

    StatLongClickListener(StatActivity statActivity) {
        this.statActivity = statActivity;
    }

    public final boolean onLongClick(View v) {
        statActivity.openOptionsMenu();
        return true;
    }
}
