/*
 * Click handler tied to one UnLoadActivity; the managed-dialog API it uses lets the activity build
 * the dialog once and keep it across configuration changes.
 */
package com.welrifen.ussddualwidgetpro;

import android.view.View;

final class EndDateClickListener implements View.OnClickListener {

    private UnLoadActivity activity;

    EndDateClickListener(UnLoadActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // Shows managed dialog 3, which the activity's onCreateDialog builds.
        this.activity.showDialog(3);
    }
}
