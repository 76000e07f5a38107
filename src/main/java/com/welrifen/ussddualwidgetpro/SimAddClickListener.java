/*
 * Opens SetSim for adding a new SIM entry, with a result expected back.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.Intent;
import android.view.View;

final class SimAddClickListener implements View.OnClickListener {
    private SimInfo simInfo;

    SimAddClickListener(SimInfo simInfo) {
        this.simInfo = simInfo;
    }

    public final void onClick(View view) {
        Intent createIntent = new Intent(simInfo, SetSim.class);

        // bEdit false tells SetSim to create a row; request code 1 is the same one the item-edit
        // path uses.
        createIntent.putExtra("bEdit", false);
        simInfo.startActivityForResult(createIntent, 1);
    }
}
