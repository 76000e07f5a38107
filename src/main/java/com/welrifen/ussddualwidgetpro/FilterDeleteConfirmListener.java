/*
 * Carries out a confirmed filter deletion by removing the tbNumberList row whose n_id equals the
 * dialog's numberId, then sets RESULT_OK and finishes the dialog activity.
 */
package com.welrifen.ussddualwidgetpro;

import android.app.Activity;
import android.content.DialogInterface;

final class FilterDeleteConfirmListener implements DialogInterface.OnClickListener {

    private FilterDeleteClickListener deleteClickListener;

    FilterDeleteConfirmListener(FilterDeleteClickListener deleteClickListener) {
        this.deleteClickListener = deleteClickListener;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        app.dataDb.execSQL("delete from tbNumberList where n_id=" + deleteClickListener.filterDialog.numberId);
        deleteClickListener.filterDialog.setResult(Activity.RESULT_OK);
        deleteClickListener.filterDialog.finish();
    }
}
