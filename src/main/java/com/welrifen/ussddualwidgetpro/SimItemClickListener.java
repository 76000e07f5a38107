package com.welrifen.ussddualwidgetpro;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

/**
 * Opens the SIM form in edit mode for the tapped entry.
 */
final class SimItemClickListener implements AdapterView.OnItemClickListener {
    private SimInfo simInfo;

    SimItemClickListener(SimInfo simInfo) {
        this.simInfo = simInfo;
    }

    public final void onItemClick(AdapterView parent, View view, int position, long id) {
    	// Reads icc_id from the cursor's current row, not from position. The cursor must already
    	// sit on the tapped row.
    	String currentIccid = simInfo.c.getString(simInfo.c.getColumnIndex("icc_id"));
    	
        Intent createIntent = new Intent(simInfo, SetSim.class);
        String cId = currentIccid;
        createIntent.putExtra("icc_id", cId);
        createIntent.putExtra("bEdit", true);
        simInfo.startActivityForResult(createIntent, 1);
    }
}
