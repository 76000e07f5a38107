/*
 * Opens SetSim to edit the SIM entry the user tapped in the list, keyed by its icc_id.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

final class SimItemClickListener implements AdapterView.OnItemClickListener {
    private SimInfo simInfo;

    SimItemClickListener(SimInfo simInfo) {
        this.simInfo = simInfo;
    }

    public final void onItemClick(AdapterView parent, View view, int position, long id) {
    	// The cursor is moved to the tapped row before icc_id is read.
    	simInfo.c.moveToPosition(position);
    	// The icc_id column value identifies which siminfo row SetSim loads.
    	String currentIccid = simInfo.c.getString(simInfo.c.getColumnIndex("icc_id"));
    	
        Intent createIntent = new Intent(simInfo, SetSim.class);
        createIntent.putExtra("icc_id", currentIccid);
        // bEdit true puts SetSim in edit mode, and the result comes back under request code 1.
        createIntent.putExtra("bEdit", true);
        simInfo.startActivityForResult(createIntent, 1);
    }
}
