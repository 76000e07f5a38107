/*
 * Handles the No button of the filter delete confirmation: it does nothing itself, and the
 * dialog's own dismissal on click leaves the filter row in place.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.DialogInterface;

final class FilterDeleteCancelListener implements DialogInterface.OnClickListener {

    private FilterDeleteClickListener deleteClickListener;

    FilterDeleteCancelListener(FilterDeleteClickListener deleteClickListener) {
        this.deleteClickListener = deleteClickListener;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // No-op
    }
}
