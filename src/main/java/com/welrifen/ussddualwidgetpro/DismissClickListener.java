/*
 * Click listener whose handler does nothing, so a dialog button using it only gets the dialog's
 * own dismissal.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {
    @SuppressWarnings("unused")
	private Backup backupActivity;
    DismissClickListener(Backup b){backupActivity = b;}
    final public void onClick(DialogInterface dialog, int whichButton) {
    	return;
    } 
}
