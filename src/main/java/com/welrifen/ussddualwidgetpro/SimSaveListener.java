/*
 * Saves the SetSim form into the siminfo table, updating the edited row or inserting a new one. It
 * then re-tags call_log rows with the chosen SIM id.
 */
package com.welrifen.ussddualwidgetpro;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;

final class SimSaveListener implements View.OnClickListener
{
    private SetSim setSim;

    SimSaveListener(SetSim setSim) {
        this.setSim = setSim;
    }

    public final void onClick(View v)
    {
        ContentValues cv = new ContentValues();
        // sim_id is the spinner's position index, not a stored value.
        cv.put("sim_id", setSim.simSpinner.getSelectedItemPosition());
        cv.put("icc_id", setSim.iccIdEdit.getText().toString());
        // date records the save time in epoch milliseconds.
        cv.put("date", System.currentTimeMillis());
        
        // In edit mode the existing row is updated by _id; otherwise a new row is inserted.
        if (setSim.editing)
        	app.dataDb.update("siminfo", cv, "_id="+setSim.rowId, null);
        else
        	app.dataDb.insert("siminfo", null, cv);
        
        // Every call_log row with this icc_id gets the new sim id, so earlier calls follow the
        // reassignment.
        app.dataDb.execSQL("update call_log set simid="+setSim.simSpinner.getSelectedItemPosition()+" where icc_id=?", new Object[]{setSim.iccIdEdit.getText().toString()});
        
        setSim.setResult(Activity.RESULT_OK, new Intent());
        setSim.finish();
    }
}
