package com.welrifen.ussddualwidgetpro;

import android.view.View;

final class ShowDialogOneAltClickListener implements View.OnClickListener {

    private UnLoadActivity activity;

    ShowDialogOneAltClickListener(UnLoadActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // Same as ShowDialogOneClickListener: shows managed dialog 1.
        this.activity.showDialog(1);
    }
}
