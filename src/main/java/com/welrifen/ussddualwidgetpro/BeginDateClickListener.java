/*
 * Click handler that asks UnLoadActivity to show managed dialog 1; BeginTimeClickListener does the
 * same, so both controls open one dialog.
 */
package com.welrifen.ussddualwidgetpro;

import android.view.View;

final class BeginDateClickListener implements View.OnClickListener {

    private UnLoadActivity activity;

    BeginDateClickListener(UnLoadActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // Shows managed dialog 1, which the activity's onCreateDialog builds.
        this.activity.showDialog(1);
    }
}
