/*
 * Asks for confirmation before a filter is deleted by showing a Yes/No dialog; Yes goes to
 * FilterDeleteConfirmListener, which reaches the dialog activity through this listener's
 * filterDialog field.
 */
package com.welrifen.ussddualwidgetpro;

import android.app.AlertDialog;
import android.view.View;

/**
 * Обработка нажатия на кнопку удаления фильтра
 */
final class FilterDeleteClickListener implements View.OnClickListener {

    Filter_add_dlg filterDialog;

    FilterDeleteClickListener(Filter_add_dlg filterDialog) {
        this.filterDialog = filterDialog;
    }

    @Override
    public final void onClick(View v) {
        new AlertDialog.Builder(filterDialog).setTitle(R.string.DeleteQuery).setPositiveButton(R.string.Yes, new FilterDeleteConfirmListener(this)).setNegativeButton(R.string.No, new FilterDeleteCancelListener(this)).create().show();
    }
}
