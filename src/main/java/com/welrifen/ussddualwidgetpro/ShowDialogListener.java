package com.welrifen.ussddualwidgetpro;

import android.view.View;

/**
 * Shows the activity's dialog 1.
 */
final class ShowDialogListener implements View.OnClickListener
{
    private UpdatePrefs prefs;

    ShowDialogListener(UpdatePrefs prefs) {
        this.prefs = prefs;
    }

    public final void onClick(View view)
    {
        prefs.showDialog(1);
    }
}
