/*
 * Click handler that asks UpdatePrefs to show its managed dialog with id AutoUpdTime_DIALOG_ID;
 * building that dialog and taking the chosen time are left to UpdatePrefs.
 */
package com.welrifen.ussddualwidgetpro;

import android.view.View;

/**
 * Shows the time picker for the daily update time.
 */
final class PickAutoUpdTimeListener implements View.OnClickListener
{
    private UpdatePrefs prefs;

    PickAutoUpdTimeListener(UpdatePrefs prefs) {
        this.prefs = prefs;
    }

    public final void onClick(View view)
    {
        prefs.showDialog(UpdatePrefs.AutoUpdTime_DIALOG_ID);
    }
}
