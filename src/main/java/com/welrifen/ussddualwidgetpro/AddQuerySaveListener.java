/*
 * Saves a new USSD query from the add dialog into tbUSSDQuery and its per-query SharedPreferences.
 * If the code is a duplicate it warns and leaves the dialog open. Otherwise it picks the lowest
 * free q_id, inserts the row and writes the SMS settings under "q_"+q_id. It then rebuilds the
 * shared DataService.ussdCursor and returns q_id to the caller.
 */
package com.welrifen.ussddualwidgetpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.View;

final class AddQuerySaveListener implements View.OnClickListener
{
    private USSD_add_dlg dialog;

    AddQuerySaveListener(USSD_add_dlg dialog) {
        this.dialog = dialog;
    }

    public final void onClick(View v)
    {
    	boolean dupOk = true;
        USSD_add_dlg dlg = dialog;
		String code = dlg.numberField.getText().toString();
		int type = dlg.typeSpinner.getSelectedItemPosition();
        int slot = dlg.slotSpinner.getSelectedItemPosition();
		
		
		//проверка на дублирование кода запроса
		if (type==0){
			// The duplicate check runs only for type 0 and matches on code, type and SIM slot
			// together, so the same code on another slot or type is allowed.
			Cursor tmpCursorCodeCheck = app.dataDb.rawQuery("select q_id from tbUSSDQuery where Code=? and type="+type+" and Sim_slot="+slot, new String[]{code});
			if (tmpCursorCodeCheck != null && tmpCursorCodeCheck.moveToFirst()) {
				dupOk = false;
			}
			if (tmpCursorCodeCheck != null) {
				tmpCursorCodeCheck.close();
			}
		}		
			
		// On a duplicate the alert's OK button does nothing, so the add dialog stays open for
		// editing and nothing is saved.
		if (!dupOk) {
			  new AlertDialog.Builder(dlg).setMessage(R.string.pref_dupl_code).setPositiveButton("Ok", new DuplicateDialogListener(dlg)).create().show();
		}
        
		if (dupOk){
			 ContentValues cv = new ContentValues();

             cv.put("Code", dlg.numberField.getText().toString());
             cv.put("type", dlg.typeSpinner.getSelectedItemPosition());
             cv.put("Sim_slot", dlg.slotSpinner.getSelectedItemPosition());
             	
             String sn;
			 // SN is the serial of the SIM in the chosen slot, with null stored as an empty
			 // string.
			 sn = FileUtils.getSimSerialNumber(dlg.slotSpinner.getSelectedItemPosition());
			 if (sn==null)
				 sn = "";			
			 // Type 2 queries always store an empty SN, whatever SIM is present.
			 if (dlg.typeSpinner.getSelectedItemPosition()==2)
				sn ="";
			 cv.put("SN", sn);
             	
             // Finds the lowest unused q_id: an empty table or a smallest id above 1 gives 1, and
             // ids 1,2,4 give 3, since 2 is the smallest id whose successor is missing.
             Cursor cSeq = app.dataDb.rawQuery("SELECT CASE WHEN MIN(q_id) IS NULL OR MIN(q_id)>1 THEN 1 ELSE (SELECT min(t1.q_id) + 1 as q_id FROM tbUSSDQuery t1 WHERE NOT EXISTS ( SELECT * FROM tbUSSDQuery t2 WHERE t2.q_id = t1.q_id + 1)) END as id from tbUSSDQuery", null);
             cSeq.moveToFirst();
             int freeQueryId = cSeq.getInt(0);
             cSeq.close();
             cv.put("q_id",freeQueryId);
                	 
             // insert returns -1 when the row could not be written.
             long row_id = app.dataDb.insert("tbUSSDQuery", null, cv);
             
             // qID stays -1 if the insert failed or the read-back finds no row, and that value
             // still goes into the result and the prefs file name.
             int qID = -1;
                 
             Intent intent = new Intent();
             
             if (row_id!=-1)
             {
            	 // Reads back the q_id actually stored for the new rowid instead of reusing
            	 // freeQueryId.
            	 Cursor tmpCursorQid = app.dataDb.rawQuery("select q_id from tbUSSDQuery where rowid="+row_id, null);
            	 if (tmpCursorQid != null && tmpCursorQid.moveToFirst()) {
            		 qID = tmpCursorQid.getInt(0);
            		 tmpCursorQid.close();
             	}
            }
            intent.putExtra("q_id", qID);
            // Each query keeps its SMS settings in its own preferences file named "q_" plus its
            // id, for example "q_3".
            dlg.prefs = dlg.getApplicationContext().getSharedPreferences("q_"+qID, Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsEditor = dlg.prefs.edit();
			prefsEditor.putString("pSMSText", dlg.smsTextField.getText().toString());
			prefsEditor.putString("pSMSadress", dlg.answerNumberField.getText().toString());
			prefsEditor.putString("pPushPkg", dlg.pushPackage);
			// pSMSanswer is true only for type 1 and is written as false for every other type.
			if (dlg.typeSpinner.getSelectedItemPosition()==1)
				prefsEditor.putBoolean("pSMSanswer", true);
			else 
				prefsEditor.putBoolean("pSMSanswer", false);
			prefsEditor.commit();

			 // The shared cursor is rebuilt so the new query shows up. With checkSerial set, only
			 // rows whose SN matches one of the two current SIM serials are kept.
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
				
				// The old cursor is closed before the static field is replaced.
				if (DataService.ussdCursor!=null)
					DataService.ussdCursor.close();
				
				DataService.ussdCursor = app.dataDb.rawQuery(query, null);
				app.loadUssdQueryFlag();
        
	            // The caller gets RESULT_OK with the new q_id in the "q_id" extra.
	            dlg.setResult(Activity.RESULT_OK, intent);
	            dlg.finish();
		 }
    }
}
