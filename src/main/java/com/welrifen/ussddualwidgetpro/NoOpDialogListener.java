/*
 * Dialog button handler with an empty body, so the button only closes the dialog.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.DialogInterface;

final class NoOpDialogListener implements DialogInterface.OnClickListener {
    private PrefAct prefAct;

    NoOpDialogListener(PrefAct prefAct) {
        this.prefAct = prefAct;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
