/*
 * Dialog button listener that takes no action of its own on click, so any closing is left to the
 * dialog itself.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.DialogInterface;

final class EmptyDialogClickListener implements DialogInterface.OnClickListener {

    private UnLoadActivity activity;

    EmptyDialogClickListener(UnLoadActivity activity) {

        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
    }
}
