/*
 * Dialog button handler with an empty body, so pressing the button has no effect beyond closing
 * the dialog.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.DialogInterface;

final class DismissDialogListener implements DialogInterface.OnClickListener {
    private PrefAct prefAct;

    DismissDialogListener(PrefAct prefAct) {
        this.prefAct = prefAct;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
