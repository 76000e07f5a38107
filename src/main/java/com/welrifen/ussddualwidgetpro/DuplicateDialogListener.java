/*
 * Button handler for the duplicate-code alert that does nothing, so the alert just closes.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.DialogInterface;

final class DuplicateDialogListener implements DialogInterface.OnClickListener {
    private USSD_add_dlg dialog;

    DuplicateDialogListener(USSD_add_dlg dialog) {
        this.dialog = dialog;
    }

    public final void onClick(DialogInterface dialog, int which) {}
}
