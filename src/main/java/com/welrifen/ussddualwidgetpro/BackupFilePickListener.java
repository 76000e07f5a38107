package com.welrifen.ussddualwidgetpro;

import android.content.DialogInterface;
import android.content.Intent;

import com.welrifen.custompref.FileDialog;

final class BackupFilePickListener implements DialogInterface.OnClickListener {
   private Backup backupActivity;
   BackupFilePickListener(Backup b){backupActivity = b;}
   /**
    * Opens FileDialog at app.storagePath, filtered to files ending in .db, with directory selection
    * off. Request code 1 identifies this pick when the result returns to Backup.
    */
   final public void onClick(DialogInterface dialog, int item) {
       Intent intent = new Intent(backupActivity.getBaseContext(), FileDialog.class);
       intent.putExtra("START_PATH", app.storagePath);
       intent.putExtra("CAN_SELECT_DIR", false);
       intent.putExtra("SELECTION_MODE", 1);
       String[] suffixs = new String[1];
       suffixs[0] = ".db";
       intent.putExtra("FORMAT_FILTER", suffixs );
       backupActivity.startActivityForResult(intent, 1);
   }
}
