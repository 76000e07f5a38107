/*
 * Button handler of the item-choice dialog that cancels the dialog, which fires its cancel
 * listener before dismissing it.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.DialogInterface;

final class CancelListener implements DialogInterface.OnClickListener {

    private ChooseItemsClickListener host;

    CancelListener(ChooseItemsClickListener host) {
        this.host = host;
    }

    @Override
    public final void onClick(DialogInterface d, int i) {
        d.cancel();
    }
}
