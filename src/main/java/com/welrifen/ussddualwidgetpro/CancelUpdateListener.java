/*
 * No-button handler of the update-available prompt; it does nothing, so declining leaves all state
 * unchanged.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.DialogInterface;

final class CancelUpdateListener implements DialogInterface.OnClickListener {

    private ActAbout about;

    CancelUpdateListener(ActAbout about) {
        this.about = about;
    }

    @Override
    public final void onClick(DialogInterface d, int i) {}
}
