/*
 * Refreshes SIM info through FileUtils, then requeries the list cursor to show it.
 */
package com.welrifen.ussddualwidgetpro;

import android.view.View;

final class SimRefreshListener implements View.OnClickListener {
    private SimInfo simInfo;

    SimRefreshListener(SimInfo simInfo) {
        this.simInfo = simInfo;
    }

    public final void onClick(View view) {
        FileUtils.refreshSimInfoFromShell();
    	// requery runs after the refresh so the list reflects the new data.
    	simInfo.c.requery();
    }
}
