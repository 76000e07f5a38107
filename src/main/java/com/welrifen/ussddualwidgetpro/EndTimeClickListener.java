/*
 * Click handler tied to one UnLoadActivity that opens the same dialog id as the end-date handler,
 * so both controls share one dialog instance.
 */
package com.welrifen.ussddualwidgetpro;

import android.view.View;

final class EndTimeClickListener implements View.OnClickListener {

    private UnLoadActivity activity;

    EndTimeClickListener(UnLoadActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // Same as EndDateClickListener: shows managed dialog 3.
        this.activity.showDialog(3);
    }
}
