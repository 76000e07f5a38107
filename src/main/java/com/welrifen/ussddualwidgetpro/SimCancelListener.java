/*
 * Closes the SetSim screen without saving anything.
 */
package com.welrifen.ussddualwidgetpro;

import android.view.View;

final class SimCancelListener implements View.OnClickListener
{
    private SetSim setSim;

    SimCancelListener(SetSim setSim) {
        this.setSim = setSim;
    }

    public final void onClick(View v)
    {
        setSim.finish();
    }
}
