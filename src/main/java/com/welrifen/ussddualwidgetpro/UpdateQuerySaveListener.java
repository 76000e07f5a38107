/*
 * Saves edits to an existing USSD query: it updates the tbUSSDQuery row by q_id and its SMS prefs.
 * It then rebuilds the shared DataService.ussdCursor and closes the dialog.
 */
package com.welrifen.ussddualwidgetpro;

import android.app.Activity;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.view.View;

final class UpdateQuerySaveListener implements View.OnClickListener
{
    private USSD_add_dlg dialog;
    private final int queryId;

    UpdateQuerySaveListener(USSD_add_dlg dialog, int queryId) {
        this.dialog = dialog;
        this.queryId = queryId;
    }

    public final void onClick(View v)
    {
        ContentValues cv = new ContentValues();
		
        cv.put("Code", dialog.numberField.getText().toString());
        cv.put("type", dialog.typeSpinner.getSelectedItemPosition());
        cv.put("Sim_slot", dialog.slotSpinner.getSelectedItemPosition());
        // Unlike the add path, SN comes straight from serialField here.
        cv.put("SN", dialog.serialField.getText().toString());
		
        try
        {
            String id = String.valueOf(queryId);
            // Any exception from the update is swallowed, and the flow continues to the prefs and
            // cursor steps.
            app.dataDb.update("tbUSSDQuery", cv, "q_id=?", new String[]{id});
        }
        catch (Exception e){}
        
        // Writes through dialog.prefs, which must already be open for this query's file before the
        // click.
        SharedPreferences.Editor prefsEditor = dialog.prefs.edit();
		prefsEditor.putString("pSMSText", dialog.smsTextField.getText().toString());
		prefsEditor.putString("pSMSadress", dialog.answerNumberField.getText().toString());
		prefsEditor.putString("pPushPkg", dialog.pushPackage);

		// Only type 1 writes pSMSanswer; other types leave the stored value unchanged.
		if (dialog.typeSpinner.getSelectedItemPosition()==1)
			prefsEditor.putBoolean("pSMSanswer", true);
		prefsEditor.commit();

		 // The cursor is rebuilt as in the add path; with checkSerial set, only rows whose SN
		 // matches either current SIM are kept.
		 String query = "select * from tbUSSDQuery";
		 if (app.checkSerial){
		  String sn0 = FileUtils.getSimSerialNumber(0);
		  if (sn0==null)
			  sn0 = "";
		  String sn1 = FileUtils.getSimSerialNumber(1);
		  if (sn1==null)
			  sn1 = "";

		  query = query + " where SN in('"+sn0+"','"+sn1+"')";
		}
		
		// The old shared cursor is closed before the static field is replaced.
		if (DataService.ussdCursor!=null)
			DataService.ussdCursor.close();
		
		DataService.ussdCursor = app.dataDb.rawQuery(query, null);
		app.loadUssdQueryFlag();
        
        // The result carries no intent, since the q_id is unchanged.
        dialog.setResult(Activity.RESULT_OK);
        dialog.finish();
    }
}
