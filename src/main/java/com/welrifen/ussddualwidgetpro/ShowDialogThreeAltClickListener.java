package com.welrifen.ussddualwidgetpro;

import android.view.View;

final class ShowDialogThreeAltClickListener implements View.OnClickListener {

    private UnLoadActivity activity;

    ShowDialogThreeAltClickListener(UnLoadActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // Same as ShowDialogThreeClickListener: shows managed dialog 3.
        this.activity.showDialog(3);
    }
}
