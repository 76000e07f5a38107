/*
 * Neutral-button listener for the statistics deletion dialog; it cancels the dialog, so no rows
 * are deleted.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.DialogInterface;

final class DeleteStatCancelListener implements DialogInterface.OnClickListener {

    private DeleteStatClickListener parent;

    DeleteStatCancelListener(DeleteStatClickListener parent) {
        this.parent = parent;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }
}
