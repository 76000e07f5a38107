/*
 * Multi-choice listener for the deletion dialog built by ChooseItemsClickListener; its handler
 * takes no action when a checkbox is toggled.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.DialogInterface;

final class ChoiceItemListener implements DialogInterface.OnMultiChoiceClickListener {

    private ChooseItemsClickListener parent;

    ChoiceItemListener(ChooseItemsClickListener parent) {
        this.parent = parent;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which, boolean isChecked) {
    }
}
