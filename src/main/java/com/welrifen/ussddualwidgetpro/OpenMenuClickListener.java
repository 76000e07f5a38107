/*
 * Opens the stat activity's options menu on a plain click.
 */
package com.welrifen.ussddualwidgetpro;

import android.view.View;

final class OpenMenuClickListener implements View.OnClickListener {
    private StatActivity statActivity;

    OpenMenuClickListener(StatActivity statActivity) {
        this.statActivity = statActivity;
    }

    public final void onClick(View v) {
        statActivity.openOptionsMenu();
    }
}
