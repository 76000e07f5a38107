/*
 * Dialog button listener that cancels the dialog whose button was pressed, closing it through the
 * dialog's cancel path.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.DialogInterface;

final class CancelDialogClickListener implements DialogInterface.OnClickListener {

    private UnLoadActivity activity;

    CancelDialogClickListener(UnLoadActivity activity) {

        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }
}
