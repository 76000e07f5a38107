/*
 * Button handler that closes the add-filter dialog activity by finishing it.
 */
package com.welrifen.ussddualwidgetpro;

import android.view.View;

final class CloseFilterDialogListener implements View.OnClickListener {
    private Filter_add_dlg addFilterDialog;

    CloseFilterDialogListener(Filter_add_dlg dialog) {
        this.addFilterDialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        this.addFilterDialog.finish();
    }
}
