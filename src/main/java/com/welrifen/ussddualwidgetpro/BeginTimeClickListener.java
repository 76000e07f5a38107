/*
 * Click handler for UnLoadActivity's begin-time control; it uses the same managed dialog id as the
 * date control, so one dialog serves both.
 */
package com.welrifen.ussddualwidgetpro;

import android.view.View;

final class BeginTimeClickListener implements View.OnClickListener {

    private UnLoadActivity activity;

    BeginTimeClickListener(UnLoadActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // Same as BeginDateClickListener: shows managed dialog 1.
        this.activity.showDialog(1);
    }
}
